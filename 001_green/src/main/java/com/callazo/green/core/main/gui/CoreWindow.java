/*
 * Builds and runs the server's main control window: main sets up tray support, creates the window,
 * shows it and then hands it to Core.start as the GUI. Core state changes arrive through an
 * observer and are replayed on the Swing event thread to update the title, the run-mode label, the
 * selected tab and which menus are enabled. Connection and user-session listeners add and remove
 * list entries through invokeLater, and right-click menus and actions act on the selected entries.
 * Console output reaches the Output tab through getOutputStreamTap and a LogDisplayUpdater.
 * Shutdown, restart and system changes pick a dialog from the current core state, then stop the
 * core on a separate thread.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.BuilderUIHelper;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Constant;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.ServerConfiguration;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.trace.TracerFrame;
import com.callazo.green.common.ui.LookAndFeelManager;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.repactions.PopupRA;
import com.callazo.green.core.ui.UserSession;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class CoreWindow extends JFrame implements Core.Gui
{
    /**
     * A relative name, so readProperties and writeProperties resolve it against the process
     * working directory, while updateLocalProperties looks for a file of the same name under
     * CJProduct.baseDir.
     */
    private static String PROPERTIES_FILE_NAME="local.properties";
    /**
     * Its value is parsed with Boolean.valueOf, so only "true" in any letter case turns the option
     * on and any other text turns it off.
     */
    private static String HIDE_ON_MINIMIZE_PROPERTY_KEY="HIDE_ON_MINIMIZE";

    // GUI controllers
    private JLabel sysNameLabel;
    /**
     * Holds "Server is initializing" until the RUNNING state sets it to the design or normal mode
     * text.
     */
    private JLabel runModeLabel;
    /**
     * Disabled in the constructor and enabled only once the core is RUNNING and the builder UI
     * class loads; the subsystem listener in setupUI then toggles it while "JEDIVIEW" runs.
     */
    private JButton siteBulderButton;
    /**
     * Tabs are found by their title through indexOfTab, so the titles given in setupUI act as keys
     * for every tab switch in this class.
     */
    private JTabbedPane tabbedInfo;
    private ConnectionList connectionList;
    private UserList userList;
    private JMenu serverRestartMenu;
    private JMenuItem serverChangeSystemMenu;
    private JMenuItem serverShutdownMenu;

    // Application properties
    private boolean hideOnMinimize =false;

    /**
     * Created in createOutputPanel during setupUI, so the stream from getOutputStreamTap must not
     * be written to before the constructor has run setupUI.
     */
    private LogDisplayUpdater logDisplayUpdater;

    /**
     * Kept as a field, unlike the design-mode item, because the RUNNING handler enables it only
     * when the product is not tools-only.
     */
    private JMenuItem serverRestartNormalModeMenu;

    /**
     * The steps run in a fixed order: the look and feel is set before any component exists so all
     * of them use it, readProperties runs before buildMenus because the hide checkbox starts from
     * hideOnMinimize, and setupUI and buildMenus run before the state observer because its handler
     * touches tabbedInfo and the menu fields.
     */
    public CoreWindow()
    {
        // set application look and feel
        try
        {
            // Any failure here is swallowed and the window falls back to the default look and
            // feel.
            LookAndFeelManager.setLookAndFeel(LookAndFeelManager.NATIVE_LAF);
        }
        catch(Exception e)
        {
            // don't care if the look and feel can't be set
        }

        // set the default close operation
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // With DO_NOTHING_ON_CLOSE set just above, closing the frame does nothing by itself; this
        // listener decides what happens on close, minimize and restore.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Routes the close button through the same confirmation flow as Server > Shut
                // Down; if the user cancels, the window stays open.
                shutdown();
            }

            public void windowIconified(WindowEvent e)
            {
                // When both conditions hold, minimizing hides the frame completely and leaves the
                // tray icon as the only way back to it.
                if(hideOnMinimize && SystemTrayManager.isInited())
                {
                    setVisible(false);
                    SystemTrayManager.setTrayIconVisible(true);
                }
            }

            public void windowDeiconified(WindowEvent e)
            {
                // Restoring the window removes the tray icon again, so the icon is shown only
                // while the frame is hidden.
                if(hideOnMinimize && SystemTrayManager.isInited())
                    SystemTrayManager.setTrayIconVisible(false);
            }
        });

        // read in any properties
        readProperties();
        
        // set application icon
        setIconImage(Icons.SERVER_SMALL_ICON.getImage());

        // setup the UI
        setupUI();

        // build menus
        buildMenus();

        // disable menus that require the core to be initialized
        serverRestartMenu.setEnabled(false);
        serverChangeSystemMenu.setEnabled(false);
        // The RUNNING branch of the state observer re-enables these once the core is up.
        siteBulderButton.setEnabled(false);

        // setup core state observers
        Core.getStateObservable().addObserver(
            new CJObserver()
            {
                // May be called on a thread other than the event thread, so it only captures the
                // new state and defers all component changes to invokeLater.
                public void cjObservableValueChanged(CJObservableValue object)
                {
                    // Made final so the Runnable below can read it; the value is fixed when the
                    // change is seen, not when the Runnable runs.
                    final Core.CoreState newState = (Core.CoreState)object.getValue();

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // update title with current state
                            if(newState == Core.HALTED)
                            {
                                // A halted core shows the state in upper case in the title,
                                // switches to the Output tab and brings the window back even if it
                                // was hidden to the tray, so the user can read why it stopped.
                                setTitle(newState.toString().toUpperCase());
                                tabbedInfo.setSelectedIndex(tabbedInfo.indexOfTab("Output"));
                                serverChangeSystemMenu.setEnabled(true);
                                setVisible(true);
                                setState(JFrame.NORMAL);
                                toFront();

                                // The tray icon is released here and in the STOPPED branch; any
                                // later setTitle still calls into SystemTrayManager for the
                                // tooltip.
                                SystemTrayManager.cleanup();
                            }
                            else if(newState == Core.RUNNING)
                            {
                                // A null argument gives the base title alone, with no " - state"
                                // suffix.
                                setTitle(null);

                                // update run mode
                                if(Core.getRunMode().equalsIgnoreCase(DESIGN_RUNMODE.toString()))
                                    runModeLabel.setText("Running in design mode");
                                else
                                    runModeLabel.setText("Running in normal mode");

                                tabbedInfo.setSelectedIndex(tabbedInfo.indexOfTab("Current Users"));
                                serverRestartMenu.setEnabled(true);
                                // In a tools-only product, restarting in normal mode stays
                                // disabled while restart in design mode remains available.
                                serverRestartNormalModeMenu.setEnabled(!CoreProduct.isProductToolsOnly());
                                serverChangeSystemMenu.setEnabled(true);
                                try
                                {
                                    // only try to enable site builder button if SiteBuilder is available 
                                    Class.forName("com.callazo.green.config.ui.ConfigMainFrame");
                                    siteBulderButton.setEnabled(true);
                                }
                                catch(ClassNotFoundException e)
                                {
                                    // SiteBuilder is not available, leave the button disabled
                                }
                                
                                // Minimizes after startup only when no menu is open and no modal
                                // dialog is showing; if hideOnMinimize is on, the iconify listener
                                // then moves the window to the tray.
                                if (shouldAutoHide())
                                   setState(JFrame.ICONIFIED);
                            }
                            else if(newState == Core.SHUTTINGDOWN)
                            {
                                // The window is forced back up during shutdown so shutdown output
                                // stays in view and a second close request reaches the
                                // forced-termination branch of shutdown.
                                setTitle(newState.toString());
                                tabbedInfo.setSelectedIndex(tabbedInfo.indexOfTab("Output"));
                                serverRestartMenu.setEnabled(false);
                                serverChangeSystemMenu.setEnabled(false);
                                setVisible(true);
                                setState(JFrame.NORMAL);
                                toFront();
                            }
                            else if (newState == Core.STOPPED)
                                SystemTrayManager.cleanup();
                            else
                                setTitle(newState.toString());
                        }
                    });
                }
            }
        );

        // setup up database listener
        CoreDatabaseServer.addListener(new CoreDatabaseListener()
        {
            public void databaseOpen()
            {
                // Shows only the last path element of the system directory; for example, a system
                // directory ending in "systems/demo" shows "demo".
                sysNameLabel.setText(Core.getSystemDirectory().getName());
            }
        });
    }
    
    /**
     * Returns false when auto-minimizing would interrupt the user, that is while a menu's popup is
     * open or a modal dialog owned by this frame is open, and true otherwise.
     */
    private boolean shouldAutoHide()
    {
    	JMenuBar bar = getJMenuBar();
    	// getJMenuBar is non-null here because the constructor runs buildMenus before the state
    	// observer can call this method; getMenu can return null for a non-menu entry, hence the
    	// null check.
    	for (int i = 0; i < bar.getMenuCount();i++)
    	{
    		JMenu menu = bar.getMenu(i);
    		if (menu != null && menu.isPopupMenuVisible())
    			return false;
    	}
    	
        Window[] ws = getOwnedWindows();
        for (int i = 0; i < ws.length;i++)
        {
            Window w = ws[i];
            // Only modal dialogs block auto-hide; an open non-modal dialog such as a connection
            // status window does not.
            if (w instanceof Dialog && ((Dialog)w).isModal())
                return false;           
        }
    	return true;
    }

    /**
     * Builds every window title from a base plus an optional suffix: before CJProduct is
     * initialized the base is "Server", so setTitle("HALTED") gives "Server - HALTED", and
     * afterwards the run-mode description replaces "Server".
     */
    public void setTitle(String info)
    {
        // first setup base title
        String title;
        if(CJProduct.isInited())
            title = Core.getRunModeDescription();
        else
            title = "Server";

        // append addition info
        if(info != null)
            title += " - " + info;

        // Each call also refreshes the tray tooltip, so the tooltip always matches the frame
        // title.
        super.setTitle(title);
        
        // update tray icon tooltip
        SystemTrayManager.setTrayIconToolTip(title);
    }

    /**
     * Returns a new stream on each call that feeds every written byte to the log display; the
     * bytes are widened to chars of the same value with no charset decoding, one byte per
     * character.
     */
    public OutputStream getOutputStreamTap()
    {
        return new OutputStream()
        {
            public void write(int i)
            {
                logDisplayUpdater.addChar((char)i);
            }
        };
    }

    /**
     * Tray support is initialized before the window is constructed because the constructor reads
     * SystemTrayManager.isInited when loading the hide option and when enabling its menu item; the
     * tray icon is then attached to the finished window, and Core.start runs last, after the
     * window is visible.
     */
    public static void main(String[] args)
    {
        try
        {
            // initialize system tray support
            SystemTrayManager.init();

            // create the main window
            CoreWindow gui = new CoreWindow();

            // setup tray icon
            SystemTrayManager.setupTrayIcon(gui);

            // shrink window down to default size
            gui.setSize(new Dimension(600,400));
            gui.setLocationRelativeTo(null);
            gui.setVisible(true);

            Core.start(args, gui);
        }
        catch(Throwable t)
        {
            String message = t.getMessage();
            // A message containing "X11" past its first character is taken as a failure to open
            // the display: it goes to standard error and the process exits with code 101, skipping
            // the dialog below, which would need that display.
            if ( message != null && message.indexOf("X11") > 0)
            {
                System.err.println("Cannot open display: "+message);
                System.exit(101);
            }
            System.out.println("Uncaught exception at top level");
            t.printStackTrace();
            // If the throwable has no message, the dialog reads "Unexpected failure: null"; the
            // process then exits with status -1 whatever the dialog shows.
            JOptionPane.showMessageDialog(null, "Unexpected failure: "+message, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
    }

    /**
     * Uses the same reveal steps as the HALTED and SHUTTINGDOWN branches: select Output, unhide,
     * un-minimize and raise.
     */
    public void showOutputTab()
    {
        tabbedInfo.setSelectedIndex(tabbedInfo.indexOfTab("Output"));
        setVisible(true);
        setState(JFrame.NORMAL);
        toFront();
    }

    /**
     * A missing file or missing key leaves hideOnMinimize at false; a read error is logged and
     * also leaves it unchanged.
     */
    private void readProperties()
    {
        File propertiesFile=new File(PROPERTIES_FILE_NAME);

        if (propertiesFile.exists())
        {
            try
            {
                Properties properties= FileHelper.loadPropertyFile(propertiesFile);
                String hideStr=properties.getProperty(HIDE_ON_MINIMIZE_PROPERTY_KEY);

                if (hideStr != null)
                    hideOnMinimize =Boolean.valueOf(hideStr) && SystemTrayManager.isInited();
            }
            catch (IOException e)
            {
                CJProduct.logFault("Error reading properties", e);
            }
        }
    }

    /**
     * Saves the current hide option; it creates an empty file if none exists, then loads the file
     * so the Properties handed to updatePropertyFile hold its other keys too, and changes only
     * HIDE_ON_MINIMIZE.
     */
    private void writeProperties()
    {
        File propertiesFile=new File(PROPERTIES_FILE_NAME);

        try
        {
            if (!propertiesFile.exists())
                propertiesFile.createNewFile();

            Properties properties=FileHelper.loadPropertyFile(propertiesFile);

            properties.setProperty(HIDE_ON_MINIMIZE_PROPERTY_KEY, String.valueOf(hideOnMinimize));

            FileHelper.updatePropertyFile(propertiesFile, properties);
        }
        catch (IOException e)
        {
            CJProduct.logFault("Error writing properties", e);
        }
    }

    /**
     * Builds the content pane: an info and logo strip on top and the three-tab pane below it, all
     * in vertical BoxLayouts, with the global fonts set before any component is created.
     */
    private void setupUI()
    {
        // setup global fonts
        BuilderUIHelper.setGlobalFonts();

        // create the top panel
        JPanel topPanel=new JPanel();
        {
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

            // create information panel
            JPanel coreInfoPanel=new JPanel();
            {
                coreInfoPanel.setLayout(new BoxLayout(coreInfoPanel, BoxLayout.Y_AXIS));

                // build mode panel
                JPanel modePanel=new JPanel();
                {
                    modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));

                    runModeLabel=new JLabel("Server is initializing");
                    modePanel.add(runModeLabel);
                    modePanel.add(Box.createHorizontalGlue());
                }

                // build active system panel
                JPanel sysNamePanel=new JPanel();
                {
                    sysNamePanel.setLayout(new BoxLayout(sysNamePanel, BoxLayout.X_AXIS));

                    JLabel sysNameTitleLabel=new JLabel("Active System:");
                    // Stays "<None>" until the database listener registered in the constructor
                    // reports an open database.
                    sysNameLabel=new JLabel("<None>");

                    sysNamePanel.add(sysNameTitleLabel);
                    sysNamePanel.add(Box.createRigidArea(new Dimension(3, 0)));
                    sysNamePanel.add(sysNameLabel);
                    sysNamePanel.add(Box.createHorizontalGlue());
                }

                // build run sitebuilder panel
                JPanel launchPanel=new JPanel();
                {
                    launchPanel.setLayout(new BoxLayout(launchPanel, BoxLayout.X_AXIS));

                    siteBulderButton=new JButton("Launch Concurrent SiteBuilder", Icons.JEDI_SMALL_ICON.getIcon());
                    siteBulderButton.setIconTextGap(15);
                    siteBulderButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Starts the subsystem by name; the subsystem listener just below
                            // disables the button while it runs, so a second click cannot start it
                            // again.
                            Core.startSubsystem("JEDIVIEW");
                        }
                    });

                    // Matches the subsystem name case-insensitively; other subsystems starting or
                    // stopping leave the button alone.
                    Core.addSubsystemListener(new Core.SubsystemListener()
                    {
                        public void subsystemStarted(String name)
                        {
                            if(name.equalsIgnoreCase("JEDIVIEW"))
                                siteBulderButton.setEnabled(false);
                        }

                        public void subsystemStopped(String name)
                        {
                            if(name.equalsIgnoreCase("JEDIVIEW"))
                                siteBulderButton.setEnabled(true);
                        }
                    });

                    launchPanel.add(siteBulderButton);
                    launchPanel.add(Box.createHorizontalGlue());
                }

                coreInfoPanel.add(modePanel);
                coreInfoPanel.add(sysNamePanel);
                coreInfoPanel.add(Box.createRigidArea(new Dimension(0, 10)));
                coreInfoPanel.add(launchPanel);
            }

            // create logo panel
            JPanel logoPanel=new JPanel();
            {
                logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.Y_AXIS));
                JLabel logoLabel=new JLabel(Icons.SERVER_SMALL_LOGO.getIcon());
                logoPanel.add(logoLabel);
            }

            // add components to top controlPanel
            topPanel.add(Box.createRigidArea(new Dimension(20, 0)));
            topPanel.add(coreInfoPanel);
            topPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            topPanel.add(Box.createHorizontalGlue());
            topPanel.add(logoPanel);
            topPanel.add(Box.createRigidArea(new Dimension(20, 0)));

            // fix size so it doesn't grow vertically
            topPanel.setPreferredSize(new Dimension(topPanel.getPreferredSize().width, topPanel.getMinimumSize().height));
            topPanel.setMaximumSize(new Dimension(topPanel.getMaximumSize().width, topPanel.getMinimumSize().height));
        }

        // create tabbed pane for current users, connections, and output
        tabbedInfo=new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        {
            // These titles are the keys used by every indexOfTab call in this class; if one is
            // renamed, indexOfTab returns -1 and setSelectedIndex(-1) clears the selection instead
            // of switching tabs.
            tabbedInfo.addTab("Current Users", createUsersPanel());
            tabbedInfo.addTab("Connections", createConnectionsPanel());
            tabbedInfo.addTab("Output", createOutputPanel());

            // Output is shown first so startup messages are visible; the RUNNING handler later
            // switches to Current Users.
            tabbedInfo.setSelectedIndex(tabbedInfo.indexOfTab("Output"));
        }

        // create the main panel
        JPanel mainPanel=new JPanel();
        {
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            mainPanel.add(topPanel);
            mainPanel.add(tabbedInfo);
            // WHEN_IN_FOCUSED_WINDOW makes the tracer toggle key work wherever focus is in the
            // main window, not only on the panel itself.
            mainPanel.registerKeyboardAction(TracerFrame.createToggleTracerAction(),
                                             TracerFrame.getDefaultToggleTracerKeyStroke(),
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        setContentPane(mainPanel);
    }

    /**
     * Builds the Connections tab; its start, stop and statistics actions start disabled and follow
     * the selected connection through a selection listener and a model listener, and they are
     * shared by the right-click menu.
     */
    private JComponent createConnectionsPanel()
    {
        // setup actions
        Action startConnAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The selected connection is read on the event thread before the worker starts, so
                // the worker acts on that connection even if the selection changes meanwhile.
                final Connection conn=(Connection)connectionList.getSelectedValue();

                // do connection start in separate thread so GUI does not freeze up 
                new SwingWorker()
                {
                    // Only ConnectionInitializationException is caught; it is returned as the
                    // worker's value rather than thrown, and a null value means the start
                    // succeeded.
                    public Object construct()
                    {
                        try
                        {
                            conn.start(false);
                            return null;
                        }
                        catch(ConnectionInitializationException ex)
                        {
                            return ex;
                        }
                    }

                    public void finished()
                    {
                        // getValue returns what construct returned, so a non-null value is the
                        // failure to report, shown with the exception's message in an error
                        // dialog.
                        ConnectionInitializationException ex=(ConnectionInitializationException)getValue();

                        if(ex != null)
                            JOptionPane.showMessageDialog(CoreWindow.this, ex.getMessage(), "Error Starting Connection", JOptionPane.ERROR_MESSAGE);
                    }
                }.start();
            }
        };
        startConnAction.putValue(Action.NAME, "Start Connection");
        startConnAction.putValue(Action.SHORT_DESCRIPTION, "Start the selected connection");
        startConnAction.putValue(Action.SMALL_ICON, Icons.START_CONNECTION.getIcon());
        startConnAction.setEnabled(false);

        Action stopConnAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                final Connection conn=(Connection)connectionList.getSelectedValue();

                // do connection stop in separate thread so GUI does not freeze up
                new SwingWorker()
                {
                    public Object construct()
                    {
                        // Unlike a start, a stop reports no failure back; the worker discards its
                        // result.
                        conn.stop(0);
                        return null;
                    }
                }.start();
            }
        };
        stopConnAction.putValue(Action.NAME, "Stop Connection");
        stopConnAction.putValue(Action.SHORT_DESCRIPTION, "Stop the selected connection");
        stopConnAction.putValue(Action.SMALL_ICON, Icons.STOP_CONNECTION.getIcon());
        stopConnAction.setEnabled(false);

        Action showStatsAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                Connection conn=(Connection)connectionList.getSelectedValue();
                // A new dialog is built on every click and shows statistics for the connection
                // selected at that moment.
                ConnectionStatusDialog dlg=new ConnectionStatusDialog(conn);

                dlg.showDialog(CoreWindow.this);
            }
        };
        showStatsAction.putValue(Action.NAME, "Show Statistics");
        showStatsAction.putValue(Action.SHORT_DESCRIPTION, "Shows statistics about the selected connection");
        showStatsAction.putValue(Action.SMALL_ICON, Icons.CONNECTION_STATS.getIcon());
        showStatsAction.setEnabled(false);

        // build connection list
        connectionList = new ConnectionList(startConnAction, stopConnAction);
        // The manager may call this from any thread, so each change is passed to the event thread
        // before the list model is touched.
        ConnectionManager.addListener(new ConnectionManager.Listener()
        {
            public void connectionAdded(final Connection conn)
            {
                // NoConnectConnection instances are never listed; removals are not filtered, so a
                // remove call can arrive for a connection that was never added.
                if (conn instanceof NoConnectConnection)
                    return;
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        connectionList.add(conn);
                    }
                });
            }

            public void connectionRemoved(final Connection conn)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        connectionList.remove(conn);
                    }
                });
            }
        });
        connectionList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Ignores intermediate events during a drag selection and updates the actions once
                // the selection settles.
                if(!e.getValueIsAdjusting())
                {
                    Connection conn=(Connection)connectionList.getSelectedValue();

                    if(conn != null)
                    {
                        // Any state other than STOPPED counts as active here, so the stop action
                        // is offered, for example, for a connection that is still starting.
                        if(conn.getState() == Connection.STOPPED)
                        {
                            startConnAction.setEnabled(true);
                            stopConnAction.setEnabled(false);
                        }
                        else
                        {
                            startConnAction.setEnabled(false);
                            stopConnAction.setEnabled(true);
                        }

                        // Statistics are offered only when the connection has at least one entry
                        // in its statistics.
                        showStatsAction.setEnabled(!conn.getStatistics().isEmpty());
                    }
                }
            }
        });
        connectionList.getModel().addListDataListener(new ListDataListener()
        {
            public void intervalAdded(ListDataEvent e)
            {
            }

            public void intervalRemoved(ListDataEvent e)
            {
            }

            // Refreshes the actions when a change event covers the selected row, for example when
            // the selected connection changes state while it stays selected.
            public void contentsChanged(ListDataEvent e)
            {
                // check if the selected cell was changed and update actions accordingly
                int minIdx, maxIdx;
                // The two indices of an event may arrive in either order; for an event with index0
                // 5 and index1 2 this gives minIdx 2 and maxIdx 5, and a selected row 3 falls
                // inside and is refreshed.
                if(e.getIndex0() < e.getIndex1())
                {
                    minIdx=e.getIndex0();
                    maxIdx=e.getIndex1();
                }
                else
                {
                    minIdx=e.getIndex1();
                    maxIdx=e.getIndex0();
                }

                int selectedIdx=connectionList.getSelectedIndex();
                if(minIdx <= selectedIdx && maxIdx >= selectedIdx)
                {
                    Connection conn=(Connection)connectionList.getSelectedValue();

                    // Unlike the selection listener, only STOPPED and CONNECTED change the start
                    // and stop actions here; any other state keeps their current enabled flags.
                    if (conn.getState() == Connection.STOPPED)
                    {
                        startConnAction.setEnabled(true);
                        stopConnAction.setEnabled(false);
                    }
                    else if (conn.getState() == Connection.CONNECTED)
                    {
                        startConnAction.setEnabled(false);
                        stopConnAction.setEnabled(true);
                    }

                    showStatsAction.setEnabled(!conn.getStatistics().isEmpty());
                }
            }
        });

        // One popup holds the same Action objects as the lists use, so its items enable and
        // disable together with them.
        final JPopupMenu popup=new JPopupMenu();
        popup.add(startConnAction);
        popup.add(stopConnAction);
        popup.addSeparator();
        popup.add(showStatsAction);
        connectionList.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e)
            {
                // The popup trigger is checked on both press and release because platforms differ
                // on which of the two mouse events is the trigger.
                if(e.isPopupTrigger())
                {
                    int idx=connectionList.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a click below the last one,
                    // so the bounds check makes only a click on a row select it; a click on empty
                    // space keeps the current selection.
                    if(idx != -1 && connectionList.getCellBounds(idx, idx).contains(e.getPoint()))
                        connectionList.setSelectedIndex(idx);

                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        // build the connections panel
        JPanel panel=new JPanel();
        {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // create list scroll pane and add to panel
            JScrollPane listSP=new JScrollPane(connectionList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            listSP.setPreferredSize(new Dimension(150, 100));
            listSP.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(listSP);
        }

        return panel;
    }

    /**
     * Builds the Current Users tab: a list of interactive non-root sessions fed by UserSession
     * events, a "Notify All Users" button, and a right-click menu for notifying or logging off the
     * selected sessions.
     */
    private JComponent createUsersPanel()
    {
        // setup actions
        Action notifyUserAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                NotificationMessageDialog dlg=new NotificationMessageDialog();
                // showDialog blocks until the modal dialog closes and returns null when it was
                // cancelled, so nothing is sent in that case.
                String msg=dlg.showDialog();

                if(msg != null)
                {
                    // Only selected sessions that implement BroadcastNotificationHandler receive
                    // the message; others are skipped without notice.
                    Object values[]=userList.getSelectedValues();
                    for(int i=0; i < values.length; i++)
                    {
                        UserSession session=(UserSession)values[i];
                        if (session instanceof BroadcastNotificationHandler)
                            ((BroadcastNotificationHandler)session).broadcastMessage(msg);
                    }
                }
            }
        };
        notifyUserAction.putValue(Action.NAME, "Notify User");
        notifyUserAction.putValue(Action.SHORT_DESCRIPTION, "Send a message to the selected user(s)");
        notifyUserAction.putValue(Action.SMALL_ICON, Icons.NOTIFY_USER.getIcon());
        notifyUserAction.setEnabled(false);

        Action notifyAllUsersAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                NotificationMessageDialog dlg=new NotificationMessageDialog();
                String msg=dlg.showDialog();

                if(msg != null)
                {
                    // Sends to every session UserSession reports, not only the listed ones, and
                    // then also through PopupRA.sendMessageToAll.
                    List sessionList=UserSession.getAllUserSessions();
                    Iterator iter=sessionList.iterator();
                    while(iter.hasNext())
                    {
                        UserSession session=(UserSession)iter.next();
                        if (session instanceof BroadcastNotificationHandler)
                            ((BroadcastNotificationHandler)session).broadcastMessage(msg);
                    }
                    PopupRA.sendMessageToAll(msg);
                }
            }
        };
        notifyAllUsersAction.putValue(Action.NAME, "Notify All Users");
        notifyAllUsersAction.putValue(Action.SHORT_DESCRIPTION, "Send a message to all users");
        notifyAllUsersAction.putValue(Action.SMALL_ICON, Icons.NOTIFY_ALL_USERS.getIcon());
        // Enabled by the session listener whenever the list has at least one entry and disabled
        // again when it empties.
        notifyAllUsersAction.setEnabled(false);

        Action logoffUserAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object[] values=userList.getSelectedValues();
                // The prompt's wording follows the selection size: one selected session gives
                // "user", and two or more give "users".
                int ret=JOptionPane.showConfirmDialog(CoreWindow.this,
                                                      "Are you sure you wish to forceably log off the selected user" + (values.length == 1 ? "" : "s") + "?",
                                                      "Confirm Log Off", JOptionPane.YES_NO_OPTION);
                if(ret == JOptionPane.YES_OPTION)
                {
                    for(int i=0; i < values.length; i++)
                    {
                        UserSession session=(UserSession)values[i];
                        // Sessions whose UI type is "jedi" are never closed, even when they are
                        // selected and the user confirms.
                        if(!session.getUIType().equals("jedi"))
                            session.close();
                    }
                }
            }
        };
        logoffUserAction.putValue(Action.NAME, "Log Off User");
        logoffUserAction.putValue(Action.SHORT_DESCRIPTION, "Force log off of the selected user(s)");
        logoffUserAction.putValue(Action.SMALL_ICON, Icons.LOGOFF_USER.getIcon());
        logoffUserAction.setEnabled(false);

        // build user list
        userList=new UserList(notifyUserAction);
        UserSession.addListener(new UserSession.Listener()
        {
            public void sessionActivated(final UserSession session)
            {
                // Root operator sessions are compared by reference and are never listed, so they
                // cannot be notified or logged off from here.
                if(session.getOperator() != Operator.getRootOperator())
                {
                    // only list interactive sessions
                    if (session.isInteractive())
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                userList.add(session);
                                // The notify-all action tracks whether the list is empty after
                                // each add and remove.
                                notifyAllUsersAction.setEnabled(!userList.isEmpty());
                            }
                        });
                }
            }

            public void sessionNavigated(UserSession session)
            {
            }

            public void sessionClosed(final UserSession session)
            {
                if(session.getOperator() != Operator.getRootOperator())
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            userList.remove(session);
                            notifyAllUsersAction.setEnabled(!userList.isEmpty());
                        }
                    });
                }
            }
        });
        userList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Both actions need at least one selected session whose UI type is not "jedi"; an
                // empty selection, or one of only "jedi" sessions, disables both.
                boolean hasNonJediSession=false;
                Object sessions[]=userList.getSelectedValues();

                for(int i=0; i < sessions.length; i++)
                {
                    UserSession session=(UserSession)sessions[i];
                    if(!session.getUIType().equals("jedi"))
                    {
                        hasNonJediSession=true;
                        break;
                    }
                }

                notifyUserAction.setEnabled(hasNonJediSession);
                logoffUserAction.setEnabled(hasNonJediSession);
            }
        });

        final JPopupMenu popup=new JPopupMenu();
        popup.add(notifyUserAction);
        popup.add(notifyAllUsersAction);
        popup.addSeparator();
        popup.add(logoffUserAction);
        userList.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e)
            {
                if(e.isPopupTrigger())
                {
                    // With several rows selected, a right-click keeps that selection so the
                    // actions apply to all of them; with zero or one row selected, it selects the
                    // row under the pointer first.
                    if(userList.getSelectedIndices().length <= 1)
                    {
                        int idx=userList.locationToIndex(e.getPoint());
                        if(idx != -1 && userList.getCellBounds(idx, idx).contains(e.getPoint()))
                            userList.setSelectedIndex(idx);
                    }

                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        // build the users panel
        JPanel panel=new JPanel();
        {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // create list scroll pane
            JScrollPane listSP=new JScrollPane(userList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // create button panel
            JPanel buttonPanel=new JPanel();
            {
                buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

                JButton notifyAllButton=new JButton(notifyAllUsersAction);
                buttonPanel.add(notifyAllButton);
                buttonPanel.add(Box.createHorizontalGlue());
            }

            panel.add(listSP);
            panel.add(Box.createRigidArea(new Dimension(0, 5)));
            panel.add(buttonPanel);
        }

        return panel;
    }

    /**
     * Builds the Output tab: a read-only text area that the LogDisplayUpdater fills, plus a clear
     * action offered both as a button and in a right-click menu.
     */
    private JComponent createOutputPanel()
    {
        // build output text area
        final JTextArea outputTextArea=new JTextArea();
        outputTextArea.setEditable(false);
        // The updater is bound to this text area and stored in the field that getOutputStreamTap
        // writes through.
        logDisplayUpdater=new LogDisplayUpdater(outputTextArea);

        // setup menu item
        Action clearAction=new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Clearing replaces only the text already shown; the updater keeps appending new
                // output to the same area afterwards.
                outputTextArea.setText("");
            }
        };
        clearAction.putValue(Action.NAME, "Clear Output Text");
        clearAction.putValue(Action.SHORT_DESCRIPTION, "Clear the output window of all text");
        clearAction.putValue(Action.SMALL_ICON, Icons.CLEAR_DOC.getIcon());

        // add popup menu to the text area to clear the output
        final JPopupMenu popup=new JPopupMenu();
        popup.add(clearAction);
        outputTextArea.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e)
            {
                if(e.isPopupTrigger())
                    popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });

        // build the output panel
        JPanel panel=new JPanel();
        {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // create output scroll pane
            JScrollPane outputScrollPane=new JScrollPane(outputTextArea);

            // create button panel
            JPanel buttonPanel=new JPanel();
            {
                buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

                // The button copies the action's name and icon and registers the action as its
                // listener rather than being built from the action.
                JButton notifyAllButton=new JButton((String)clearAction.getValue(Action.NAME), (Icon)clearAction.getValue(Action.SMALL_ICON));
                notifyAllButton.addActionListener(clearAction);

                buttonPanel.add(notifyAllButton);
                buttonPanel.add(Box.createHorizontalGlue());
            }

            panel.add(outputScrollPane);
            panel.add(Box.createRigidArea(new Dimension(0, 5)));
            panel.add(buttonPanel);
        }

        return panel;
    }

    /**
     * Builds the Server, Options and Help menus and stores the restart, change-system and shutdown
     * items in fields so the state observer can enable and disable them.
     */
    private void buildMenus()
    {
        // create server menu
        JMenu serverMenu=new JMenu("Server");
        {
            serverMenu.setMnemonic(KeyEvent.VK_S);

            // create restart menu
            serverRestartMenu=new JMenu("Restart");
            {
                serverRestartNormalModeMenu=new JMenuItem("In Normal Mode");
                serverRestartNormalModeMenu.setMnemonic(KeyEvent.VK_N);
                serverRestartNormalModeMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Each restart item saves the target run mode first and then stops the
                        // core with SHUTDOWN_AND_RESTART, so the next start reads the new mode.
                        switchMode(WEBSERVER_RUNMODE);
                        stopCore(Core.SHUTDOWN_AND_RESTART);
                    }
                });

                JMenuItem serverRestartDesignModeMenu=new JMenuItem("In Design Mode");
                serverRestartDesignModeMenu.setMnemonic(KeyEvent.VK_D);
                serverRestartDesignModeMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        switchMode(DESIGN_RUNMODE);
                        stopCore(Core.SHUTDOWN_AND_RESTART);
                    }
                });

                serverRestartMenu.setMnemonic(KeyEvent.VK_R);
                serverRestartMenu.add(serverRestartNormalModeMenu);
                serverRestartMenu.add(serverRestartDesignModeMenu);
            }

            // create system change menu item
            serverChangeSystemMenu=new JMenuItem("Change Active System...");
            {
                serverChangeSystemMenu.setMnemonic(KeyEvent.VK_C);
                serverChangeSystemMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        ChangeSystemDialog dialog=new ChangeSystemDialog(CoreWindow.this);
                        // Any result other than OK_OPTION leaves the system and the running core
                        // unchanged.
                        if(dialog.showDialog() == JOptionPane.OK_OPTION)
                        {
                            // Retries while local.properties cannot be written; with the options
                            // {"Cancel", "Retry"}, Cancel returns index 0 (YES_OPTION), Retry
                            // returns index 1 (NO_OPTION) and loops, and closing the prompt
                            // returns CLOSED_OPTION, so only Retry continues.
                            while (!updateLocalProperties(dialog.getSelectedSystem()))
                            {
                                String[] options={"Cancel", "Retry"};
                                int result=JOptionPane.showOptionDialog(CoreWindow.this,
                                                                        "Error setting the default system. The local.properties file is read-only.\r\n" +
                                                                        "Please remove the read-only attribute from the file and try again.",
                                                                        "Error Setting Default System", JOptionPane.YES_NO_CANCEL_OPTION,
                                                                        JOptionPane.WARNING_MESSAGE, null, options, null);
                                if(result != JOptionPane.NO_OPTION)
                                    return;
                            }

                            // After the system is saved, the run mode chosen in the same dialog is
                            // saved, and the core restarts to pick up both.
                            switchMode(dialog.getSelectedRunmode());
                            stopCore(Core.SHUTDOWN_AND_RESTART);
                        }
                    }
                });
            }

            // create server shutdown menu item
            serverShutdownMenu=new JMenuItem("Shut Down...");
            {
                serverShutdownMenu.setMnemonic(KeyEvent.VK_S);
                serverShutdownMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        shutdown();
                    }
                });
            }

            serverMenu.add(serverRestartMenu);
            serverMenu.add(serverChangeSystemMenu);
            serverMenu.addSeparator();
            serverMenu.add(serverShutdownMenu);
        }

        JMenu optionsMenu=new JMenu("Options");
        {
            optionsMenu.setMnemonic(KeyEvent.VK_O);

            // create hide on minimize menu
            JCheckBoxMenuItem optionsHideMenu=new JCheckBoxMenuItem("Hide When Minimized", hideOnMinimize);
            {
                // Without tray support the item stays disabled, so the option can only be changed
                // where hiding into the tray is possible.
                optionsHideMenu.setEnabled(SystemTrayManager.isInited());
                optionsHideMenu.setMnemonic(KeyEvent.VK_H);
                optionsHideMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Flips the field instead of reading the checkbox; the two stay in step
                        // because the checkbox starts from hideOnMinimize and each click changes
                        // both.
                        hideOnMinimize = !hideOnMinimize;
                        writeProperties();
                    }
                });
            }
            
            optionsMenu.add(optionsHideMenu);

        }

        // create help menu
        JMenu helpMenu=new JMenu("Help");
        {
            helpMenu.setMnemonic(KeyEvent.VK_H);

            // create about menu item
            JMenuItem helpAboutMenu=new JMenuItem("About");
            {
                helpAboutMenu.setMnemonic(KeyEvent.VK_A);
                helpAboutMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        CoreAboutDialog about=new CoreAboutDialog();
                        about.showDialog(CoreWindow.this);
                    }
                });
            }

            helpMenu.add(helpAboutMenu);
        }

        // add menus to menu bar
        JMenuBar menuBar=new JMenuBar();
        menuBar.add(serverMenu);
        menuBar.add(optionsMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Returns false only when local.properties under CJProduct.baseDir cannot be written, which
     * includes the file not existing; a configuration error is logged and still returns true, so
     * the caller goes on to restart.
     */
    private static boolean updateLocalProperties(String systemDir)
    {
        File localProperties=new File(CJProduct.baseDir, "local.properties");
        if(!localProperties.canWrite())
            return false;

        try
        {
            ServerConfiguration config=new ServerConfiguration();
            config.loadConfig();
            config.setSystemString(systemDir);
            config.writeConfig();
        }
        catch(ServerConfiguration.CJConfigurationException e)
        {
            CJProduct.logFault("Encountered error while writing server configuration", e);
        }

        return true;
    }
    
    /**
     * Chooses the shutdown path from the core's state: confirm and exit while still initializing,
     * offer forced termination while shutting down, report or cancel a pending delayed shutdown,
     * or otherwise show ShutdownDialog.
     */
    private void shutdown()
    {
        // request the core for permission to exit
        if (Core.canExit())
            Core.exit();
            
        // first check if core is not fully initialized
        if(Core.getState() == Core.INITIALIZING)
        {
            String quitMessage=Core.getRunModeDescription() +
                               " has not finished starting.  Are you sure you wish to shut down?";
            int ret=JOptionPane.showConfirmDialog(CoreWindow.this, quitMessage,
                                                  "Shut Down " + Core.getRunModeDescription() + '?',
                                                  JOptionPane.YES_NO_OPTION);
            if(ret == JOptionPane.YES_OPTION)
            {
                // check again, since the state may have changed while the dialog was open
                if(Core.getState() == Core.INITIALIZING)
                    System.exit(Core.SHUTDOWN_PROBLEM_NOW.code);
                else
                    stopCore(Core.SHUTDOWN_NORMAL_NOW);
            }
        }
        else if(Core.getState() == Core.SHUTTINGDOWN)
        {
            // core is in the process of shutting down, a 'forced' shutdown may be in order
            String quitMessage=Core.getRunModeDescription() +
                               " has not finished shutting down.  Are you sure you wish to forcibly terminate it?";
            int ret=JOptionPane.showConfirmDialog(CoreWindow.this, quitMessage,
                                                  "Terminate " + Core.getRunModeDescription() + '?',
                                                  JOptionPane.YES_NO_OPTION);
            // Forcing uses SHUTDOWN_PROBLEM_NOW, unlike the normal path, which uses
            // SHUTDOWN_NORMAL_NOW.
            if(ret == JOptionPane.YES_OPTION)
                stopCore(Core.SHUTDOWN_PROBLEM_NOW);
        }
        else if(Core.hasDelayedShutdownBeenInitiated())
        {
            // inform the user how much time is left before the shutdown occurs 
            int secs=Core.getSecondsBeforeDelayedShutdown();

            String timeMsg;
            // Over 60 seconds the time is shown in whole minutes rounded down: 150 seconds gives
            // "2 minutes" and 61 to 119 seconds give "1 minute"; exactly 60 seconds gives "60
            // seconds".
            if(secs > 60)
            {
                int minutesLeft=secs / 60;
                timeMsg=(minutesLeft == 1 ? "1 minute" : minutesLeft + " minutes");
            }
            else
                timeMsg=(secs == 1 ? "1 second" : secs + " seconds");

            String quitMessage="A delayed shut down has been initiated and will occur in " + timeMsg +
                               ".";
            int ret=JOptionPane.showOptionDialog(CoreWindow.this, quitMessage,
                                                 "Shut Down " + Core.getRunModeDescription() + '?',
                                                 JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                                 new String[] {"Shut down immediately", "Cancel delayed shut down",
                                                               "Close dialog"}, "Close dialog");
            // The chosen option's index is returned: 0 (YES_OPTION) shuts down now, 1 (NO_OPTION)
            // cancels the delay, and "Close dialog" or closing the window does nothing.
            if(ret == JOptionPane.YES_OPTION)
                stopCore(Core.SHUTDOWN_NORMAL_NOW);
            else if(ret == JOptionPane.NO_OPTION)
                Core.cancelDelayedShutdown();
        }
        else
        {
            // core is at normal steady state, proceed with normal checks and shutdown
            ShutdownDialog dlg=new ShutdownDialog(this);
            // showDialog blocks until the modal dialog closes and returns true only when its Shut
            // Down button was pressed.
            if(dlg.showDialog())
            {
                if(dlg.isDelayedShutdown())
                {
                    int time=dlg.getDelayTime();
                    String msg=dlg.getNotificationMessage();

                    // The dialog's delay is in minutes and Core takes seconds, so 5 minutes
                    // becomes 300; the message text is passed on as typed, with any %TIME% left in
                    // it.
                    Core.initiateDelayedShutdown(Core.SHUTDOWN_NORMAL_NOW, msg, time * 60);
                }
                else
                    stopCore(Core.SHUTDOWN_NORMAL_NOW);
            }
        }
    }

    /**
     * Core.shutdown runs on a new thread so the event thread stays free while it runs, and the
     * state observer's invokeLater updates can still be shown during shutdown.
     */
    private static void stopCore(final Core.CoreExitCode exitCode)
    {
        new Thread()
        {
            public void run()
            {
                Core.shutdown(exitCode);
            }
        }.start();
    }

    /**
     * Only saves the run mode's id, "WEBSERVER" or "DESIGN", as the setting for the next start;
     * the caller must stop the core for it to take effect.
     */
    private static void switchMode(Runmode toMode)
    {
        Core.saveRunmodeSetting(toMode.toString());
    }


    /**
     * A typed run-mode constant built on Constant; its package-private constructor keeps new modes
     * to code in this package.
     */
    public static final class Runmode extends Constant
    {
        Runmode(String id)
        {
            super(id);
        }
    }

    /**
     * Its id string is what switchMode saves and what the RUNNING handler compares against
     * Core.getRunMode.
     */
    public static final Runmode WEBSERVER_RUNMODE=new Runmode("WEBSERVER");
    public static final Runmode DESIGN_RUNMODE=new Runmode("DESIGN");

    /**
     * A modal dialog owned by the main window that asks for a non-empty notification message;
     * showDialog returns the text, or null when cancelled.
     */
    private class NotificationMessageDialog extends JDialog
    {
        private JTextField messageField;
        /**
         * Starts true and is cleared only by OK with a non-empty message, so Cancel, Escape and
         * the close button all count as cancelled.
         */
        private boolean wasCancelled=true;

        private NotificationMessageDialog()
        {
            super(CoreWindow.this, "Notification Message", true);

            setupUI();
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
        }

        private void setupUI()
        {
            // build input panel
            JPanel inputPanel=new JPanel();
            {
                inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));

                JLabel label=new JLabel("Notification message: ");
                messageField=new JTextField(30);
                // Pins the field's maximum height to its minimum so the horizontal BoxLayout
                // widens it without making it taller.
                messageField.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                                                          messageField.getMinimumSize().height));
                inputPanel.add(label);
                inputPanel.add(Box.createRigidArea(new Dimension(10, 0)));
                inputPanel.add(messageField);
            }

            // build button panel
            JPanel buttonPanel=new JPanel();
            {
                buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

                JButton okButton=new JButton("Ok");
                okButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Only an empty string is rejected; a message of spaces alone passes this
                        // check.
                        if(messageField.getText().length() == 0)
                            JOptionPane.showMessageDialog(NotificationMessageDialog.this,
                                                          "Cannot notify with an empty message.",
                                                          "Error", JOptionPane.ERROR_MESSAGE);
                        else
                        {
                            wasCancelled=false;
                            dispose();
                        }
                    }
                });
                // Makes Enter press OK, which runs the same empty-message check.
                getRootPane().setDefaultButton(okButton);

                final JButton cancelButton=new JButton("Cancel");
                cancelButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        dispose();
                    }
                });
                // Escape runs through the Cancel button's doClick, so it takes exactly the same
                // path as clicking Cancel.
                getRootPane().registerKeyboardAction(new ActionListener()
                {
                    public void actionPerformed(ActionEvent actionEvent)
                    {
                        cancelButton.doClick();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

                buttonPanel.add(Box.createHorizontalGlue());
                buttonPanel.add(okButton);
                buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
                buttonPanel.add(cancelButton);
                buttonPanel.add(Box.createHorizontalGlue());
            }

            // build main panel
            JPanel mainPanel=new JPanel();
            {
                mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
                mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                mainPanel.add(inputPanel);
                mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
                mainPanel.add(Box.createVerticalGlue());
                mainPanel.add(buttonPanel);
            }

            setContentPane(mainPanel);
        }

        /**
         * setVisible blocks until the modal dialog is disposed; the text field keeps its contents
         * after dispose, so it can still be read here.
         */
        public String showDialog()
        {
            setLocationRelativeTo(getOwner());
            setVisible(true);

            return (wasCancelled ? null : messageField.getText());
        }
    }

    /**
     * A modal dialog that asks whether to shut down now or after a delay; it also takes a
     * notification message and warns when the core runs as a service.
     */
    private static class ShutdownDialog extends JDialog
    {
        /**
         * Index-matched with DELAY_TIME: the entry at each index is the label for the minutes at
         * the same index, and index 0 means no delay.
         */
        private static final Object[] DELAY_TIME_CHOICES=new Object[] {"No delay", "1 minute", "5 minutes", "15 minutes"};
        private static final int[] DELAY_TIME=new int[] {0, 1, 5, 15};
        /**
         * %TIME% is not replaced in this code; the text goes to Core.initiateDelayedShutdown as
         * typed.
         */
        private static final String DEFAULT_NOTIFY_MESSAGE="The system will be shut down in %TIME%.";

        private boolean wasCancelled=true;
        private JComboBox delayTimeComboBox;
        private JTextField notifyMessageField;

        private ShutdownDialog(Frame owner)
        {
            super(owner, "Shut Down " + Core.getRunModeDescription() + '?', true);

            setupUI();
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
        }

        private void setupUI()
        {
            // build the service warning panel
            JPanel serviceWarningPanel=null;
            // The warning panel exists only when running as a service and is otherwise left null,
            // which setupUI checks before adding it.
            if(Core.isRunningAsService())
            {
                serviceWarningPanel=new JPanel();
                {
                    serviceWarningPanel.setLayout(new BoxLayout(serviceWarningPanel, BoxLayout.X_AXIS));

                    MultilineLabel label=new MultilineLabel("Warning: " + Core.getRunModeDescription() +
                                                            " is running as a service.  Shutting down will stop the service.");
                    label.setForeground(Color.RED);
                    serviceWarningPanel.add(label);
                }
            }

            // build the delay panel
            JPanel delayPanel=new JPanel();
            {
                delayPanel.setLayout(new BoxLayout(delayPanel, BoxLayout.Y_AXIS));

                JPanel delayTimePanel=new JPanel();
                {
                    delayTimePanel.setLayout(new BoxLayout(delayTimePanel, BoxLayout.X_AXIS));

                    JLabel label=new JLabel("Delay shut down: ");
                    delayTimeComboBox=new JComboBox(DELAY_TIME_CHOICES);
                    delayTimeComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                                                                   delayTimeComboBox.getMinimumSize().height));
                    delayTimeComboBox.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // The message applies only to a delayed shutdown, so the field is
                            // editable only while a delay other than index 0 is chosen.
                            notifyMessageField.setEnabled(delayTimeComboBox.getSelectedIndex() != 0);
                        }
                    });

                    delayTimePanel.add(label);
                    delayTimePanel.add(Box.createRigidArea(new Dimension(10, 0)));
                    delayTimePanel.add(delayTimeComboBox);
                    delayTimePanel.add(Box.createHorizontalGlue());
                }

                JPanel notifyMessagePanel=new JPanel();
                {
                    notifyMessagePanel.setLayout(new BoxLayout(notifyMessagePanel, BoxLayout.X_AXIS));

                    JLabel label=new JLabel("Notification message: ");
                    notifyMessageField=new JTextField(DEFAULT_NOTIFY_MESSAGE);
                    notifyMessageField.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                                                                    notifyMessageField.getMinimumSize().height));
                    // Starts disabled to match the combo box's initial "No delay" selection,
                    // because the listener above runs only on a later change.
                    notifyMessageField.setEnabled(false);

                    notifyMessagePanel.add(label);
                    notifyMessagePanel.add(Box.createRigidArea(new Dimension(10, 0)));
                    notifyMessagePanel.add(notifyMessageField);
                }

                delayPanel.add(delayTimePanel);
                delayPanel.add(Box.createRigidArea(new Dimension(0, 5)));
                delayPanel.add(notifyMessagePanel);
            }

            // build the button panel
            JPanel buttonPanel=new JPanel();
            {
                buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

                JButton okButton=new JButton("Shut Down");
                okButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        wasCancelled=false;
                        dispose();
                    }
                });

                JButton cancelButton=new JButton("Cancel");
                cancelButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        dispose();
                    }
                });
                // Cancel is the default button, so pressing Enter cancels rather than shuts down.
                getRootPane().setDefaultButton(cancelButton);
                getRootPane().registerKeyboardAction(new ActionListener()
                {
                    public void actionPerformed(ActionEvent actionEvent)
                    {
                        cancelButton.doClick();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

                buttonPanel.add(Box.createHorizontalGlue());
                buttonPanel.add(okButton);
                buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
                buttonPanel.add(cancelButton);
                buttonPanel.add(Box.createHorizontalGlue());
            }

            // build the main panel
            JPanel mainPanel=new JPanel();
            {
                mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
                mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                if(serviceWarningPanel != null)
                {
                    mainPanel.add(serviceWarningPanel);
                    mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
                }

                mainPanel.add(delayPanel);
                mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
                mainPanel.add(Box.createVerticalGlue());
                mainPanel.add(buttonPanel);
            }

            setContentPane(mainPanel);
        }

        public boolean showDialog()
        {
            setLocationRelativeTo(getOwner());
            setVisible(true);

            // Reflects only which button closed the dialog; the delay and message are read through
            // the getters after this returns.
            return !wasCancelled;
        }

        public boolean isDelayedShutdown()
        {
            // Index 0 ("No delay") means an immediate shutdown; any other index is a delay.
            return delayTimeComboBox.getSelectedIndex() != 0;
        }

        public int getDelayTime()
        {
            // An index of -1 means nothing is selected and gives 0 minutes; otherwise, for
            // example, index 2 maps to 5 minutes.
            int idx=delayTimeComboBox.getSelectedIndex();
            if(idx != -1)
                return DELAY_TIME[idx];

            return 0;
        }

        public String getNotificationMessage()
        {
            return notifyMessageField.getText();
        }
    }
}
