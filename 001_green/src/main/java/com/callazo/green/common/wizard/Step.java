package com.callazo.green.common.wizard;

/**
 * <p/>
 * Title: Step
 * <p/>
 * Description: The Step interface represents an individual step in a step based wizard. See the StepManager
 * class for details on working with steps.  The Steps are given to the StepManager and the StepManager
 * handles all traversal and displays the step's UI.  Interface methods are called relative to events happening
 * in the wizard so the Steps can do work and return control to the wizard.  The wizard will not continue till
 * the Step finishes any work that is required.
 */
public interface Step
{


    /**
     * The Wizard calls this method when the Step is about to be shown.  This is when
     * the Step should do any setup or initialization it needs.  If this Step was added as the next Step
     * by the step assistant then the step assistant may have set some configuration that the step needs
     * before starting.
     *
     * @return  true if everything setup
     *          false if we can't get setup and the wizard should do something (maybe cancel).
     */
    boolean start();

    /**
     * The Wizard calls this method when the Step has be added to the step list and displayed in the
     * wizard UI.  This is when the Step should perform any checks it needs to make sure it can be
     * completed.
     *
     * @return  true if the step is ready for user interaction.
     *          false if we can't let the user interact.
     */
    boolean displayed();

    /**
     * The Wizard calls this method when the Next button is pressed in the Wizard UI.
     *
     * @return  true if the step completed successfully and the wizard should continue.
     *          false if we can't finish yet and the wizard should wait.
     */
    boolean finish();

    /**
     * Returns the UI that the step wants displayed.
     *
     * @return The UI that the step wants displayed.
     */
    Object getUI();

    /**
     * Returns the ID to use for help lookup by the step.
     *
     * @return The ID to use for help lookup by the step.
     */
    String getHelpID();

    /**
     * When false, StepManager closes the wizard on cancel instead of calling cancel().
     */
    boolean isCancelable();

    /**
     * Returning true makes StepManager disable the cancel button so cancel cannot be repeated.
     */
    boolean cancel();
}
