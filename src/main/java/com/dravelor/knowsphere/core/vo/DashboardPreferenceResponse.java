/*
 * Outgoing view of the same dashboard ordering and layout preferences the request carries.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@Schema(name = "DashboardPreferenceResponse", description = "用户界面排序与布局偏好")
public class DashboardPreferenceResponse {

    /**
     * Every collection starts empty, so an unset field is sent as an empty list or map instead of
     * null.
     */
    private List<String> consoleModuleOrder = new ArrayList<>();

    private List<String> ucEntryOrder = new ArrayList<>();

    /**
     * LinkedHashMap keeps keys in insertion order when serialised.
     */
    private Map<String, List<String>> layoutPreferences = new LinkedHashMap<>();

    private Map<String, String> displayPreferences = new LinkedHashMap<>();
}
