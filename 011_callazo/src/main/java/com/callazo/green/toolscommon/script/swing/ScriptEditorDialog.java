/*
 * Shows a modeless script editor window: a top Execute button, a ScriptEditorPanel holding the
 * script text and its output, and File, Action and Help menus. Running a script hands the panel's
 * ScriptEditor an OutputStream inside a SwingWorker, so the script writes its output off the event
 * thread while both execute actions stay disabled. Closing never hides the window directly. It
 * asks the ScriptEditor to finish editing through a close interaction, and only that interaction's
 * close() callback saves the window settings, cancels a running worker and hides the window. Call
 * show() to attach a ScriptEditor before any menu or button acts, because every action goes
 * through scriptEditorPanel.getScriptEditor().
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.toolscommon.script.foundation.ScriptApplicationContext;
import com.callazo.green.toolscommon.script.foundation.ScriptEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ScriptEditorDialog
{
    /**
     * Created once in setupUI and used as the owner window for every prompt, file dialog and help
     * viewer this class opens.
     */
    private JDialog dialog;
    private ScriptEditorPanel scriptEditorPanel;

    private LanguageInfo applicationLanguageInfo;
    private ScriptApplicationContext applicationContext;
    /**
     * These two actions are initialised here, before the constructor body runs setupUI, so the top
     * button and the Action menu share these instances and enabling or disabling one action
     * updates both places.
     */
    private ExecuteAction executeAction = new ExecuteAction();
    private ExecuteOnFilesAction executeOnFilesAction = new ExecuteOnFilesAction();
    /**
     * Non-null only while an execution is running. executeInternal sets it, done() clears it, and
     * closeInternal reads it to cancel a run.
     */
    private SwingWorker executionWorkerThread;

    public ScriptEditorDialog(Window parent, LanguageInfo applicationLanguageInfo, ScriptApplicationContext applicationContext)
    {
        // Both fields are set before setupUI so that later callbacks such as executeOnFiles, save
        // and displayHelp can use them.
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.applicationContext = applicationContext;
        setupUI(parent, applicationLanguageInfo);
    }

    public Window getWindow()
    {
        return dialog;
    }

    private void setupUI(Window parent, LanguageInfo applicationLanguageInfo)
    {
        dialog = new JDialog(parent, "Script Editor", Dialog.ModalityType.MODELESS);

        scriptEditorPanel = new ScriptEditorPanel(applicationLanguageInfo);

        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createTopPanel(), BorderLayout.NORTH);
        mainPanel.add(scriptEditorPanel.getComponent(), BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        dialog.getContentPane().add(mainPanel);
        dialog.setJMenuBar(createMenuBar());
        // Clicking the window's close button goes to close() below rather than hiding the dialog,
        // so the user can still cancel or be asked to save.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });

        dialog.setSize(600, 600);
        // This centres the dialog over the parent. show() may then move it, first to the position
        // restored from preferences and then by the offset.
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    private Component createTopPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JButton executeButton = new JButton(executeAction);

        panel.add(executeButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return panel;
    }

    private class ExecuteAction extends AbstractAction
    {
        private ExecuteAction()
        {
            super("Execute");
        }

        public void actionPerformed(ActionEvent e)
        {
            execute();
        }
    }

    private class ExecuteOnFilesAction extends AbstractAction
    {
        private ExecuteOnFilesAction()
        {
            super("Execute On Files...");
        }

        public void actionPerformed(ActionEvent e)
        {
            executeOnFiles();
        }
    }

    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();

        menuBar.add(createFileMenu());
        menuBar.add(createActionMenu());
        menuBar.add(createHelpMenu());

        return menuBar;
    }

    private JMenu createFileMenu()
    {
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('f');

        addMenuItem(fileMenu, new AbstractAction("Save")
        {
            public void actionPerformed(ActionEvent e)
            {
                save(false);
            }
        }, 's', KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));

        addMenuItem(fileMenu, new AbstractAction("Save As...")
        {
            public void actionPerformed(ActionEvent e)
            {
                save(true);
            }
        }, 'a', KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));

        fileMenu.addSeparator();

        addMenuItem(fileMenu, new AbstractAction("Close")
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        }, 'c', KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));

        return fileMenu;
    }

    /**
     * The one-accelerator-free overload exists so the Help item can be added without a keystroke.
     * The char mnemonics passed in are autoboxed to Character.
     */
    private JMenuItem addMenuItem(JMenu menu, Action action, Character mnemonic)
    {
        return addMenuItem(menu, action, mnemonic, null);
    }

    private JMenuItem addMenuItem(JMenu menu, Action action, Character mnemonic, KeyStroke accellerator)
    {
        // A null mnemonic or accelerator is skipped, which leaves the item's default in place.
        JMenuItem menuItem = menu.add(action);
        if (mnemonic != null)
            menuItem.setMnemonic(mnemonic);
        if (accellerator != null)
            menuItem.setAccelerator(accellerator);
        return menuItem;
    }

    private JMenu createActionMenu()
    {
        JMenu menu = new JMenu("Action");
        menu.setMnemonic('a');

        addMenuItem(menu, executeAction, 'e', KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
        addMenuItem(menu, executeOnFilesAction, 'f', KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));

        return menu;
    }

    private JMenu createHelpMenu()
    {
        JMenu menu = new JMenu("Help");
        menu.setMnemonic('h');

        addMenuItem(menu, new AbstractAction("Help")
        {

            public void actionPerformed(ActionEvent e)
            {
                displayHelp();
            }
        },
                'h'
        );


        return menu;
    }

    private void execute()
    {
        // The output is cleared here, and executeInternal clears it again before starting the
        // worker.
        scriptEditorPanel.clearOutput();

        executeInternal(new ExecuteFunction()
        {
            public void performExecution(OutputStream outputStream)
            {
                scriptEditorPanel.getScriptEditor().execute(outputStream);
            }
        });
    }

    private void executeOnFiles()
    {
        executeInternal(new ExecuteFunction()
        {
            public void performExecution(OutputStream outputStream)
            {
                // A new interaction is built on every run and is bound to this dialog as its
                // parent window.
                ExecuteOnFilesSwingInteraction interaction = new ExecuteOnFilesSwingInteraction(dialog, applicationLanguageInfo);
                scriptEditorPanel.getScriptEditor().executeOnFiles(outputStream, interaction);
            }
        });
    }

    private void executeInternal(final ExecuteFunction executeFunction)
    {
        // Both actions are disabled before the worker starts, so the button, menu items and
        // shortcuts cannot start a second run that overlaps the first. done() enables them again.
        executeAction.setEnabled(false);
        executeOnFilesAction.setEnabled(false);

        scriptEditorPanel.clearOutput();
        executionWorkerThread = new SwingWorker()
        {
            // This runs on a worker thread, so the script's writes to the output pane happen off
            // the event thread. A fresh stream is taken for each run.
            protected Object doInBackground() throws Exception
            {
                OutputStream outputStream = scriptEditorPanel.getOutputStreamToTextField();
                executeFunction.performExecution(outputStream);

                return null;
            }

            // SwingWorker calls done() on the event thread after doInBackground returns, throws or
            // is cancelled, so the actions are enabled again in every case.
            protected void done()
            {
                executionWorkerThread = null;
                executeAction.setEnabled(true);
                executeOnFilesAction.setEnabled(true);
            }
        };
        executionWorkerThread.execute();
    }

    public void show(ScriptEditor scriptEditor)
    {
        // An offset of 0 leaves the dialog where the restored settings or the centring put it.
        show(scriptEditor, 0);
    }

    public void show(ScriptEditor scriptEditor, int offsetUnits)
    {
        scriptEditorPanel.setScriptEditor(scriptEditor);
        // Focus is requested through invokeLater so that it runs after the current event. When
        // show is called on the event thread, setVisible below has already made the dialog visible
        // by then.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                scriptEditorPanel.requestFocus();
            }
        });
        // The saved bounds are restored before handleOffset, so the offset moves the restored
        // position. closeInternal saves settings under the same key.
        PreferencesAssistant.restoreSettings(dialog, "editor dialog", getClass());

        handleOffset(offsetUnits);
        dialog.setVisible(true);
    }

    private void handleOffset(int offsetUnits)
    {
        // Each unit moves the dialog 20 pixels right and 20 pixels down. For example, offsetUnits
        // 2 gives an offset of 40, so a window at (100, 100) moves to (140, 140).
        final int pixelOffset = offsetUnits * 20;

        Point location = dialog.getLocation();

        location.x += pixelOffset;
        location.y += pixelOffset;
        dialog.setLocation(location);
    }

    private interface ExecuteFunction
    {
        void performExecution(OutputStream outputStream);
    }

    public void close()
    {
        // The ScriptEditor decides what happens next. It may call back promptToSaveFile,
        // confirmClosingWhileExecuting, the save prompts inherited from ScriptSaveInteraction, and
        // finally close(). The dialog stays open unless close() is called.
        scriptEditorPanel.getScriptEditor().editingComplete(new ScriptCloseInteraction(dialog, applicationLanguageInfo));
    }

    /**
     * Extends the save interaction so that the close flow can also run a save, and adds the
     * prompts that are only needed when closing.
     */
    private class ScriptCloseInteraction extends ScriptSaveInteraction implements ScriptEditor.CloseInteraction
    {
        private ScriptCloseInteraction(Window parent, LanguageInfo applicationLanguageInfo)
        {
            super(parent, applicationLanguageInfo);
        }

        public void close()
        {
            closeInternal();
        }

        public SaveFileAnswer promptToSaveFile()
        {
            // Yes maps to SaveFile and No maps to DoNotSaveFile. Cancel, and dismissing the prompt
            // (CLOSED_OPTION), both map to Cancel.
            final int result = JOptionPane.showConfirmDialog
                    (
                            parent,
                            "This script has been modified. Do you want to save it?",
                            "Save Script?",
                            JOptionPane.YES_NO_CANCEL_OPTION
                    );
            if (result == JOptionPane.YES_OPTION)
                return SaveFileAnswer.SaveFile;
            else if (result == JOptionPane.NO_OPTION)
                return SaveFileAnswer.DoNotSaveFile;
            else
                return SaveFileAnswer.Cancel;
        }

        public boolean confirmClosingWhileExecuting()
        {
            MultilineLabel multilineLabel = new MultilineLabel("This script is currently executing. Closing will stop execution and can have unpredictable results.\n\nIt is recommended that you only continue if the script has locked up.\n\nAre you sure you want to continue?");
            String[] options =
                    {"Allow Script to Finish (Recommended)", "Close Anyway"};
            final int results = JOptionPane.showOptionDialog(
                    parent,
                    multilineLabel,
                    "Confirm Close While Executing",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,                     //do not use a custom Icon
                    options,                  //the titles of buttons
                    options[0]);              //default button title
            // showOptionDialog returns the index of the chosen button. The first option (index 0,
            // equal to YES_OPTION) returns true. "Close Anyway" (index 1) or dismissing the dialog
            // (-1) returns false.
            return results == JOptionPane.YES_OPTION;
        }
    }

    private void closeInternal()
    {
         // The worker is copied into a local variable because done() may set the field to null
         // between the null check and the cancel call.
         SwingWorker thread = executionWorkerThread;
        if (thread != null)
            thread.cancel(true);

        PreferencesAssistant.saveSettings(dialog, "editor dialog", getClass());
        dialog.setVisible(false);
    }

     private void save(boolean isSaveAs)
     {
         // Passing true forces the Save As path. With false, ScriptEditor decides whether a file
         // prompt is needed.
         scriptEditorPanel.getScriptEditor().save(isSaveAs, new ScriptSaveInteraction(dialog, applicationLanguageInfo));
     }

    private void displayHelp()
    {
        // The absolute path of the help index file from the application context is given to the
        // context's HTML viewer, with this dialog as the viewer's owner.
        final File indexFile = applicationContext.getHelpIndexFile();
        applicationContext.getHTMLViewer().displayHelpFileAtAddress(indexFile.getAbsolutePath(), dialog);
    }
}
