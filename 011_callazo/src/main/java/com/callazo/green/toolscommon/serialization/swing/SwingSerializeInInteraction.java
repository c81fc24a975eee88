/*
 * Carries out the open-file interaction with Swing dialogs. promptUserForFile shows an open
 * chooser offering the allowed types and returns the chosen file together with its type. The
 * report methods show modal error messages over the parent window.
 */
package com.callazo.green.toolscommon.serialization.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.foundation.FileAndType;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.SerializeInInteraction;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SwingSerializeInInteraction implements SerializeInInteraction
{
    protected Window parent;
    protected LanguageInfo applicationLanguageInfo;

    public SwingSerializeInInteraction(Window parent, LanguageInfo applicationLanguageInfo)
    {
        this.parent = parent;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    public FileAndType promptUserForFile(FileType[] allowedFileTypes)
    {
        // The chooser starts in the process's working directory.
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        // The first allowed type becomes the preselected filter, so the array must hold at least
        // one element.
        SwingFileType.addFileFilters(chooser, applicationLanguageInfo, allowedFileTypes[0], allowedFileTypes);
        int result = chooser.showOpenDialog(parent);
        // Cancel, closing the dialog or a dialog error all return null.
        if (result != JFileChooser.APPROVE_OPTION)
            return null;

        File selectedFile = chooser.getSelectedFile();
        // This is null when the accept-all filter was active.
        FileType fileType = SwingFileType.getSelectedFileType(chooser);

        return new FileAndType(selectedFile, fileType);
    }

    public void reportFileDoesntExist(File file)
    {
        JOptionPane.showMessageDialog(parent, "The file '" + file.getAbsolutePath() + "' does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void reportError(String error)
    {
        JOptionPane.showMessageDialog(parent, error, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
