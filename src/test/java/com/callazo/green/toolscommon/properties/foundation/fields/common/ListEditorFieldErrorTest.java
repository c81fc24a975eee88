package com.callazo.green.toolscommon.properties.foundation.fields.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

public class ListEditorFieldErrorTest {
    static class NameListField extends AbstractListEditorField<String, AbstractListEditorField.BasicListItem<String>> {
        NameListField() {
            super(true, EnumSet.of(Options.CanAdd, Options.CanRemove));
        }

        public BasicListItem<String> convertValueToListItem(String value) {
            return new BasicListItem<String>(value);
        }
    }

    @Test
    public void removingADuplicateClearsTheEditorsFatalError() {
        BasicPropertiesEditor editor = new BasicPropertiesEditor(true);
        NameListField field = new NameListField();
        field.initialize(Arrays.asList("AHU-1", "AHU-1", "VAV-2"), editor);
        editor.errorStatusChanged(); // as another field's error change does
        assertTrue(editor.hasFatalError());

        field.removeItem(field.getItemAt(1));

        assertEquals(null, field.getError());
        assertEquals(ErrorLevel.None, editor.getMostSevereError());
    }

    @Test
    public void initialDuplicatesGiveTheEditorAFatalError() {
        BasicPropertiesEditor editor = new BasicPropertiesEditor(true);
        NameListField field = new NameListField();

        field.initialize(Arrays.asList("AHU-1", "AHU-1", "VAV-2"), editor);

        assertTrue(editor.hasFatalError());
    }
}
