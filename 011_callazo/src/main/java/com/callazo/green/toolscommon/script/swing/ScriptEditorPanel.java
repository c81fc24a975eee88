/*
 * Lays out the editor area as a vertical split, with a monospaced, editable script field above a
 * read-only output pane. The split's divider position comes from user preferences the first time
 * the split is shown. setScriptEditor binds the script field to the editor's text field. Each call
 * to getOutputStreamToTextField returns a new stream that writes into the output pane, and
 * clearOutput empties that pane between runs.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.MultilineTextSwingEditorField;
import com.callazo.green.toolscommon.script.foundation.ScriptEditor;
import com.callazo.green.toolscommon.utility.swing.VisibilityHierarchyAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.DefaultHighlighter;

public class ScriptEditorPanel
{
    private JPanel mainPanel;

    private MultilineTextSwingEditorField scriptTextField;
    private JTextPane outputTextEditPane;
    private int textEditHeight;

    private static final DefaultHighlighter.DefaultHighlightPainter errorHighlighter =
            new DefaultHighlighter.DefaultHighlightPainter(Color.orange);

    private final static Color DEFAULT_FOREGROUND_COLOR = UIManager.getColor("TextArea.foreground");
    private final static Color ERROR_FOREGROUND_COLOR = Color.red;
    /**
     * Stays null until setScriptEditor is called. Callers of getScriptEditor depend on that call
     * having been made.
     */
    private ScriptEditor scriptEditor;
    private JScrollPane outputScrollPane;

    public ScriptEditorPanel(LanguageInfo applicationLanguageInfo)
    {
        setupUI(applicationLanguageInfo);
    }

    private void setupUI(LanguageInfo applicationLanguageInfo)
    {
        mainPanel = new JPanel(new BorderLayout());

        final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The editor pane must be built first, because createOutputPane copies its font from
        // scriptTextField.
        splitPane.setTopComponent(createMainEditorPane(applicationLanguageInfo));
        splitPane.setBottomComponent(createOutputPane());
        // A weight of 1.0 gives all extra height from resizing to the script editor, so the output
        // pane keeps its height.
        splitPane.setResizeWeight(1.0);
        splitPane.setContinuousLayout(true);

        // set default divider location
        splitPane.addHierarchyListener(new VisibilityHierarchyAdapter()
        {
            // setDividerLocation with a double is a proportion of the split's size, which only has
            // meaning once the component has been laid out, so it waits until the split is first
            // shown. The default 0.75 gives the top three quarters to the script. The listener
            // then removes itself, so the stored location is applied only once.
            public void componentShown()
            {
                final Preferences prefs = Preferences.userNodeForPackage(ScriptEditorPanel.class);
                final double location = prefs.getDouble("splitter-location", 0.75);
                splitPane.setDividerLocation(location);
                splitPane.removeHierarchyListener(this);
            }
        });

        mainPanel.add(splitPane, BorderLayout.CENTER);
    }

    private Component createMainEditorPane(LanguageInfo applicationLanguageInfo)
    {
        final JPanel panel = new JPanel(new BorderLayout());

        scriptTextField = new MultilineTextSwingEditorField<TextEditorField>(null, true);

        // The field's existing font size is kept and only the family changes to monospaced. The
        // output pane reuses this font.
        int fontSize = scriptTextField.getFont().getSize();
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, fontSize);
        scriptTextField.setFont(font);

        panel.add(scriptTextField.getComponent(), BorderLayout.CENTER);

        return panel;
    }

    private Component createOutputPane()
    {
        final JPanel panel = new JPanel(new BorderLayout());

        final JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 0));

        header.add(new JLabel("Output:"));
        header.add(Box.createHorizontalGlue());

        outputTextEditPane = new JTextPane();
        outputTextEditPane.setFont(scriptTextField.getFont());
        outputTextEditPane.setEditable(false);
        outputTextEditPane.setBackground(UIManager.getColor("TextArea.background"));
        outputScrollPane = new JScrollPane(outputTextEditPane);

        panel.add(header, BorderLayout.NORTH);
        panel.add(outputScrollPane, BorderLayout.CENTER);
        return panel;
    }

    public void setScriptEditor(ScriptEditor scriptEditor)
    {
        this.scriptEditor = scriptEditor;
        // The field now edits the ScriptEditor's own text field, so typing changes the script that
        // execute and save work on.
        scriptTextField.setTextEditorField(scriptEditor.getScriptTextEditorField());
    }

    public String getText()
    {
        return scriptTextField.getText();
    }

    public ScriptEditor getScriptEditor()
    {
        return scriptEditor;
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public void clearOutput()
    {
        outputTextEditPane.setText("");
    }

    public void requestFocus()
    {
        scriptTextField.requestFocus();
    }

    public OutputStream getOutputStreamToTextField()
    {
        // A new TextFieldOutputStream is built on each call. It is given the scroll pane as well
        // as the text pane.
        return new TextFieldOutputStream(outputTextEditPane, outputScrollPane);
    }
}
