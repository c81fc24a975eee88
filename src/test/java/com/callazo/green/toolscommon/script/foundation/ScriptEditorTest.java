package com.callazo.green.toolscommon.script.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.callazo.green.toolscommon.serialization.foundation.FileAndType;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void closingWithASaveThatCannotBeWrittenKeepsTheEditorOpen() throws Exception {
        final FileType scriptType = new FileType(".script", null);
        ScriptApplicationContext context = (ScriptApplicationContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {ScriptApplicationContext.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getScriptFileType") ? scriptType : null;
                }
            });
        ScriptEditor editor = new ScriptEditor(context);
        editor.initialize("");
        editor.getScriptTextEditorField().setValue("fan.start()");

        // The chosen folder does not exist, so the script file cannot be written.
        final File file = new File(folder.getRoot(), "gone/fans.script");
        final List<String> events = new ArrayList<String>();
        editor.editingComplete(new ScriptEditor.CloseInteraction() {
            public FileAndType promptUserForFile(File originalFile, String suggestedFileName,
                    FileType suggestedFileType, FileType[] allowedFileTypes) {
                return new FileAndType(file, scriptType);
            }

            public OverwriteResult confirmFileOverwrite(FileAndType fileAndType) {
                return OverwriteResult.Overwrite;
            }

            public void reportError(String errorMessage) {
                events.add("error");
            }

            public boolean confirmClosingWhileExecuting() {
                return false;
            }

            public SaveFileAnswer promptToSaveFile() {
                return SaveFileAnswer.SaveFile;
            }

            public void close() {
                events.add("closed");
            }
        });

        assertFalse(file.exists());
        assertEquals("[error]", events.toString());
    }
}
