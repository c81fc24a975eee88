/*
 * Contract for a field whose value is one of a list of choices, each wrapping an internal value of
 * type InternalValue. canEnterAnyValue tells whether text outside the choices may be entered. A
 * value can be set as a choice object, as a string that is resolved to a choice and returned, or
 * as typed text. Typed text yields a TypedTextResults holding the resulting choice and a selection
 * range.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

public interface EnumerationEditorField<InternalValue, ChoiceObject extends EnumerationEditorField.EnumerationChoice> extends EditorField
{
    public List<ChoiceObject> getChoices();

    public boolean canEnterAnyValue();

    public void setValue(ChoiceObject enumerationChoice);
    public ChoiceObject setValue(String value);

    public ChoiceObject getChoice(String value);
    public ChoiceObject getExactChoice(InternalValue internalValue);

    public ChoiceObject getCurrentChoice();
    public InternalValue getValueOfCurrentChoice();

    public TypedTextResults setValueViaTypedText(String valueToParse, int currentCaretPosition, boolean valueIsBeingTyped);
    public boolean isValidCharacter(char charToCheck);
    
    public interface EnumerationChoice<InternalValue>
    {
        public InternalValue getValue();
    }

    /**
     * Separate from EnumerationChoice; a choice may implement it to give its label in a given
     * language.
     */
    public interface InternationalizedEnumerationChoice
    {
        public String getText(LanguageInfo languageInfo);
    }

    /**
     * Nested in an interface, so it is implicitly public and static; -1 for both locations means
     * there is no selection.
     */
    class TypedTextResults
    {
        private EnumerationChoice currentChoice;
        private int startingSelectionLocation;
        private int endingSelectionLocation;

        public TypedTextResults(EnumerationChoice currentChoice)
        {
            this(currentChoice, -1, -1);
        }

        public TypedTextResults(EnumerationChoice currentChoice, int startingSelectionLocation, int endingSelectionLocation)
        {
            this.currentChoice = currentChoice;
            this.startingSelectionLocation = startingSelectionLocation;
            this.endingSelectionLocation = endingSelectionLocation;
        }

        public EnumerationChoice getCurrentChoice()
        {
            return currentChoice;
        }

        public int getStartingSelectionLocation()
        {
            return startingSelectionLocation;
        }

        public int getEndingSelectionLocation()
        {
            return endingSelectionLocation;
        }

        /**
         * Only the start is checked; the one-argument constructor sets both locations to -1.
         */
        public boolean hasSelection()
        {
            return startingSelectionLocation != -1;
        }

        public String toString()
        {
            String choice;

            if ( currentChoice == null )
                choice = "[null choice]";
            else
                choice = "'" + currentChoice.toString() + "'";

            // Example: a choice printing Red with start 1 and end 3 gives 'Red' starting: 1
            // ending: 3; a null choice with no selection gives [null choice] starting: -1 ending:
            // -1.
            return choice + " starting: " + startingSelectionLocation + " ending: " + endingSelectionLocation;
        }
    }
}
