package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;

import java.util.List;

/**
 * Utility for recursively walking through the tree data for a particular
 * tree rooted at a particular CoreNode.  The next node to visit is determined by
 * the processing of a preceding node.
 *
 */
public abstract class TreeWalker
{
    private static final CJTrace trace = new CJTrace(TreeWalker.class);

    /**
     * When true, every node is processed in the caller's session and commits happen only in start.
     */
    private boolean oneSession;
    /**
     * Set by markSessionModified. It is checked after each process call, and the session is
     * committed and the flag cleared when it is set.
     */
    private boolean sessionDirty;

    /**
     * Constructs a TreeWalker that does not use a single session to process the nodes
     * of a tree. Creation of a new walk session is triggered by the encounter of
     * categorical tree records.
     */
    protected TreeWalker()
    {
        this(false);
    }

    /**
     * Constructs a TreeWalker.
     *
     * @param oneSession <code>true</code> if the processing is to be done in a single session;
     * <code>false</code> opens a new work session for each child that is in the tree category.
     */
    protected TreeWalker(boolean oneSession)
    {
        this.oneSession = oneSession;
    }

    /**
     * Processes the current node.  Child nodes are visited by calling
     * <code>walkChildrenList()</code>.
     *
     * @param node the current node
     * @throws Exception when an error occurrs
     */
    protected abstract void process(CoreNode node)
            throws Exception;

    /**
     * Application code must call this method to start
     * the walker walking!  Any exceptions thrown by process()
     * are caught and placed into a TreeWalkerException.
     *
     * @param start the starting point in the tree
     * @throws TreeWalkerException if processing fails,
     * or a TreeWalkerInterruptedException if the walker was interrupted.
     */
    public void start(CoreNode start)
            throws TreeWalkerException
    {
        try
        {
            process(start);
            // Commits pending changes from nodes processed directly in the start node's session.
            if (sessionDirty)
            {
                start.getSession().commit();
                sessionDirty = false;
            }
        }
        catch (InterruptedException ex)
        {
            throw new TreeWalkerInterruptedException(ex);
        }
        catch (TreeWalkerException ex)
        {
            // Rethrown unchanged so it is not wrapped a second time.
            throw ex;
        }
        catch (Exception ex)
        {
            if (trace.general)
                trace.info("unexpected exception in start()", ex);
            throw new TreeWalkerException(ex);
        }
    }

    /**
     * Walks the list given.
     *
     * @param nodeList The list to walk
     * @throws TreeWalkerException when a problem occurs
     */
    protected final void walkChildrenList(List nodeList)
            throws TreeWalkerException
    {
        int size = nodeList.size();
        // done() is checked before each child, so it can stop the walk between siblings but not
        // during a child's processing.
        for (int i = 0; i < size && !done(); i++)
        {
            CoreNode child = (CoreNode) nodeList.get(i);

            CoreDataSession workSession = null;
            try
            {
                if (!oneSession)
                {
                    // See if this is now in a new Tree.
                    if (child.isInCategory(67108864))
                    {
                        if (sessionDirty)
                        {
                            child.getSession().commit();
                            sessionDirty = false;
                        }
                        workSession = CoreDataSession.open(child.getSession());
                    }
                }

                try
                {
                    if (workSession != null)
                    {
                        // process receives the child's counterpart in the work session, not the
                        // original node.
                        final CoreNode workChild = workSession.getCorrespondingCoreNode(
                            child);
                        process(workChild);
                        // Changes made under a work session are committed before the finally block
                        // closes that session.
                        if (sessionDirty)
                        {
                            workSession.commit();
                            sessionDirty = false;
                        }
                    }
                    else
                        process(child);
                }
                catch (TreeWalkerException ex)
                {
                    throw ex;
                }
                catch (InterruptedException ex)
                {
                    throw new TreeWalkerInterruptedException(ex);
                }
                catch (Exception ex)
                {
                    if (trace.general)
                        trace.error("unexpected exception in walkChildrenList()",
                                    ex);
                    throw new TreeWalkerException(ex);
                }

            }
            catch (CoreNotFoundException ex)
            {
                String msg = "Cannot find child \"" + child.getFullPath() +
                             "\" in work session: " + ex;
                if (trace.general)
                    trace.error(msg, ex);
                throw new TreeWalkerException(msg);
            }
            catch (CoreDatabaseException ex)
            {
                String msg = "Cannot create work session:  " + ex;
                if (trace.general)
                    trace.error(msg, ex);
                throw new TreeWalkerException(msg);
            }
            finally
            {
                // The work session is always closed, even when processing throws.
                if (workSession != null)
                    workSession.close();
            }
        }
    }

    /**
     * Override this if you need to check some other condition before
     * proceeding.  Checks before each node visit via walkChildrenList.
     */
    protected boolean done()
    {
        return false;
    }

    /**
     * Mark the current session dirty so that it
     * will be committed.
     */
    protected final void markSessionModified()
    {
        sessionDirty = true;
    }
}
