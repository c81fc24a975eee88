/*
 * Carries out the save-file interaction with Swing dialogs, each modal over the parent window.
 * promptUserForFile shows a save chooser with the allowed types and the suggested type
 * preselected. confirmFileOverwrite asks whether to replace an existing file, and reportError
 * shows an error message.
 */
package com.callazo.green.toolscommon.serialization.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.foundation.FileAndType;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.SerializeOutInteraction;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SwingSerializeOutInteraction implements SerializeOutInteraction
{
    protected Window parent;
    protected LanguageInfo applicationLanguageInfo;

    public SwingSerializeOutInteraction(Window parent, LanguageInfo applicationLanguageInfo)
    {
        this.parent = parent;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    public FileAndType promptUserForFile(File suggestedFile, String suggestedFileName, FileType suggestedFileType, FileType[] allowedFileTypes)
    {
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        // Unlike the open dialog, the preselected filter comes from the caller's
        // suggestedFileType. Null leaves the chooser's own choice in place.
        SwingFileType.addFileFilters(chooser, applicationLanguageInfo, suggestedFileType, allowedFileTypes);
        int result = chooser.showSaveDialog(parent);
        // Any result but approval, including cancel or closing the window, returns null.
        if (result != JFileChooser.APPROVE_OPTION)
            return null;

        File selectedFile = chooser.getSelectedFile();
        // The type is null when the accept-all filter was selected, so callers cannot rely on it
        // to pick a format.
        FileType fileType = SwingFileType.getSelectedFileType(chooser);

        return new FileAndType(selectedFile, fileType);
    }

    public OverwriteResult confirmFileOverwrite(FileAndType fileAndType)
    {
        // The Yes, No and Cancel buttons map onto the three OverwriteResult values.
        int result = JOptionPane.showConfirmDialog(parent, "The file already exists. Overwrite?", "Overwrite File?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.YES_OPTION)
            return OverwriteResult.Overwrite;

        if (result == JOptionPane.NO_OPTION)
            return OverwriteResult.DoNoOverwrite;

        // Both Cancel and closing the dialog, which gives CLOSED_OPTION, fall through to Cancel.
        return OverwriteResult.Cancel;
    }

    public void reportError(String error)
    {
        JOptionPane.showMessageDialog(parent, error, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
