/*
 * Pairs the condition part and the response part of one conversion rule; TransformationApp builds
 * a ConversionRule from the classes both parts name.
 */
package com.callazo.green.common.pageconversions.graphics.config;

public class RuleConfigInfo {
    private RulePartConfigInfo condition;
    private RulePartConfigInfo response;

    public RulePartConfigInfo getCondition() {
        return condition;
    }

    public void setCondition(RulePartConfigInfo condition) {
        this.condition= condition;
    }

    public RulePartConfigInfo getResponse() {
        return response;
    }

    public void setResponse(RulePartConfigInfo response) {
        this.response= response;
    }
}
