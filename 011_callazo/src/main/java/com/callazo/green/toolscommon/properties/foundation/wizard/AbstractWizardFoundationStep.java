/*
 * Base for a wizard step that checks the matching is...Enabled method before cancel, next or
 * previous acts, so subclasses supply only the moves in nextInternal and previousInternal. Cancel
 * closes the wizard through the shared wizardUIInteraction.
 */
package com.callazo.green.toolscommon.properties.foundation.wizard;

public abstract class AbstractWizardFoundationStep implements WizardFoundationStep {

    protected WizardFoundationStep.WizardUIInteraction wizardUIInteraction;

    public AbstractWizardFoundationStep(WizardFoundationStep.WizardUIInteraction wizardUIInteraction) {
        this.wizardUIInteraction = wizardUIInteraction;
    }

    /**
     * Cancel is allowed by default; a subclass that returns false makes cancel() do nothing.
     */
    public boolean isCancelEnabled() {
        return true;
    }

    public void cancel() {
        if (isCancelEnabled())
            wizardUIInteraction.close();
    }

    public void next() {
        if (isNextEnabled())
            nextInternal();
    }

    protected abstract void nextInternal();

    public void previous() {
        if (isPreviousEnabled())
            previousInternal();
    }

    protected abstract void previousInternal();
}
