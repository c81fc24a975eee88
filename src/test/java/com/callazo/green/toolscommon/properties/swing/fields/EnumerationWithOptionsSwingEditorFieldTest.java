package com.callazo.green.toolscommon.properties.swing.fields;

import static org.junit.Assert.assertEquals;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationWithOptionsEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationWithOptionsEditorField;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Test;

public class EnumerationWithOptionsSwingEditorFieldTest {
    static class Mode implements EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice<String> {
        private final String value;
        private final boolean common;

        Mode(String value, boolean common) {
            this.value = value;
            this.common = common;
        }

        public String getValue() { return value; }
        public boolean isCommon() { return common; }
        public String toString() { return value; }
    }

    static class ModeField extends AbstractEnumerationWithOptionsEditorField<String, Mode> {
        ModeField() {
            super(true);
        }

        public Mode createChoiceFromTextualValue(String text) { return new Mode(text, false); }
        public Mode createChoiceFromInternalValue(String value) { return new Mode(value, false); }

        protected List<Mode> buildChoiceList() {
            List<Mode> modes = new ArrayList<Mode>();
            modes.add(new Mode("Heat", true));
            modes.add(new Mode("Cool", true));
            modes.add(new Mode("Dehumidify", false));
            return modes;
        }

        public boolean canEnterAnyValue() { return false; }
        protected EditorFieldError validate() { return null; }
    }

    @Test
    public void aCleanedUpUiIsNoLongerToldOfChangedChoices() {
        System.setProperty("java.awt.headless", "true");
        ModeField field = new ModeField();
        field.initializeFromInternalValue("Heat", new BasicPropertiesEditor(true));
        final int[] changes = {0};
        EnumerationWithOptionsSwingEditorField ui = new EnumerationWithOptionsSwingEditorField("Mode", false) {
            public void visibleChoicesHaveChanged() {
                changes[0]++;
                super.visibleChoicesHaveChanged();
            }
        };
        ui.setEnumerationWithOptionsEditorField(field);

        ui.cleanup();
        field.showOnlyCommon(false);

        assertEquals(0, changes[0]);
    }

    @Test
    public void enterOnAnArrowedRowSetsTheFieldValue() throws Exception {
        System.setProperty("java.awt.headless", "true");
        ModeField field = new ModeField();
        field.initializeFromInternalValue("Heat", new BasicPropertiesEditor(true));
        EnumerationWithOptionsSwingEditorField ui = new EnumerationWithOptionsSwingEditorField("Mode", false);
        ui.setEnumerationWithOptionsEditorField(field);
        Field dropDown = EnumerationWithOptionsSwingEditorField.class.getDeclaredField("dropDownComponent");
        dropDown.setAccessible(true);
        JScrollPane scroll = (JScrollPane) ((JPanel) dropDown.get(ui)).getComponent(0);
        JList list = (JList) scroll.getViewport().getView();

        // the user arrows down to "Cool" and presses Enter
        list.setSelectedIndex(1);
        KeyEvent enter = new KeyEvent(list, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : list.getKeyListeners()) {
            listener.keyReleased(enter);
        }

        assertEquals("Cool", field.getCurrentChoice().toString());
    }
}
