/*
 * Builds the connection form that lets the user reach a device either over RNet, through a serial
 * port and baud rate, or over IP, through four octet fields and a BACnet port. The two radio
 * buttons share one listener that enables the chosen group and disables the other. Connect and
 * Cancel hand off to the owning ConnectionDialog. connect() reads whichever group is selected,
 * obtains an IpConfig from IpConfigOverLocalPort or IpConfigOverIp, and stores it in a field for
 * getIpConfig(). It also reports the outcome in the status label. The constructor must build every
 * sub-panel before the listener first runs, because the listener touches components those builders
 * create.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.comm.BaudRates;
import com.callazo.green.comm.bacnet.IpConfig;
import com.callazo.green.comm.bacnet.IpConfigOverIp;
import com.callazo.green.comm.bacnet.IpConfigOverLocalPort;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class ConnectionPanel extends JPanel {
    //Connection type enum
    public static enum ConnectionTypes {RNet, IP}

    /**
     * Owner dialog; the Connect and Cancel buttons call back into it.
     */
    private ConnectionDialog connDialog;
    //Outer panels
    private JPanel rnetPanel = new JPanel();
    private JPanel ipPanel = new JPanel();

    //Labels
    private JLabel accessPortLabel = new JLabel("Access Port:");
    private JLabel baudRateLabel = new JLabel("Baud Rate:");
    private JLabel statusLabel = new JLabel();
    /**
     * Starts with no text; "IP Address:" or the translated text is only set by initResources.
     */
    private JLabel ipLabel = new JLabel();

    //IP Fields
    private List<OctetTextField> ipFields = new ArrayList<OctetTextField>();

    //BACnetport Panel
    private BACnetPortPanel bacnetPortPanel;

    //Title/Decorators
    private TitledBorder rnetTitle = BorderFactory.createTitledBorder("RNet");
    private TitledBorder ipTitle = BorderFactory.createTitledBorder("IP");
    private TitledBorder connectionTypeTitle = BorderFactory.createTitledBorder("Connection Type");

    //ComboBoxes
    private JComboBox accessPortComboBox = new JComboBox();
    private JComboBox baudRateComboBox = new JComboBox();

    //Buttons
    private JButton connectButton = new JButton();
    private JButton cancelButton = new JButton();


    //Control Buttons
    private JRadioButton rnetRadioButton = new JRadioButton();
    private JRadioButton ipRadioButton = new JRadioButton();

    //GUI constants
    private static final String ipSeparatorValue = ".";
    /**
     * Shared fixed height for the two combo boxes and the four octet fields, so both groups line
     * up at 22 pixels.
     */
    private static final int MaxFieldHeight = 22;
    private static final int StatusPanelHeight = 24;

    /**
     * Holds the config produced by the latest connect(); null until connect() has assigned one.
     */
    private IpConfig ipConfig = null;

    /**
     * Stacks the type selector, RNet group, IP group, buttons and status bar vertically, with
     * rigid spacers between them.
     */
    public ConnectionPanel(ConnectionDialog connDialog) {
        this.connDialog = connDialog;
        //Configure top level local panel
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        //Init status panel status label
        statusLabel.setForeground(new Color(113, 111, 100));

        //Build top panel
        this.add(initConnetionTypePanel());
        this.add(Box.createRigidArea(new Dimension(0, 7)));

        //Build RNet panel
        this.add(initRNetPanel());
        this.add(Box.createRigidArea(new Dimension(0, 7)));

        //Build IP panel
        this.add(initIPPanel());
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        //Buttons
        this.add(buildButtonPanel());
        this.add(Box.createRigidArea(new Dimension(0, 15)));

        //Add status bar
        this.add(initStatusPanel());

        ActionListener connectionTypeButtonListener
                = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableRNetPanel(rnetRadioButton.isSelected());
                enableIPPanel(ipRadioButton.isSelected());
            }
        };
        // setSelected fires no ActionEvent, and the listener is not attached yet, so the listener
        // is invoked by hand below to apply the initial state.
        rnetRadioButton.setSelected(true);
        rnetRadioButton.addActionListener(connectionTypeButtonListener);
        ipRadioButton.addActionListener(connectionTypeButtonListener);
        // The listener ignores its event, so passing null is fine; this leaves RNet enabled and IP
        // disabled to match the default selection.
        connectionTypeButtonListener.actionPerformed(null);

        //Initialize GUI resources with default text and fonts
        initResources(null);
    }

    //Build ConnectionTypePanel, containing radio buttons for RNet and IP
    private JPanel initConnetionTypePanel() {
        JPanel connectionTypePanel = new JPanel();
        connectionTypePanel.setBorder(connectionTypeTitle);
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        // The group makes the two radio buttons exclusive, so exactly one of the RNet and IP
        // branches in connect() applies once one is selected.
        ButtonGroup connectionTypeButtonGroup = new ButtonGroup();
        connectionTypeButtonGroup.add(rnetRadioButton);
        connectionTypeButtonGroup.add(ipRadioButton);
        innerPanel.add(rnetRadioButton);
        innerPanel.add(ipRadioButton);
        connectionTypePanel.add(innerPanel);
        return connectionTypePanel;
    }

    //Build the RNet Panel, containing comboboxes for AccessPort and Baudrate
    private JPanel initRNetPanel() {
        rnetPanel.setBorder(rnetTitle);
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new GridBagLayout());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        // One constraints object is reused for both rows; the helper changes gridx and the left
        // inset, so each row resets them first.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets.left = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        // Replaces the field's initial combo box, so this must run before the combo box is used
        // anywhere; the first port is selected only when serial ports are found.
        accessPortComboBox = new JComboBox(SerialPortManager.getAvaliableSerialPorts().toArray());
        if (accessPortComboBox.getItemCount() > 0) accessPortComboBox.setSelectedIndex(0);
        initRNetPanelHelper(innerPanel, accessPortLabel, gridBagConstraints, accessPortComboBox);

        // Resets column and inset changed by the helper for the first row, putting the baud rate
        // label at row 1, column 0.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets.left = 0;
        baudRateComboBox = new JComboBox(BaudRates.values());
        // 115200 baud is preselected; setBaudRate can change it later.
        baudRateComboBox.setSelectedItem(BaudRates.BR_115200);
        initRNetPanelHelper(innerPanel, baudRateLabel, gridBagConstraints, baudRateComboBox);

        rnetPanel.add(innerPanel);
        return rnetPanel;
    }

    //Tidy method for adding label and field to the innerpanel of rNetPanel
    private void initRNetPanelHelper(JPanel panel, JLabel label, GridBagConstraints gridBag, JComboBox comboBox) {
        comboBox.setMinimumSize(new Dimension(100, MaxFieldHeight));
        comboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, MaxFieldHeight));
        comboBox.setPreferredSize(new Dimension(100, MaxFieldHeight));
        comboBox.setEditable(false);
        panel.add(label, gridBag);
        gridBag.insets.left = 5;
        gridBag.gridx++;
        panel.add(comboBox, gridBag);
    }

    //Build the IP Panel, containing fields for IP address and BACnet port
    private JPanel initIPPanel() {
        // The octet fields must exist before addFieldsToGridBagLayout and fixFieldDimensions read
        // the list.
        initIpFields();
        ipPanel.setBorder(ipTitle);
        ipPanel.setLayout(new BoxLayout(ipPanel, BoxLayout.Y_AXIS));
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new GridBagLayout());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.right = 5;
        // The label sits in column 0 with a right inset of 5; the inset is cleared again so the
        // octets and dots are packed tightly.
        innerPanel.add(ipLabel, gridBagConstraints);
        gridBagConstraints.insets.right = 0;
        gridBagConstraints.gridx++;
        addFieldsToGridBagLayout(innerPanel, ipFields, gridBagConstraints);
        Dimension fixedDimension = new Dimension(40, MaxFieldHeight);
        // Every octet field is pinned at 40 by 22 pixels, so the address row does not stretch with
        // the panel.
        fixFieldDimensions(ipFields, fixedDimension);
        bacnetPortPanel = new BACnetPortPanel();
        // 47808 is the default port put in the field; connect() parses this text, and non-numeric
        // input is reported there as a failed connection.
        bacnetPortPanel.setText("47808");
        ipPanel.add(innerPanel);
        ipPanel.add(bacnetPortPanel);
        ipPanel.add(Box.createVerticalStrut(10));
        return ipPanel;
    }

    //Create IP Fields
    private void initIpFields() {
        // Exactly four fields, one per IPv4 octet; getIpAddressString reads indexes 0 to 3
        // directly.
        for (int i = 0; i < 4; ++i) {
            OctetTextField textField = new OctetTextField(null);
            // Each field gets its own OctetDocument; setOctetLanguageInfo later casts the document
            // back to that type.
            textField.setDocument(new OctetDocument(textField));
            textField.setHightlightIsChanged(false);
            ipFields.add(textField);
        }
    }

    /**
     * Glue on both sides centers the two buttons with a 5 pixel gap between them.
     */
    private Component buildButtonPanel() {
        connectButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        connDialog.connect();
                    }
                }
        );
        cancelButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Cancel only hides the owner dialog; it does not dispose it or touch the
                        // current connection.
                        connDialog.setVisible(false);
                    }
                }
        );
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(connectButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        return buttonPanel;
    }

    /**
     * The status label is fixed at 24 pixels high; its maximum width lets it stretch across the
     * panel, while its minimum width of 1 lets it shrink.
     */
    private JPanel initStatusPanel() {
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        statusLabel.setPreferredSize(new Dimension(40, StatusPanelHeight));
        statusLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, StatusPanelHeight));
        statusLabel.setMinimumSize(new Dimension(1, StatusPanelHeight));
        statusPanel.add(statusLabel);
        return statusPanel;
    }

    /**
     * Disabling a JPanel does not disable its children in Swing, so each label and combo box is
     * toggled individually.
     */
    private void enableRNetPanel(boolean enable) {
        rnetPanel.setEnabled(enable);
        accessPortLabel.setEnabled(enable);
        baudRateLabel.setEnabled(enable);
        accessPortComboBox.setEnabled(enable);
        baudRateComboBox.setEnabled(enable);
    }

    private void enableIPPanel(boolean enable) {
        ipPanel.setEnabled(enable);
        ipLabel.setEnabled(enable);
        bacnetPortPanel.setEnabled(enable);
        // The same applies here: each octet field is disabled on its own, alongside the port panel
        // and label.
        for (OctetTextField textField : ipFields) textField.setEnabled(enable);
    }

    //Utility method for fixing the IP address field dimensions
    private void fixFieldDimensions(List<OctetTextField> fields, Dimension dimension) {
        for (OctetTextField textField : fields) {
            textField.setPreferredSize(dimension);
            textField.setMaximumSize(dimension);
            textField.setMinimumSize(dimension);
        }
    }

    //Adds the fields in a row, separated by dot labels
    private void addFieldsToGridBagLayout(Container container, List<OctetTextField> fields, GridBagConstraints gridBagConstraints) {
        // Alternates field and dot label, then adds the last field alone. With four fields
        // starting at gridx 1, the fields land in columns 1, 3, 5 and 7 and the dots in 2, 4 and
        // 6. An empty list would make get(-1) throw.
        for (int i = 0; i < fields.size() - 1; ++i) {
            container.add(fields.get(i), gridBagConstraints);
            gridBagConstraints.gridx++;
            container.add(new JLabel(ipSeparatorValue), gridBagConstraints);
            gridBagConstraints.gridx++;
        }
        container.add(fields.get(fields.size() - 1), gridBagConstraints);
    }

    /**
     * With a LanguageInfo, fonts and texts come from its key lookups. With null, fixed English
     * texts and the Look and Feel's default label and button fonts are used. The status label font
     * and text are only set in the null branch.
     */
    private void initResources(LanguageInfo languageInfo) {
        if (languageInfo != null) {
            Font languageFont = languageInfo.getFont();
            connectionTypeTitle.setTitleFont(languageFont);
            rnetRadioButton.setFont(languageFont);
            ipRadioButton.setFont(languageFont);
            connectionTypeTitle.setTitle(languageInfo.getText("connection.connection-type.title"));
            rnetRadioButton.setText(languageInfo.getText("connection.connection-type.rnet"));
            ipRadioButton.setText(languageInfo.getText("connection.connection-type.ip"));
            rnetTitle.setTitleFont(languageFont);
            rnetTitle.setTitle(languageInfo.getText("connection.connection-type.rnet.title"));
            accessPortLabel.setFont(languageFont);
            accessPortLabel.setText(languageInfo.getText("connection.connection-type.rnet.access-port"));
            baudRateLabel.setFont(languageFont);
            baudRateLabel.setText(languageInfo.getText("connection.connection-type.rnet.baud-rate"));
            ipTitle.setTitleFont(languageFont);
            ipTitle.setTitle(languageInfo.getText("connection.connection-type.ip.title"));
            ipLabel.setFont(languageFont);
            ipLabel.setText(languageInfo.getText("connection.connection-type.ip.ip-address"));
            connectButton.setFont(languageFont);
            connectButton.setText(languageInfo.getText("connection.button.connect"));
            cancelButton.setFont(languageFont);
            cancelButton.setText(languageInfo.getText("connection.button.cancel"));
        } else {
            Font defaultLabelFont = UIManager.getFont("Label.font");
            Font defaultButtonFont = UIManager.getFont("Button.font");
            connectionTypeTitle.setTitleFont(defaultLabelFont);
            rnetRadioButton.setFont(defaultButtonFont);
            ipRadioButton.setFont(defaultButtonFont);
            connectionTypeTitle.setTitle("Connection Type");
            rnetRadioButton.setText("RNet");
            ipRadioButton.setText("IP");
            rnetTitle.setTitleFont(defaultLabelFont);
            rnetTitle.setTitle("RNet");
            ipTitle.setTitleFont(defaultLabelFont);
            ipLabel.setFont(defaultLabelFont);
            ipTitle.setTitle("IP");
            ipLabel.setText("IP Address:");
            accessPortLabel.setFont(defaultLabelFont);
            baudRateLabel.setFont(defaultLabelFont);
            accessPortLabel.setText("Access Port:");
            baudRateLabel.setText("Baud Rate:");
            connectButton.setFont(defaultButtonFont);
            connectButton.setText("Connect");
            cancelButton.setFont(defaultButtonFont);
            cancelButton.setText("Cancel");
            statusLabel.setFont(defaultLabelFont);
            statusLabel.setText("");
        }

        // Runs in both branches, so the octet documents receive null when defaults are used.
        setOctetLanguageInfo(ipFields, languageInfo);
    }

    private void setOctetLanguageInfo(List<OctetTextField> fields, LanguageInfo languageInfo) {
        // Relies on every field's document being the OctetDocument installed in initIpFields; any
        // other document type would throw ClassCastException here.
        for (OctetTextField textField : fields)
            ((OctetDocument) (textField.getDocument())).setLanguageInfo(languageInfo);
    }

    /**
     * Establishes the connection.
     *
     * @return True if connection was successful.
     */
    public boolean connect() {
        try {
            // The RNet branch uses the selected serial port name and the numeric rate of the
            // selected BaudRates entry.
            if (rnetRadioButton.isSelected()) {
                String commPort = (String) accessPortComboBox.getSelectedItem();
                int baudRate = ((BaudRates) baudRateComboBox.getSelectedItem()).getBaudRate();
                ipConfig = IpConfigOverLocalPort.getIpConfig(commPort, baudRate);
            } else {
                // A blank or non-numeric port field throws NumberFormatException, which is caught
                // below and reported as a failed connection.
                int portNumber = Integer.parseInt(bacnetPortPanel.getText());
                String ipAddress = getIpAddressString();
                ipConfig = IpConfigOverIp.getIpConfig(ipAddress, portNumber);
            }
            // Only a config that reports a good connection returns true; a config that is not good
            // falls through to the failure path.
            if (ipConfig.isConnectionGood()) {
                statusLabel.setText("Connection successful");
                return true;
            }
        } catch (CJException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        statusLabel.setText("Unable to establish connection");
        // Release the connection so the port does not stay open
        if (ipConfig != null) {
            ipConfig.cleanUpAndShutdown();
        }
        return false;
    }

    /**
     * Shuts down any current IP and local port connections.
     */
    public void disconnect() {
        // Shuts down the current instance of each config type independently, so both an IP and a
        // local port connection are closed if both exist. The local variable hides the field,
        // which keeps its value.
        IpConfig ipConfig = IpConfigOverIp.getCurrentInstance();
        if (ipConfig != null) ipConfig.cleanUpAndShutdown();
        ipConfig = IpConfigOverLocalPort.getCurrentInstance();
        if (ipConfig != null) ipConfig.cleanUpAndShutdown();
    }

    public void setBaudRate(BaudRates baudRate) {
        baudRateComboBox.setSelectedItem(baudRate);
    }

    public void setCommPort(String commPort) {
        accessPortComboBox.setSelectedItem(commPort);
    }
    /**
     * setSelected fires no ActionEvent, so the enable states are applied here directly instead of
     * through the radio listener.
     */
    public void setConnectionType(boolean usingRnet) {
        if (usingRnet) rnetRadioButton.setSelected(true);
        else ipRadioButton.setSelected(true);
        enableRNetPanel(usingRnet);
        enableIPPanel(!usingRnet);
    }

    public IpConfig getIpConfig() {
        return ipConfig;
    }

    private String getIpAddressString() {

        return ipFields.get(0).getText() + "." + ipFields.get(1).getText() + "." + ipFields.get(2).getText()
                + "." + ipFields.get(3).getText();
    }
}
