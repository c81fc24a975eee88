/*
 * Pairs a condition with the response to run for source content that meets it; both are fixed at
 * construction and are not checked for null.
 */
package com.callazo.green.common.pageconversions.graphics.process;

public class ConversionRule {
    private ConversionCondition condition;
    private ConversionResponse response;

    public ConversionRule(ConversionCondition condition, ConversionResponse response) {
        this.condition = condition;
        this.response = response;

    }

    public ConversionCondition getCondition() {
        return condition;
    }

    public ConversionResponse getResponse() {
        return response;
    }

}
