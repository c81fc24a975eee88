/*
 * Shows a modal progress window for a batch file run. The processor reports through the
 * UIInteraction callbacks, and each callback hands its work to the Swing event thread with
 * invokeLater. starting() must come first: it clears the entry list, locks the filter and Close
 * buttons, blocks window closing and shows the dialog. processingFileComplete() adds one entry per
 * file, and complete() unlocks the controls so the user can filter the collected entries by result
 * and then close. A single custom renderer draws each entry with an icon that matches its result.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.BatchFileProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BatchFileProcessProgressDialog extends JDialog implements BatchFileProcessor.UIInteraction
{
    private JList progressList;
    /**
     * Holds every reported entry. The filtered views are copies built from it, so it keeps all
     * entries even while a filtered model is on screen.
     */
    private DefaultListModel allProgressListModel = new DefaultListModel();
    private JScrollPane progressScrollPane;
    private JProgressBar progressBar;
    private JButton closeButton;
    private JRadioButton allRadioButton;
    private JRadioButton successesRadioButton;
    private JRadioButton failuresRadioButton;
    private JRadioButton notProcessedButton;
    private ButtonGroup progressListViewGroupButton;

    public BatchFileProcessProgressDialog(Dialog parent)
    {
        // Modal, so setVisible(true) in starting() does not return until the dialog is hidden.
        // Swing keeps dispatching events while it is open, and that includes the later invokeLater
        // updates.
        super(parent, "Progress...", true);
        init();
    }

    public BatchFileProcessProgressDialog(Frame parent)
    {
        super(parent, "Progress...", true);
        init();
    }

    private void init()
    {
        Container dialogPane = this.getContentPane();
        dialogPane.setLayout(new BoxLayout(dialogPane, BoxLayout.Y_AXIS));

        JPanel progressBarPanel = new JPanel();
        progressBarPanel.setLayout(new BoxLayout(progressBarPanel, BoxLayout.X_AXIS));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setMinimum(0);
        // The range 0 to 100 matches the percentage passed to reportProgress; the default range
        // model clamps any value outside it.
        progressBar.setMaximum(100);
        progressBarPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        progressBarPanel.add(progressBar);
        progressBarPanel.add(Box.createRigidArea(new Dimension(15, 0)));

        JPanel progressListPanel = new JPanel();
        progressListPanel.setLayout(new BoxLayout(progressListPanel, BoxLayout.X_AXIS));
        progressList = new JList();
        progressList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The list starts on the full model, which matches the All button being selected below.
        progressList.setModel(allProgressListModel);
        progressList.setCellRenderer(new ProgressListCellRenderer());
        progressScrollPane = new JScrollPane(progressList);
        progressListPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        progressListPanel.add(progressScrollPane);
        progressListPanel.add(Box.createRigidArea(new Dimension(15, 0)));

        JPanel showProgressRadioButtonPanel = new JPanel();
        showProgressRadioButtonPanel.setLayout(new BoxLayout(showProgressRadioButtonPanel, BoxLayout.X_AXIS));
            JPanel titleShowProgressRadioButtonPanel = new JPanel();
            titleShowProgressRadioButtonPanel.setLayout(new BoxLayout(titleShowProgressRadioButtonPanel, BoxLayout.X_AXIS));
            titleShowProgressRadioButtonPanel.setBorder(BorderFactory.createTitledBorder("Show"));
            allRadioButton = new JRadioButton("All");
            // The listener fields are instance initializers, which run before the constructor body
            // calls init(), so they are already set here even though they are declared further
            // down.
            allRadioButton.addActionListener(viewFilesActionListener);
            allRadioButton.setSelected(true);
            successesRadioButton = new JRadioButton("Successes");
            successesRadioButton.addActionListener(viewFilesActionListener);
            failuresRadioButton = new JRadioButton("Failures");
            failuresRadioButton.addActionListener(viewFilesActionListener);
            notProcessedButton = new JRadioButton("Not Processed");
            notProcessedButton.addActionListener(viewFilesActionListener);
            progressListViewGroupButton = new ButtonGroup();
            progressListViewGroupButton.add(allRadioButton);
            progressListViewGroupButton.add(successesRadioButton);
            progressListViewGroupButton.add(failuresRadioButton);
            progressListViewGroupButton.add(notProcessedButton);
            titleShowProgressRadioButtonPanel.add(Box.createHorizontalGlue());
            titleShowProgressRadioButtonPanel.add(allRadioButton);
            titleShowProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            titleShowProgressRadioButtonPanel.add(successesRadioButton);
            titleShowProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            titleShowProgressRadioButtonPanel.add(failuresRadioButton);
            titleShowProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            titleShowProgressRadioButtonPanel.add(notProcessedButton);
            titleShowProgressRadioButtonPanel.add(Box.createHorizontalGlue());
        showProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        showProgressRadioButtonPanel.add(titleShowProgressRadioButtonPanel);
        showProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(15, 0)));

        JPanel closeButtonPanel = new JPanel();
        closeButtonPanel.setLayout(new BoxLayout(closeButtonPanel, BoxLayout.X_AXIS));
        closeButton = new JButton("Close");
        closeButton.addActionListener(closeActionListener);
        closeButtonPanel.add(Box.createHorizontalGlue());
        closeButtonPanel.add(closeButton);
        closeButtonPanel.add(Box.createHorizontalGlue());

        dialogPane.add(Box.createRigidArea(new Dimension(0, 15)));
        dialogPane.add(progressBarPanel);
        dialogPane.add(Box.createRigidArea(new Dimension(0, 10)));
        dialogPane.add(progressListPanel);
        dialogPane.add(Box.createRigidArea(new Dimension(0, 10)));
        dialogPane.add(showProgressRadioButtonPanel);
        dialogPane.add(Box.createRigidArea(new Dimension(0, 10)));
        dialogPane.add(closeButtonPanel);
        dialogPane.add(Box.createRigidArea(new Dimension(0, 15)));

        // Fixed size: the box layouts share this space out rather than packing to preferred sizes.
        this.setSize(400, 350);
    }

    /**
     * Only hides the dialog. Disposal is left to the window close operation, which complete()
     * switches to DISPOSE_ON_CLOSE.
     */
    private ActionListener closeActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            setVisible(false);
        }
    };

    private ActionListener viewFilesActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // When All is selected the full model is shown, whether or not it is shown already.
            if(allRadioButton.isSelected())
                progressList.setModel(allProgressListModel);
            else
            {
                // Starts as Success, which stays in place only when Successes is the selected
                // button, because the two other filters are checked next.
                BatchFileProcessor.Result viewResultType = BatchFileProcessor.Result.Success;
                if(failuresRadioButton.isSelected())
                    viewResultType = BatchFileProcessor.Result.Failure;
                else if(notProcessedButton.isSelected())
                    viewResultType = BatchFileProcessor.Result.NotProcessed;
                // A new model is built on each click, so it is a snapshot of the entries present
                // at that moment. For example, with entries Success, Failure, Success and Failures
                // chosen, it holds only the middle entry.
                DefaultListModel specificProgressListModel = new DefaultListModel();
                Enumeration allProgressListEnumeration = allProgressListModel.elements();
                while(allProgressListEnumeration.hasMoreElements())
                {
                    ProgressListEntry progressListEntry = (ProgressListEntry) allProgressListEnumeration.nextElement();
                    if(progressListEntry.result == viewResultType)
                        specificProgressListModel.addElement(progressListEntry);
                }
                progressList.setModel(specificProgressListModel);
            }
        }
    };

    public void complete(List<BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> notProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> errors)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Forces the bar to full whatever percentage was last reported.
                progressBar.setValue(100);
                progressBar.setString("Complete!");
                // Lets the window frame close the dialog again, now disposing it, in place of the
                // DO_NOTHING_ON_CLOSE set by starting().
                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                allRadioButton.setEnabled(true);
                successesRadioButton.setEnabled(true);
                failuresRadioButton.setEnabled(true);
                notProcessedButton.setEnabled(true);
                closeButton.setEnabled(true);
            }
        });
    }

    /**
     * Reserves room in the model the list currently shows. During a run that is the full model,
     * because starting() put it back and disabled the filters.
     */
    public void fileCount(final int fileCount)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ((DefaultListModel) progressList.getModel()).ensureCapacity(fileCount); // reserve room for the expected entries
            }
        });
    }

    /**
     * Appends to whatever model the list shows. During a run that is the full model, so filtered
     * views built after complete() include this entry.
     */
    public void processingFileComplete(final File processedFile, final String optionalInfo, final BatchFileProcessor.Result result)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ((DefaultListModel) progressList.getModel()).addElement(
                    new ProgressListEntry(processedFile, optionalInfo, result));
            }
        });
    }

    /**
     * Only moves the bar. Because string painting is on, the bar keeps showing the text set by
     * starting() rather than the percentage until complete() replaces it.
     */
    public void reportProgress(File currentlyProcessingFile, final int percentageCompleteInt)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                progressBar.setValue(percentageCompleteInt);
            }
        });
    }

    /**
     * Must run before the other callbacks. Since the dialog is modal, this runnable stays inside
     * setVisible(true) at its end until the dialog is hidden.
     */
    public void starting()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Clearing first means a dialog that is reused for a second run starts empty.
                allProgressListModel.clear();
                progressList.setModel(allProgressListModel);
                allRadioButton.setSelected(true);
                progressBar.setString("Processing...");
                progressBar.setValue(0);
                // Stops the user from closing the window mid-run; complete() lifts this.
                setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                allRadioButton.setEnabled(false);
                successesRadioButton.setEnabled(false);
                failuresRadioButton.setEnabled(false);
                notProcessedButton.setEnabled(false);
                closeButton.setEnabled(false);
                // Centers the dialog over its owner each time it is shown.
                setLocationRelativeTo(getParent());
                setVisible(true);
            }
        });
    }

    /**
     * One row of the list: the file, an optional message, and the result, which is used both for
     * filtering and for picking the icon.
     */
    private class ProgressListEntry
    {
        public ProgressListEntry(File processedFile, String optionalInfo, BatchFileProcessor.Result result)
        {
            this.processedFile = processedFile;
            this.message = optionalInfo;
            this.result = result;
        }

        public BatchFileProcessor.Result result = BatchFileProcessor.Result.NotProcessed;
        public File processedFile;
        public String message;

        @Override
        public String toString()
        {
            // For /data/a.txt with message "skipped" this yields "/data/a.txt; skipped"; a null
            // message gives only the path.
            return processedFile.getAbsolutePath() + (message != null ? "; " + message : "");
        }
    }

    /**
     * Loaded when the class is initialized. A missing resource makes loadImage throw, which fails
     * initialization of the whole class.
     */
    private static ImageIcon ERROR_ICON = new ImageIcon(loadImage("resources/general/error.png"));
    private static ImageIcon SUCCESSFUL_ICON = new ImageIcon(loadImage("resources/general/successful.gif"));
    private static ImageIcon WARNING_ICON = new ImageIcon(loadImage("resources/general/warning.gif"));

    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    /**
     * Has the same one-pixel empty insets as noFocusBorder. getNoFocusBorder picks it when a
     * security manager is installed.
     */
    private static Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);            // use in secure mode

    /**
     * One instance renders every cell, so each call resets the colours, text, font and border for
     * the value at hand.
     */
    private class ProgressListCellRenderer extends MultilineLabel implements ListCellRenderer
    {
        public ProgressListCellRenderer()
        {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            setComponentOrientation(list.getComponentOrientation());

            // The cast holds because both the full model and the filtered copies only ever receive
            // ProgressListEntry objects.
            BatchFileProcessor.Result result = ((ProgressListEntry) value).result;
            if(result == BatchFileProcessor.Result.Success)
                setIcon(SUCCESSFUL_ICON);
            else if(result == BatchFileProcessor.Result.NotProcessed)
                setIcon(WARNING_ICON);
            else if(result == BatchFileProcessor.Result.Failure)
                setIcon(ERROR_ICON);

            if(isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Formats the entry text as HTML using the renderer's current font and the foreground
            // chosen just above, which is why the colours are set before this step.
            String htmlText = MultilineLabel.getHTMLFormattedString(value.toString(), getFont(), false, getForeground());
            setText(htmlText);
            setVerticalAlignment(SwingConstants.TOP);
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            Border border = null;
            // A focused cell uses the look and feel's focus border, preferring the
            // selected-and-focused variant and falling back to the plain focus border when that
            // key yields null.
            if(cellHasFocus)
            {
                if(isSelected)
                    border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
                if(border == null)
                    border = UIManager.getBorder("List.focusCellHighlightBorder");
            }
            else
                border = getNoFocusBorder();
            setBorder(border);

            // Returns the shared renderer itself, as the list paints it and then moves on to the
            // next cell.
            return this;
        }

        private Border getNoFocusBorder()
        {
            if(System.getSecurityManager() != null)
                return SAFE_NO_FOCUS_BORDER;
            else
                return noFocusBorder;
        }
    }

    /**
     * Resolves the name against the system class loader's classpath. A missing resource, or a read
     * error, ends in the RuntimeException below.
     */
    private static BufferedImage loadImage(String imageName)
    {
        URL imageURL = ClassLoader.getSystemResource(imageName);
        try
        {
            if(imageURL != null)
                return ImageIO.read(imageURL);
        }
        catch(IOException e)
        {
            // Read errors are swallowed here so they fall through to the same not-found exception.
            ;
        }

        throw new RuntimeException("Image (" + imageName + ") not found!");
    }
}
