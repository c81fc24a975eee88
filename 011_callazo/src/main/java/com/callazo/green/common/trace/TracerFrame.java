/*
 * Shows trace messages in a single Swing window that registers itself as a CJTrace listener while
 * it is open. startTracer builds the frame, loads its ini settings and registers it. stopTracer
 * unregisters the frame, saves settings, disposes the frame and interrupts the background updater.
 * The static tracer field makes repeated start or stop calls do nothing. Incoming traces go
 * through handleTrace into ListUpdater, a thread that buffers them under a lock and hands each
 * batch to the event thread, where TracerListModel adds the batch and trims it to the configured
 * maximum. Menus and a context menu let the user clear, pause and save messages, and change the
 * level or color of the CJTrace behind selected rows.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class TracerFrame extends JFrame implements CJTrace.Listener {

    /**
     * The single open tracer window, or null when none is running; startTracer and stopTracer test
     * it, so repeated calls to either do nothing.
     */
    private static TracerFrame tracer;
    /**
     * Created on the first color edit and reused afterwards with the shared colorChooser, so its
     * parent is whatever component the first call passed.
     */
    private static JDialog colorChooserDialog = null;
    private final static JColorChooser colorChooser = new JColorChooser();
    /**
     * Set by the OK or Cancel listener of the modal dialog before setVisible returns, then read
     * once by showEditColorDialog.
     */
    private static boolean colorChooserCancelled;
    private final TracerSettings settings = new TracerSettings();
    private JList list;
    private TracerListModel listModel;
    /**
     * Flipped only by the Pause menu item; while it is true, traces are dropped rather than
     * buffered, so nothing that arrives during a pause appears after resuming.
     */
    private boolean isPaused;
    /**
     * The ListUpdater constructor starts the thread, so the updater runs from the moment the frame
     * is constructed, before the frame is shown or registered.
     */
    private ListUpdater listUpdater = new ListUpdater();

    public static void startTracer() {
        if (tracer == null) {
            tracer = new TracerFrame();
            // Settings are loaded before registering, so the first traces are trimmed and placed
            // using the ini values rather than the field defaults.
            tracer.loadSettings();
            CJTrace.addListener(tracer);
            tracer.setVisible(true);
        }
    }

    public static boolean isStarted() {
        return tracer != null;
    }

    public static void stopTracer() {
        if (tracer != null) {
            // Unregistering first keeps new traces from reaching addInfo while the window is torn
            // down; the updater is interrupted last, and clearing tracer lets a later startTracer
            // build a fresh frame.
            CJTrace.removeListener(tracer);
            tracer.saveSettings();
            if (tracer.settings.areClassSettingsSavedUponExit())
                CJTrace.saveConfiguration();
            tracer.dispose();
            tracer.listUpdater.interrupt();
            tracer = null;
        }
    }

    public static Action createToggleTracerAction() {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (isStarted())
                    stopTracer();
                else
                    startTracer();
            }
        };
    }

    public static KeyStroke getDefaultToggleTracerKeyStroke() {
        // Ctrl+Alt+Shift+T; the masks are distinct bits, so adding them gives the same value as
        // or-ing them.
        return KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK + InputEvent.ALT_MASK + InputEvent.SHIFT_MASK);
    }

    private TracerFrame() {
        // The product name and version are appended only once CJProduct is initialized; otherwise
        // the title is just Tracer.
        super("Tracer"+ (CJProduct.isInited()? " for "+ CJProduct.getDistProductNameWithVer(): ""));
        setupUI();
        // Set before loadSettings runs, so the centering math there sees a 600 by 600 window when
        // no stored size exists.
        setSize(600, 600);
    }

    private void setupCloseOptions() {
        // Closing from the title bar is routed to stopTracer, so it takes the same
        // unregister-and-save path as File > Exit instead of just hiding the window.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                stopTracer();
            }
        });
    }

    private void setupUI() {
        listModel = new TracerListModel(settings);
        list = new JList(listModel);
        list.setBackground(SystemColor.window);

        list.setCellRenderer(new DebugCellRenderer(settings));

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only double clicks are forwarded; locationToIndex gives -1 when the list is
                // empty, and that case is skipped.
                if (e.getClickCount() == 2) {
                    Point p = e.getPoint();
                    int idx=list.locationToIndex(p);
                    if (idx != -1) {
                        Point compPoint=list.indexToLocation(idx);
                        // Makes the point relative to the clicked cell: a click at (30, 47) on a
                        // row whose cell starts at (0, 40) reaches the renderer as (30, 7).
                        p.translate(-compPoint.x, -compPoint.y);
                        DebugCellRenderer renderer = (DebugCellRenderer) list.getCellRenderer();
                        renderer.doubleClicked(listModel, idx, p);
                    }
                }
            }

            // Every press is forwarded, including popup-trigger presses that the second mouse
            // listener also handles, using the same cell-relative translation.
            public void mousePressed(MouseEvent e) {
                Point p = e.getPoint();
                int idx=list.locationToIndex(p);
                if (idx != -1) {
                    Point compPoint=list.indexToLocation(idx);
                    p.translate(-compPoint.x, -compPoint.y);
                    DebugCellRenderer renderer = (DebugCellRenderer) list.getCellRenderer();
                    renderer.mousePressed(listModel, idx, p);
                }
            }
        });


        JScrollPane scrollPane = new JScrollPane(list);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        setupCloseOptions();
        setupFrameMenu();
        setupPopupMenu();
    }

    private void loadSettings() {
        // The ini file lives in the product base directory and is read on every start, so settings
        // saved by an earlier session are picked up.
        File iniFile=new File(CJProduct.getBaseDir(), "TraceConfiguration.ini");
        settings.load(iniFile.getPath());

        /****************************************************************************************
         * set the window size and location: if not yet set (settings are -1)
         * then center the window upon startup; otherwise use the window size and
         * location from the ini file.
         ****************************************************************************************/
        Dimension size = settings.getWindowSize();
        Point location = settings.getWindowLocation();
        // Any of the four values still at -1, which TracerSettings.load returns for missing keys,
        // means no stored geometry, so the window keeps 600 by 600 and is centered: on a 1920 by
        // 1080 screen it goes to (660, 240).
        if (size.height == -1 || size.width == -1 ||
                location.x == -1 || location.y == -1)
        {
            // window location and size settings are not set yet
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension dim = tk.getScreenSize();
            setLocation((int) (dim.getWidth() / 2 - getWidth() / 2),
                    (int) (dim.getHeight() / 2 - getHeight() / 2));
        } else {
            setLocation(location);
            setSize(size);
        }
    }

    private void saveSettings() {
        // Size and location are captured only while the frame is not iconified; otherwise the
        // values already held in settings are written unchanged.
        if (getState() == Frame.NORMAL) {
            settings.setWindowSize(getSize());
            settings.setWindowLocation(getLocationOnScreen());
        }

        settings.save();
    }

    private File chooseTraceStatementsFile() {
        final JFileChooser chooser = new JFileChooser();
        final ExampleFileFilter filter = new ExampleFileFilter("txt", "Text Files");
        chooser.addChoosableFileFilter(filter);
        chooser.setApproveButtonText("Select");
        // Returns null when the user cancels or closes the chooser, and the Save Messages handler
        // then does nothing.
        if (chooser.showOpenDialog(TracerFrame.this) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }


    public static Color showEditColorDialog(Component parent, Color initialColor) {
        if (colorChooserDialog == null) {
            colorChooserDialog = JColorChooser.createDialog(parent, "Pick a color", true,
                    colorChooser,
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            colorChooserCancelled = false;
                        }
                    },
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            colorChooserCancelled = true;
                        }
                    }
            );
        }

        colorChooser.setColor(initialColor);
        // The dialog is modal, so this call blocks until OK or Cancel has set
        // colorChooserCancelled.
        colorChooserDialog.setVisible(true);

        // Null tells the caller the user cancelled; otherwise the chooser's current color is
        // returned.
        return colorChooserCancelled ? null : colorChooser.getColor();
    }

    public static boolean showEditColorDialog(Component parent, CJTrace trace) {
        // Applies the picked color to the given trace and reports whether one was picked, which
        // the Edit Color handler uses to decide whether to copy it and repaint.
        Color newC=showEditColorDialog(parent, trace.getColor());
        if (newC != null)
            trace.setColor(newC);
        return newC != null;
    }

    public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
        // Only queues the entry; the list model itself is changed later on the event thread by
        // ListUpdater.
        addToList(traceFor, time, msg, t, isError);
    }

    private void addToList(CJTrace traceFor, java.util.Date time, String msg, Throwable t, boolean isError) {
        if (!isPaused) {
            listUpdater.addInfo(new TracerListModel.TraceInfo(traceFor, time, msg, t, isError));
        }
    }

    private void setupFrameMenu() {
        final JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        JMenuItem saveItem = new JMenuItem("Save Settings");
        saveItem.setMnemonic(KeyEvent.VK_S);
        saveItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveSettings();
                // Saves the window settings and also the per-class trace configuration, whatever
                // the save-upon-exit option says.
                CJTrace.saveConfiguration();
            }
        });

        JMenuItem saveStatementsItem = new JMenuItem("Save Messages");
        saveStatementsItem.setMnemonic(KeyEvent.VK_V);
        saveStatementsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File file = chooseTraceStatementsFile();
                if (file != null) {
                    try {
                        listModel.saveStatements(file.getAbsolutePath());
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(TracerFrame.this, e1.getMessage(),
                                "Error saving messages", JOptionPane.ERROR_MESSAGE);

                    }
                }
            }
        });

        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.setMnemonic(KeyEvent.VK_X);
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopTracer();
            }
        });

        fileMenu.add(saveItem);
        fileMenu.addSeparator();
        fileMenu.add(saveStatementsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);

        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);

        JMenuItem clearItem = new JMenuItem("Delete All");
        clearItem.setMnemonic(KeyEvent.VK_D);
        clearItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                listModel.clear();
            }
        });

        final JCheckBoxMenuItem pauseItem = new JCheckBoxMenuItem("Pause");
        pauseItem.setMnemonic(KeyEvent.VK_P);
        // The Pause key also triggers this item; the handler flips isPaused instead of reading the
        // check box, so the two stay in step only because every toggle goes through this listener.
        pauseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 0));
        pauseItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                isPaused = !isPaused;
            }
        });

        editMenu.add(clearItem);
        editMenu.addSeparator();
        editMenu.add(pauseItem);

        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);

        JMenuItem configureItem = new JMenuItem("Configure Classes");
        configureItem.setMnemonic(KeyEvent.VK_C);
        configureItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TracerClassConfigurationDialog dialog = new TracerClassConfigurationDialog(TracerFrame.this);
                dialog.startDialog();
                // Repaints after the dialog call returns, so rows pick up any class changes made
                // through it.
                list.repaint();
            }
        });

        JMenuItem optionsItem = new JMenuItem("Options");
        optionsItem.setMnemonic(KeyEvent.VK_O);
        optionsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TracerSettingsConfigurationDialog dialog = new TracerSettingsConfigurationDialog(TracerFrame.this, settings);
                dialog.showDialog();
                // Same repaint after the options dialog, since display options read by the
                // renderer may have changed.
                list.repaint();
            }
        });

        viewMenu.add(configureItem);
        viewMenu.add(optionsItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);

        setJMenuBar(menuBar);
    }

    private void setupPopupMenu() {
        final JPopupMenu popupMenu = new JPopupMenu();
        final ButtonGroup levelGroup = new ButtonGroup();

        final JMenu levelMenu = new JMenu("Set Level");

        // One radio item per entry of CJTrace.levels, grouped so at most one shows as selected;
        // each listener captures its own level.
        for (int i = 0; i < CJTrace.levels.length; i++) {
            final CJTrace.Level level = CJTrace.levels[i];
            JRadioButtonMenuItem levelItem = new JRadioButtonMenuItem(level.toString());
            levelItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setLevelOfSelectedItems(level);
                }
            });
            levelGroup.add(levelItem);
            levelMenu.add(levelItem);
        }

        final JMenuItem colorItem = new JMenuItem("Edit Color");

        popupMenu.add(levelMenu);
        popupMenu.addSeparator();
        popupMenu.add(colorItem);
        popupMenu.addSeparator();

        colorItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = list.getSelectedIndices();
                if (indices.length == 0)
                    return;
                // The first selected row's trace is edited in the dialog, and only if the user
                // confirms is its new color copied to the traces of the other selected rows.
                CJTrace first = listModel.get(indices[0]).getTrace();
                if (showEditColorDialog(TracerFrame.this, first)) {
                    for (int i = 1; i < indices.length; i++) {
                        CJTrace trace = listModel.get(indices[i]).getTrace();
                        trace.setColor(first.getColor());
                    }
                    list.repaint();
                }
            }
        });

        list.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = list.getSelectedIndices();
                // Removes from the highest index down, so earlier removals don't shift rows still
                // to be removed; with rows 2 and 5 selected, removing 2 first would make index 5
                // point at the former row 6.
                for (int i = indices.length - 1; i >= 0; i--)
                    listModel.remove(indices[i]);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        list.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it.
                if (event.isPopupTrigger())
                    displayContextMenu(event.getPoint());
            }

            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger())
                    displayContextMenu(event.getPoint());
            }

            private void displayContextMenu(Point point) {
                int index = list.locationToIndex(point);
                // Right-clicking an unselected row selects just that row; clicking inside an
                // existing selection keeps it, so level and color changes apply to every selected
                // row.
                if (index != -1 && !list.isSelectedIndex(index))
                    list.setSelectedIndex(index);

                int selIdx = list.getSelectedIndex();
                if (selIdx != -1) {
                    // getSelectedIndex gives the lowest selected index, so the radio item for that
                    // row's level is checked, matched by comparing its text with the level's
                    // toString.
                    CJTrace.Level firstLevel = listModel.get(selIdx).getTrace().getLevel();
                    for (Enumeration en = levelGroup.getElements(); en.hasMoreElements();) {
                        JMenuItem item = (JMenuItem) en.nextElement();
                        if (item.getText().equals(firstLevel.toString())) {
                            item.setSelected(true);
                            break;
                        }
                    }
                }

                // The menu opens even when no row is selected; its actions then find no selected
                // indices and return.
                popupMenu.show(list, point.x, point.y);
            }
        });
    }

    private void setLevelOfSelectedItems(CJTrace.Level level) {
        int[] indices = list.getSelectedIndices();
        if (indices.length == 0)
            return;

        for (int i = 0; i < indices.length; i++) {
            CJTrace trace = listModel.get(indices[i]).getTrace();
            // Only traces whose level differs are changed, so selecting the current level calls no
            // setter.
            if (trace.getLevel() != level)
                trace.setLevel(level);
        }
    }

    /**
     * Moves entries from trace callers to the event thread: addInfo appends under monitor, run
     * waits for data and then flushes it through swingUpdater with invokeAndWait.
     */
    private class ListUpdater extends Thread {
        private ListUpdater() {
            super("Tracer List Updater");
            start();
        }

        private final Object monitor = new Object();
        /**
         * Entries not yet given to the model; swingUpdater swaps in a new list under monitor and
         * hands the old one to listModel.
         */
        private List data = new LinkedList();
        private final CJTimer updateTimer = new CJTimer(50L);

        private final Runnable swingUpdater = new Runnable() {
            public void run() {
                if (data.isEmpty())
                    return;

                List oldData;
                // Only the swap is done under the lock; adding to the model happens outside it, so
                // addInfo callers are not held up while Swing events fire.
                synchronized (monitor) {
                    oldData = data;
                    data = new LinkedList();
                }

                listModel.addAll(oldData);
                updateTimer.set(50L);

                // In bottom mode, new rows are appended at the end, so the list scrolls to the
                // last row to keep the newest entry visible.
                if (!settings.isAddedToTop())
                    list.ensureIndexIsVisible(listModel.getSize() - 1);
            }
        };

        public void addInfo(TracerListModel.TraceInfo info) {
            synchronized (monitor) {
                // Keeps the buffer within the maximum: at exactly max the oldest entry is dropped
                // before the add, and above max (for example 520 with max 500) only the newest 500
                // are kept, via subList(20, 520).
                if (data.size() >= settings.getMaximumNumberOfElements()) {
                    if (data.size() == settings.getMaximumNumberOfElements())
                        data.remove(0);
                    else
                        data = data.subList(data.size() - settings.getMaximumNumberOfElements(), data.size());
                }
                data.add(info);
                // Wakes run, which waits on the same monitor while data is empty.
                monitor.notifyAll();
            }
        }

        public void run() {
            try {
                while (true) {
                    synchronized (monitor) {
                        // The wait sits in a loop, so a wake-up with no data, spurious or
                        // otherwise, goes back to waiting.
                        while (data.isEmpty())
                            monitor.wait();
                    }
                    // The timer call lies between waking and flushing, so entries added meanwhile
                    // join the same batch.
                    updateTimer.sleepUntilExpired();
                    // invokeAndWait blocks until the flush has run, so at most one flush is
                    // pending on the event thread at a time.
                    SwingUtilities.invokeAndWait(swingUpdater);
                }
            } catch (InterruptedException e) {
                // stopTracer interrupts this thread when it disposes the frame
            } catch (Exception e) {
                // Any other exception ends the thread; entries still collect in data, capped by
                // addInfo, but are no longer shown.
                System.out.println("Exception in LogDisplayUpdater...thread terminating.");
                e.printStackTrace(System.out);
            }
        }
    }
}
