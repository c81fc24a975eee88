package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.launcher.ConfigurationDecorator;
import com.callazo.launcher.LaunchException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Provides a standard "About" dialog for products.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class CJAboutDialog extends JDialog
{
    private static final CJTrace trace = new CJTrace(CJAboutDialog.class);

    private UpdaterThread updateThread  = new UpdaterThread();
    protected JTabbedPane tabbedPanel;
    private JTable        propertiesTable;

    public interface Tab
    {
        boolean shouldShow();
        String getTitle();
        Component getComponent();
    }

    private List<Tab> tabs = new ArrayList<Tab>();

    protected CJAboutDialog(Window parent, Tab... extraTabs)
    {
        // Modeless, so the parent window remains usable while the dialog is open.
        super(parent, ModalityType.MODELESS);
        // Tab order is fixed: Version first, License second, any extra tabs next, and Java VM
        // always last.
        tabs.add(new VersionTab());
        tabs.add(new LicenseTab());
        // An empty extraTabs array adds nothing; each extra tab is still filtered by its
        // shouldShow() when the UI is built.
        tabs.addAll(Arrays.asList(extraTabs));
        tabs.add(new JavaVMTab());
        setupCloseOptions();
    }

    /**
     * Returns a string to use as the title text, possibly including the version.
     *
     * @return the string
     */
    protected String getTitleString()
    {
        return CJProduct.getNameWithVersion();
    }

    /**
     * Returns the id for the logo that will be shown on this dialog
     *
     * @return the logo's id
     */
    protected abstract CJLogo getLogoId();

    /**
     * Returns the system uptime in seconds.
     * The default implementation returns -1.
     * This method should be overridden in platforms that can return system
     * uptime.
     *
     *
     * @return the system update in seconds, or -1 if unknown
     */
    // !Warning - All implementations should return UNIX uptime in seconds!
    @SuppressWarnings("UnusedParameters")
    protected long getUptime()
    {
        return -1;
    }

    /**
     * Prevents the window from being closed when the x button is pressed
     * and adds an ActionListener for the ESC key.
     */
    private void setupCloseOptions()
    {
        // Closing through the title bar goes through close() like the Close button and ESC, so the
        // polling thread is always stopped.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW lets ESC close the dialog whichever component inside it has
        // focus.
        getRootPane().registerKeyboardAction(new ActionListener()
                                              {
                                                  public void actionPerformed(ActionEvent actionEvent)
                                                  {
                                                      close();
                                                  }
                                              },
                                              KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Creates and draws all of the components in the dialog
     */
    private void setupUI()
    {
        setTitle("About " + getTitleString());

        tabbedPanel = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

        for (Tab tab : tabs)
        {
            // Tabs whose shouldShow() returns false are skipped, and their getComponent() is never
            // called.
            if (tab.shouldShow()) {
                tabbedPanel.addTab(tab.getTitle(), tab.getComponent());
            }
        }

        JButton closeButton = new JButton("Close");
        closeButton.setAlignmentX(0.5f);
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(tabbedPanel);
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(closeButton);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        setContentPane(mainPanel);
    }

    /**
     * Returns an HTML string containing the product version and
     * the product description.
     *
     * @return the string
     */
    protected String getVersionAndDesc()
    {
        CJAboutHelper.LicenseInfo licenseInfo = new CJAboutHelper.LicenseInfo();
        return licenseInfo.getVersionAndDescHTML();
    }

    /**
     * Locates the widest cell in the specified column of the table.  This is used to calculate
     * column widths for the tables used in the tabs.
     *
     * @param table the table
     * @param column the column's index
     * @return the width (in pixels) of the widest cell
     */
    @SuppressWarnings({"SameParameterValue"})
    private int findWidestCellInColumn(JTable table, int column)
    {
        int maxWidth = 0;

        for(int i = 0; i < table.getRowCount(); i++)
        {
            // Measures each cell with the renderer the table will actually use, so custom
            // renderers are accounted for; an empty table yields 0.
            Component comp = table.getCellRenderer(i, column).getTableCellRendererComponent(table,
                                                                                       table.getValueAt(i, column),
                                                                                       false, false, i, column);
            maxWidth = Math.max(maxWidth, comp.getPreferredSize().width);
        }

        return maxWidth;
    }

    /**
     * Simple table model backed by a fixed array of rows.
     */
    private static class PropertiesTableModel extends AbstractTableModel
    {
        private Object[][] rowData;

        private String[] columnNames;

        private PropertiesTableModel(Object[][] rowData, String[] columnNames)
        {
            this.rowData = rowData;
            this.columnNames = columnNames;
        }

        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        public int getRowCount()
        {
            return rowData.length;
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public Object getValueAt(int row, int col)
        {
            return rowData[row][col];
        }

        public boolean isCellEditable(int row, int column)
        {
            // Cells report as editable while setValueAt ignores every edit, so any value typed in
            // is discarded and the row data never changes.
            return true;
        }

        public void setValueAt(Object value, int row, int col)
        {
            // no-op
        }
    }

    /**
     * Simple utility method to create a panel that is centered and can have multiple text lines.
     * This is done by using HTML.
     *
     * @param htmlString the HTML string containing the desired text
     * @return The panel with the text centered
     */
    private JPanel createHTMLLabelPanel(String htmlString)
    {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));

        // Wrapping the text in HTML lets JLabel wrap it over several lines and center each line.
        JLabel label = new JLabel("<HTML><CENTER>" + htmlString + "</CENTER></HTML>");
        label.setHorizontalAlignment(SwingConstants.CENTER);

        labelPanel.add(label);
        return labelPanel;
    }



        // This variable allows us to keep track of a single opened About dialog at a time
        private static JDialog currentAboutDialog = null;

    /**
     * Creates and starts display of the About dialog and its thread
     */
    public void showDialog()
        {
            // The dialog is built on each call to this method rather than in the constructor, so a
            // subclass's overrides such as getUptime() and getLogoId() are in place when the tabs
            // are created.
            initDialog();
            setSize(450, 480);
            setLocationRelativeTo(getParent());
            setVisible(true);
        }

    private void initDialog()
    {
            // Only one About dialog is kept open; opening another disposes the earlier one.
            if (currentAboutDialog != null)
            {
                ((CJAboutDialog) currentAboutDialog).close();
            }

            updateThread = new UpdaterThread();
            setupUI();

            // Recorded after the UI is built so the next showDialog() call can dispose this
            // instance.
            currentAboutDialog = this;

            // The thread reads the labels handed over while setupUI() built the tabs, so it must
            // start only after setupUI() has run.
            updateThread.start();
        }

    private void close()
        {
        // Stop this thread so we can cease CPU usage and so we don't leave an "orphaned" thread
            updateThread.end();
            dispose();
        }

    @SuppressWarnings({"UnusedDeclaration"})
    public void selectTab(Component component)
        {
            tabbedPanel.setSelectedComponent(component);
        }


    /**
     * Polls the system resource usage and updates the labels of the About dialog
     * whenever the values change.
     */
    private class UpdaterThread extends Thread
    {
        private JLabel heapUsageLabel;
        private JLabel heapAllocatedLabel;
        private JLabel heapMaxLabel;
        private JLabel cpusLabel;
        private JLabel uptimeLabel;

        // This variable is volatile so we don't have to explicitly have all functions synchronized
        private volatile boolean shouldRun = true;

        public void setVMStatsLabels(JLabel heapUsageLabel,
                                     JLabel heapAllocatedLabel,
                                     JLabel heapMaxLabel,
                                     JLabel cpusLabel)
        {
            this.heapUsageLabel = heapUsageLabel;
            this.heapAllocatedLabel = heapAllocatedLabel;
            this.heapMaxLabel = heapMaxLabel;
            this.cpusLabel = cpusLabel;
        }

        public void setUptimeLabel(JLabel uptimeLabel)
        {
            this.uptimeLabel = uptimeLabel;
        }

        public void end()
        {
            // Set the variable to stop the thread from running its loop, then stop the thread from sleeping
            shouldRun = false;
            // Interrupting after clearing the flag makes the thread stop within one iteration
            // instead of waiting out the rest of its sleep.
            interrupt();
        }

        /**
         * Periodically updates the About dialog as necessary
         */
        @SuppressWarnings({"AssignmentToNull"})
        public void run()
        {
            CJAboutHelper.SystemResourceCalculator resourceCalculator = new CJAboutHelper.SystemResourceCalculator();

            // The loop exits only after end() clears shouldRun; the sleep's interrupt just wakes
            // it early so the flag is re-checked at once.
            while (shouldRun)
            {
                // Housekeeping to ensure that we don't waste time accessing unused objects or updating
                // values that haven't changed
                UpdateRunnable updateRunnable = new UpdateRunnable();

                // Bind the label values to our strings in the About dialog --
                // but only update them if necessary and if they're showing
                if (heapUsageLabel.isShowing())
                {
                    resourceCalculator.calculateResourceUsages();

                    if (resourceCalculator.diffTotalM() || resourceCalculator.diffUsedM())
                    {
                        updateRunnable.heapUsageText = resourceCalculator.getUsedMText();
                        updateRunnable.heapAllocatedText = resourceCalculator.getTotalMText();
                    }

                    if (resourceCalculator.diffMaxM())
                    {
                        updateRunnable.heapMaxText = resourceCalculator.getMaxMText();
                    }

                    if (resourceCalculator.diffNumProcs())
                    {
                        updateRunnable.cpusText = resourceCalculator.getNumProcsText();
                    }
                }

                // Set uptime
                if (uptimeLabel.isShowing())
                {
                    // Uptime is compared each cycle even when the heap labels are hidden, because
                    // the Version and Java VM tabs are never showing at the same time.
                    if (resourceCalculator.diffUptime(getUptime()))
                    {
                        updateRunnable.uptimeText = resourceCalculator.getUptimeText();
                    }
                }

                // If there's anything to update (depending upon what tab is selected, it's possible
                // that one of the values was what is currently in the About dialog), then request
                // the Swing thread do it

                if (updateRunnable.isRunnable()) SwingUtilities.invokeLater(updateRunnable);

                try
                {
                    // Polling every 250 ms gives at most four label refreshes per second.
                    sleep(250);
                }
                catch (InterruptedException e)
                {
                    // shouldRun will tell us whether we're stopping
                    // or if we should simply continue polling.
                }
            }
        }

        // This class is used to account for the fact that any of the variables could be
        // non-changed and permits us to avoid doing extra work on the Swing thread.
        private class UpdateRunnable implements Runnable
        {
            private String heapUsageText;
            private String heapAllocatedText;
            private String heapMaxText;
            private String cpusText;
            private String uptimeText;

            public void run()
            {
                if (heapUsageText != null)   heapUsageLabel.setText(heapUsageText);
                if (heapAllocatedText != null) heapAllocatedLabel.setText(heapAllocatedText);
                if (heapMaxText != null)     heapMaxLabel.setText(heapMaxText);
                if (cpusText != null)        cpusLabel.setText(cpusText);
                if (uptimeText != null)      uptimeLabel.setText(uptimeText);
            }

            protected boolean isRunnable()
            {
                return heapUsageText != null ||
                       heapAllocatedText != null ||
                       heapMaxText != null ||
                       cpusText != null ||
                       uptimeText != null;
            }
        }
    }


    /**
     * Simple class for displaying a modal dialog to adjust the memory settings of the product
     */
    private static class MemorySettingsDialogs extends JDialog
    {
        private JSpinner maxMemorySpinner;
        private ConfigurationDecorator config;

        private MemorySettingsDialogs(Window owner)
        {
            // Document-modal blocks the About dialog that owns it, but not unrelated top-level
            // windows.
            super(owner, JDialog.ModalityType.DOCUMENT_MODAL);
            setupUI();
        }

        /**
         * Sets up the panel for adjusting the memory settings
         */
        @SuppressWarnings({"AssignmentToNull"})
        private void setupUI()
        {
            final String infoString = "Changes to these settings will not take affect until after the product is restarted.";
            final String warningString = "Warning: Adjusting these settings can adversely affect the product.  " +
                    "It is recommended that these settings only be changed after consultation with Technical Support.";
            setTitle("Adjust Memory Settings");

            JLabel infoLabel = new MultilineLabel(infoString);
            JLabel warningLabel = new MultilineLabel(warningString);

            // Memory configuration controls

            JPanel maxMemoryPanel = new JPanel();
            maxMemoryPanel.setLayout(new BoxLayout(maxMemoryPanel, BoxLayout.X_AXIS));
            maxMemoryPanel.setAlignmentX(0.0f);
            JLabel maxMemoryLabel = new JLabel("Maximum memory:");

            // Initial 256 MB, minimum 256 MB, stepping by 32 MB; showDialog() later replaces the
            // initial value with the configured one.
            maxMemorySpinner = new JSpinner(new SpinnerNumberModel(256, 256, Integer.MAX_VALUE, 32));
            maxMemorySpinner.setPreferredSize(new Dimension(65, maxMemoryLabel.getPreferredSize().height + 8));
            maxMemorySpinner.setMaximumSize(maxMemorySpinner.getPreferredSize());

            maxMemoryPanel.add(maxMemoryLabel);
            maxMemoryPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            maxMemoryPanel.add(maxMemorySpinner);
            maxMemoryPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            maxMemoryPanel.add(new JLabel("MB"));
            maxMemoryPanel.add(Box.createHorizontalGlue());

            // Buttons

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.setAlignmentX(0.0f);
            JButton okButton = new JButton("Ok");

            okButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    // SpinnerNumberModel was built with Integer values, so the cast matches what
                    // the spinner returns.
                    int maxSetting = (Integer) maxMemorySpinner.getValue();

                    // The test VM is launched only when the value actually changed; pressing Ok on
                    // an unchanged value just closes the dialog.
                    if (maxSetting != config.getMaxMemory())
                    {
                        // The heap value plus the configured perm size is what gets tested,
                        // because both must fit in the memory the VM reserves.
                        if (!verifyMemorySetting(maxSetting + config.getMaxPermSize()))
                            return;

                        // The new value is written only after the test VM has started
                        // successfully; a failed test returns and leaves the dialog open.
                        updateConfigFile(maxSetting);


                    }

                    dispose();
                }
            });

            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });

            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(okButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPanel.add(cancelButton);
            buttonPanel.add(Box.createHorizontalGlue());

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            mainPanel.add(infoLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            mainPanel.add(warningLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 20)));
            mainPanel.add(maxMemoryPanel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            mainPanel.add(Box.createVerticalGlue());
            mainPanel.add(buttonPanel);

            setContentPane(mainPanel);
        }


        /**
         * Verifies if the specified memory settings can be used on this system.
         *
         * @param maxMemory the maximum amount of memory (max heap + max perm) that will be allocated to the VM
         * @return true if this setting was verified
         */
        @SuppressWarnings({"VariableNotUsedInsideIf"})  // This is a false positive
        private boolean verifyMemorySetting(int maxMemory)
        {
            StringBuffer outMessages = new StringBuffer();

            try
            {
                // Run the test VM with an extra 100 MB to account for other stuff the base VM may need
                MonitoredLauncher.spawnVM(EmptyMain.class.getName(), "-Xmx" + (maxMemory + 100) + "m", outMessages, outMessages);

                // EmptyMain prints nothing, so empty output means the VM started with the
                // requested heap.
                if (outMessages.length() == 0) return true;

                // The heap-reservation failure is the expected way for an oversized value to fail;
                // any other output is also logged as a fault. In both cases the user is told the
                // value is too large.
                if (!outMessages.toString().startsWith("Error occurred during initialization of VM") ||
                    outMessages.toString().indexOf("Could not reserve enough space for object heap") == -1)
                {
                    CJProduct.logFault("Error while running the memory settings test process: " + outMessages.toString());
                }

                JOptionPane.showMessageDialog(this,
                                              "The maximum memory value is too large.  Please lower it and try again.",
                                              "Error testing settings",
                                              JOptionPane.ERROR_MESSAGE);
            }
            catch (LaunchException e)
            {
                CJProduct.logFault("Unexpected error while running the memory settings test process", e);

                JOptionPane.showMessageDialog(this,
                                              "Error while testing the memory settings: " + e.getMessage(),
                                              "Error testing settings",
                                              JOptionPane.ERROR_MESSAGE);
            }
            catch (InterruptedException e)
            {
                CJProduct.logFault("Unexpected error while running the memory settings test process", e);

                JOptionPane.showMessageDialog(this,
                                              "Error while testing the memory settings: " + e.getMessage(),
                                              "Error testing settings",
                                              JOptionPane.ERROR_MESSAGE);
            }

            // Reached on every failure path, including exceptions, so the caller never saves an
            // unverified setting.
            return false;
        }

        /**
         * Writes the new maximum memory configuration back to disk
         *
         * @param maxMemory the new maximum memory allowed (max heap + max perm)
         */
        private void updateConfigFile(int maxMemory)
        {
            // Sets the value on the decorator before saving; if the save throws, the user sees an
            // error and the dialog still closes.
            config.setMaxMemory(maxMemory);

            try
            {
                MonitoredLauncher.saveConfiguration(config.getConfiguration());
            }
            catch (IOException e)
            {
                String msg = "Error writing configuration data: ";
                if (trace.on)
                    trace.error(msg, e);

                JOptionPane.showMessageDialog(this,
                                              msg + e.getMessage(),
                                              "Error writing data",
                                              JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Sets up and displays the memory configuration dialog
         */
        public void showDialog()
        {
            setSize(350, 245);
            setLocationRelativeTo(getOwner());

            try
            {
                // The configuration is reloaded on every showing so the spinner reflects the
                // current file.
                config = new ConfigurationDecorator(MonitoredLauncher.loadConfiguration());

                maxMemorySpinner.setValue(config.getMaxMemory());

                // setVisible blocks here because the dialog is modal; config is non-null from this
                // point on, which is what the Ok handler relies on.
                setVisible(true);
            }
            catch (IOException e)
            {
                String msg = "Error reading configuration data: ";
                if (trace.on)
                    trace.error(msg, e);

                JOptionPane.showMessageDialog(getOwner(),
                                              msg + e.getMessage(),
                                              "Error reading data",
                                              JOptionPane.ERROR_MESSAGE);
            }
            catch (IllegalStateException e)
            {
                // This is thrown if the configuration file doesn't contain a maxMemory setting

                if (trace.on)
                    trace.error("Could not find maxMemory configuration setting", e);

                JOptionPane.showMessageDialog(getOwner(),
                                              "This application does not support editing memory settings",
                                              "Cannot edit settings",
                                              JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Simplest possible Java class, used to test memory settings.  This class needs to be public so it
     * can be launched in the test VM.
     */
    public static class EmptyMain
    {
        public static void main(String[] args)
        {
            // Intentionally left empty
        }
    }

    private void copyVMProperties()
    {
        StringBuilder stringBuilder = new StringBuilder();

        int rows = propertiesTable.getModel().getRowCount();

        for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
            Object name = propertiesTable.getModel().getValueAt(rowIndex, 0);
            Object value = propertiesTable.getModel().getValueAt(rowIndex, 1);

            // Produces one name="value" line per row, or name=[null] when the value is null; the
            // name column must not be null.
            stringBuilder.append(name.toString()).append('=');

            if (value == null) {
                stringBuilder.append("[null]\n");
            } else {
                stringBuilder.append("\"").append(value).append("\"\n");
            }
        }

        StringSelection data = new StringSelection(stringBuilder.toString());
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null owner means no callback is made when the clipboard contents are later replaced.
        cb.setContents(data, null);
    }

    private class VersionTab implements Tab {
        public boolean shouldShow() {
            return true;
        }

        public String getTitle() {
            return "Version";
        }

        public Component getComponent() {
            /*** VERSION PANEL ***/
            JPanel imagePanel = getLogoId();
            imagePanel.add(Box.createVerticalGlue());

            JPanel infoPanel = new JPanel();
            infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));

            JPanel uptimePanel = new JPanel();
            uptimePanel.setLayout(new BoxLayout(uptimePanel, BoxLayout.Y_AXIS));
            JLabel uptimeTitleLabel = new JLabel("System Uptime:");

            // The placeholder text sets the label's initial width before the polling thread
            // supplies a real value.
            JLabel uptimeLabel = new JLabel("000:00:00:00");
            // Registers the label with the polling thread; run() reads it every cycle, so this tab
            // must be built before the thread starts.
            updateThread.setUptimeLabel(uptimeLabel);

            uptimeTitleLabel.setAlignmentX(0.5f);
            uptimeLabel.setAlignmentX(0.5f);

            // Make the text in the uptime panel a little smaller
            Font defaultFont = uptimeTitleLabel.getFont();
            Font derivedFont = defaultFont.deriveFont(Font.BOLD, defaultFont.getSize2D() - 2.0f);
            uptimeTitleLabel.setFont(derivedFont);
            uptimeLabel.setFont(derivedFont);

            uptimePanel.add(uptimeTitleLabel);
            uptimePanel.add(uptimeLabel);

            JPanel productVersionPanel = createHTMLLabelPanel(getVersionAndDesc());

            // If we're unable to report uptime on this platform, simply hide the uptime
            // display and show the version centered in its place
            boolean showUptime = getUptime() >= 0;

            if (showUptime)
            {
                infoPanel.add(uptimePanel);
                infoPanel.add(Box.createHorizontalGlue());

                infoPanel.add(productVersionPanel);
                infoPanel.add(Box.createHorizontalGlue());

                // This is what centers the label without having to add any more extraneous UI elements
                infoPanel.add(Box.createRigidArea(uptimePanel.getPreferredSize()));
            }
            else
            {
                infoPanel.add(productVersionPanel);
            }

            JPanel versionPanel = new JPanel();
            versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.Y_AXIS));
            versionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            versionPanel.add(imagePanel);
            versionPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            versionPanel.add(infoPanel);
            versionPanel.add(Box.createRigidArea(new Dimension(0, 5)));

            return versionPanel;
        }
    }

    private class LicenseTab implements Tab  {
        public boolean shouldShow() {
            // The tab is shown only when a license is loaded and the feature allows license
            // information to be displayed.
            return CJProduct.isLicenseLoaded() && Feature.ShowLicenseInfo.isSupported();
        }

        public String getTitle() {
            return "License";
        }

        public Component getComponent() {
            /*** LICENSE PANEL ***/
            JPanel licensePanel = new JPanel();

            CJAboutHelper.LicenseInfo licenseInfo = new CJAboutHelper.LicenseInfo();

            licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));

            JPanel licensedToPanel = createHTMLLabelPanel(licenseInfo.getOwnerHTML());

            PropertiesTableModel ptm = new PropertiesTableModel(licenseInfo.getLicenseObjectArray(), new String[] {"Label", "Value"});

            // Create the anonymous JTable subclass
            JTable licenseInfoTable = new JTable(ptm) {
                // Overridden empty so the table does not install a header or border into the
                // enclosing scroll pane.
                protected void configureEnclosingScrollPane()
                {
                    // Subclassing the JTable like this permits us to remove the border that
                    // would otherwise encompass the table.
                }
            };

            // Disabled so rows cannot be selected or edited; this tab is display-only.
            licenseInfoTable.setEnabled(false);
            licenseInfoTable.setShowGrid(false);
            licenseInfoTable.getTableHeader().setReorderingAllowed(false);
            licenseInfoTable.setBackground(licensePanel.getBackground());

            // Column 0 is static and single-line; column 1 may span multiple lines in its renderer
            int labelMaxWidth = findWidestCellInColumn(licenseInfoTable, 0);

            // Five extra pixels of padding; column 0 is capped at its widest label so the value
            // column receives the remaining width.
            licenseInfoTable.getColumnModel().getColumn(0).setMaxWidth(labelMaxWidth + 5);
            licenseInfoTable.getColumnModel().getColumn(0).setPreferredWidth(labelMaxWidth + 5);

            licenseInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            // Renderer for column 0
            final JLabel labelRendererLabel = new JLabel();
            final JPanel labelRendererPanel = new JPanel();

            labelRendererPanel.setLayout(new BoxLayout(labelRendererPanel, BoxLayout.Y_AXIS));
            labelRendererPanel.add(labelRendererLabel);
            labelRendererPanel.add(Box.createVerticalGlue());

            licenseInfoTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer()
            {
                public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
                {
                    labelRendererLabel.setText(String.valueOf(value));
                    return labelRendererPanel;
                }
            });

            // Renderer for column 1
            final JTextArea valueRendererTextArea = new JTextArea();
            valueRendererTextArea.setBackground(licenseInfoTable.getBackground());
            valueRendererTextArea.setEditable(false);
            valueRendererTextArea.setFont(labelRendererPanel.getFont());
            valueRendererTextArea.setBorder(null);
            licenseInfoTable.getColumnModel().getColumn(1).setCellRenderer(new TableCellRenderer()
            {
                public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
                {
                    valueRendererTextArea.setText(String.valueOf(value));
                    return valueRendererTextArea;
                }
            });
            
            // Row height is necessary for multi-line text
            for(int i = 0; i < licenseInfoTable.getRowCount(); i++)
            {
                Component comp = licenseInfoTable.getCellRenderer(i, 1).getTableCellRendererComponent(licenseInfoTable,
                                                                                           licenseInfoTable.getValueAt(i, 1),
                                                                                           false, false, i, 1);
                licenseInfoTable.setRowHeight(i, comp.getPreferredSize().height);
            }

            JScrollPane licenseInfoScrollPane = new JScrollPane(licenseInfoTable,
                                                                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            licensePanel.add(licensedToPanel);
            licensePanel.add(Box.createRigidArea(new Dimension(0, 5)));
            licensePanel.add(licenseInfoScrollPane);

            JPanel productPanel = new JPanel();

            productPanel.setLayout(new BoxLayout(productPanel, BoxLayout.Y_AXIS));
            productPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            productPanel.add(licensePanel);
            productPanel.add(Box.createVerticalGlue());

            return productPanel;
        }
    }

    private class JavaVMTab implements Tab {
        public boolean shouldShow() {
            return true;
        }

        public String getTitle() {
            return "Java VM";
        }

        public Component getComponent() {
            CJAboutHelper.JvmInfo jvmInfo = new CJAboutHelper.JvmInfo();

            JPanel javaVMPanel = new JPanel();

            /*** JAVA VM PANEL ***/

            JPanel VMVersionPanel = createHTMLLabelPanel(jvmInfo.getJvmInfoHTML());

            JPanel propertiesPanel = new JPanel();
            propertiesPanel.setLayout(new BorderLayout());

            String[] columnNames = {"Property Name", "Value"};

            // Kept in a field so copyVMProperties() can read the same rows shown in this table.
            propertiesTable = new JTable(new PropertiesTableModel(jvmInfo.getOrderedJavaProperties(), columnNames));

            // Formatting for the properties table
            propertiesTable.setEnabled(false);
            propertiesTable.setShowGrid(false);
            propertiesTable.getTableHeader().setReorderingAllowed(false);
            propertiesTable.setBackground(propertiesPanel.getBackground());

            int labelMaxWidth = findWidestCellInColumn(propertiesTable, 0);

            // No need for an anonymous renderer because we want to clip text in both columns
            propertiesTable.getColumnModel().getColumn(0).setMaxWidth(labelMaxWidth + 5);
            propertiesTable.getColumnModel().getColumn(0).setPreferredWidth(labelMaxWidth + 5);

            propertiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            JScrollPane propertiesScrollPane = new JScrollPane(propertiesTable,
                                                               ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                                               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            propertiesPanel.add(propertiesScrollPane, BorderLayout.CENTER);

            JPanel rightJustifiedPanel = new JPanel();
            rightJustifiedPanel.setLayout(new BoxLayout(rightJustifiedPanel, BoxLayout.X_AXIS));

            JButton copyButton = new JButton(new AbstractAction("Copy")
            {
                public void actionPerformed(ActionEvent e)
                {
                    copyVMProperties();
                }
            });

            rightJustifiedPanel.add(Box.createHorizontalGlue());
            rightJustifiedPanel.add(copyButton);
            rightJustifiedPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            propertiesPanel.add(rightJustifiedPanel, BorderLayout.SOUTH);
            propertiesPanel.setBorder(BorderFactory.createTitledBorder("Properties"));

            JPanel statsPanel = new JPanel();
            statsPanel.setLayout(new BoxLayout(statsPanel, BoxLayout.X_AXIS));

            JPanel titlePanel = new JPanel();
            titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

            JLabel heapTitleLabel = new JLabel("Java heap:");
            JLabel cpusTitleLabel = new JLabel("Cores:");

            titlePanel.add(heapTitleLabel);
            // The gap of two label heights lines "Cores:" up with the fourth value label, below
            // the three heap labels.
            titlePanel.add(Box.createRigidArea(new Dimension(0, heapTitleLabel.getPreferredSize().height * 2)));
            titlePanel.add(cpusTitleLabel);

            JPanel valuesPanel = new JPanel();

            valuesPanel.setLayout(new BoxLayout(valuesPanel, BoxLayout.Y_AXIS));

            JLabel heapUsageLabel = new JLabel();
            JLabel heapAllocatedLabel = new JLabel();
            JLabel heapMaximumLabel = new JLabel();
            JLabel cpusAvailableLabel = new JLabel();

             // Registers the labels with the polling thread; its visibility check on the heap
             // usage label decides whether any VM statistics are computed.
             updateThread.setVMStatsLabels(heapUsageLabel,
                                           heapAllocatedLabel,
                                           heapMaximumLabel,
                                           cpusAvailableLabel);

            valuesPanel.add(heapUsageLabel);
            valuesPanel.add(heapAllocatedLabel);
            valuesPanel.add(heapMaximumLabel);
            valuesPanel.add(cpusAvailableLabel);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

            JButton forceGCButton = new JButton("Force GC");
            forceGCButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    //noinspection CallToSystemGC
                    System.gc();
                }
            });

            JButton gcSettingsButton = new JButton("Memory Settings");
            gcSettingsButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A new settings dialog is created on each click, with this About dialog as
                    // its owner.
                    MemorySettingsDialogs ms = new MemorySettingsDialogs(CJAboutDialog.this);
                    ms.showDialog();
                }
            });

            // Formatting for the buttons
            // The narrower button gets the wider button's preferred size as its maximum
            // so both buttons can stretch to the same width
            if (forceGCButton.getPreferredSize().width < gcSettingsButton.getPreferredSize().width)
                forceGCButton.setMaximumSize(gcSettingsButton.getPreferredSize());
            else
                gcSettingsButton.setMaximumSize(forceGCButton.getPreferredSize());

            forceGCButton.setMinimumSize(forceGCButton.getMinimumSize());

            buttonPanel.add(forceGCButton);
            buttonPanel.add(gcSettingsButton);

            statsPanel.add(titlePanel);
            statsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            statsPanel.add(valuesPanel);
            statsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            statsPanel.add(Box.createHorizontalGlue());
            statsPanel.add(buttonPanel);

            javaVMPanel.setLayout(new BoxLayout(javaVMPanel, BoxLayout.Y_AXIS));
            javaVMPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            javaVMPanel.add(VMVersionPanel);
            javaVMPanel.add(propertiesPanel);
            javaVMPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            javaVMPanel.add(statsPanel);

            return javaVMPanel;
        }
    }
}
