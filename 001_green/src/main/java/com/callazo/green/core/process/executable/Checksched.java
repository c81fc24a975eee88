/*
 * Hunts the geographic tree for schedules that cannot be loaded or rendered, deletes them and
 * reports how many were seen and removed. builtinMain opens a session derived from the current
 * node's session, resolves "/trees/geographic" and passes it to SchedTreeWalker.start, which calls
 * process for each node it visits. For every node that has schedules, each CoreScheduleNode under
 * its Schedules child is put through a series of checks, and any CoreNotFoundException marks that
 * schedule as corrupt. A corrupt schedule is dumped as XML to stderr, deleted and committed. The
 * walker's two counters are read only after start returns, to print the summary.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.RefName;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.xml.CoreXmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Checksched extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Hunts for corrupted schedules.";
        info.usage = "checksched";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Output stream that drops every byte, so schedule JavaScript can be generated purely to prove
     * that generation succeeds.
     */
    private static class NullOutputStream extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
        }
    }

    private static class SchedTreeWalker extends TreeWalker
    {
        /**
         * numFound counts each CoreScheduleNode examined, and numProblems counts each one judged
         * corrupt, whether or not its delete then succeeded.
         */
        public int numFound = 0;
        public int numProblems = 0;
        /**
         * Sink passed to outputJavaScript; the generated script is never kept.
         */
        PrintWriter bitBucket = new PrintWriter(new NullOutputStream());
        CoreWriter err;

        public SchedTreeWalker(CoreWriter err)
        {
            this.err = err;
        }

        @Override
        public void process(CoreNode node) throws Exception
        {
            if (node.hasSchedule())
            {
                // Assumes a Schedules child exists whenever hasSchedule is true.
                CoreNode tildeSched = node.getChild(RefName.SCHEDULES);
                List scheds = tildeSched.getChildren();
                for (int i = 0; i<scheds.size(); i++)
                {
                    CoreNode testNode = (CoreNode)scheds.get(i);
                    // Children of any other type are neither checked nor counted.
                    if (testNode instanceof CoreScheduleNode)
                    {
                        CoreScheduleNode sched = (CoreScheduleNode)testNode;
                        numFound++;
                        try
                        {
                            // The checks run in order: transitions must exist, loadScheduleData
                            // and outputJavaScript must not throw, then exactly one child must be
                            // named "schedule". Only CoreNotFoundException counts as corruption;
                            // other exceptions leave process.
                            if (sched.getTransitionNodes() == null)
                                throw new CoreNotFoundException("Not time/value transitions found");
                            sched.loadScheduleData();
                            sched.outputJavaScript(bitBucket);
                            List children = sched.getChildren();
                            int numSchedule = 0;
                            for (int j = 0; j<children.size(); j++)
                            {
                                CoreNode n = (CoreNode)children.get(j);
                                if (n.getReferenceName().equals("schedule"))
                                    numSchedule++;
                            }
                            // For example, zero or two "schedule" children both fail this test.
                            if (numSchedule != 1)
                                throw new CoreNotFoundException("Found " + numSchedule + " 'schedule' children, expected exactly one");
                        }
                        catch (CoreNotFoundException e)
                        {
                            numProblems++;
                            err.println("Found corrupt schedule \"" + sched.getDisplayName() + "\" at " + sched.getFullPath());
                            // The dump is taken before delete so the bad content still reaches the
                            // log.
                            dumpNode(sched);
                            try
                            {
                                sched.delete();
                            }
                            catch (CoreDatabaseException e1)
                            {
                                err.println("Commit failed, cannot delete corrupt schedule " + e1.getMessage());
                                // On a failed delete the method returns, so the remaining
                                // schedules and the children of this node are not visited.
                                return;
                            }
                            // Each deletion is committed at once rather than at the end of the
                            // walk.
                            node.getSession().commit();
                        }
                    }
                }
                // delete the Schedules tilde node if it no longer has any children
                if (tildeSched.getChildren().size()==0)
                {
                    try
                    {
                        tildeSched.delete();
                        node.getSession().commit();
                    }
                    catch (CoreDatabaseException e)
                    {
                        err.println("Cannot delete " + RefName.SCHEDULES + " at " + node.getFullPath() + " : " + e.getMessage());
                    }
                }
            }
            // Nodes in category 2105344 are checked themselves but not descended into; other nodes
            // continue only into their category 16 children.
            if (node.isInCategory(2105344))
                return;

            walkChildrenList(node.getChildrenByCategory(16));
        }

        /**
         * Serializes the node as XML into a string with a line width of 80, then writes it to the
         * error stream.
         */
        private void dumpNode(CoreNode node)
        {
            StringWriter writer = new StringWriter();
            XmlPrintWriter printWriter = new XmlPrintWriter(writer, 80);
            CoreXmlWriter coreWriter = new CoreXmlWriter(printWriter, 0);
            coreWriter.write(node);
            printWriter.flush();
            printWriter.close();
            err.println("Corrupt schedule data:");
            err.println(writer.toString());
        }
    }

    @Override
    public int builtinMain()
    {
        CoreNode node = getCurrentNode();
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open(node.getSession());
            CoreNode geo = session.getExpectedNode("/trees/geographic");
            SchedTreeWalker walker = new SchedTreeWalker(stderr);
            walker.start(geo);
            stdout.println(walker.numFound+" schedules found. "+walker.numProblems+" problems found and deleted.");
            if (walker.numProblems>0)
                stdout.println("Please contact technical support.");
        }
        catch(Exception e)
        {
            stderr.println("Schedule check failed: " + e.getMessage());
            // A failure is reported on stderr, but the command still returns EXEC_OK.
            return CoreProcess.EXEC_OK;
        }
        finally
        {
            if (session != null)
                session.close();
        }
        return CoreProcess.EXEC_OK;
    }
}
