/*
 * Builds a two-section Swing form for a device's IP settings and BACnet port, with an optional
 * Apply/Cancel button row. The upper, disabled section shows the values read from the IpConfig.
 * The lower, editable section starts with the same values. The panel listens to the editable
 * sub-panels and enables Apply only while either reports unsaved changes. Button presses are
 * forwarded to a ButtonListener, and apply() writes the edited values back through IpConfig.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.comm.bacnet.IpConfig;
import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class IPConfigPanel extends JPanel implements IPPanel.HasChangedStateChangeListener, BACnetPortPanel.HasChangedStateChangeListener{
    /**
     * Passed to the constructor to choose which buttons appear, and handed to ButtonListener to
     * say which one was pressed.
     */
    public enum ButtonType {Apply, Cancel};

    private IpConfig ipConfig;

    public IPConfigPanel () {
        init(new ArrayList<ButtonType>());
    }

    /**
     * Field initializers, including buttonListener = null, run before this body, so the
     * assignments here are what init() and the button listeners see.
     */
    public IPConfigPanel (IpConfig ipConfig, ButtonListener buttonListener, ButtonType ... buttonTypes) {
        this.ipConfig = ipConfig;
        this.buttonListener = buttonListener;
        init(Arrays.asList(buttonTypes));
    }

    /**
     * The two sections must exist before initializeValuesFromDevice() runs, because it writes
     * straight into their sub-panels; initResources(null) comes last so the default texts and
     * fonts are applied once everything is built.
     */
    private void init(List<ButtonType> buttonTypes) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(initCurrentIPPanel());
        add(initNewIPPanel());

        initializeValuesFromDevice();

        // A null result means no button types were given, so neither the spacer nor a button row
        // is added.
        Component buttonPanel = getButtonPanel(buttonTypes);
        if (buttonPanel != null) {
            add(Box.createRigidArea(new Dimension(0, 10)));
            add(buttonPanel);
        }

        add(Box.createHorizontalGlue());

        initResources(null);
    }

    private void addFieldsToGridBagLayout(Container container, List<JTextField> fields, GridBagConstraints gridBagConstraints) {
        for (int index = 0; index < fields.size(); index++) {
            container.add(fields.get(index), gridBagConstraints);

            if (index < fields.size() - 1) {
                gridBagConstraints.gridx++;
                container.add(new JLabel("."), gridBagConstraints);
            }

            gridBagConstraints.gridx++;
        }
    }

    private JPanel initCurrentIPPanel() {
        currentIPPanel = new IPPanel(this);
        currentIPPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        currentIPPanel.setEnabled(false);

        currentBACnetPortPanel = new BACnetPortPanel(this);
        currentBACnetPortPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        currentBACnetPortPanel.setEnabled(false);

        JPanel surroundingCurrentIPPanel = new JPanel();
        surroundingCurrentIPPanel.setLayout(new BoxLayout(surroundingCurrentIPPanel, BoxLayout.Y_AXIS));
        surroundingCurrentIPPanel.add(currentIPPanel);
        surroundingCurrentIPPanel.add(currentBACnetPortPanel);
        surroundingCurrentIPPanel.setBorder(currentIPPanelTitledBorder);

        return surroundingCurrentIPPanel;
    }

    private JPanel initNewIPPanel() {
        newIPPanel = new IPPanel(this);
        newIPPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        newBACnetPortPanel = new BACnetPortPanel(this);
        newBACnetPortPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel surroundingNewIPPanel = new JPanel();
        surroundingNewIPPanel.setLayout(new BoxLayout(surroundingNewIPPanel, BoxLayout.Y_AXIS));
        surroundingNewIPPanel.add(newIPPanel);
        surroundingNewIPPanel.add(newBACnetPortPanel);
        surroundingNewIPPanel.setBorder(newIPPanelTitledBorder);

        return surroundingNewIPPanel;
    }

    /**
     * Copies the device's address, gateway, mask and port into both the current and the new
     * sections, so the editable copy starts equal to the device. If either checked exception is
     * thrown, it is only printed, and the fields keep whatever they held.
     */
    private void initializeValuesFromDevice() {
        try {
            String ipAddress = ipConfig.getDeviceIpAddress();
            String gateway = ipConfig.getGatewayIpAddress();
            String subnetMask = ipConfig.getIpSubnetMask();
            int bacnetPort = ipConfig.getBacnetPortNumber();

            currentIPPanel.setIPAddress(ipAddress);
            currentIPPanel.setGateway(gateway);
            currentIPPanel.setSubnetMask(subnetMask);
            currentBACnetPortPanel.setText(String.valueOf(bacnetPort));

            newIPPanel.setIPAddress(ipAddress);
            newIPPanel.setGateway(gateway);
            newIPPanel.setSubnetMask(subnetMask);
            newBACnetPortPanel.setText(String.valueOf(bacnetPort));
        }
        catch (CJException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: Apply alone gives glue, Apply, glue; Apply and Cancel gives glue, Apply, a 5-pixel
     * spacer, Cancel, glue. An empty list returns null and attaches no action listeners.
     */
    private Component getButtonPanel(List<ButtonType> buttonTypes) {
        if (buttonTypes.size() > 0) {
            applyButton.addActionListener(new ApplyButtonListener());
            cancelButton.addActionListener(new CancelButtonListener());

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(Box.createHorizontalGlue());

            if (buttonTypes.contains(ButtonType.Apply)) {
                buttonPanel.add(applyButton);
            }

            // The spacer depends only on the list holding more than one entry, not on which types
            // those entries are.
            if (buttonTypes.size() > 1) {
                buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            }

            if (buttonTypes.contains(ButtonType.Cancel)) {
                buttonPanel.add(cancelButton);
            }

            buttonPanel.add(Box.createHorizontalGlue());

            return buttonPanel;
        }
        return null;
    }

    /**
     * With a null LanguageInfo, the look-and-feel button and label fonts and built-in English
     * texts are used. Otherwise each text is looked up by key in the given LanguageInfo.
     */
    public void initResources(LanguageInfo languageInfo) {
        if (languageInfo != null) {
            Font languageFont = languageInfo.getFont();
            applyButton.setFont(languageFont);
            cancelButton.setFont(languageFont);
            currentIPPanelTitledBorder.setTitleFont(languageFont);
            newIPPanelTitledBorder.setTitleFont(languageFont);

            applyButton.setText(languageInfo.getText("ipconfig.button.apply"));
            cancelButton.setText(languageInfo.getText("ipconfig.button.cancel"));
            currentIPPanelTitledBorder.setTitle(languageInfo.getText("ipconfig.border.title.current"));
            newIPPanelTitledBorder.setTitle(languageInfo.getText("ipconfig.border.title.new"));
        }
        else {
            Font defaultButtonFont = UIManager.getFont("Button.font");
            applyButton.setFont(defaultButtonFont);
            cancelButton.setFont(defaultButtonFont);

            Font defaultLabelFont = UIManager.getFont("Label.font");
            currentIPPanelTitledBorder.setTitleFont(defaultLabelFont);
            newIPPanelTitledBorder.setTitleFont(defaultLabelFont);

            applyButton.setText("Apply");
            cancelButton.setText("Cancel");
            currentIPPanelTitledBorder.setTitle("Current");
            newIPPanelTitledBorder.setTitle("New");
        }

        // Each sub-panel applies the same LanguageInfo to its own labels and fields.
        currentIPPanel.initResources(languageInfo);
        currentBACnetPortPanel.initResources(languageInfo);
        newIPPanel.initResources(languageInfo);
        newBACnetPortPanel.initResources(languageInfo);
    }

    private void fixFieldDimensions(List<JTextField> fields, Dimension dimension) {
        for (JTextField textField : fields) {
            textField.setPreferredSize(dimension);
            textField.setMaximumSize(dimension);
            textField.setMinimumSize(dimension);
        }
    }

    /**
     * Sends all four edited values in one call and returns true if no exception is thrown. On any
     * exception, it shows the message in an error dialog, prints the stack trace and returns
     * false.
     */
    public boolean apply() {
        try {
            // An empty or non-numeric port text makes Integer.valueOf throw NumberFormatException,
            // which the catch below reports like any other failure.
            ipConfig.setIpConfiguration(newIPPanel.getIPAddress(), newIPPanel.getGateway(), newIPPanel.getSubnetMask(), Integer.valueOf(newBACnetPortPanel.getText()));
            return true;
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both callbacks ignore their arguments and recompute from the two editable sub-panels, so
     * Apply is enabled while at least one of them reports a change.
     */
    @Override
    public void hasChangedStateChange(IPPanel ipPanel, boolean hasChanged) {
        applyButton.setEnabled(newIPPanel.hasChanged() || newBACnetPortPanel.hasChanged());
    }

    @Override
    public void hasChangedStateChange(BACnetPortPanel bacnetPortPanel, boolean hasChanged) {
        applyButton.setEnabled(newIPPanel.hasChanged() || newBACnetPortPanel.hasChanged());
    }

    /**
     * Forwards the click only when a ButtonListener was supplied; with the no-argument constructor
     * the press is silently ignored.
     */
    private class ApplyButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            if (buttonListener != null) {
                buttonListener.buttonPressed(ButtonType.Apply);
            }
        }
    }

    private class CancelButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (buttonListener != null) {
                buttonListener.buttonPressed(ButtonType.Cancel);
            }
        }
    }

    public IpConfig getIpConfig() {
        return ipConfig;
    }

    /**
     * Declared here at the bottom, but as instance initializers these borders and buttons are
     * created before any constructor body runs, so init() can use them.
     */
    private TitledBorder currentIPPanelTitledBorder = BorderFactory.createTitledBorder("Current");
    private IPPanel newIPPanel;
    private BACnetPortPanel newBACnetPortPanel;
    private TitledBorder newIPPanelTitledBorder = BorderFactory.createTitledBorder("New");
    private IPPanel currentIPPanel;
    private BACnetPortPanel currentBACnetPortPanel;

    private JButton applyButton = new JButton();
    private JButton cancelButton = new JButton();

    private ButtonListener buttonListener = null;
    private static final String ipSeparatorValue = ".";

    /**
     * Receives Apply or Cancel when the matching button is clicked.
     */
    public interface ButtonListener {
        void buttonPressed(ButtonType buttonType);
    }
}
