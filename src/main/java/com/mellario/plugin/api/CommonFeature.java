/*
 * Pairs a feature's class with an instance of it; both are fixed at construction.
 */
package com.mellario.plugin.api;

public class CommonFeature {

    private final Class<?> featureClass;

    private final Object feature;

    public CommonFeature(Class<?> featureClass, Object feature) {
        super();
        // Throws a RuntimeException when either argument is null, so neither getter ever returns
        // null.
        if (featureClass == null || feature == null)
            throw new RuntimeException("CommonFeature的feature名或者实例不能为空");
        this.featureClass = featureClass;
        this.feature = feature;
    }

    public Object getFeature() {
        return feature;
    }

    public Class<?> getFeatureClass() {
        return this.featureClass;
    }
}
