/*
 * Panel that puts a label and a BACnetPortField in one GridBag row, with the field held at a fixed
 * 60 by 22 size. The panel listens to the field's changed state, keeps its own copy, and passes
 * each transition on to an optional outer listener. initResources picks the label text and font
 * from a LanguageInfo or from defaults. It hands the same LanguageInfo to the field's
 * BacnetPortDocument for its validation tips, then caps the panel height at its minimum layout
 * height.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class BACnetPortPanel extends JPanel implements BACnetPortField.HasChangedStateChangeListener
{
    private HasChangedStateChangeListener hasChangedStateChangeListener;

    public BACnetPortPanel()
    {
        this(null);
    }

    public BACnetPortPanel(HasChangedStateChangeListener hasChangedStateChangeListener)
    {
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
        init();
    }

    /**
     * Initialize the panel.
     *
     */
    private void init()
    {
        this.setLayout(new GridBagLayout());
        // Must run before the field is added below and before initResources, which casts the
        // field's document to BacnetPortDocument.
        initFields();


        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        // Leaves five pixels between the east-anchored label and the field; the inset is reset to
        // zero before the field is placed.
        gbc.insets.right = 5;
        this.add(bacnetPortLabel, gbc);

        gbc.insets.right = 0;
        gbc.gridx++;
        this.add(bacnetPortField,gbc);

        // fixed size for the port field
        Dimension d = new Dimension(60,22);
        bacnetPortField.setPreferredSize(d);
        bacnetPortField.setMaximumSize(d);
        bacnetPortField.setMinimumSize(d);

        // Null selects the fallback label text and Label.font, so the panel shows a usable label
        // before any language is set.
        initResources(null);
    }

    private void initFields()
    {
        bacnetPortField = new BACnetPortField(this);
        setBacnetPortDocumentType(bacnetPortField);
    }

    private void setBacnetPortDocumentType(BACnetPortField field)
    {
        field.setDocument(new BacnetPortDocument(field));
    }

    public void initResources(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        if(this.languageInfo != null)
        {
            Font f =  this.languageInfo.getFont();
            bacnetPortLabel.setFont(f);
            bacnetPortLabel.setText(languageInfo.getText("ipconfig.label.bacnetport"));

        }
        else
        {
            Font f = UIManager.getFont("Label.font");
            bacnetPortLabel.setFont(f);
            bacnetPortLabel.setText("BACnet Port:");
        }

        ((BacnetPortDocument)bacnetPortField.getDocument()).setLanguageInfo(languageInfo);

        // The label's text and font change its height, so the maximum size is recomputed after
        // each call.
        sizeAirTerminalStatePanel();
    }

    /** Limit the maximum height of this panel to its minimum layout height
     * (the width stays unbounded at Integer.MAX_VALUE).
     */
    private void sizeAirTerminalStatePanel()
    {
        GridBagLayout myLayout = (GridBagLayout)this.getLayout();

        Dimension minLayoutSize = myLayout.minimumLayoutSize(this);

        setMaximumSize(new Dimension(Integer.MAX_VALUE,minLayoutSize.height));
    }

    public void setEnabled(boolean enabled)
    {
        bacnetPortLabel.setEnabled(enabled);
        bacnetPortField.setEnabled(enabled);
    }

    /** Mirrors the field's changed state and forwards changes to the listener. */
    public void hasChangedStateChange(BACnetPortField source, boolean hasChanged)
    {
        // Reads the state from the field rather than from the argument, and forwards it only when
        // it differs from the panel's stored copy.
        boolean localHasChanged = source.hasChanged();
        if(localHasChanged != this.hasChanged())
        {
            setHasChanged(localHasChanged);

            if(hasChangedStateChangeListener != null)
                hasChangedStateChangeListener.hasChangedStateChange(this,localHasChanged);
        }
    }


    public String getText()
    {
        return bacnetPortField.getText();
    }

    public void setText(String text)
    {
        // The text goes through the field's BacnetPortDocument, so a non-numeric or out-of-range
        // value is rejected on insert and leaves the field empty with a validation tip shown.
        bacnetPortField.setText(text);
    }

    private boolean hasChanged = false;
    private BACnetPortField bacnetPortField;

    public boolean hasChanged()
    {
        return hasChanged;
    }

    private void setHasChanged(boolean hasChanged)
    {
        this.hasChanged = hasChanged;
    }

    public static interface HasChangedStateChangeListener
    {
        void hasChangedStateChange(BACnetPortPanel source, boolean hasChanged);
    }

    private JLabel bacnetPortLabel = new JLabel();

    private LanguageInfo languageInfo;

}
