/*
 * Builds the Swing side of running a script over a set of files: it asks the user for file options
 * through a properties dialog, then shows the outcome. The parent window and language info are
 * fixed at construction and passed to each dialog and editor it opens. Start and progress reports
 * only print to standard output. The completion report opens a modal message whose layout depends
 * on how many failures were passed in.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.properties.BasicSwingPropertiesEditorDialog;
import com.callazo.green.toolscommon.script.foundation.FileOptionsEditor;
import com.callazo.green.toolscommon.script.foundation.ScriptEditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ExecuteOnFilesSwingInteraction implements ScriptEditor.ExecuteOnFilesInteraction
{
    /**
     * Owner window for every JOptionPane and properties dialog opened here.
     */
    private Window parent;
    private LanguageInfo languageInfo;

    public ExecuteOnFilesSwingInteraction(Window parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    @Override
    public boolean promptForFileOptions(FileOptionsEditor fileOptionsEditor)
    {
        // The options form wraps the caller's model, so what the user edits lands in
        // fileOptionsEditor itself.
        FileOptionsSwingEditor fileOptionsSwingEditor = new FileOptionsSwingEditor(
            fileOptionsEditor,
            "Execute On Files",
            languageInfo);

        BasicSwingPropertiesEditorDialog dialog = new BasicSwingPropertiesEditorDialog(parent);
        // Opens at 700 by 550 pixels unless the dialog overrides it.
        dialog.setDefaultSize(700, 550);
        dialog.show(fileOptionsSwingEditor);

        // The answer is read from the model after show returns, not from the dialog, so false
        // means the model recorded no save.
        return fileOptionsEditor.didSaveSettings();
    }

    @Override
    public void reportNoMatchingFilesFound()
    {
        JOptionPane.showMessageDialog(
            parent,
            "No appropriate files found.");
    }

    @Override
    public void reportStartingProcessing(int totalNumberOfFilesToProcess)
    {
        System.out.println("starting: " + totalNumberOfFilesToProcess);
        // TBD: display progress bar, etc.
    }

    /**
     * percentComplete is printed unchanged with a percent sign appended; no scaling is done here.
     */
    @Override
    public void reportProgress(File currentFile, float percentComplete)
    {
        // TBD: update progress bar
        System.out.println("Progress: " + currentFile.getName() + " - " + percentComplete + "%");
    }

    @Override
    public void reportExecutionComplete(
        int totalNumberOfFilesToProcess,
        int numberOfSuccessfullyProcessedFiles,
        List<ScriptEditor.FileProcessFailure> failures)
    {
        String numberOfFilesString;

        // Only the success count is worded: 1 gives "1 file", while 0 or 3 give "0 files" or "3
        // files".
        if (numberOfSuccessfullyProcessedFiles == 1)
            numberOfFilesString = numberOfSuccessfullyProcessedFiles + " file";
        else
            numberOfFilesString = numberOfSuccessfullyProcessedFiles + " files";

        // failures must not be null. No failures gives an information dialog, exactly one gives an
        // error dialog with that failure's text, and two or more give an error dialog with a
        // scrollable list.
        if (failures.isEmpty())
            JOptionPane.showMessageDialog(
                parent,
                "Execution Complete: " + numberOfFilesString + " successfully processed.",
                "Execute Complete",
                JOptionPane.INFORMATION_MESSAGE);
        else if (failures.size() == 1)
        {
            ScriptEditor.FileProcessFailure firstFailure = failures.get(0);

            // The failure's toString text follows a newline, and the whole message is shown inside
            // a MultilineLabel component instead of as a plain string.
            String message =
                "Execution Complete: " + numberOfFilesString + " successfully processed. 1 failure:\n" +
                firstFailure.toString();

            MultilineLabel label = new MultilineLabel(message);

            JOptionPane.showMessageDialog(
                parent,
                label,
                "Execute Complete",
                JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // The list holds the failure objects themselves, and the default JList renderer shows
            // each one through its toString.
            DefaultListModel model = new DefaultListModel();
            JList list = new JList(model);

            for (ScriptEditor.FileProcessFailure fileProcessFailure : failures)
            {
                model.addElement(fileProcessFailure);
            }

            // The scroll pane keeps a long failure list inside the dialog, and BorderLayout puts
            // the summary line above it.
            JScrollPane scroll = new JScrollPane(list);

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel(
                    "Execution Complete: " + numberOfFilesString + " successfully processed. " +
                        failures.size() + " failures:"),
                BorderLayout.NORTH);
            panel.add(scroll, BorderLayout.CENTER);

            JOptionPane.showMessageDialog(
                parent,
                panel,
                "Execute Complete",
                JOptionPane.ERROR_MESSAGE);
        }

        // TBD: this should show a more permanent display of any failures.
    }
}
