/*
 * Requirement check that passes only when the feature name resolves to a Feature that reports
 * itself supported; any other outcome ends in an exception naming the license feature needed.
 */
package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.common.Feature;
import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;

/**
 * Checks for the existence of a licensed feature as specified by its feature name.
 */
public class FeatureCheck implements Check {
    private final String featureName;

    public FeatureCheck(String featureName) {
        this.featureName = featureName;
    }

    public void performCheck(BaseExtensionImpl extension) throws Exception {
        try {
            final Feature feature = Feature.valueOf(featureName);
            // An unsupported feature deliberately throws IllegalArgumentException so that it
            // shares the catch below with a failed valueOf lookup.
            if(!feature.isSupported())
                throw new IllegalArgumentException();
        } catch(IllegalArgumentException e) {
            // The Soap feature is reported under the Enterprise license name rather than its own.
            if("Soap".equals(featureName))
                throw new Exception("Requires the Enterprise license feature");
            else
                throw new Exception("Requires the " + featureName + " license feature");
        }
    }
}
