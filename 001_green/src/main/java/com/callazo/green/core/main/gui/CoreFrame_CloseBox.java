/*
 * Shows a modal dialog offering ways to stop the core, worded and enabled according to the core
 * state read when the dialog is built. The UI is built before pack() so the dialog takes the size
 * of its content. Shutdown, Restart and Terminate each start Core.shutdown with a different exit
 * code on a new thread and then close the dialog; Cancel, Escape and the close box close it
 * without action.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.core.main.Core;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class CoreFrame_CloseBox extends JDialog
{
    public CoreFrame_CloseBox(Frame frame)
    {
        // The third argument makes the dialog modal, so show() in CoreFrame.close blocks until it
        // is closed.
        super(frame, "Close " + Core.getRunModeDescription(), true);

        setupCloseOptions();
        setupUI();

        pack();
    }

    private void setupCloseOptions()
    {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Escape closes the dialog whenever any component in it has focus.
        getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
          JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    private void setupUI()
    {
        // The state is read once; the dialog does not refresh if the core changes state while it
        // is open.
        final Core.CoreState state = Core.getState();
        String runModeDesc = Core.getRunModeDescription();

        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.Y_AXIS));
        labelsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Only RUNNING, SHUTTINGDOWN and INITIALIZING get a status line; for any other state, such
        // as HALTED, only the Terminate line is shown.
        if ( state == Core.RUNNING )
        {
            labelsPanel.add(new JLabel(runModeDesc + " is currently running."));
            labelsPanel.add(new JLabel("\"Shutdown\" will do an orderly shutdown."));
            labelsPanel.add(new JLabel("\"Restart\" will do an orderly shutdown and restart."));
            labelsPanel.add(new JLabel("\"Start Different System\" will present a dialog to start a different system."));
        }
        else if ( state == Core.SHUTTINGDOWN )
        {
            labelsPanel.add(new JLabel(runModeDesc + " is currently in the process of Shutting Down."));
        }
        else if ( state == Core.INITIALIZING )
        {
            labelsPanel.add(new JLabel(runModeDesc + " is currently in the process of initializing."));
        }
        labelsPanel.add(new JLabel("\"Terminate\" will do an immediate exit (NOT recommended)."));

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));

        JButton shutdownButton = new JButton("Shutdown");
        // Orderly shutdown and restart are offered only while the core is running; Terminate and
        // Cancel stay enabled in every state.
        shutdownButton.setEnabled(state == Core.RUNNING);
        shutdownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { stopCore(Core.SHUTDOWN_NORMAL_NOW); }
        });

        JButton restartButton = new JButton("Restart");
        restartButton.setEnabled(state == Core.RUNNING);
        restartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { stopCore(Core.SHUTDOWN_AND_RESTART); }
        });

        JButton startDiffButton = new JButton("Start Different System");
        startDiffButton.setEnabled(false);

        JButton terminateButton = new JButton("Terminate");
        terminateButton.addActionListener(new ActionListener() {
            // Terminate uses the SHUTDOWN_PROBLEM_NOW exit code, unlike the orderly
            // SHUTDOWN_NORMAL_NOW used by Shutdown.
            public void actionPerformed(ActionEvent e) { stopCore(Core.SHUTDOWN_PROBLEM_NOW); }
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { dispose(); }
        });

        buttonsPanel.add(shutdownButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5,0)));
        buttonsPanel.add(restartButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5,0)));
        buttonsPanel.add(startDiffButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5,0)));
        buttonsPanel.add(terminateButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5,0)));
        buttonsPanel.add(cancelButton);

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(labelsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0,10)));
        mainPanel.add(buttonsPanel);

        setContentPane(mainPanel);

        setResizable(false);
    }

    /**
     * Shutdown runs on a new thread so the event thread is free to close the dialog at once,
     * without waiting for the core to stop.
     */
    private void stopCore(final Core.CoreExitCode exitCode)
    {
        new Thread() {
            @Override
            public void run() {
                Core.shutdown(exitCode);
            }
        }.start();

        dispose();
    }
}
