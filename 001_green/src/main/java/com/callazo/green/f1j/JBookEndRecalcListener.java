/*
 * Counts the books registered through addToSource and lowers the count as each one reports the end
 * of a recalculation; when the count falls below 1, the messages gathered through addMessage are
 * shown together in a dialog. Registering the same book twice is ignored, so each book adds the
 * listener and is counted once. The dialog content is built in a MessagePanel on the Swing event
 * thread.
 */
package com.callazo.green.f1j;

import com.f1j.swing.EndRecalcEvent;
import com.f1j.swing.EndRecalcListener;
import com.f1j.swing.JBook;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Listens for the end of recalculation on a set of books. Once every registered book has finished,
 * any accumulated messages are shown in a dialog.
 */
public class JBookEndRecalcListener implements EndRecalcListener
{
    private List sources = new ArrayList();
    private List messages = new ArrayList();
    /**
     * Raised only when a new book is registered; every endRecalc lowers it, and any value below 1
     * leads to the message check.
     */
    private int number_of_sources = 0;

    public synchronized void addToSource(JBook jbook)
    {
        if (!sources.contains(jbook))
        {
            jbook.addEndRecalcListener(this);
            sources.add(jbook);
            number_of_sources++;
        }
    }

    public synchronized void addMessage(String msg)
    {
        messages.add(msg);
    }

    /**
     * Use a count to determine whether all book's are done with their calculations yet.  If we've reached 0,
     * then they all these book's have finished.
     *
     * @param e
     */
    public synchronized void endRecalc(EndRecalcEvent e)
    {
        number_of_sources--;
        if (number_of_sources < 1)
        {
            // show an error if one has accumulated.
            if (messages.size() > 0)
            {
                showErrorDialog();
            }

            Iterator iter = sources.iterator();
            while (iter.hasNext())
            {
                JBook jbook = (JBook) iter.next();
            }
        }
    }

    /**
     * A new thread hands the dialog to invokeAndWait, so the panel is built on the event dispatch
     * thread while endRecalc returns without waiting for the dialog to close.
     */
    private void showErrorDialog()
    {
        final Runnable doShowError = new Runnable()
        {
            public void run()
            {
                MessagePanel thisPanel = new MessagePanel();
                thisPanel.addMessages(messages);
                thisPanel.finish();
                JOptionPane.showMessageDialog(null, thisPanel);
                // showMessageDialog blocks until the modal dialog is dismissed, so the messages
                // are cleared only after they have been shown.
                messages.clear();
            }
        };

        Thread appThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    SwingUtilities.invokeAndWait(doShowError);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        appThread.start();
    }


  /**
   * Puts each component on its own row: gridwidth REMAINDER ends the row after every component,
   * and 5-pixel vertical struts separate the lines.
   */
  class MessagePanel extends JPanel
    {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();


        /**
         * constructor to start message panel
         */
        MessagePanel()
        {
            setLayout(layout);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 0.0;
            add(Box.createVerticalStrut(5), constraints);
        }

        /**
         * Add a label for each message in the list
         */
        void addMessages(List msgs)
        {
            Iterator iter = msgs.iterator();
            while (iter.hasNext())
            {
                String msg = (String) iter.next();
                JLabel msgLabel = new JLabel(msg, SwingConstants.LEFT);
                // The label is added first and given its constraints afterwards through
                // setConstraints, which the layout reads when it lays out the panel.
                add(msgLabel);
                constraints.weightx = 0.0;
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.gridheight = 1;
                layout.setConstraints(msgLabel, constraints);

                constraints.weightx = 0.0;
                constraints.gridheight = 1;
                add(Box.createVerticalStrut(5), constraints);
            }
        }

        void finish()
        {
            // A 15-pixel strut leaves extra space below the last message.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 0.0;
            add(Box.createVerticalStrut(15), constraints);
        }
    }
}
