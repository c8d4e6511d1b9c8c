/*
 * Incoming user preferences for the order of console modules and user-centre entries, plus layout
 * lists and display settings keyed by string.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@Schema(name = "DashboardPreferenceRequest", description = "用户界面排序与布局偏好")
public class DashboardPreferenceRequest {

    /**
     * No initialisers, so any field absent from the request stays null.
     */
    private List<String> consoleModuleOrder;

    private List<String> ucEntryOrder;

    private Map<String, List<String>> layoutPreferences;

    private Map<String, String> displayPreferences;
}
