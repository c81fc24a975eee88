/*
 * Names the class of a rule's condition or response part and carries its init parameters;
 * TransformationApp loads that class reflectively and passes this object to init.
 */
package com.callazo.green.common.pageconversions.graphics.config;

public class RulePartConfigInfo extends ConfigInfo
{
    private String partName;
    private String partClass;

    public void setPartName(String partName)
    {
        this.partName= partName;
    }

    public void setPartClass(String partClass)
    {
        this.partClass= partClass;
    }

    public String getPartClass()
    {
        return partClass;
    }

    String getPartName()
    {
        return partName;
    }
}
