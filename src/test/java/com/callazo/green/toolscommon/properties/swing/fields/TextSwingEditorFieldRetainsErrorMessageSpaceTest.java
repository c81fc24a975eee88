package com.callazo.green.toolscommon.properties.swing.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

import java.awt.Component;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TextSwingEditorFieldRetainsErrorMessageSpaceTest {
    @Test
    public void theErrorAreaStaysShownBlankWhenTheErrorClears() throws Exception {
        System.setProperty("java.awt.headless", "true");
        AbstractTextEditorField name = new AbstractTextEditorField(true) {
            public EditorFieldError validate(String text) {
                return text.isEmpty() ? new BasicEditorFieldError("A name is needed", ErrorLevel.Fatal) : null;
            }

            public boolean isValidCharacter(char c) {
                return true;
            }
        };
        name.initialize("", new BasicPropertiesEditor(true));
        TextSwingEditorFieldRetainsErrorMessageSpace field = new TextSwingEditorFieldRetainsErrorMessageSpace("Name");
        field.setTextEditorField(name);
        JTextArea errorArea = null;
        for (Component child : field.getComponent().getComponents())
            if (child instanceof JTextArea)
                errorArea = (JTextArea) child;
        assertEquals("A name is needed", errorArea.getText());

        name.setValue("Pump 1");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });

        assertEquals("", errorArea.getText());
        assertTrue("the error area keeps its space", errorArea.isVisible());
    }
}
