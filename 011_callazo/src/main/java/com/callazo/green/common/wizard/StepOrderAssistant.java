/*
 * Supplies wizard steps in order and marks the last one; StepManager passes null to get the first
 * step.
 */
package com.callazo.green.common.wizard;

public interface StepOrderAssistant
{

    public Step getNextStep(Step currentStep);


    public boolean isFinishStep(Step step);
}
