/*
 * Builds the feature settings response from a list of features and the gate. It keeps the list as
 * given, groups feature ids under each registered group with enabled and total counts, and adds
 * the edition and pro flag. It is a stateless static helper.
 */
package com.dravelor.knowsphere.core.endpoint;

import com.dravelor.knowsphere.core.config.ProFeatureRegistry;
import com.dravelor.knowsphere.core.model.FeatureInfo;
import com.dravelor.knowsphere.core.service.FeatureGate;

import java.util.ArrayList;
import java.util.List;

public final class FeatureSettingsResponseBuilder {

    /**
     * Private so the class is used only through its static method.
     */
    private FeatureSettingsResponseBuilder() {}

    public static FeatureSettingsEndpoint.FeatureSettingsResponse build(List<FeatureInfo> features, FeatureGate featureGate) {
        FeatureSettingsEndpoint.FeatureSettingsResponse response = new FeatureSettingsEndpoint.FeatureSettingsResponse();
        response.setFeatures(features);
        response.setGroups(buildGroups(features));
        response.setEdition(featureGate.getEdition());
        response.setPro(featureGate.isPro());
        return response;
    }

    /**
     * Output follows the registry's group order. Features whose group matches no registered group
     * appear in the flat list but in no group, and a group with no features gets an empty list
     * with zero counts. Example: a group with three features, two of them enabled, gives
     * enabledCount 2 and totalCount 3.
     */
    private static List<FeatureSettingsEndpoint.FeatureGroupVo> buildGroups(List<FeatureInfo> features) {
        List<FeatureSettingsEndpoint.FeatureGroupVo> groups = new ArrayList<>();
        for (ProFeatureRegistry.FeatureGroup group : ProFeatureRegistry.getAllGroups()) {
            FeatureSettingsEndpoint.FeatureGroupVo groupVo = new FeatureSettingsEndpoint.FeatureGroupVo();
            groupVo.setId(group.getId());
            groupVo.setName(group.getName());
            List<String> featureIds = new ArrayList<>();
            int enabledCount = 0;
            for (FeatureInfo feature : features) {
                // Calls equals on the registry id, so a feature whose group is null matches no
                // group.
                if (group.getId().equals(feature.getGroup())) {
                    featureIds.add(feature.getId());
                    if (feature.isEnabled()) {
                        enabledCount++;
                    }
                }
            }
            groupVo.setFeatures(featureIds);
            groupVo.setEnabledCount(enabledCount);
            groupVo.setTotalCount(featureIds.size());
            groups.add(groupVo);
        }
        return groups;
    }
}
