package com.callazo.green.common.wizard;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.util.LinkedList;

/**
 * <p/>
 * Title: StepManager
 * <p/>
 * Description: The StepManager class is to allow wizards to have controlled steps that can be added when
 * needed.  This is just a part in helping a wizard keep track of what step is next.  It also handles
 * some of the user's button pushes.  Buttons will cause the wizard to move forward and backward thru the
 * steps as well as cancel the procedure.  The UI portion is still the responsibility of the wizard.  You
 * can take a peek at the Step interface to see how steps work.  The idea is the wizard will build a UI and
 * then call the step's methods when the time is right.  The step can then configure the UI as it
 * wants or perform any work it needs before letting the wizard proceed.  It is NOT expected that the
 * wizard provide buttons like 'edit' or 'suggest'.  Those buttons are only needed when the user is at a
 * particular step and should be displayed by the step's UI itself.
 */
public class StepManager
{

    private static final CJTrace trace = new CJTrace(StepManager.class);

    /**
     * Holds the visited steps in order. currentStepNumber indexes into it.
     */
    private LinkedList<Step> stepList = new LinkedList<Step>();
    private int currentStepNumber = 0;
    private boolean isGoingForward;

    private WizardUI wizardUI;
    private StepOrderAssistant orderAssistant;
    private InternationalizationLord internationalizationLord;
    /**
     * Tracks the cancel state separately from the button, so that ESC and window-close are blocked
     * too.
     */
    private boolean isCancelEnabled = true;

    public StepManager(StepOrderAssistant orderAssistant, InternationalizationLord internationalizationLord)
    {
        this.orderAssistant = orderAssistant;
        this.internationalizationLord = internationalizationLord;
    }

    /**
     * Adds a new step to the list of steps needed to complete the wizard.
     *
     * @param step The Step that needs to be added.
     */
    public void addStep(Step step)
    {
        stepList.add(step);
    }

    /**
     * Sets the WizardUI object that the step manager uses by default.  This is the UI used
     * when the user presses cancel, next, or previous.
     *
     * @param wizardUI The wizardUI this step manager should use.
     */
    public void setWizardUI(WizardUI wizardUI)
    {
        this.wizardUI = wizardUI;
    }

    public WizardUI getWizardUI()
    {
        return wizardUI;
    }


    /**
     * Indicates to the stepManger that the wizard is about to start. This method should
     * be called after calling setWizardUI
     */
    public void start()
    {

        // With no preset steps, the order assistant supplies the first step, which is asked for
        // with null.
        Step nextStep;

        //make sure it is the first step if there is no step list
        if (stepList.isEmpty())
        {
            nextStep = orderAssistant.getNextStep(null);
            stepList.add(nextStep);
        }
        else
            nextStep = stepList.getFirst();

        goToStep(nextStep);
    }

    /**
     * This method should be called by the wizard when the user wants to finish the current
     * step in the wizard.
     */

    public void goNext()
    {
        isGoingForward = true;
        Step step = getCurrentStep();
        if (null != step)
        {
            // A step that returns false from finish keeps the wizard on the current step.
            if (step.finish())
            {
                if (orderAssistant.isFinishStep(step))
                {
                    wizardUI.close(false);
                }
                else
                {
                    Step nextStep;

                    try
                    {
                        // Reuses a step already in the list when one exists. Otherwise the
                        // assistant chooses the next step and it is appended.
                        nextStep = stepList.get(currentStepNumber + 1);
                    }
                    catch (IndexOutOfBoundsException indexOutOfBounds)
                    {
                        nextStep = orderAssistant.getNextStep(step);
                        stepList.add(nextStep);
                    }

                    // The index is advanced before goToStep so getCurrentStep returns the new step
                    // during start and displayed. It is rolled back on failure, but the appended
                    // step stays in the list.
                    currentStepNumber++;

                    if (!goToStep(nextStep))
                    {
                        currentStepNumber--;
                    }
                }// isFinish
            }
        }// step ! = null
    }//goNext


    /**
     * This method should be called by the wizard when the user wants go back to the
     * previous step. The last step in the step list is dropped and the step before
     * the current one is shown again.
     */
    public void goPrevious()
    {

        isGoingForward = false;

        Step step = getCurrentStep();

        if (null != step)
        {
            // Removes the tail of the list, which assumes the current step is the last one.
            Step removedStep = stepList.removeLast();

            try
            {
                // On the first step this becomes -1 and get throws; the catch restores the index
                // and the removed step.
                currentStepNumber--;
                if (!goToStep(stepList.get(currentStepNumber)))
                {
                    currentStepNumber++;
                    stepList.add(removedStep);
                }
            }
            catch (IndexOutOfBoundsException indexOutOfBounds)
            {
                currentStepNumber++;
                stepList.add(removedStep);
                if (trace.general)
                {
                    trace.error("Error getting previous step:" + indexOutOfBounds.getMessage());
                }
            }
        }
    }

    /**
     * This method should be called by the wizard when the user wants to cancel the
     * wizard. This method will be called even if the wizard does not have a
     * cancel button since ESC is often used to exit a Window.
     */
    public void goCancel()
    {

        if( ! isCancelEnabled)
            return;

        // A non-cancelable step closes the wizard as canceled right away.
        if (!getCurrentStep().isCancelable())
        {
            wizardUI.close(true);
        }
        else
        {
            if (getCurrentStep().cancel())
            {
                enableCancelButton(false);
            }
        }

    }

    /**
     * Returns true if the wizard is moving forward, false if the wizard is moving backward.
     * This method is usually only needed by the Step's implementation.  After all, if the user
     * is out of order, the Step knows best what to do.
     *
     * @return true if the wizard is moving forward, false if the wizard is moving backward.
     */
    public boolean isGoingForward()
    {
        return isGoingForward;
    }

    /**
     * Returns the Step that is currently running.  This may be the last visited step
     * if the wizard finished or none of the steps started yet.
     *
     * @return the Step that is currently running.
     */
    public Step getCurrentStep()
    {
        Step step = null;

        // Returns null when the index is past the end, for example before start or after the list
        // shrinks.
        if (currentStepNumber < stepList.size())
            step = stepList.get(currentStepNumber);

        return step;
    }

    /**
     * This is a pass through button enabling method in case the step implementation need
     * to get around the basic wizard button state.
     *
     * @param enable true if the Wizard should enable the previous button.
     */
    public void enablePreviousButton(boolean enable)
    {
        wizardUI.enablePreviousButton(enable);
    }

    /**
     * This is a pass through button enabling method in case the step implementation need
     * to get around the basic wizard button state. This method should not be used
     * to show or hide the buttons, just disable or enable.
     *
     * @param enable true if the Wizard should enable the next button.
     */
    public void enableNextButton(boolean enable)
    {
        wizardUI.enableNextButton(enable);
    }

    /**
     * This is a pass through button enabling method in case the step implementation need
     * to get around the basic wizard button state. This method should not be used
     * to show or hide the buttons, just disable or enable.
     *
     * @param enable true if the Wizard should enable the cancel button.
     */
    public void enableCancelButton(boolean enable)
    {
        isCancelEnabled = enable;
        wizardUI.enableCancelButton(enable);
    }

    /**
     * This is a pass through button enabling method in case the step implementation need
     * to get around the basic wizard button state. This method should not be used
     * to show or hide the buttons, just disable or enable.
     *
     * @param enable true if the Wizard should enable the help button.
     */
    public void enableHelpButton(boolean enable)
    {
        wizardUI.enableHelpButton(enable);
    }


    //
    // Private methods
    //


    /**
     * Goes the wizard to that step and sets up the buttons and urls for the
     * help.
     *
     * @param step
     * @return true on success
     *         false on error
     */
    private boolean goToStep(Step step)
    {

        try
        {
            if (!step.start())
            {
                return false;
            }

            wizardUI.changeStep(step);

            setInitialButtonState();

            if (!step.displayed())
                return false;
        }
        catch (IndexOutOfBoundsException e)
        {
            // Runtime errors raised by a step are reported as a failed transition instead of being
            // propagated.
            e.printStackTrace();
            return false;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * This method sets the initial button states for a new step.
     * Cancel is enabled because canceling is always allowed.
     */
    private void setInitialButtonState()
    {
        // This reverses a disable made by an earlier cancel.
        enableCancelButton(true);
    }

}
