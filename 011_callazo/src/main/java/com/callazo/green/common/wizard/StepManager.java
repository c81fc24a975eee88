package com.callazo.green.common.wizard;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.util.LinkedList;

/**
 * Moves through {@link com.callazo.green.common.wizard.Step}s in the order
 * given by a {@link StepOrderAssistant}. The history of visited steps is kept
 * in a <code>LinkedList</code>, so moving backwards and forwards is remembered.
 * Each step's start(), displayed(), finish() and previous() methods are called
 * during the transitions.
 */

public class StepManager
{

    /**
     * Our trace object
     */
    private static final CJTrace trace = new CJTrace(StepManager.class);

    /**
     * History of previously visited steps
     */
    private LinkedList<Step> stepList = new LinkedList<Step>();

    /**
     * Index of the current step in the history
     */
    private int currentStepNumber = 0;

    /**
     * True when the last move was made with goNext, false after goPrevious
     *
     * @see #goNext
     */
    private boolean isGoingForward;

    /**
     * The WizardUI dialogue we interact with
     */
    private WizardUI wizardUI;

    /**
     * Decides the step order
     */
    private StepOrderAssistant orderAssistant;

    /**
     * Provides internationalization
     */
    private InternationalizationLord internationalizationLord;

    /**
     * Whether cancelling is currently enabled
     */
    private boolean isCancelEnabled = true;


    public StepManager(StepOrderAssistant orderAssistant,
                       InternationalizationLord internationalizationLord)
    {
        this.orderAssistant = orderAssistant;
        this.internationalizationLord = internationalizationLord;
    }


    /**
     * Appends a step to the internal history
     *
     * @param step A step to add to the internal history
     */

    public void addStep(Step step)
    {
        stepList.add(step);
    }


    /**
     * Set the used <code>WizardUI</code>
     *
     * @param wizardUI the UI to interact with
     * @see WizardUI
     */

    public void setWizardUI(WizardUI wizardUI)
    {
        this.wizardUI = wizardUI;
    }


    /**
     * Return the used <code>WizardUI</code>
     *
     * @return wizardUI
     * @see WizardUI
     */

    public WizardUI getWizardUI()
    {
        return wizardUI;
    }


    /**
     * Forgets all <code>Step</code>-history and starts again with the first
     * <code>Step</code> from the <code>StepOrderAssistant</code>.
     */
    public void restart()
    {
        // Only the history and cursor change, so no step is told it is being left.
        stepList.clear();

        start();
    }


    /**
     * Goes to the first <code>Step</code>. If the history is empty, the first
     * <code>Step</code> is taken from the <code>StepOrderAssistant</code> and
     * added to the history.
     */

    public void start()
    {
        currentStepNumber = 0;
        Step nextStep;

        // check if we just start
        if (stepList.isEmpty())
        {
            // The assistant is given null to ask for the first step.
            nextStep = orderAssistant.getNextStep(null);
            stepList.add(nextStep);
        }
        else
        {
            nextStep = stepList.getFirst();
        }

        //
        // Do the actions and checkups connected to the start step.
        //
        goToStep(nextStep);
    }


    /**
     * Moves the wizard one step forward if the current <code>Step</code>
     * finishes successfully, or closes the wizard if it is the finish step.
     */

    public void goNext()
    {
        // This is set before finish is called, so steps see the direction even when the move is
        // refused.
        isGoingForward = true;
        Step nextStep;

        Step step = getCurrentStep();
        if (step != null)
        {
            // do the finish action
            if (step.finish())
            {
                // the finish has been done. are we at the last step?
                if (orderAssistant.isFinishStep(step))
                {
                    // last step was reached, close the wizard
                    wizardUI.close(false, false);
                }
                else
                {
                    // reuse the next step from the history or get a new one
                    try
                    {
                        // A step that was kept in the history is reused; otherwise the list grows
                        // by one.
                        nextStep = stepList.get(currentStepNumber + 1);
                    }
                    catch (IndexOutOfBoundsException indexOutOfBounds)
                    {
                        // get the next step and extend the history
                        nextStep = orderAssistant.getNextStep(step);
                        stepList.add(nextStep);
                    }

                    // at this point we got the correct next step. make the step transition
                    goNextInternal(nextStep);
                }
            }
        }
    }


    private void goNextInternal(Step nextStep)
    {
        // do the move right now
        currentStepNumber++;
        // On failure the new step stays in the history; goNext reuses it next time.
        if (!goToStep(nextStep))
        {
            // correct the position in the history when step couldn't be reached
            currentStepNumber--;
        }
    }


    /**
     * Moves the wizard one step back. The current <code>Step</code> is told
     * via previous() and removed from the history.
     */

    public void goPrevious()
    {
        isGoingForward = false;
        Step backStep;

        // get the current step
        Step step = getCurrentStep();
        if (step != null)
        {
            // The result of previous is ignored, and the last entry is removed even when the
            // cursor is not at the end.
            step.previous();
            Step removedStep = stepList.removeLast();

            try
            {
                // move one step back in the history
                currentStepNumber--;
                backStep = stepList.get(currentStepNumber);
                if (!goToStep(backStep))
                {
                    // restore the position and the removed step if we cannot go to this step
                    currentStepNumber++;
                    stepList.add(removedStep);
                }
            }
            catch (IndexOutOfBoundsException indexOutOfBounds)
            {
                // there is no previous step; restore the position and the removed step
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
     * Cancels the wizard, or lets a cancelable <code>Step</code> handle the cancel
     */

    public void goCancel()
    {
        // A NullPointerException is thrown when there is no current step.
        if (!isCancelEnabled)
        {
            return;
        }
        // if the current step is cancelable, let it handle the cancel;
        // otherwise close the wizard
        if (!getCurrentStep().isCancelable())
        {
            wizardUI.close(true, false);
        }
        else if (getCurrentStep().cancel())
        {
            // don't let the cancelable step cancel the wizard over and over again
            enableCancelButton(false);
        }
    }


    /**
     * Return if we are going forwards or back.
     *
     * @return true if the last move was made with goNext, false after goPrevious
     * @see com.callazo.green.common.wizard.Step#displayed()
     */

    public boolean isGoingForward()
    {
        return isGoingForward;
    }


    /**
     * Return the current <code>Step</code>
     *
     * @return returns <code>null</code> in case no current step exists
     * @see Step
     */

    public Step getCurrentStep()
    {
        Step ret = null;

        // This covers both the empty history and a cursor at -1.
        if ((currentStepNumber < stepList.size()) && (currentStepNumber > -1))
        {
            ret = stepList.get(currentStepNumber);
        }

        return ret;
    }


    /**
     * Set the current <code>Step</code> to a new Step position
     *
     * @param step a step from the history
     */

    public void setCurrentStep(Step step)
    {
        int index = stepList.indexOf(step);
        if (index >= 0)
        {
            currentStepNumber = index;

            // drop all later steps from the history
            for (int i = stepList.size() - 1; i > index; i--)
            {
                stepList.remove(i);
            }
        }
    }


    /**
     * Enable or disable the previous button of the <code>WizardUI</code>.
     *
     * @see WizardUI
     */

    public void enablePreviousButton(boolean enable)
    {
        wizardUI.enablePreviousButton(enable);
    }


    /**
     * Enable or disable the next button of the <code>WizardUI</code>.
     *
     * @see com.callazo.green.common.wizard.WizardUI
     */

    public void enableNextButton(boolean enable)
    {
        wizardUI.enableNextButton(enable);
    }


    /**
     * Enable or disable the cancel button of the <code>WizardUI</code>.
     *
     * @see com.callazo.green.common.wizard.WizardUI
     */

    public void enableCancelButton(boolean enable)
    {
        // The flag is set first so goCancel is blocked even if the UI call fails.
        isCancelEnabled = enable;
        wizardUI.enableCancelButton(enable);
    }


    /**
     * Enable or disable the help button of the <code>WizardUI</code>.
     *
     * @see WizardUI
     */

    public void enableHelpButton(boolean enable)
    {
        wizardUI.enableHelpButton(enable);
    }


    /**
     * Go the given step, if this step allows it. If true is returned, the
     * entry-behaviour of the given <code>Step</code> has been executed.
     *
     * @param step the step to go to
     * @return true if the <code>Step</code> is OKAY
     */

    private boolean goToStep(Step step)
    {
        try
        {
            // ask if we can start ?
            if (!step.start())
            {
                return false;
            }

            // inform the UI about the new step
            wizardUI.changeStep(step);

            // set the right values for the buttons
            setInitialButtonState();

            // let the step react to being displayed
            return step.displayed();
        }
        catch (IndexOutOfBoundsException iobe)
        {
            iobe.printStackTrace();

            return false;
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();

            return false;
        }
    }


    /**
     * Enable the cancel button for a newly shown step
     */

    private void setInitialButtonState()
    {
        // Every step shown starts with cancel enabled again, undoing a disable made by an earlier
        // cancel.
        enableCancelButton(true);
    }


    /**
     * Return our InternationalizationLord
     *
     * @return the InternationalizationLord
     */
    public InternationalizationLord getInternationalizationLord()
    {
        return internationalizationLord;
    }
}
