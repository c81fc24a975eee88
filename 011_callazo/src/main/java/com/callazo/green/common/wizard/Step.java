package com.callazo.green.common.wizard;

/**
 * A step in the wizard. Each <code>Step</code> is responsible for the
 * following:
 * <ul>
 * <li>providing the UI</li>
 * <li>initializing the UI</li>
 * <li>invoking actions when entering and leaving</li>
 * </ul>
 * <p>The return values of a <code>Step</code> let the
 * {@link com.callazo.green.common.wizard.StepManager} continue or abort
 * moving to or past it.
 */
public interface Step
{

    /**
     * Start is called when the StepManager enters this step.
     *
     * @return true if everything is OK
     */

    public boolean start();


    /**
     * Displayed is called when the Step-related UI has been set in the
     * Wizard-dialog.
     *
     * @return true if everything is OK
     */

    public boolean displayed();


    /**
     * Finish is called when StepManager.goNext is called
     *
     * @return true if everything is OK
     */

    public boolean finish();


    /**
     * The StepManager never reads this itself.
     */
    public Object getUI();


    /**
     * Previous is called when StepManager.goPrevious is called
     *
     * @return true if everything is OK
     */

    public boolean previous();


    public String getHelpID();


    /**
     * If true, cancel is handed to the step instead of closing the wizard.
     */
    public boolean isCancelable();


    /**
     * Returning true disables the cancel button until the next step is shown.
     */
    public boolean cancel();
}
