package com.callazo.green.common.wizard;

/**
 * <p/>
 * Title: WizardUI
 * <p/>
 * Description: The StepManager interfaces with the UI based on the WizardUI class.  The UI doesn't
 * need to implement all methods if it is going to force all step using that UI to cope with which
 * ever methods the UI implementation suppports.
 */
public interface WizardUI
{
    /**
     * wasCanceled is true for cancel, ESC or window-close, and false when the finish step
     * completes.
     */
    void close(boolean wasCanceled);

    /**
     * Changes the current step in wizard panel to the given step. This method should grab the
     * proper help and UI that are required for this step and set the wizard UI to display.
     *
     * @param step The step to change too.
     */

    void changeStep(Step step);

    /**
      * changes the text of the Next button
      *
      * @param buttonText
      *        The text to show upon the next button
      *
      * @param buttonMnemonic
      *        The mnemonic to assign, as a VK_ identifier, to the next button
      */
    void setNextButtonText(String buttonText, int buttonMnemonic);

    /**
      * changes the text of the Next button
      *
      * @param buttonText
      *        the text to show upon the next button
      *
      * this method will NOT update the button's mnemonic.
      */
    void setNextButtonText(String buttonText);


    /**
     * Replaces the Cancel label without changing its mnemonic.
     */
    void setCancelButtonText(String text);

    /**
     * Effects wether or not the help button on the UI can be used; usually called
     * when changing steps based on the <code>Step</code> that is active.
     *
     * @param enable if <code>true</code>, the help button will be enabled.  If <code>false</code>,
     * pressing the help button will not have any effect.
     */
    void enableHelpButton(boolean enable);

    /**
     * Visibility is separate from enablement. A hidden button can still be enabled.
     */
    void showHelpButton(boolean show);

    /**
     * Effects wether or not the 'Next' button on the UI can be used.
     *
     * @param enable if <code>true</code>, the next button will be enabled.  If <code>false</code>,
     * pressing the next button will not have any effect.
     */
    void enableNextButton(boolean enable);

    /**
     * Effects wether or not the 'Previous' button on the UI can be used; this can be used to
     * disable the previous button, as is done when on the first step of a wizard.
     *
     * @param enable if <code>true</code>, the previous button will be enabled.  If <code>false</code>,
     * pressing the previous button will not have any effect.
     */
    void enablePreviousButton(boolean enable);

    /**
     * Hides or shows the Previous button independently of its enabled state.
     */
    void showPreviousButton(boolean show);

    /**
     * Effects wether or not the cancel button on the UI can be used; the <code>StepManager</code>
     * calls this to disable the cancel button once a step has been canceled.
     *
     * @param enable if <code>true</code>, the cancel button will be enabled.  If <code>false</code>,
     * pressing the cancel button will not have any effect.
     */
    void enableCancelButton(boolean enable);

}//WizardUI
