/*
 * Lays out three rows of four octet fields, for IP address, subnet mask and default gateway, each
 * preceded by a label and joined by dot labels. Dotted strings are split into the fields and
 * joined back from them. Each field reports its own change state to this panel. The panel ORs
 * those states into one flag and notifies its own listener only when that flag flips.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class IPPanel extends JPanel implements OctetTextField.HasChangedStateChangeListener {
    public IPPanel(){
        this(null);
    }

    /**
     * The listener may be null, in which case change-state flips are tracked but not reported.
     */
    public IPPanel(HasChangedStateChangeListener hasChangedStateChangeListener) {
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
        init();
    }

    /**
     * Builds a GridBagLayout grid with label column 0 and fields plus dots in columns 1 to 7. The
     * single constraints object is reused and mutated between adds, which works because
     * GridBagLayout keeps its own copy of the constraints on each add.
     */
    private void init() {
        setLayout(new GridBagLayout());

        initFields();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        // The 5-pixel right inset separates each label from its first field and is reset to zero
        // before the fields are placed.
        gridBagConstraints.insets.right = 5;
        add(ipAddressLabel, gridBagConstraints);

        gridBagConstraints.insets.right = 0;
        gridBagConstraints.gridx++;
        addFieldsToGridBagLayout(this, ipFields, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        gridBagConstraints.insets.right = 5;
        add(subnetMaskLabel, gridBagConstraints);

        gridBagConstraints.insets.right = 0;
        gridBagConstraints.gridx++;
        addFieldsToGridBagLayout(this, subnetMaskFields, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        gridBagConstraints.insets.right = 5;
        add(defaultGatewayLabel, gridBagConstraints);

        gridBagConstraints.insets.right = 0;
        gridBagConstraints.gridx++;
        addFieldsToGridBagLayout(this, defaultGatewayFields, gridBagConstraints);

        // All twelve fields get the same fixed 40x22 size, so the columns line up and the fields
        // do not grow or shrink with the layout.
        Dimension fixedDimension = new Dimension(40, 22);
        fixFieldDimensions(ipFields, fixedDimension);
        fixFieldDimensions(defaultGatewayFields, fixedDimension);
        fixFieldDimensions(subnetMaskFields, fixedDimension);

        // Must run after initFields(), because initResources casts each field's document to
        // OctetDocument, and only setOctetDocumentType installs those documents.
        initResources(null);
    }

    private void initFields() {
        ipField1 = new OctetTextField(this);
        ipField2 = new OctetTextField(this);
        ipField3 = new OctetTextField(this);
        ipField4 = new OctetTextField(this);
        ipFields.addAll(Arrays.asList(ipField1, ipField2, ipField3, ipField4));
        setOctetDocumentType(ipFields);

        defaultGatewayField1 = new OctetTextField(this);
        defaultGatewayField2 = new OctetTextField(this);
        defaultGatewayField3 = new OctetTextField(this);
        defaultGatewayField4 = new OctetTextField(this);
        defaultGatewayFields.addAll(Arrays.asList(defaultGatewayField1, defaultGatewayField2, defaultGatewayField3, defaultGatewayField4));
        setOctetDocumentType(defaultGatewayFields);

        subnetMaskField1 = new OctetTextField(this);
        subnetMaskField2 = new OctetTextField(this);
        subnetMaskField3 = new OctetTextField(this);
        subnetMaskField4 = new OctetTextField(this);
        subnetMaskFields.addAll(Arrays.asList(subnetMaskField1, subnetMaskField2, subnetMaskField3, subnetMaskField4));
        setOctetDocumentType(subnetMaskFields);
    }

    /**
     * Gives every field its own OctetDocument bound to that field, rather than one shared
     * document.
     */
    private void setOctetDocumentType(List<OctetTextField> fields) {
        for (OctetTextField textField : fields) {
            textField.setDocument(new OctetDocument(textField));
        }
    }

    /**
     * Example trace: starting at gridx 1, the fields land in columns 1, 3, 5 and 7 and the dots in
     * 2, 4 and 6, with gridx left at 8. Each dot gets 3-pixel side insets, which are reset so the
     * fields stay flush.
     */
    private void addFieldsToGridBagLayout(Container container, List<OctetTextField> fields, GridBagConstraints gridBagConstraints) {
        for (int index = 0; index < fields.size(); index++) {
            container.add(fields.get(index), gridBagConstraints);

            if (index < fields.size() - 1) {
                gridBagConstraints.gridx++;
                gridBagConstraints.insets.left = 3;
                gridBagConstraints.insets.right = 3;
                // Keeps each dot label so setEnabled can grey the separators with the fields;
                // after init() there are nine, three per row.
                ipFieldSeperators.add(new JLabel("."));
                container.add(ipFieldSeperators.get(ipFieldSeperators.size() - 1), gridBagConstraints);
                gridBagConstraints.insets.left = 0;
                gridBagConstraints.insets.right = 0;
            }

            gridBagConstraints.gridx++;
        }
    }

    /**
     * A null LanguageInfo selects the look-and-feel text-field font and built-in English labels.
     * The same value, null or not, is then passed to every field's document.
     */
    public void initResources(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;

        if (this.languageInfo != null) {
            Font languageFont = this.languageInfo.getFont();
            ipAddressLabel.setFont(languageFont);
            subnetMaskLabel.setFont(languageFont);
            defaultGatewayLabel.setFont(languageFont);

            ipAddressLabel.setText(languageInfo.getText("ipconfig.label.ipaddress"));
            subnetMaskLabel.setText(languageInfo.getText("ipconfig.label.subnetmask"));
            defaultGatewayLabel.setText(languageInfo.getText("ipconfig.label.defaultgateway"));
        }
        else {
            Font defaultTextFieldFont = UIManager.getFont("TextField.font");
            ipAddressLabel.setFont(defaultTextFieldFont);
            subnetMaskLabel.setFont(defaultTextFieldFont);
            defaultGatewayLabel.setFont(defaultTextFieldFont);

            ipAddressLabel.setText("IP Address:");
            subnetMaskLabel.setText("Subnet Mask:");
            defaultGatewayLabel.setText("Default Gateway:");
        }

        setOctetLanguageInfo(ipFields, this.languageInfo);
        setOctetLanguageInfo(defaultGatewayFields, this.languageInfo);
        setOctetLanguageInfo(subnetMaskFields, this.languageInfo);

        // Label texts and fonts change the grid's minimum size, so the height cap is recomputed
        // after them.
        sizeAirTerminalStatePanel();
    }

    private void setOctetLanguageInfo(List<OctetTextField> fields, LanguageInfo languageInfo) {
        for (OctetTextField textField : fields) {
            ((OctetDocument)textField.getDocument()).setLanguageInfo(languageInfo);
        }
    }

    /**
     * Caps the height at the grid's minimum layout height but leaves the width unbounded, so a
     * vertical BoxLayout parent can widen this panel without stretching it taller.
     */
    private void sizeAirTerminalStatePanel() {
        Dimension prescribeMaximumSize = ((GridBagLayout)getLayout()).minimumLayoutSize(this);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, prescribeMaximumSize.height));
    }

    private void fixFieldDimensions(List<OctetTextField> fields, Dimension dimension) {
        for (OctetTextField textField : fields) {
            textField.setPreferredSize(dimension);
            textField.setMaximumSize(dimension);
            textField.setMinimumSize(dimension);
        }
    }

    /**
     * Toggles only the twelve fields and the nine dot labels; the three row labels are left as
     * they are.
     */
    @Override
    public void setEnabled(boolean enable) {
        setEnabled(ipFields, enable);
        setEnabled(defaultGatewayFields, enable);
        setEnabled(subnetMaskFields, enable);
        for (JLabel label : ipFieldSeperators) label.setEnabled(enable);
    }

    private void setEnabled(List<OctetTextField> fieldList, boolean enable) {
        for (OctetTextField textField : fieldList) textField.setEnabled(enable);
    }

    public void setIPAddress(String ipAddress) {
        setAddress(ipAddress, ipFields);
    }

    public void setSubnetMask(String ipAddress) {
        setAddress(ipAddress, subnetMaskFields);
    }

    public void setGateway(String ipAddress) {
        setAddress(ipAddress, defaultGatewayFields);
    }

    /**
     * StringTokenizer merges adjacent dots and skips empty tokens, so "10..1.2" fills only three
     * fields with 10, 1 and 2. With fewer than four tokens, the remaining fields keep their old
     * text, and tokens beyond the fourth are ignored.
     */
    private void setAddress(String ipAddress, List<OctetTextField> ipFields) {
        StringTokenizer ipTokenizer = new StringTokenizer(ipAddress, ipSeparatorValue);

        if (ipTokenizer.hasMoreTokens()) ipFields.get(0).setText(ipTokenizer.nextToken());
        if (ipTokenizer.hasMoreTokens()) ipFields.get(1).setText(ipTokenizer.nextToken());
        if (ipTokenizer.hasMoreTokens()) ipFields.get(2).setText(ipTokenizer.nextToken());
        if (ipTokenizer.hasMoreTokens()) ipFields.get(3).setText(ipTokenizer.nextToken());
    }

    public String getIPAddress() {
        return getAddress(ipFields);
    }

    public String getSubnetMask() {
        return getAddress(subnetMaskFields);
    }

    public String getGateway() {
        return getAddress(defaultGatewayFields);
    }

    /**
     * Joins the four texts with dots without any checks, so an empty second field turns 192,
     * empty, 1, 10 into "192..1.10".
     */
    private String getAddress(List<OctetTextField> ipFields) {
        StringBuffer ipBuffer = new StringBuffer();
        for (int index = 0; index < ipFields.size(); index++) {
            OctetTextField ipField = ipFields.get(index);
            ipBuffer.append(ipField.getText());
            if (index < ipFields.size() - 1) ipBuffer.append(ipSeparatorValue);
        }

        return ipBuffer.toString();
    }

    /**
     * The array length follows the list size. An empty or non-numeric field makes parseInt throw
     * NumberFormatException. Example: text "200" becomes the byte -56, the same bit pattern as
     * 200.
     */
    public byte[] getByteAddress(List<OctetTextField> fieldList) {
        byte[] ipAddress = new byte[fieldList.size()];

        for (int index = 0; index < fieldList.size(); index++) {
            JTextField textField = fieldList.get(index);
            // octets range 0-255, so parse as int and narrow to the unsigned byte pattern
            ipAddress[index] = (byte) Integer.parseInt(textField.getText());
        }

        return ipAddress;
    }

    /**
     * Ignores which field fired and recomputes the OR across all twelve fields. The listener is
     * called only when that aggregate differs from the stored flag, so a further edit while
     * already changed sends no notice.
     */
    @Override
    public void hasChangedStateChange(OctetTextField octetTextField, boolean hasChanged) {
        boolean hasItChanged = false;
        for (OctetTextField valueField : ipFields) {
            hasItChanged |= valueField.hasChanged();
        }
        for (OctetTextField valueField : defaultGatewayFields) {
            hasItChanged |= valueField.hasChanged();
        }
        for (OctetTextField valueField : subnetMaskFields) {
            hasItChanged |= valueField.hasChanged();
        }

        if (hasItChanged != hasChanged()) {
            setHasChanged(hasItChanged);

            if (hasChangedStateChangeListener != null) {
                hasChangedStateChangeListener.hasChangedStateChange(this, hasItChanged);
            }
        }
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    private void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    /**
     * The last aggregate reported; it is updated only inside hasChangedStateChange, never by
     * setAddress directly.
     */
    private boolean hasChanged = false;

    private OctetTextField ipField1;
    private OctetTextField ipField2;
    private OctetTextField ipField3;
    private OctetTextField ipField4;
    private List<OctetTextField> ipFields = new ArrayList<>();

    private OctetTextField defaultGatewayField1;
    private OctetTextField defaultGatewayField2;
    private OctetTextField defaultGatewayField3;
    private OctetTextField defaultGatewayField4;
    private List<OctetTextField> defaultGatewayFields = new ArrayList<>();

    private OctetTextField subnetMaskField1;
    private OctetTextField subnetMaskField2;
    private OctetTextField subnetMaskField3;
    private OctetTextField subnetMaskField4;
    private List<OctetTextField> subnetMaskFields = new ArrayList<>();

    private JLabel ipAddressLabel = new JLabel();
    private JLabel subnetMaskLabel = new JLabel();
    private JLabel defaultGatewayLabel = new JLabel();

    private static final String ipSeparatorValue = ".";
    private List<JLabel> ipFieldSeperators = new ArrayList<>();

    private LanguageInfo languageInfo;
    private HasChangedStateChangeListener hasChangedStateChangeListener;

    /**
     * Told the new aggregate value each time the panel's overall change state flips.
     */
    public interface HasChangedStateChangeListener {
        void hasChangedStateChange(IPPanel ipPanel, boolean hasChanged);
    }
}
