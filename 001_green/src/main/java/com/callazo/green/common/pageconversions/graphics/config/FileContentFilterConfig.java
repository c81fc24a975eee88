/*
 * Holds one filter's name and class name alongside the inherited init parameters;
 * TransformationApp instantiates the class and passes this object to its init.
 */
package com.callazo.green.common.pageconversions.graphics.config;

public class FileContentFilterConfig extends ConfigInfo {
    private String filterName;
    private String filterClass;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String name) {
        this.filterName= name;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String clazz) {
        this.filterClass= clazz;
    }
}
