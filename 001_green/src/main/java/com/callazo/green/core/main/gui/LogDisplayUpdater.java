/*
 * Moves characters from any writer thread to a Swing text area through a 2048-char buffer guarded
 * by its own monitor. addChar blocks while the buffer is full; the run loop waits for the first
 * char, waits on a timer to gather more, then drains the whole buffer in one append and scrolls to
 * the last line. If the loop ends on an exception, isAlive turns false and writers drop chars
 * instead of blocking.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public final class LogDisplayUpdater extends Thread
{
    private final JTextArea  textArea;
    private final char      charData[] = new char[2048];
    private int             nextIdx = 0;
    /**
     * Volatile because addChar reads it on writer threads while the updater thread clears it on
     * exit.
     */
    private volatile boolean isAlive = true;

    public LogDisplayUpdater(JTextArea textArea)
    {
        super("Log Display Updater");

        this.textArea = textArea;

        textArea.setText("");
        start();
    }

    public void addChar(char c)
    {
        // Carriage returns are dropped, so "\r\n" line ends show as a single newline.
        if ( c == '\r' ) return;  // ignore
        
        synchronized(charData)
        {
            try
            {
                // Example: 3000 chars written at once fill all 2048 slots; the writer waits here
                // until run drains them and calls notifyAll, then the remaining 952 form the next
                // batch.
                while( nextIdx == charData.length && isAlive )
                {
                    // wait for room; the timeout lets the loop notice
                    // when the updater thread has terminated
                    charData.wait(1000);
                }
                if ( isAlive )
                {
                    charData[nextIdx++] = c;
                    // Wakes the run loop if it is waiting for the first char of a message.
                    charData.notifyAll();
                }
            }
            catch(InterruptedException e)
            {
                CJProduct.logFault("wait was interrupted", e);
            }            
        }
    }

    @Override
    public void run()
    {
        CJTimer updateTimer = new CJTimer(100);
        Runnable scrollRectToVisibleUpdater = new Runnable()
        {
            public void run() {
                try
                {
                    // Runs on the event thread via invokeLater; putting the caret at the start of
                    // the last line scrolls the view to the newest output.
                    textArea.setCaretPosition( textArea.getLineStartOffset(textArea.getLineCount() - 1));
                }
                catch (BadLocationException e)
                {
                    CJProduct.logFault("Error adjusting position in LogDisplayUpdater: ", e);
                }
            }
        };
        
        try
        {
            for(;;)
            {
                // wait until there is something to write
                synchronized(charData)
                {
                    while( nextIdx==0 ) charData.wait();
                }

                // now that a message has begun, wait for the update timer
                // to accumulate more message text to batch them into
                // one text area append/scroll update
                updateTimer.sleepUntilExpired();

                String dataStr;

                synchronized(charData)
                {
                    // Guard in case the buffer is empty after the sleep; the loop goes back to
                    // waiting for data.
                    if ( nextIdx==0 ) continue;

                    dataStr = new String(charData, 0, nextIdx);

                    nextIdx = 0;
                    // Wakes any writer blocked in addChar on a full buffer now that all 2048 slots
                    // are free.
                    charData.notifyAll();
                }
                
                textArea.append(dataStr);
                // Resets the timer so the next batch also waits before it is shown.
                updateTimer.set(100);
                
                SwingUtilities.invokeLater(scrollRectToVisibleUpdater);
            }
        }
        catch(Exception e)
        {
            CJProduct.logFault("Exception in LogDisplayUpdater...thread terminating.  ", e);
        }
        finally
        {
            // Set on every exit, including interruption, so blocked writers stop waiting within
            // their one-second poll.
            isAlive = false;
        }
    }
}
