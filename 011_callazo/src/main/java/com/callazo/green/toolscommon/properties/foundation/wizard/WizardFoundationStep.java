/*
 * Contract for one wizard step: an entry call, navigation commands with their enabled flags, and a
 * callback interface through which a step hides itself, closes the wizard or refreshes the button
 * states.
 */
package com.callazo.green.toolscommon.properties.foundation.wizard;

public interface WizardFoundationStep {
    public void beginStep();

    public void next();

    public void previous();

    public void cancel();

    public boolean isNextEnabled();

    public boolean isPreviousEnabled();

    public boolean isCancelEnabled();

    public static interface WizardUIInteraction {
        public void aboutToBeHidden();

        public void close();

        public void updateButtonStates();
    }
}
