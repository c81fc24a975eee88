/*
 * Builds the main window of a loader GUI: a menu bar with File, Options and Access Port menus, and
 * a content pane that starts blank and, once a file is opened, shows parameter fields, an output
 * area and a row of action buttons. The constructor stores two callbacks: the Open menu item hands
 * the chosen file to the open callback, and the Build button calls the build callback. The
 * parameter, edit and status lists are read from the static ModuleInjector.clipper, so
 * showOpenPanel must be called after that data is loaded. Buttons start disabled and are switched
 * on in stages: Download and Modstat by an outside call after a build, and Apply, Status and the
 * editable fields after a finished download.
 */
package com.callazo.green.injector;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.comm.SerialPortManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * This class represents the top Window of the AppLoader gui application. Through the use of buttons, the user can access constituent components, such as parameters and file menus,
 * which allow the user to both view and modify the values of the parameters  and organize the loading of the application .
 */
public class InjectorPanel extends JFrame {
    /**
     * Prefix of the window title; the constructor appends the product build version and
     * description.
     */
    private static final String APP_NAME = "AppLoader";

    /**
     * Stays null until buildOpenContent runs, and getOutputArea returns it as is, so callers must
     * handle null before a file is opened.
     */
    private JTextArea outputArea;
    /**
     * Left null when ModuleInjector.cmdLineClipping is set, which is why disableBuildButton and
     * getButtonPanel check it before use.
     */
    private JButton buildButton;
    private JButton downloadButton;
    private JButton modstatButton;
    /**
     * Apply and Status are only created when the matching CSV list has entries; every later use
     * checks them for null.
     */
    private JButton applyButton;
    private JButton statusButton;
    private JMenuItem openMenuItem;
    private JCheckBoxMenuItem preserveMenuItem;

    /**
     * One field per csvParData row, in row order, so the values doBuild reads from getTextFields
     * line up by index with the parameter rows.
     */
    private List<JTextField> textFields = new ArrayList<JTextField>();
    /**
     * Subset of textFields whose row array is also in csvEditData; a finished download enables
     * these fields again.
     */
    private List<JTextField> textFieldsToEnable = new ArrayList<JTextField>();

    /**
     * One item per serial port found; the owning ButtonGroup keeps at most one selected.
     */
    private List<JRadioButtonMenuItem> portRadioButtons = new ArrayList<JRadioButtonMenuItem>();

    private Action<?> buildAction;
    private Action<File> openAction;

    /**
     * Single-method callback used to hand work back to the owner of the window; the Build button
     * passes null as its value.
     */
    public interface Action<V> {
        void doAction(V value);
    }

    /**
     * The menu bar is built here, before any content, so preserveMenuItem and the port items
     * already exist when the download worker and getSelectedPort read them.
     */
    public InjectorPanel(Action<?> buildAction, final Action<File> openAction){
        super(APP_NAME + " - " + CJProduct.getBuildVersion() + " " + CJProduct.getBuildDescription());

        this.buildAction = buildAction;
        this.openAction = openAction;

        JMenuBar menuBar = createMenuBar();
        setJMenuBar(menuBar);

        WindowListener wndCloser = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ModuleInjector.close();
                System.exit(0);
            }
        };

        addWindowListener(wndCloser);
        // With the default close handling turned off, closing the window only goes through the
        // listener above, which calls ModuleInjector.close() and then exits.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Shown before any file is opened: a blank 600x400 frame with only the menu bar working.
     */
    public void showEmptyPanel(){
        setContentPane(new JPanel());

        invalidate();
        validate();
        setSize(600, 400);
        setVisible(true);
    }

     /**
      * Replaces the whole content pane with a newly built panel; the validate calls make Swing lay
      * out the new children before the frame is resized to 900x700 and shown.
      */
     public void showOpenPanel(String outputAreaText) {
        JPanel content = buildOpenContent(outputAreaText);

        setContentPane(content);
        invalidate();
        validate();
        setSize(new Dimension(900, 700));
        setVisible(true);
    }

    /**
     * Stacks the content vertically: either a split pane (parameters above, output below) or the
     * output area alone, then a 5-pixel gap and the button row.
     */
    private JPanel buildOpenContent(String outputAreaText) {
        // content is the only component at the top level -- it will just hold vertical boxes
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        outputArea = new JTextArea(outputAreaText);
        outputArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(outputArea);

        // BoxLayout stretches the width anyway; the 350-pixel height sets the output area's
        // starting share of the window.
        scrollPane.setPreferredSize(new Dimension(0, 350));

        boolean hasParameters = ModuleInjector.clipper.csvParData.size() > 0;

        if (hasParameters){
            final JComponent mainPanel = createInputFields();

            final JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainPanel, scrollPane);
            splitter.setAlignmentX(LEFT_ALIGNMENT);

            splitter.setOneTouchExpandable(true);

            // Places the divider whenever the split pane is shown or resized. Example: at a height
            // of 600 with a parameter panel that wants 200, 200 < 300, so the divider goes to 201
            // and weight 0 gives all extra space to the output area; if the panel wants 400, the
            // preferred sizes are restored and weight 0.5 splits growth evenly.
            splitter.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    // Applies the same divider rule on first display as on a resize.
                    componentResized(e);
                }

                @Override
                public void componentResized(ComponentEvent e) {
                    Dimension size = splitter.getSize();
                    if (mainPanel.getPreferredSize().height < size.height /2){
                        splitter.setDividerLocation(mainPanel.getPreferredSize().height + 1);
                        splitter.setResizeWeight(0);
                    }else{
                        splitter.resetToPreferredSizes();
                        splitter.setResizeWeight(0.5);
                    }
                }
            });

            content.add(splitter);  // top section is the top panel  bottom part is the output area.
        }else{
            scrollPane.setAlignmentX(LEFT_ALIGNMENT);
            content.add(scrollPane);
        }

        content.add(Box.createRigidArea(new Dimension(0,5)));
        JPanel buttonPanel = getButtonPanel();
        buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
        content.add(buttonPanel);
        return content;
    }

    /**
     * Creates the buttons, lays them out centered between two glue areas with 5-pixel gaps, and
     * wires their listeners; called on every showOpenPanel, so the button fields are replaced each
     * time.
     */
    private JPanel getButtonPanel() {

        if(ModuleInjector.cmdLineClipping == null) buildButton = new JButton("Build");
        downloadButton = new JButton("Download Memory");
        modstatButton = new JButton("Modstat");
        if (ModuleInjector.clipper.csvEditData.size() > 0) applyButton = new JButton("Apply");
        if (ModuleInjector.clipper.csvStatData.size() > 0) statusButton = new JButton("Status");

        JButton clearButton = new JButton("Clear");

        // Download and Modstat wait for enableModstatAndDownloadButtons, which is called after a
        // successful build.
        downloadButton.setEnabled(false);
        modstatButton.setEnabled(false);

        if (statusButton != null) statusButton.setEnabled(false);
        if (applyButton != null) applyButton.setEnabled(false);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(Box.createHorizontalGlue());

        if(buildButton != null){
            buttonPanel.add(buildButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }

        buttonPanel.add(downloadButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(modstatButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));

        if (applyButton != null) {
            buttonPanel.add(applyButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        
        if (statusButton != null) {
            buttonPanel.add(statusButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }

        buttonPanel.add(clearButton);

        buttonPanel.add(Box.createHorizontalGlue());

        if (buildButton != null) {
            buildButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    buildAction.doAction(null);
                }
            });
        }

        // Captures the frame, because inside the anonymous listener and runnable "this" refers to
        // those objects and not to the window.
        final JFrame thisPanel = this;
        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // All action buttons are disabled while a download runs, so a second download or a
                // write cannot start during it.
                downloadButton.setEnabled(false);
                modstatButton.setEnabled(false);

                if (statusButton != null) statusButton.setEnabled(false);
                if (applyButton != null) applyButton.setEnabled(false);

                Runnable worker = new Runnable() {
                    public void run() {
                        DownloadHelper dh = new DownloadHelper();
                        // With the Preserve option on, null is passed when preserveAllObjectIds is
                        // set and the id list otherwise; with the flag off and an empty list,
                        // nothing is preserved before downloading.
                        if (preserveMenuItem.isSelected()){
                            try {
                                if (ModuleInjector.clipper.preserveAllObjectIds){
                                    dh.preserveParameters(null);
                                }else if (ModuleInjector.clipper.preserveObjectIds.size() > 0){
                                    dh.preserveParameters(ModuleInjector.clipper.preserveObjectIds);
                                }
                            } catch (CJException e) {
                                InjectorUI.outputText("Failed to present settings: " + e.getMessage());
                                downloadButton.setEnabled(true);
                                modstatButton.setEnabled(true);
                                return;
                            }
                        }
                        InjectorUI.outputText("Downloading (this may take a while)");
                        dh.downloadAll(thisPanel);
                        // After the download all action buttons are enabled, and the fields whose
                        // rows are editable become usable again after doBuild disabled them.
                        downloadButton.setEnabled(true);
                        modstatButton.setEnabled(true);
                        if (applyButton != null) applyButton.setEnabled(true);
                        if (statusButton != null) statusButton.setEnabled(true);

                        for(JTextField textField : textFieldsToEnable)
                            textField.setEnabled(true);
                    }
                };

                // Runs on its own thread so the event thread keeps painting and handling input
                // during the long download.
                new Thread(worker).start();

            }
        });

        modstatButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // Modstat leaves the buttons as they are and reports any CJException as a line of
                // output text.
                Runnable worker = new Runnable() {
                    public void run() {
                        DownloadHelper dh = new DownloadHelper();
                        try {
                            dh.modstat();
                        } catch (CJException e) {
                            InjectorUI.outputText(e.getMessage());
                        }
                    }
                };

                new Thread(worker).start();
            }
        });

        if (applyButton != null) {
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    // Guards against an empty edit list, although the button itself only exists
                    // when the list was non-empty at build time.
                    if (ModuleInjector.clipper.csvEditData.size() == 0) {
                        InjectorUI.outputText("**** No parameters to write ****");
                        return;
                    }

                    DownloadHelper dh = new DownloadHelper();

                    try {
                        // Writes the edit rows using the values in the editable fields; errors are
                        // reported as output text, not dialogs.
                        dh.writeParams(ModuleInjector.clipper.csvEditData, textFieldsToEnable);
                    } catch (CJException e) {
                        InjectorUI.outputText(e.getMessage());
                    }
                }
            });
        }

        if (statusButton != null) {
            statusButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    if (ModuleInjector.clipper.csvStatData.size() == 0) {
                        InjectorUI.outputText("**** No status list present ****");
                        return;
                    }

                    DownloadHelper dh = new DownloadHelper();

                    try {
                        dh.status(ModuleInjector.clipper.csvStatData);
                    } catch (CJException e) {
                        InjectorUI.outputText(e.getMessage());
                    }
                }
            });
        }

        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Clears only the visible text; what was already posted through InjectorUI is not
                // kept anywhere else.
                outputArea.setText("");
            }
        });

        return buttonPanel;
    }

    /**
     * Builds two box columns, labels on the left and text fields on the right, one row per
     * csvParData entry. In each row array, index 3 is the label, 4 the default value and 5 a
     * yes/no flag forcing the default. Each row adds a 5-pixel gap to both columns so the columns
     * stay level.
     */
    private JComponent createInputFields() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        TitledBorder titledBorder = BorderFactory.createTitledBorder("Parameters");
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);

        panel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));

        JPanel pLeft = new JPanel();
        pLeft.setLayout(new BoxLayout(pLeft, BoxLayout.Y_AXIS));

        JPanel pRight = new JPanel();
        pRight.setLayout(new BoxLayout(pRight, BoxLayout.Y_AXIS));

        int width = 100;

        List<String[]> csvParData = ModuleInjector.clipper.csvParData;
        List<String[]> csvEditData = ModuleInjector.clipper.csvEditData;

        for (int i = 0; i < csvParData.size(); i++) {
            pLeft.add(Box.createRigidArea(new Dimension(0, 5)));
            pRight.add(Box.createRigidArea(new Dimension(0, 5)));

            String[] parts = csvParData.get(i);

            String label = parts[3];
            JLabel jLabel = new JLabel(label);
            width = Math.max(width, jLabel.getPreferredSize().width);

            pLeft.add(jLabel);

            JTextField field = new JTextField();

            // The field takes the label's height so each label and its field share one row across
            // the two columns.
            Dimension preferredSize = new Dimension(field.getPreferredSize().width, jLabel.getPreferredSize().height);
            field.setPreferredSize(preferredSize);
            Dimension maximumSize = new Dimension(field.getMaximumSize().width, jLabel.getMaximumSize().height);
            field.setMaximumSize(maximumSize);

            textFields.add(field);
            // List.contains compares arrays by reference, so a field is editable only when the
            // same row array object is in both lists.
            if (csvEditData.contains(parts)) textFieldsToEnable.add(field);

            // Picks the shown value. Example: flag "YES" shows parts[4] even if a use value
            // exists; flag "no" with a use value of "" or null also shows parts[4]; flag "no" with
            // "9600" shows 9600.
            boolean alwaysUseDefault = "yes".equalsIgnoreCase(parts[5]);
            String useVal = null;
            if (!alwaysUseDefault) useVal = ModuleInjector.clipper.getUseValue(i);

            if (useVal != null && !useVal.equals(""))
                field.setText(useVal);
            else
                field.setText(parts[4]);

            pRight.add(field);
        }

        pLeft.add(Box.createVerticalGlue());
        pRight.add(Box.createVerticalGlue());

        panel.add(pLeft);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(pRight);

        // Wrapped in a scroll pane so a long parameter list scrolls inside the top half of the
        // split pane.
        return new JScrollPane(panel);
    }

    /**
     * Menus are added left to right in the order File, Options, Access Port.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        createFileMenu(menuBar);
        createOptionsMenu(menuBar);
        createPortMenu(menuBar);
        return menuBar;
    }

    private void createPortMenu(JMenuBar menuBar) {
        JMenu mPort = new JMenu("Access Port");
        mPort.setMnemonic('a');

        ButtonGroup buttonGroup = new ButtonGroup();

        // Port names are sorted and the first one is preselected; with no ports the menu is empty
        // and InjectorUI.getSelectedPort falls back to a default name.
        List<String> commPorts = SerialPortManager.getAvaliableSerialPorts();
        Collections.sort(commPorts);

        for (int i = 0; i < commPorts.size(); i++) {
            String portName = commPorts.get(i);

            JRadioButtonMenuItem item = new JRadioButtonMenuItem(portName);
            item.setSelected(i == 0);
            mPort.add(item);
            portRadioButtons.add(item);
            buttonGroup.add(item);
        }

        menuBar.add(mPort);
    }

    private void createOptionsMenu(JMenuBar menuBar) {
        JMenu mOptions = new JMenu("Options");
        mOptions.setMnemonic('o');

        preserveMenuItem = new JCheckBoxMenuItem("Preserve Parameters");
        preserveMenuItem.setMnemonic('p');
        preserveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));

        // Preserve Parameters starts checked and is toggled with Ctrl+P; the download worker reads
        // it at run time.
        preserveMenuItem.setSelected(true);
        mOptions.add(preserveMenuItem);

        menuBar.add(mOptions);
    }

    private void createFileMenu(JMenuBar menuBar) {
        JMenu mFile = new JMenu("File");
        mFile.setMnemonic('f');

        // Kept in a field so disableOpenMenuItem can turn it off once a file is being opened.
        JMenuItem item = openMenuItem = new JMenuItem("Open...");
        item.setMnemonic('o');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));

        final JFrame thisPanel = this;

        item.addActionListener(new OpenActionListener(thisPanel));

        mFile.add(item);

        item = new JMenuItem("Exit");
        item.setMnemonic('x');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));

        ActionListener lst = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                System.exit(0);
            }
        };

        item.addActionListener(lst);
        mFile.add(item);

        menuBar.add(mFile);
    }

    private class OpenActionListener implements ActionListener {
        private final JFrame thisPanel;

        OpenActionListener(JFrame thisPanel) {
            this.thisPanel = thisPanel;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            JFileChooser chooser = new JFileChooser();

            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Shows names ending in ".clipping" (case-sensitive) and keeps directories
                    // visible so the user can navigate.
                    return file.getName().endsWith(".clipping") || file.isDirectory();
                }

                @Override
                public String getDescription() {
                    return "Clipping Files";
                }
            };

            chooser.setFileFilter(filter);
            // Starts browsing in the process's working directory.
            chooser.setCurrentDirectory(new File("."));

            int result = chooser.showOpenDialog(thisPanel);

            // Cancel or a dialog error leaves everything unchanged and does not call the open
            // callback.
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = chooser.getSelectedFile();

            openAction.doAction(file);
        }
    }

    /**
     * Returns the live list, so callers see and can change the panel's own items.
     */
    public List<JRadioButtonMenuItem> getPortRadioButtons() {
        return portRadioButtons;
    }

    public JTextArea getOutputArea() {
        return outputArea;
    }

    public List<JTextField> getTextFields() {
        return textFields;
    }

    /**
     * Nothing in this class enables the item again.
     */
    public void disableOpenMenuItem() {
        openMenuItem.setEnabled(false);
    }

    public void disableBuildButton() {
        if (buildButton != null) buildButton.setEnabled(false);
    }

    /**
     * Called after a successful build; both buttons exist once showOpenPanel has run.
     */
    public void enableModstatAndDownloadButtons() {
        modstatButton.setEnabled(true);
        downloadButton.setEnabled(true);
    }
}
