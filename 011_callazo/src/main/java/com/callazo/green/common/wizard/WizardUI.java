package com.callazo.green.common.wizard;

import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

/**
 * The UI of the wizard, used by the <code>StepManager</code> to show the
 * current <code>Step</code> and control the buttons.
 *
 * @see Step
 * @see StepManager
 */
public interface WizardUI
{

    /**
     * Close the wizard.
     */
    public void close(boolean cancelled, boolean showPerformingChoicesDialog);


    /**
     * Show the UI of the given <code>Step</code>.
     *
     * @param step the step to show
     */
    public void changeStep(Step step);


    /**
     * The int argument is passed on as given.
     */
    public void setNextButtonText(String text, int color);


    public void setNextButtonText(String text);


    public void setCancelButtonText(String text);


    public void enableHelpButton(boolean enable);


    public void showHelpButton(boolean show);


    public void enableNextButton(boolean enable);


    public void enablePreviousButton(boolean enable);


    public void showPreviousButton(boolean show);


    public void enableCancelButton(boolean enable);


    public void setCancelButtonAction(InternationalizedAbstractAction action);


}
