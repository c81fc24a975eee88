/*
 * Contract for one wizard step: it begins, moves forward or back, or cancels, and reports which of
 * those moves are enabled; a nested callback lets the UI save the step's current values.
 */
package com.callazo.green.common.foundation;

public interface WizardFoundationStep {
	public void beginStep();
	public void next();
	public void previous();
	public void cancel();
	boolean isNextEnabled();
	boolean isPreviousEnabled();
	boolean isCancelEnabled();
	public interface WizardUIInteraction {
		public void saveCurrentStepValues();
	}
}
