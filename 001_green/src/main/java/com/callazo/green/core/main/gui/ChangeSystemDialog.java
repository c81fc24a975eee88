/*
 * Modal picker for switching to another system directory and choosing a start mode. showDialog
 * fills the combo box with every directory from CoreDatabaseServer.getSystemDirs except the active
 * one. It then preselects the radio button that matches the current run mode and blocks until
 * Select or Cancel disposes the window. The caller then reads getSelectedSystem and
 * getSelectedRunmode. Select closes the dialog only once CoreDatabaseServer accepts the chosen
 * directory name, so an OK_OPTION result comes with a name that passed validation.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.SortedComboBox;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class ChangeSystemDialog
        extends JDialog
{
    private SortedComboBox sysDirsComboBox;
    private JRadioButton    normalModeRadioButton;
    private JRadioButton    designModeRadioButton;
    /**
     * Set true before the dialog is shown and cleared only by Select, so closing the window by its
     * frame control leaves showDialog returning CANCEL_OPTION.
     */
    private boolean         wasCancelled;

    public ChangeSystemDialog(Frame owner)
    {
        // The third argument makes the dialog modal, which is what lets show() in showDialog block
        // until dispose is called.
        super(owner, "Change Active System", true);

        setupUI();
    }

    private void setupUI()
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        sysDirsComboBox = new SortedComboBox();
        normalModeRadioButton = new JRadioButton("Start in normal mode");
        normalModeRadioButton.setAlignmentX(0.5f);
        // Normal mode is greyed out for tools-only products, leaving design mode as the only
        // button the user can click.
        normalModeRadioButton.setEnabled(!CoreProduct.isProductToolsOnly());

        designModeRadioButton = new JRadioButton("Start in design mode");
        designModeRadioButton.setAlignmentX(0.5f);

        ButtonGroup bg = new ButtonGroup();
        bg.add(normalModeRadioButton);
        bg.add(designModeRadioButton);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton selectButton = new JButton("Select");
        selectButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        try
                        {
                            // A rejected name throws CoreDatabaseException. The handler then keeps
                            // the dialog open, shows the message and returns focus to the combo
                            // box, so wasCancelled stays true until a name passes.
                            CoreDatabaseServer.validateSystemDirectory((String)sysDirsComboBox.getSelectedItem());
                            wasCancelled = false;
                            dispose();
                        }
                        catch(CoreDatabaseException exception)
                        {
                            JOptionPane.showMessageDialog(getOwner(), exception.getMessage(),
                                                          "Invalid System Directory Name",
                                                          JOptionPane.ERROR_MESSAGE);
                            sysDirsComboBox.requestFocus();
                        }
                    }
                });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        wasCancelled = true;
                        dispose();
                    }
                });
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(selectButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        mainPanel.add(sysDirsComboBox);
        // The 80-pixel rigid area sets a minimum width for the packed dialog's content.
        mainPanel.add(Box.createRigidArea(new Dimension(80, 10)));
        mainPanel.add(normalModeRadioButton);
        mainPanel.add(designModeRadioButton);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(buttonPanel);
        setContentPane(mainPanel);
    }

    public int showDialog()
    {
        List systems = CoreDatabaseServer.getSystemDirs(true);
        File sysDir = Core.getSystemDirectory();
        // The active system is dropped by name; for example, directories [alpha, beta] with alpha
        // active leave only beta to choose. If the list ends up empty, the call shows a message
        // and returns CANCEL_OPTION without showing the dialog.
        if(sysDir != null)
            systems.remove(sysDir.getName());
        if(systems.isEmpty())
        {
            JOptionPane.showMessageDialog(getOwner(), "Current active system is the only system found.  Cannot change active system.");
            return JOptionPane.CANCEL_OPTION;
        }
        // The combo box is cleared first because the same dialog can be shown again and would
        // otherwise keep the previous entries.
        sysDirsComboBox.removeAllItems();
        for(Iterator it = systems.iterator(); it.hasNext();)
            sysDirsComboBox.addItem(it.next());

        // The run mode is matched case-insensitively against the design run mode's text; any other
        // mode selects normal.
        if(Core.getRunMode().equalsIgnoreCase(CoreWindow.DESIGN_RUNMODE.toString()))
            designModeRadioButton.setSelected(true);
        else
            normalModeRadioButton.setSelected(true);

        pack();
        setLocationRelativeTo(getOwner());
        // Reset before each showing, as a reused dialog may still hold false from an earlier
        // Select.
        wasCancelled = true;
        show();

        return (wasCancelled ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
    }

    public String getSelectedSystem()
    {
        return (String)sysDirsComboBox.getSelectedItem();
    }

    public CoreWindow.Runmode getSelectedRunmode()
    {
        // There are only two outcomes: the normal button maps to the web-server run mode, and
        // anything else maps to design mode.
        if(normalModeRadioButton.isSelected())
            return CoreWindow.WEBSERVER_RUNMODE;
        return CoreWindow.DESIGN_RUNMODE;
    }
}
