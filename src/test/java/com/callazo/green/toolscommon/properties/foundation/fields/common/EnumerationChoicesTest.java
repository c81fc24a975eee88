package com.callazo.green.toolscommon.properties.foundation.fields.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EnumerationChoicesTest {
    private HardCodedEnumerationEditorField<String> field(String stored) {
        // The hard-coded choices, in the order getChoices lists them.
        HardCodedEnumerationEditorField<String> field = new HardCodedEnumerationEditorField<String>(true, "Heat", "Cool", "Auto");
        field.initializeFromInternalValue(stored, new BasicPropertiesEditor(true));
        return field;
    }

    private List<String> texts(HardCodedEnumerationEditorField<String> field) {
        List<String> texts = new ArrayList<String>();
        for (Object choice : field.getChoices())
            texts.add(choice.toString());
        return texts;
    }

    @Test
    public void aStoredValueOutsideTheChoicesIsListedAfterThemAndIsNoChange() {
        HardCodedEnumerationEditorField<String> field = field("Off");
        // A stored value not among the choices is appended after them, not dropped.
        assertEquals("[Heat, Cool, Auto, Off]", texts(field).toString());
        assertEquals("Off", field.getValueOfCurrentChoice());
        // Loading a stored value, even an unlisted one, is not a change.
        assertTrue(!field.hasMadeChanges());
    }

    @Test
    public void typedTextAutoCompletesToTheFirstMatchingChoice() {
        HardCodedEnumerationEditorField<String> field = field("Heat");
        // "co" with the caret at 2 matches Cool regardless of case. The selection 2 to 4 covers
        // the completed "ol", so the next keystroke replaces it.
        EnumerationEditorField.TypedTextResults results = field.setValueViaTypedText("co", 2, true);
        assertEquals("Cool", field.getValueOfCurrentChoice());
        assertEquals(2, results.getStartingSelectionLocation());
        assertEquals(4, results.getEndingSelectionLocation());
        assertTrue(field.hasMadeChanges());
    }

    @Test
    public void unknownTextDoesNotReplaceTheChoiceWithoutFreeEntry() {
        HardCodedEnumerationEditorField<String> field = field("Auto");
        // Without free entry, unknown text leaves the current choice and adds no new one.
        assertEquals("Auto", field.setValue("Fan").getValue());
        assertNull(field.getChoice("Fan"));
        assertEquals("Auto", field.getValueOfCurrentChoice());
    }
}
