/*
 * Builds and shows a window that displays the equipment location, a read-only message area and two
 * buttons. Update asks ReportingManager to refresh reports. Clear empties the message area and
 * clears the ReportingManager queue; if Shift was down on the last key press on the Clear button,
 * it also toggles the tracer window. Other code appends text through addErrorMessage, and closing
 * the window ends the process with exit code 100.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.trace.TracerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class DesignerManager extends JFrame implements ActionListener, KeyListener {
    private JButton btnUpdate = new JButton("Update");
    private JButton btnClear = new JButton("Clear");
    private JTextArea txtArea = new JTextArea("", 400, 200);
    private JLabel msgLabel = new JLabel("System Messages", JLabel.LEFT);
    private JLabel locLabel = new JLabel("", JLabel.LEFT);
    /**
     * Set by keyPressed from the Shift state while the Clear button has focus, then consumed and
     * reset by the next Clear action.
     */
    private boolean openTracer = false;

    /**
     * Constructs an instance of the Designer Manager, which is used to
     * force a refresh of reports and clear the report queue.  Error messages
     * are also shown in this panel.
     */
    public DesignerManager(String loc) {
        locLabel.setText("Equipment Location: "+loc);
        setTitle("Report Designer Manager");
        setSize(400, 350);

        JPanel panel = new JPanel();
        getContentPane().add(panel);
        panel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        // Rows 0 and 1 span the full width with zero weight, so the two labels keep their size
        // while the text area takes the extra space.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(locLabel, constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 0.0;
        panel.add(Box.createVerticalStrut(1), constraints);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(msgLabel, constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 0.0;
        panel.add(Box.createVerticalStrut(1), constraints);

        // Row 2 holds the text area with weight 1.0 in both directions so it grows with the
        // window. These insets stay set on the shared constraints, so the buttons below get them
        // too.
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 5;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(5, 5, 5, 5);
        JScrollPane scrPane = new JScrollPane(txtArea);
        scrPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        txtArea.setEditable(false);
        txtArea.setLineWrap(true);
        panel.add(scrPane, constraints);

        // The buttons go into columns 1 and 3 of row 3, within the five columns the text area
        // spans. Fill NONE keeps them at their preferred size.
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0.1;
        constraints.weighty = 0.1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(btnUpdate, constraints);

        constraints.gridx = 3;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0.1;
        constraints.weighty = 0.1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(btnClear, constraints);

        btnUpdate.addActionListener(this);
        btnClear.addActionListener(this);
        
        //Add a key listener tracer support
        btnClear.addKeyListener(this);

        // show() is called from the constructor, so creating a DesignerManager is enough to put it
        // on screen.
        show();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole process, not just this frame.
                System.exit(100);
            }
        });
    }
    
    public void keyTyped(KeyEvent event){/*Not used*/}
    /**
     * Any key pressed on the Clear button records whether Shift was down, so the flag reflects
     * only the latest key press.
     */
    public void keyPressed(KeyEvent event){
        //Store state of the shift key.
        openTracer=((event.getModifiers() & InputEvent.SHIFT_MASK) != 0);
    }    
    public void keyReleased(KeyEvent event){/*Not used*/}    

    /**
     * Both buttons register this frame as their listener, so the event source decides which action
     * runs.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == btnUpdate) {
            ReportingManager.forceRefresh();
        } else if (actionEvent.getSource() == btnClear) {
            clearTextArea();
            ReportingManager.clearQueue();
            // A Shift-marked Clear flips the tracer: it stops a running tracer or starts a stopped
            // one. It then clears the flag so the next plain Clear does not toggle again.
            if(openTracer){
                if(TracerFrame.isStarted())TracerFrame.stopTracer();
                else TracerFrame.startTracer();
                openTracer=false;
            }
        } else {
            // An event from any source other than the two buttons ends the process with exit code
            // 100.
            System.exit(100);
        }
    }

    /**
     * Sets the content of the message text area to be blank.
     */
    private void clearTextArea() {
        txtArea.setText("");
    }

    /**
     * Appends an error message to the error message text area.
     *
     * @param message the error message to be appended.
     */
    public void addErrorMessage(String message) {
        // Text is appended as given with no line break added, so callers supply their own
        // separators.
        txtArea.append(message);
    }

    public static void main(String[] args) {
        // Takes the location text from the first argument; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        new DesignerManager(args[0]);
    }
}
