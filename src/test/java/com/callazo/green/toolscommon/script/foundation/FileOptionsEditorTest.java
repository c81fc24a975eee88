package com.callazo.green.toolscommon.script.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileOptionsEditorTest {
    @Test
    public void savingKeepsTheFilesTheOptionsAlreadyHeld() {
        List<FileType> types = new ArrayList<FileType>(Arrays.asList(new FileType(".xml", null)));
        ScriptEditor.FileOptions options = new ScriptEditor.FileOptions(types);
        File ahu = new File("plant/ahu.xml");
        File vav = new File("plant/vav.xml");
        options.filesOrDirectories = new ArrayList<File>(Arrays.asList(ahu));

        FileOptionsEditor editor = new FileOptionsEditor(true);
        editor.initialize(options, null);
        editor.getFileListField().addItem(vav);

        assertTrue(editor.editingComplete(true));
        assertEquals(Arrays.asList(ahu, vav), options.filesOrDirectories);
    }
}
