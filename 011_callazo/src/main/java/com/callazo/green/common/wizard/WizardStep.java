/*
 * Controls of a wizard page: shows a step's UI together with its help text, sets the next button's
 * label, and enables or shows the navigation, help and cancel buttons.
 */
package com.callazo.green.common.wizard;

public interface WizardStep
{

    public void changeUI(Object ui, String helpText);


    void setNextButtonText(String text, int index);


    void setNextButtonText(String text);


    public Object getNextButton();


    public String getNextButtonText();


    public void enableHelpButton(boolean enable);


    public void showHelpButton(boolean show);


    public void enableNextButton(boolean enable);


    public void enablePreviousButton(boolean enable);


    public void showPreviousButton(boolean show);


    public void enableCancelButton(boolean enable);
}
