/*
 * Builds the main console window that displays the core's text output and lets the user clear it,
 * launch a subsystem, switch the web server between modes, or close the core. Bytes written to the
 * stream from getOutputStreamTap pass through a LogDisplayUpdater, which appends them to the text
 * area in batches. A state observer registered on Core retitles the window on each state change
 * and turns on menus once the core is running. Both window-close and File > Exit go through
 * close(), which either exits or opens CoreFrame_CloseBox.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class CoreFrame extends JFrame implements Core.Gui
{
    private final JScrollPane    mainScrollPane = new JScrollPane();
    private final JTextArea      mainTextArea   = new JTextArea();
    private final WaitCursorAssistant waitCursor;
    /**
     * Creating this field starts the updater's background thread while the frame is still being
     * constructed, so output can be collected before the window is visible.
     */
    private final LogDisplayUpdater   logDisplayUpdater = new LogDisplayUpdater(mainTextArea);

    /**
     * Kept as fields, not locals, because enableMenuItems toggles them after the core reaches
     * RUNNING.
     */
    private final JMenuItem     menuHelpAbout   = new JMenuItem();
    private final JMenu         menuMode        = new JMenu();
    private final JMenuItem     menuModeDesign  = new JMenuItem();
    private final JMenuItem     menuModeNormal  = new JMenuItem();

    private final JMenu         menuLaunch      = new JMenu();

    public CoreFrame()
    {
    	// The default close is disabled so that the window's close box goes through close(), which
    	// can ask how to stop the core, rather than hiding the frame.
    	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    	
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
        
        setupUI();

        setSize(new Dimension(600, 300));

        // Each state change reported by Core is passed to updateCoreState, which sets the title
        // and, on RUNNING, enables the menus.
        Core.getStateObservable().addObserver(new CJObserver()
        {
            public void cjObservableValueChanged(CJObservableValue object)
            {
                updateCoreState((Core.CoreState) object.getValue());
            }
        });
        
        // Assigned after setupUI even though the SiteBuilder listener uses it; the listener reads
        // the field only when clicked, after construction is done.
        waitCursor = new WaitCursorAssistant(getGlassPane(), this);
    }

    public static void main(String[] args)
    {
        try
        {
            // The frame is built and shown before Core.start, so the user sees startup output; the
            // frame is passed in as the Core.Gui.
            CoreFrame ui = new CoreFrame();
            ui.display();
            Core.start(args, ui);
        }
        catch (Throwable t)
        {
            // Any failure at startup or inside Core.start is shown in a dialog with no parent and
            // also printed to standard error.
            JOptionPane.showMessageDialog(null,
                                          "Uncaught exception at top level: " + t.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            t.printStackTrace();
        }
    }

    /**
     * Called on RUNNING. Example: run mode "design" enables Launch and Mode, disables the Design
     * item and enables the Normal item unless the product is tools-only; "WEBSERVER" does the
     * reverse for the two items. In any other mode Launch and Mode keep their current state. About
     * is enabled in every mode.
     */
    private void enableMenuItems()
    {
        String runMode = Core.getRunMode();

        // following menu items are applicable only if we're in the
        // WEBSERVER mode or in the DESIGN mode
        if (runMode.equalsIgnoreCase("WEBSERVER") ||
            runMode.equalsIgnoreCase("DESIGN"))
        {
            menuLaunch.setEnabled(true);
            menuMode.setEnabled(true);
            if (runMode.equalsIgnoreCase("WEBSERVER"))
            {
                menuModeDesign.setEnabled(true);
                menuModeNormal.setEnabled(false);
            }
            else
            {
                menuModeDesign.setEnabled(false);
                menuModeNormal.setEnabled(!CoreProduct.isProductToolsOnly());
            }
        }

        menuHelpAbout.setEnabled(true);
    }

    public void display()
    {
        setLocationRelativeTo(null);
        setVisible(true);
    }

    @Override
    public OutputStream getOutputStreamTap()
    {
        // Each byte becomes one char as it stands, so byte 65 appears as 'A'; addChar may block
        // while the updater's buffer is full.
        return new OutputStream()
        {
            @Override
            public void write(int b)
            {
                logDisplayUpdater.addChar((char) b);
            }
        };
    }

    /**
     * HALTED also brings the window back: it is shown, restored if minimized and raised, with the
     * state in upper case in the title. RUNNING shows only the run mode description.
     */
    private void updateCoreState(final Core.CoreState newState)
    {
        if (newState == Core.HALTED)
        {
            setTitle(Core.getRunModeDescription() + " - " +
                     newState.toString().toUpperCase());
            setVisible(true);
            setState(Frame.NORMAL);  // unminimize if necessary
            toFront();
        }
        else if ( newState == Core.RUNNING )
        {
            setTitle(Core.getRunModeDescription());
            enableMenuItems();
        }        
        else
        {
            setTitle(Core.getRunModeDescription() + " - " + newState.toString());
        }
    }

    private void setupUI()
    {
        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        mainTextArea.setEditable(false);
        mainPanel.add(mainScrollPane, BorderLayout.CENTER);
        // The text area is placed in the viewport so the log scrolls; LogDisplayUpdater moves the
        // caret to the last line to keep new output in view.
        mainScrollPane.getViewport().add(mainTextArea, null);

        JMenu menuFile = new JMenu("File");
        menuFile.setMnemonic(KeyEvent.VK_F);

        JMenuItem menuFileClear = new JMenuItem("Clear");
        menuFileClear.setMnemonic(KeyEvent.VK_C);
        menuFileClear.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mainTextArea.setText("");
            }
        });

        JMenuItem menuFileExit = new JMenuItem("Exit");
        menuFileExit.setMnemonic(KeyEvent.VK_E);
        menuFileExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        menuFile.add(menuFileClear);
        menuFile.addSeparator();
        menuFile.add(menuFileExit);

        JMenu menuHelp = new JMenu("Help");
        menuHelp.setMnemonic(KeyEvent.VK_H);

        menuHelpAbout.setText("About");
        menuHelpAbout.setMnemonic(KeyEvent.VK_A);
        // About, Mode and Launch start disabled; enableMenuItems turns them on when the core
        // reaches RUNNING.
        menuHelpAbout.setEnabled(false);
        menuHelpAbout.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                CoreAboutDialog about = new CoreAboutDialog();
                about.showDialog(CoreFrame.this);
            }
        });
        menuHelp.add(menuHelpAbout);

        menuMode.setText("Mode");
        menuMode.setMnemonic(KeyEvent.VK_M);
        menuMode.setEnabled(false);

        menuModeDesign.setText("Switch Web Server to Design Mode");
        menuModeDesign.setMnemonic(KeyEvent.VK_D);
        menuModeDesign.setEnabled(false);
        menuModeDesign.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                switchMode("DESIGN");
            }
        });

        menuModeNormal.setText("Switch Web Server to Normal Mode");
        menuModeNormal.setMnemonic(KeyEvent.VK_N);
        menuModeNormal.setEnabled(false);
        menuModeNormal.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                switchMode("WEBSERVER");
            }
        });

        menuMode.add(menuModeDesign);
        menuMode.add(menuModeNormal);

        menuLaunch.setText("Launch");
        menuLaunch.setMnemonic(KeyEvent.VK_L);
        menuLaunch.setEnabled(false);

        JMenuItem menuSiteBuilder = new JMenuItem("SiteBuilder");
        menuSiteBuilder.setMnemonic(KeyEvent.VK_S);
        menuSiteBuilder.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // startSubsystem runs on the event thread between the two calls, so the wait
                // cursor stays until it returns.
                waitCursor.beginWaitCursor();
                Core.startSubsystem("JEDIVIEW");
                waitCursor.endWaitCursor();
            }
        });
        menuLaunch.add(menuSiteBuilder);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menuFile);
        menuBar.add(menuLaunch);
        menuBar.add(menuMode);
        menuBar.add(menuHelp);

        setJMenuBar(menuBar);        
    }

    /**
     * If Core.canExit() is true, Core.exit() is called; the close dialog is built and shown
     * modally afterwards.
     */
    private void close()
    {
        if ( Core.canExit() )
        {
        	Core.exit();
        }
           CoreFrame_CloseBox dlg = new CoreFrame_CloseBox(this);
           dlg.setLocationRelativeTo(this);
           dlg.show();
    	
    }

    /**
     * The new run mode is saved first so the restart that follows picks it up. Shutdown runs on
     * its own thread, so the menu handler returns at once.
     */
    private static void switchMode(String toMode)
    {
        Core.saveRunmodeSetting(toMode);

        new Thread()
        {
            @Override
            public void run()
            {
                Core.shutdown(Core.SHUTDOWN_AND_RESTART);
            }
        }.start();
    }
}
