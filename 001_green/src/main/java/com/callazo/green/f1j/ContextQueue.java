/*
 * Holds a book's pending AbstractAddinContext updates as a list and applies them to the sheet in
 * order through commit. After the book recalculates, an end-recalc listener attached by
 * setListeners starts a thread that calls ReportingManager.forceRefresh on the queue, unless the
 * isActive flag says the queue is already being processed. The queue also carries per-book state:
 * a mode, the report node and target, an add-in run flag and a parameter table that exists only
 * once config mode is set or clearParameters is called.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.f1j.ss.Book;
import com.f1j.swing.EndRecalcEvent;
import com.f1j.swing.EndRecalcListener;
import com.f1j.swing.JBook;

import java.util.ArrayList;
import java.util.Hashtable;

class ContextQueue extends ArrayList implements Runnable {
	private static final CJTrace trace = new CJTrace(ContextQueue.class);

    /**
     * Provides an EndRecalcListener object to process the end recalc
     * event occuring after the execution of a book.
     */
    class BookEndRecalcListener implements EndRecalcListener {
        /**
         * Runs on the thread that fires the book's end-recalc event. When the queue is not active,
         * it hands the queue to a new thread whose run method calls ReportingManager.forceRefresh,
         * so the firing thread returns without waiting.
         */
        public void endRecalc(EndRecalcEvent e) {
            // if the queue is already active, don't do anything.
            if (outer.isActive()) {

                if (trace.verbose) trace.info("end recalc listener ignored " + Thread.currentThread().getName()+" "+outer.size());
                return;
            }

            Thread dispatcher = new Thread(outer);
            dispatcher.start();
            if (trace.verbose) trace.info("end recalc listener called " + Thread.currentThread().getName()+" "+outer.size());
        }
    }

    protected CoreNode reportNode;
    protected CoreNode reportTarget;
    /**
     * Public, and also changed through setIsActive. The end-recalc listener only reads it and
     * starts no dispatcher while it is true.
     */
    public boolean isActive = false;

    /**
     * Zero is the only mode in which setListeners attaches the end-recalc listener. Setting
     * ReportingConstants.ConfigMode also resets the parameter table.
     */
    private int mode = 0;
    private Book book;
    private BookEndRecalcListener bookEndRecalcListener = null;
    private boolean runAddin = true;
    private Hashtable bookParameters;
    /**
     * Points at this instance so the inner listener can hand the queue itself to the dispatcher
     * thread.
     */
    private ContextQueue outer = null;

    ContextQueue(Book book) {
        this.book = book;
        bookParameters = null;
        outer = this;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void run() {
		try
		{
    		    ReportingManager.forceRefresh(this, false);
		}
		catch( Exception excp )
		{
			trace.error("Exception in book dispatcher thread :"+excp.toString());
		}
    }

    protected void setListeners() {
        // Attaches at most one listener per queue: once bookEndRecalcListener is set, later calls
        // do nothing. Nothing is attached when no JBook is found for the book.
        if (mode == 0 && !listenerIsAssigned()) {
            JBook jBook = ReportingManager.getJBookFromDesigner(book);
            if (jBook != null) {
                bookEndRecalcListener = new BookEndRecalcListener();
                jBook.addEndRecalcListener(bookEndRecalcListener);
            }
        }
    }

    protected boolean listenerIsAssigned() {
        return bookEndRecalcListener != null;
    }

    Book getBook() {
        return book;
    }

    public CoreNode getReportTarget() {
        return reportTarget;
    }

    public CoreNode getReportNode() {
        return reportNode;
    }

    public int getMode() {
        return mode;
    }

    public boolean isAddinRunnable() {
        return runAddin;
    }

    public void setAddinRunnable(boolean val) {
        runAddin = val;
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (mode == ReportingConstants.ConfigMode) {
            clearParameters();
        }
    }

    public void setReportNode(CoreNode node) {
        reportNode = node;
    }

    public void setReportTarget(CoreNode node) {
        reportTarget = node;
    }

    /**
     * Drains the queue front to back, calling updateSheet on each context. The result counts only
     * the contexts that returned true, so three contexts with one failing gives 2, and the queue
     * ends empty either way.
     */
    int commit() {
        int commitCount = 0;
        while (size() > 0) {
            AbstractAddinContext currentTransaction = (AbstractAddinContext)remove(0);
            if (currentTransaction.updateSheet()) {
                commitCount++;
            }
        }
        return commitCount;
    }

    public ParameterObject getParameterObject(String key) {
        return (bookParameters == null) ? null : (ParameterObject)bookParameters.get(key);
    }

    public void putParameterObject(String key, ParameterObject po) {
        // Until setMode with ConfigMode or clearParameters has created the table, puts are dropped
        // and getParameterObject returns null.
        if (bookParameters != null) {
            bookParameters.put(key, po);
        }
    }

    void clearParameters() {
        if (bookParameters == null) {
            bookParameters = new Hashtable();
        } else {
            bookParameters.clear();
        }
    }

    public Hashtable getBookParameters() {
        return bookParameters;
    }

    /**
     * A context whose isValid is false is not queued, and the call returns false. An object that
     * is not an AbstractAddinContext fails the cast with ClassCastException.
     */
    public boolean add(Object context) {
        return ((AbstractAddinContext)context).isValid() ? super.add(context) : false;
    }
}
