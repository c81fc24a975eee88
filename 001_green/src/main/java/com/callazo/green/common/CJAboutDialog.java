/*
 * Builds and runs a tabbed About window: a Version tab with logo, build text, optional uptime and
 * applied-update details, an optional License tab, any caller-supplied tabs, and a Java VM tab
 * with system properties and live heap and processor figures. The constructor builds every tab,
 * and the panel builders hand their live labels to a per-window UpdaterThread, which showDialog
 * starts and close stops. That thread polls every 250 ms and posts only changed text to the Swing
 * event thread. A static field tracks the open About window, and a modal memory dialog tests a new
 * heap limit in a separate VM before writing it to the server configuration.
 */
package com.callazo.green.common;

import com.callazo.green.common.launcher.Launcher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Subclasses supply the title and logo and may override getUptime; because setupUI runs from this
 * constructor, those overrides are called before any subclass constructor body runs and must not
 * rely on subclass fields.
 */
public abstract class CJAboutDialog extends JFrame
{
    private static final CJTrace trace = new CJTrace(CJAboutDialog.class);
    /**
     * One thread per window; it reads the labels that createVersionPanel and createJavaVMPanel
     * register, so it is only started after setupUI has run.
     */
    private UpdaterThread updateThread;

    /**
     * Lets a subclass add its own tabs; shouldShow is asked once while the window is built, so a
     * tab left out then stays out for this window.
     */
    public interface Tab
    {
        boolean shouldShow();
        String getTitle();
        Component getComponent();
    }

    protected CJAboutDialog()
    {
        // With a single null argument the call resolves to a null parent and an empty extraTabs
        // array, so the tab loop in setupUI runs zero times.
        this(null);
    }

    /**
     * Used by the no-argument showDialog to place the window; a null parent centres it on the
     * screen.
     */
    private Window parent;
    private Tab[] extraTabs;

    /**
     * The extra tabs come after the License tab; each is shown only if its shouldShow() says so.
     */
    protected CJAboutDialog(Window parent, Tab... extraTabs)
    {
        this.parent = parent;
        this.extraTabs = extraTabs;
        // The thread must exist before setupUI, because the panel builders call its label setters.
        updateThread = new UpdaterThread();

        setupCloseOptions();
        setupUI();
    }

    protected abstract String getTitleString();
    protected abstract CJLogo.LogoId getLogoId();
    /**
     * Returns the system uptime in seconds, or -1 if unknown.
     */
    protected long getUptime()
    {
        // The default of -1 makes createVersionPanel leave the uptime block out; any value of zero
        // or more shows it.
        return -1;
    }

    private void setupCloseOptions()
    {
        // Closing is routed through close() instead of letting Swing dispose the frame, so the
        // updater thread is ended on every path: title bar, Escape and the Close button.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });

        // Escape closes the window whichever component inside it has focus.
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

    private void setupUI()
    {
        // set up content pane
        setTitle("About " + getTitleString());

        // tabs
        JTabbedPane tabbedPanel = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

        // version tab
        tabbedPanel.addTab("Version", createVersionPanel());

        // license tab
        if (CJProduct.isLicenseLoaded())
            tabbedPanel.addTab("License", createLicensePanel());

        // Extra tabs sit between License and Java VM, in the order given.
        for (Tab tab : extraTabs)
            if (tab.shouldShow())
                tabbedPanel.addTab(tab.getTitle(), tab.getComponent());


        // java version tab
        tabbedPanel.addTab("Java VM", createJavaVMPanel());

        JButton closeButton = new JButton("Close");
        // Centre alignment keeps the button in the middle of the vertical BoxLayout instead of at
        // the left edge.
        closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        // main panel which holds all of the elements
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(tabbedPanel);
        mainPanel.add(Box.createVerticalGlue());  // push close button to bottom of dialog
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(closeButton);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        setContentPane(mainPanel);
    }

    private JPanel createVersionPanel()
    {
        // logo
        final CJLogo imagePanel = new CJLogo(getLogoId());
        imagePanel.add(Box.createVerticalGlue());

        // details panel (scroll pane with text with update details that is shown when "Details" button is pressed
        final JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.X_AXIS));
        // The details panel takes the logo's minimum size so that swapping one for the other with
        // the Details button keeps the tab's layout the same height.
        detailsPanel.setMinimumSize(imagePanel.getMinimumSize());
        detailsPanel.setPreferredSize(detailsPanel.getMinimumSize());
        // Hidden until the first Details click; the logo and this panel are never visible
        // together.
        detailsPanel.setVisible(false);

        final JTextArea detailInfoTextArea = new JTextArea();
        detailInfoTextArea.setLineWrap(true);
        detailInfoTextArea.setWrapStyleWord(true);
        detailInfoTextArea.setEditable(false);

        final JScrollPane detailInfoSP = new JScrollPane(detailInfoTextArea);
        detailsPanel.add(detailInfoSP);

        // container for other info below logo
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));

        // uptime panel
        JPanel uptimePanel = new JPanel();
        uptimePanel.setLayout(new BoxLayout(uptimePanel, BoxLayout.Y_AXIS));
        JLabel uptimeTitleLabel = new JLabel("System Uptime:");
        // The preferred size of uptimePanel, used as a spacer further down, is measured while this
        // placeholder text is set.
        final JLabel uptimeLabel = new JLabel("000:00:00:00");
        updateThread.setUptimeLabel(uptimeLabel);
	    uptimeTitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    uptimeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        Font defaultFont = uptimeTitleLabel.getFont();
        // Both uptime labels share a bold font two points smaller than the default label font.
        Font derivedFont = defaultFont.deriveFont(Font.BOLD,
                                                  defaultFont.getSize2D() - 2);
        uptimeTitleLabel.setFont(derivedFont);
        uptimeLabel.setFont(derivedFont);
	    uptimePanel.add(uptimeTitleLabel);
	    uptimePanel.add(uptimeLabel);

        // product version and description panel
        JPanel productVersionPanel = createHTMLLabelPanel("Version:<BR>" +
                                                          CJProduct.getBuildVersion() +
                                                          " " +
                                                          CJProduct.getBuildDescription());

        // update information
	    final JButton showUpdateInfoButton = new JButton("Details");
        showUpdateInfoButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The logo's visibility is the toggle state: when it shows, the click
                        // reloads the update details and swaps to them; otherwise it swaps back.
                        // Details are read again from UpdateFile on every opening.
                        if (imagePanel.isVisible())
                        {
                            loadUpdateDetails(detailInfoTextArea.getDocument());
                            // Moves the caret to the start so the scroll pane shows the first
                            // update rather than the end of the inserted text.
                            detailInfoTextArea.setCaretPosition(0);
                            imagePanel.setVisible(false);
                            detailsPanel.setVisible(true);
                        }
                        else
                        {
                            imagePanel.setVisible(true);
                            detailsPanel.setVisible(false);
                        }
                        // The visibility swap changes the layout, so the window is invalidated and
                        // repainted.
                        invalidate();
                        repaint();
                    }
                });


        // assemble them in the container with some filler
        boolean showUptime = getUptime() >= 0;
        boolean showDetails = UpdateFile.haveUpdatesBeenApplied();
        if (showUptime && showDetails)
        {
            infoPanel.add(uptimePanel);
            infoPanel.add(Box.createHorizontalGlue());
            infoPanel.add(productVersionPanel);
            infoPanel.add(Box.createHorizontalGlue());
            infoPanel.add(showUpdateInfoButton);
        }
        else if (showDetails)
        {
            infoPanel.add(Box.createRigidArea(showUpdateInfoButton.getPreferredSize()));
            infoPanel.add(Box.createHorizontalGlue());
            infoPanel.add(productVersionPanel);
            infoPanel.add(Box.createHorizontalGlue());
            infoPanel.add(showUpdateInfoButton);
        }
        else if (showUptime)
        {
            infoPanel.add(uptimePanel);
            infoPanel.add(Box.createHorizontalGlue());
            infoPanel.add(productVersionPanel);
            infoPanel.add(Box.createHorizontalGlue());
            infoPanel.add(Box.createRigidArea(uptimePanel.getPreferredSize()));
        }
        else
        {
            // With neither side element, the version text is the only child and needs no glue.
            infoPanel.add(productVersionPanel);
        }

        // main version panel
        JPanel versionPanel = new JPanel();
        versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.Y_AXIS));
        versionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        versionPanel.add(imagePanel);
        versionPanel.add(detailsPanel);
        versionPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        versionPanel.add(infoPanel);
        versionPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        return versionPanel;
    }

    /**
     * Each AppliedUpdateInfo becomes a quoted description line, an indented Applied at line, a
     * Notes: line and one indented line per note. Two more separators follow every entry except
     * the last, leaving two blank lines between entries and none at the end.
     */
    private static void loadUpdateDetails(Document doc)
    {
        // clear existing content
        try { doc.remove(0, doc.getLength()); }
        catch (BadLocationException e1) { /* do nothing */ }

        try
        {
            List infoList = UpdateFile.readUpdateInfo();
            // An empty list yields one placeholder sentence rather than an empty area.
            if (infoList.isEmpty())
            {
                doc.insertString(doc.getLength(), "No update information available.", null);
            }
            else
            {
                String lineSep = System.getProperty("line.separator");
                for (Iterator it = infoList.iterator(); it.hasNext();)
                {
                    UpdateFile.AppliedUpdateInfo updateInfo = (UpdateFile.AppliedUpdateInfo)it.next();
                    StringWriter sw = new StringWriter();
                    sw.write("Update \"");
                    sw.write(updateInfo.description);
                    sw.write("\"");
                    sw.write(lineSep);
                    sw.write("    Applied at ");
                    sw.write(updateInfo.appliedDate);
                    sw.write(lineSep);
                    sw.write("Notes:");
                    sw.write(lineSep);

                    for (Iterator noteIter = updateInfo.updateNotes.iterator(); noteIter.hasNext();)
                    {
                        sw.write("    ");
                        sw.write((String)noteIter.next());
                        sw.write(lineSep);
                    }

                    if (it.hasNext())
                    {
                        sw.write(lineSep);
                        sw.write(lineSep);
                    }

                    // Each entry is built in its own StringWriter and appended at the document's
                    // end, keeping the list order.
                    doc.insertString(doc.getLength(), sw.toString(), null);
                }
            }
        }
        catch (Exception e)
        {
            // A failure partway through the list appends the error text after whatever entries
            // were already inserted.
            try
            { doc.insertString(doc.getLength(), "Error reading update information.  " + e.getMessage(), null); }
            catch (BadLocationException e1)
            {}
        }
    }

    /**
     * Reads each licence field for the system locale, shows the owner as an HTML header and lays
     * the remaining fields out as a two-column label/value table whose rows grow to fit multi-line
     * values.
     */
    private JPanel createLicensePanel()
    {
        Locale systemLocale = LanguageManager.getSystemLocale();
        String language = systemLocale.toString();
        PropertyResource langResource = new PropertyResource(systemLocale, "main");

        String ownerName = CJProduct.getOwnerName(language);
        String ownerAffil = CJProduct.getOwnerAffiliation(language);
        String locationName = CJProduct.getLocationName(language);
        String locationAddr1 = CJProduct.getLocationAddress1(language);
        String locationAddr2 = CJProduct.getLocationAddress2(language);
        String locationAddr3 = CJProduct.getLocationAddress3(language);
        int maxIntegration = CJProduct.getMaxIntegration();
        int totalPoints = CJProduct.getPointLimit();
        String enabledFeatures = CJProduct.getEnabledFeatures(language);
        String availFeatures = CJProduct.getAvailableFeatures(language);
        String serialNumber = CJProduct.getSerialNumber();

        JPanel licensePanel = new JPanel();
        licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));

        // reg_to panel

        JPanel licensedToPanel = createHTMLLabelPanel(langResource.lookup("Licensed_to")+":<BR>" +
                                                      ownerName +
                                                      (ownerAffil.length() > 0 ? "<BR>" + ownerAffil : ""));

        // reg_for panel
        StringBuffer locationSB = new StringBuffer();
        // Address lines are joined with newlines, skipping empty ones; the value renderer is a
        // JTextArea, so each one shows on its own line in the cell. A name plus two non-empty
        // address lines gives three lines.
        locationSB.append(locationName);
        if (locationAddr1.length() > 0)
            locationSB.append('\n').append(locationAddr1);
        if (locationAddr2.length() > 0)
            locationSB.append('\n').append(locationAddr2);
        if (locationAddr3.length() > 0)
            locationSB.append('\n').append(locationAddr3);

        List propList = new ArrayList();
        propList.add(new Object[] {langResource.lookup("for_use_at_caption"), locationSB.toString()});
        // -1 is shown as n/a for maximum integration and as unlimited for points; any other value
        // appears as its decimal string.
        propList.add(new Object[] {langResource.lookup("Max_Integration"), (maxIntegration == -1 ? "n/a" : Integer.toString(maxIntegration))});
        propList.add(new Object[] {langResource.lookup("Total_Points"), (totalPoints == -1 ? "unlimited" : Integer.toString(totalPoints))});
        
        // The feature rows are left out when isProductIvu or isProductCvu is true. Comma-separated
        // feature lists are split onto separate lines, so A,B,C becomes three lines in one cell.
        if (!CJProduct.isProductIvu() && !CJProduct.isProductCvu())
        {
            propList.add(new Object[] {langResource.lookup("Enabled_Features"), enabledFeatures.replace(',', '\n')});
        	propList.add(new Object[] {langResource.lookup("Available_Features"), availFeatures.replace(',', '\n')});
        }
        
        propList.add(new Object[] {langResource.lookup("Serial_Number"), serialNumber});
        // toArray with a zero-length Object[][] returns an Object[][] sized to the list, each row
        // a two-element label/value pair.
        Object[][] rowData = (Object[][])propList.toArray(new Object[0][0]);
        String[] columnNames = new String[] { "Label", "Value" };
        PropertiesTableModel ptm = new PropertiesTableModel(rowData, columnNames);

        // create the table to hold the license properties
        final JTable licenseInfoTable = new JTable(ptm)
        {
            // keeps the table header out of the enclosing scroll pane
            protected void configureEnclosingScrollPane()
            {}
        };
        licenseInfoTable.setShowGrid(false);
        licenseInfoTable.getTableHeader().setReorderingAllowed(false);
        // Giving the table the panel's background lets its rows blend with the tab.
        licenseInfoTable.setBackground(licensePanel.getBackground());

        // find the widest thing in the first column and adjust it accordingly
        int labelMaxWidth = findWidestCellInColumn(licenseInfoTable, 0);
        licenseInfoTable.getColumnModel().getColumn(0).setMaxWidth(labelMaxWidth + 5);
        licenseInfoTable.getColumnModel().getColumn(0).setPreferredWidth(labelMaxWidth + 5);
        // Only the value column takes up extra width.
        licenseInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // set up the label renderer for the row labels
        final JLabel labelRendererLabel = new JLabel();
        final JPanel labelRendererPanel = new JPanel();
        labelRendererPanel.setLayout(new BoxLayout(labelRendererPanel, BoxLayout.Y_AXIS));
        labelRendererPanel.add(labelRendererLabel);
        labelRendererPanel.add(Box.createVerticalGlue());
        licenseInfoTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column)
            {
                labelRendererLabel.setText(String.valueOf(value));
                return labelRendererPanel;
            }
        });

        // set up the text area renderer for the row values
        final JTextArea valueRendererTextArea = new JTextArea();
        // Line wrapping is off, so the text area's preferred height follows the number of
        // newline-separated lines in the value.
        valueRendererTextArea.setBackground(licenseInfoTable.getBackground());
        valueRendererTextArea.setEditable(false);
        licenseInfoTable.getColumnModel().getColumn(1).setCellRenderer(new TableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column)
            {
                valueRendererTextArea.setText(String.valueOf(value));
                return valueRendererTextArea;
            }
        });

        // adjust the row sizing to fit the contents
        for (int i = 0; i < licenseInfoTable.getRowCount(); i++)
        {
		    Component comp = licenseInfoTable.getCellRenderer(i, 1).
				                             getTableCellRendererComponent(licenseInfoTable, licenseInfoTable.getValueAt(i, 1), false, false,
					                                                       i, 1);

		    licenseInfoTable.setRowHeight(i, comp.getPreferredSize().height);
	    }


        JScrollPane licenseInfoScrollPane = new JScrollPane(licenseInfoTable,
                                                            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);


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

    /**
     * Shows the VM vendor, name and version, a sorted table of all system properties, and heap and
     * processor labels that stay empty until the updater thread posts its first figures.
     */
    private JPanel createJavaVMPanel()
    {
        JPanel javaVMPanel = new JPanel();

        // version panel text area
        JPanel VMVersionPanel = createHTMLLabelPanel("Java VM Information: <BR>" +
                                                     System.getProperty("java.vm.vendor") + "<BR>" +
                                                     System.getProperty("java.vm.name") + " " +
                                                     System.getProperty("java.vm.version"));

        // properties scroll pane

        JPanel propertiesPanel = new JPanel();
        propertiesPanel.setLayout(new BoxLayout(propertiesPanel, BoxLayout.X_AXIS));

        Object[][] rowData = getJavaPropertiesRowData();
        String[] columnNames = new String[] { "Property Name", "Value" };


        // create the table to hold the java properties
        JTable propertiesTable = new JTable(new PropertiesTableModel(rowData, columnNames));
        propertiesTable.setShowGrid(false);
        propertiesTable.getTableHeader().setReorderingAllowed(false);
        propertiesTable.setBackground(propertiesPanel.getBackground());

        // find the widest thing in the first column and adjust it accordingly
        int labelMaxWidth = findWidestCellInColumn(propertiesTable, 0);
        propertiesTable.getColumnModel().getColumn(0).setMaxWidth(labelMaxWidth + 5);
        propertiesTable.getColumnModel().getColumn(0).setPreferredWidth(labelMaxWidth + 5);
        propertiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // The vertical scroll bar is always shown, so the space left for the table columns stays
        // the same whether or not the list fits.
        JScrollPane propertiesScrollPane = new JScrollPane(propertiesTable,
                                                           JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                           JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        propertiesPanel.add(propertiesScrollPane);

        // stats panel
        JPanel statsPanel = new JPanel();
        statsPanel.setLayout(new BoxLayout(statsPanel, BoxLayout.X_AXIS));

        // labels
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        JLabel heapTitleLabel = new JLabel("Java heap:");
        JLabel cpusTitleLabel = new JLabel("Processors:");
        titlePanel.add(heapTitleLabel);
        // The values column holds two heap lines, usage then maximum, before the processor count,
        // so a spacer one label tall puts Processors: level with the third value label.
        titlePanel.add(Box.createRigidArea(new Dimension(0, heapTitleLabel.getPreferredSize().height)));
        titlePanel.add(cpusTitleLabel);

        // stats
        JPanel valuesPanel = new JPanel();
        valuesPanel.setLayout(new BoxLayout(valuesPanel, BoxLayout.Y_AXIS));
        JLabel heapUsageLabel = new JLabel();
        JLabel heapMaximumLabel = new JLabel();
        JLabel cpusAvailableLabel = new JLabel();
        updateThread.setVMStatsLabels(heapUsageLabel, heapMaximumLabel, cpusAvailableLabel);
        valuesPanel.add(heapUsageLabel);
        valuesPanel.add(heapMaximumLabel);
        valuesPanel.add(cpusAvailableLabel);

        // buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        JButton forceGCButton = new JButton("Force GC");
        forceGCButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only requests a collection; a drop in used heap of at least 0.1 MB shows at the
                // updater's next poll.
                System.gc();
            }
        });
        JButton gcSettingsButton = new JButton("Memory Settings");
        gcSettingsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opened with this frame as owner; the dialog is modal, so showDialog returns only
                // after it closes or fails to load its configuration.
                MemorySettingsDialogs ms = new MemorySettingsDialogs(CJAboutDialog.this);
                ms.showDialog();
            }
        });

        // make the buttons the same size
        if (forceGCButton.getPreferredSize().width < gcSettingsButton.getPreferredSize().width)
            forceGCButton.setMaximumSize(gcSettingsButton.getPreferredSize());
        else
            gcSettingsButton.setMaximumSize(forceGCButton.getPreferredSize());
        forceGCButton.setMinimumSize(forceGCButton.getMinimumSize());
        buttonPanel.add(forceGCButton);
        buttonPanel.add(gcSettingsButton);

        // main stats panel
        statsPanel.add(titlePanel);
        statsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        statsPanel.add(valuesPanel);
        statsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        // Glue between the values and the buttons pushes the buttons to the right edge.
        statsPanel.add(Box.createHorizontalGlue());
        statsPanel.add(buttonPanel);


        // main panel
        javaVMPanel.setLayout(new BoxLayout(javaVMPanel, BoxLayout.Y_AXIS));
        javaVMPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        javaVMPanel.add(VMVersionPanel);
        javaVMPanel.add(propertiesPanel);
        javaVMPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        javaVMPanel.add(statsPanel);

        return javaVMPanel;
    }

    /**
     * Returns the widest preferred width among the components the column's current renderer
     * produces for each row, or 0 for a table with no rows; the result depends on which renderer
     * is installed at call time.
     */
    private int findWidestCellInColumn(JTable table, int c)
    {
		int maxWidth = 0;
		for (int i = 0; i < table.getRowCount(); i++)
        {
			Component comp = table.getCellRenderer(i, c).
				                         getTableCellRendererComponent(table, table.getValueAt(i, c), false, false,
					                                                   i, c);
			maxWidth = Math.max(maxWidth, comp.getPreferredSize().width);
		}

        return maxWidth;
    }

    /**
     * Wraps the text in HTML so that any <BR> in it breaks lines and the block is centred; callers
     * concatenate their values straight into this markup.
     */
    private JPanel createHTMLLabelPanel(String htmlString)
    {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        JLabel label = new JLabel("<HTML><CENTER>" + htmlString + "</CENTER></HTML>");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        labelPanel.add(label);
        return labelPanel;
    }

    private static Object[][] getJavaPropertiesRowData()
    {
        // Copying the keys into a TreeSet sorts the rows alphabetically by property name.
        Properties p = System.getProperties();
        Set keySet = new TreeSet(p.keySet());
        return getPropertiesRowDataHelper(p, keySet);
    }

    private static Object[][] getPropertiesRowDataHelper(Properties p, Set keySet)
    {
        // One row per key in the set's iteration order: column 0 holds the key, column 1 its
        // property value.
        Object[][] rowData = new Object[keySet.size()][2];
        int i = 0;
        for (Iterator it = keySet.iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            String value = p.getProperty(key);
            rowData[i][0] = key;
            rowData[i][1] = value;
            i++;
        }
        return rowData;
    }


    /**
     * Only one About window is kept at a time. Opening a new one closes the previous one and
     * stops its updater thread.
     */
    private static JFrame currentAboutDialog = null;
    /**
     * Places the window relative to the parent given to the constructor.
     */
    public void showDialog()
    {
        showDialog(parent);
    }

    /**
     * The previously shown About window, if any, is closed first, ending its updater thread, and
     * this one becomes current. The updater starts before the frame is shown; a Thread can be
     * started only once, so showDialog is called at most once per instance.
     */
    public void showDialog(Component parent)
    {
        if (currentAboutDialog != null)
            ((CJAboutDialog) currentAboutDialog).close();
        currentAboutDialog = this;

        // start updater thread
        updateThread.start();

        // Fixed 450 by 480 size; the tabs and tables scroll inside it.
        setSize(450, 480);
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void close()
    {
        // Stops polling before the frame is disposed so no further label updates are posted for
        // this window.
        updateThread.end();
        dispose();
    }

    /**
     * Polls the runtime and the uptime source every 250 ms on its own thread and posts changes to
     * the event thread; labels that are not on screen, such as those on an unselected tab, are
     * skipped.
     */
    private class UpdaterThread extends Thread
    {
        private final Runtime myRuntime = Runtime.getRuntime();
        /**
         * Bytes per megabyte, 1024 × 1024, kept as a double so the divisions keep their fractions.
         */
        private final static double MEGABYTE = 1048576.0;
        private JLabel heapUsageLabel;
        private JLabel heapMaxLabel;
        private JLabel cpusLabel;
        private JLabel uptimeLabel;
        /**
         * Cleared by end(); checked once per loop pass.
         */
        private boolean shouldRun = true;


        public void setVMStatsLabels(JLabel heapUsageLabel, JLabel heapMaxLabel, JLabel cpusLabel)
        {
            this.heapUsageLabel = heapUsageLabel;
            this.heapMaxLabel = heapMaxLabel;
            this.cpusLabel = cpusLabel;
        }

        public void setUptimeLabel(JLabel uptimeLabel)
        {
            this.uptimeLabel = uptimeLabel;
        }

        public void end()
        {
            shouldRun = false;
            // Interrupting wakes the 250 ms sleep, so the loop sees shouldRun false without
            // waiting out the rest of it.
            interrupt();
        }

        public void run()
        {
	        // The last values start at zero, so the first pass with a visible label posts every
	        // figure, except an uptime that is still 0.
	        double lastTotalM = 0, lastUsedM = 0, lastMaxM = 0;
            int lastNumProcs = 0;
            long lastUptime = 0;

            // Default-locale format with exactly one decimal; 52428800 used bytes / 1048576 = 50.0
            // gives 50.0 MB used.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);

            while(shouldRun)
            {
                // Created only when something changed, so a quiet pass posts nothing; fields left
                // null keep their label's current text.
                UpdateRunnable updateRunnable = null;

                // update heap usage
                if (heapUsageLabel.isShowing())
                {
                    long total = myRuntime.totalMemory();
                    long used = total - myRuntime.freeMemory();
                    long max = myRuntime.maxMemory();

                    double totalM = total/MEGABYTE;
                    double usedM = used/MEGABYTE;
                    double maxM = max/MEGABYTE;

                    double diffTotalM = Math.abs(totalM - lastTotalM);
                    double diffUsedM = Math.abs(usedM - lastUsedM);

                    // Text is refreshed only when used or allocated heap moves by at least 0.1 MB;
                    // smaller moves are skipped and the last shown values stay as the baseline.
                    if (diffTotalM >= 0.1 || diffUsedM >= 0.1)
                    {
                        if (updateRunnable == null)
                            updateRunnable = new UpdateRunnable();
                        updateRunnable.heapUsageText = nf.format(usedM)+" MB used, " +
                                                       nf.format(totalM)+" MB allocated";
                        lastTotalM = totalM;
                        lastUsedM = usedM;
                    }

                    double diffMaxM = Math.abs(maxM - lastMaxM);
                    if (diffMaxM >= 0.1)
                    {
                        if (updateRunnable == null)
                            updateRunnable = new UpdateRunnable();
                        // Runtime.maxMemory returns Long.MAX_VALUE when the VM has no limit, which
                        // is shown as text instead of a huge number.
                        updateRunnable.heapMaxText = (max == Long.MAX_VALUE ? "<no maximum limit>"
                                                                 : nf.format(maxM)+" MB maximum");
                        lastMaxM = maxM;
                    }

                    // update number of processors
                    int numProcs = myRuntime.availableProcessors();
                    if (numProcs != lastNumProcs)
                    {
                        if (updateRunnable == null)
                            updateRunnable = new UpdateRunnable();
                        updateRunnable.cpusText = CJIO.numToString(numProcs);
                        lastNumProcs = numProcs;
                    }
                }

                if (uptimeLabel.isShowing())
                {
                    // getUptime is called on this background thread, not the event thread.
                    long uptime = getUptime();
                    if (uptime != lastUptime)
                    {
                        if (updateRunnable == null)
                            updateRunnable = new UpdateRunnable();
                        updateRunnable.uptimeText = buildUptimeText(uptime);
                        lastUptime = uptime;
                    }
                }

                // All changes from one pass go to the event thread in a single runnable, since
                // Swing labels are set there.
                if (updateRunnable != null)
                    SwingUtilities.invokeLater(updateRunnable);

                // An interrupt from end() lands here and is swallowed; the loop condition then
                // ends the thread.
                try{sleep(250);}
                catch (InterruptedException e){}
            }
        }

        /**
         * Splits the value as milliseconds into days, hours, minutes and seconds, each padded by
         * CJIO.padNumToLength to 3 or 2 characters. For 90061000 ms: 1 day (86400000) leaves
         * 3661000, giving 1 hour, 1 minute and 1 second.
         */
        private String buildUptimeText(long uptime)
        {
            int days = (int)(uptime / (24*60*60*1000L));
            uptime -= days*(24*60*60*1000L);

            int hours = (int)(uptime / (60*60*1000L));
            uptime -= hours*(60*60*1000L);

            int minutes = (int)(uptime / (60*1000L));
            uptime -= minutes*(60*1000L);

            // The remainder is under one minute here, so the int cast before dividing cannot
            // overflow.
            int seconds = (int)uptime / 1000;

            return CJIO.padNumToLength(CJIO.numToString(days), 3) +
                   ":" +
                   CJIO.padNumToLength(CJIO.numToString(hours), 2) +
                   ":" +
                   CJIO.padNumToLength(CJIO.numToString(minutes), 2) +
                   ":" +
                   CJIO.padNumToLength(CJIO.numToString(seconds), 2);
        }


        /**
         * Carries only the texts that changed in one pass; run executes on the event thread and
         * skips null fields.
         */
        private class UpdateRunnable implements Runnable
        {
            private String heapUsageText;
            private String heapMaxText;
            private String cpusText;
            private String uptimeText;

            public void run()
            {
                if (heapUsageText != null)
                    heapUsageLabel.setText(heapUsageText);
                if (heapMaxText != null)
                    heapMaxLabel.setText(heapMaxText);
                if (cpusText != null)
                    cpusLabel.setText(cpusText);
                if (uptimeText != null)
                    uptimeLabel.setText(uptimeText);
            }
        }
    }

    /**
     * Read-only table model over a fixed array; column names come from the given array and each
     * row must be at least that wide.
     */
    private static class PropertiesTableModel extends AbstractTableModel
    {
        private Object [][] rowData;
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

        /**
         * setValueAt below discards every edit, so rowData never changes.
         */
        public boolean isCellEditable(int row, int column)
        {
            return true;  // allows the user to copy the text
        }

        public void setValueAt(Object value, int row, int col)
        {
            // do nothing
        }
    }

    /**
     * Modal dialog that edits the maximum memory setting in ServerConfiguration; a new value is
     * tested in a child VM before it is written.
     */
    private static class MemorySettingsDialogs extends JDialog
    {
        private JSpinner maxMemorySpinner;

        /**
         * showDialog loads this before the dialog appears; the Ok handler then reads and writes
         * it.
         */
        private ServerConfiguration config = new ServerConfiguration();

        private MemorySettingsDialogs(Frame owner)
        {
            super(owner, true);
            setupUI();
        }

        private void setupUI()
        {
            setTitle("Adjust Memory Settings");

            JLabel  infoLabel = new MultilineLabel("Changes to these settings will not take affect until after the product is restarted.");
            JLabel warningLabel =
                new MultilineLabel("Warning: Adjusting these settings can adversely affect the product.  It is recommended that these settings only be changed after consultation with Technical Support.");

            JPanel maxMemoryPanel = new JPanel();
            maxMemoryPanel.setLayout(new BoxLayout(maxMemoryPanel, BoxLayout.X_AXIS));
            maxMemoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel maxMemoryLabel = new JLabel("Maximum memory:");
            // Starts at 256 MB, steps by 32 and cannot be spun below 256.
            maxMemorySpinner = new JSpinner(new SpinnerNumberModel(256, 256, Integer.MAX_VALUE, 32));
            maxMemorySpinner.setPreferredSize(new Dimension(65, maxMemoryLabel.getPreferredSize().height + 8));
            maxMemorySpinner.setMaximumSize(maxMemorySpinner.getPreferredSize());
            maxMemoryPanel.add(maxMemoryLabel);
            maxMemoryPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            maxMemoryPanel.add(maxMemorySpinner);
            maxMemoryPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            maxMemoryPanel.add(new JLabel("MB"));
            maxMemoryPanel.add(Box.createHorizontalGlue());

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            JButton okButton = new JButton("Ok");
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Nothing is tested or written if the value equals the stored one. The test
                    // covers the new maximum plus the configured perm size, e.g. 512 plus a perm
                    // size of 64 tests 576. The dialog closes after writing even when the write
                    // reports an error.
                    int maxSetting = ((Integer)maxMemorySpinner.getValue()).intValue();
                    if (maxSetting != config.getMaxMemory())
                    {
                        if (!verifyMemorySetting(maxSetting + config.getMaxPermSize()))
                            return;  // keep dialog open and don't update config file

                        updateConfigFile(maxSetting);
                    }
                    dispose();
                }
            });
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener()
            {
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

            // the main panel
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

        private boolean verifyMemorySetting(int maxMemory)
        {
            StringBuffer outMessages = new StringBuffer();

            try
            {
                // Starts a separate VM running EmptyMain with a heap limit 100 MB above the given
                // amount, collecting its standard and error output in one buffer; for 576 the
                // option is -Xmx676m. Any output at all counts as failure.
                Launcher.spawnVM(EmptyMain.class.getName(), "-Xmx"+(maxMemory+100)+"m", outMessages, outMessages);

                if (outMessages.length() == 0)
                    return true;
                else if (outMessages.toString().startsWith("Error occurred during initialization of VM") &&
                         outMessages.toString().indexOf("Could not reserve enough space for object heap") != -1)
                {
                    JOptionPane.showMessageDialog(this,
                        "The maximum memory value is too large.  Please lower it and try again.",
                        "Error testing settings",
                        JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    CJProduct.logFault("Error while running the memory settings test process: " + outMessages.toString());
                    JOptionPane.showMessageDialog(this,
                        "The maximum memory value is too large.  Please lower it and try again.",
                        "Error testing settings",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
            catch (IOException e)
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
            // Every path other than empty output ends here, keeping the dialog open.
            return false;
        }

        private void updateConfigFile(int maxMemory)
        {
            // The value is set on the loaded configuration first; a failed write is reported but
            // the in-memory value stays changed.
            config.setMaxMemory(maxMemory);

            try
            {
                config.writeConfig();
            }
            catch (ServerConfiguration.CJConfigurationException ex)
            {
                String msg = "Error writing configuration data: ";
                // The error reaches the trace only when tracing is on; the message box is always
                // shown.
                if (trace.on)
                    trace.error(msg, ex);
                JOptionPane.showMessageDialog(this, msg + ex.getMessage(), "Error writing data", JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * The configuration is loaded on each call before the spinner is set; if loading fails the
         * dialog is never shown and only the error appears.
         */
        public void showDialog()
        {
            setSize(350, 245);
            setLocationRelativeTo(getOwner());
            try
            {
                config.loadConfig();
                maxMemorySpinner.setValue(new Integer(config.getMaxMemory()));
                // Being modal, the dialog blocks here until it is disposed.
                setVisible(true);
            }
            catch (ServerConfiguration.CJConfigurationException e)
            {
                String msg = "Error reading configuration data: ";
                if (trace.on)
                    trace.error(msg, e);
                JOptionPane.showMessageDialog(getOwner(), msg + e.getMessage(), "Error reading data", JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    /**
     * Entry point for the test VM; it does nothing, so that VM exits at once and its output holds
     * only start-up messages.
     */
    public static class EmptyMain
    {
        public static void main(String[] args)
        {}
    }
}
