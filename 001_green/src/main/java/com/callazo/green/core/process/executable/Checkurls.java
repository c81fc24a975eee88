/*
 * Compares URL-valued points in the database with the values read back from the field, for the
 * subtree under the current node. builtinMain opens a session, maps the current node into it, then
 * runs two walks over the same subtree. AccessHackWalker first rewrites each downloaded point's
 * access attribute from the URL encodings to the plain ones. CheckUrlWalker then uploads each
 * downloaded point, compares the field value with the database value normalized by FileCoder, and
 * prints the mismatches. With -p, equipment holding a mismatch is collected, and after the session
 * closes, updateDownloadList marks it for parameter download in a separate session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Checkurls extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Examines URL values in the database with the field.";
        info.usage = "checkurls [-v] [-p]\r\n" +
                     "    -v shows all URLs, not just bad ones\r\n"+
                     "    -p marks affected equipment for parameter download";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    @Override
    public int builtinMain()
    {
        CoreDataSession session = null;
        // The flags are tested in this order: -v before -p.
        boolean verbose = nextStringArgIs("-v");
        boolean markParameterDownload = nextStringArgIs("-p");

        try
        {
            session =  CoreDataSession.open(9);
            CoreNode localNode = session.getCorrespondingCoreNode(getCurrentNode());
            // The access rewrite covers the whole subtree before any comparison starts.
            new AccessHackWalker().start(localNode);// strip URL encodings from point access attributes
            CheckUrlWalker walker = new CheckUrlWalker(stdout, verbose, markParameterDownload);
            walker.start(localNode);

            session.close();
            // Runs after the walk's session is closed, because the marks are made and committed in
            // a session of their own.
            walker.updateDownloadList();
            stdout.println("Examined " + walker.getNumEq() + " equipment(s)");
        }
        catch(CJException e)
        {
            stderr.println("Error: " + e.getMessage());
            return CoreProcess.EXEC_OK;
        }
        finally
        {
            if (session != null)
                session.close();
        }
        return CoreProcess.EXEC_OK;
    }

    private static class AccessHackWalker extends TreeWalker
    {
        public AccessHackWalker()
        {
            super(true);
        }
        @Override
        protected void process(CoreNode node) throws Exception
        {
            // Type 2 nodes are replaced by their TARGET node, and the walk goes on into the
            // target's children.
            if (node.getNodeType() == 2)
                node = node.getCoreNodeAttribute(CoreNode.TARGET);

            if (node.getNodeType() == 7)
            {
                if (node.getIsDownloaded())
                {
                    String access = node.getAttribute(CoreNode.ACCESS);
                    String accessWithoutUrl = access; // by default, don't change anything
                    // Only the first matching encoding is rewritten; replaceAll treats the
                    // encoding text as a regular expression, and the attribute is written back
                    // even when it is unchanged.
                    if (access.indexOf(Encoding.ENCODING_CSURL.toString()) >= 0)
                    {
                        accessWithoutUrl = access.replaceAll(Encoding.ENCODING_CSURL.toString(), Encoding.ENCODING_CS.toString());
                    }
                    else if (access.indexOf(Encoding.ENCODING_VCSURL.toString()) >= 0)
                    {
                        accessWithoutUrl = access.replaceAll(Encoding.ENCODING_VCSURL.toString(), Encoding.ENCODING_VCS.toString());
                    }
                    node.setAttribute(CoreNode.ACCESS, accessWithoutUrl);
                }
            }
            walkChildrenList(node.getChildren());
        }
    }
    private static class CheckUrlWalker extends TreeWalker
    {
        private CoreWriter out;
        private boolean showAll;
        private boolean markParameterDownload;
        private int numEq = 0;
        /**
         * Reset at each node in category 2105344 and set by any mismatch below it; process reads
         * it after the children are walked.
         */
        private boolean foundBadEq = false;
        /**
         * Equipment nodes from the walk session, mapped into another session only when they are
         * marked.
         */
        private List downloadList = new ArrayList();

        public CheckUrlWalker(CoreWriter out, boolean showAll, boolean markParameterDownload)
        {
            super(true);
            this.out = out;
            this.showAll = showAll;
            this.markParameterDownload = markParameterDownload;
        }

        public int getNumEq()
        {
            return numEq;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            if (node.getNodeType() == 2)
                node = node.getCoreNodeAttribute(CoreNode.TARGET);

            if (node.isInCategory(2105344))
            {
                // Equipment is counted even when it is then skipped.
                numEq++;
                foundBadEq = false;
                // Equipment that cannot be written to is skipped along with its whole subtree, so
                // it is never marked.
                if (!node.canWriteToField())
                {
                    out.println("Skipping " + node.getDisplayPath() + ", on download list");
                    return;
                }
            }
            if (node.getNodeType() == 7)
            {
                if (node.getIsDownloaded())
                {
                    try
                    {
                        String dbValue = node.getDbCanonicalValueString();
                        // The database value is normalized as it would be downloaded, then
                        // compared case-insensitively with the value uploaded from the field.
                        String downloadValue = FileCoder.getFieldNormalizedURL(node, dbValue, true);
                        node.getSession().getFieldDataSession().doUpload(node, true, false, FieldPriority.DEFAULT.intValue());
                        String fieldValue = node.getValueString();
                        node.isKnown();
                        if (!downloadValue.equalsIgnoreCase(fieldValue))
                        {
                            foundBadEq = true;
                            out.println("ERROR: "+node + " db=\"" + dbValue + "\" db_encoded=\"" + downloadValue + "\"" + " field=\"" + fieldValue + "\"");
                        }
                        else if (showAll)
                        {
                            out.println(node + " db=\"" + dbValue + "\" db_encoded=\"" + downloadValue + "\"" + " field=\"" + fieldValue + "\"");
                        }
                    }
                    catch (CJException e)
                    {
                        // A read failure is printed but does not set foundBadEq.
                        out.println("Cannot read "+node+" : "+e.getMessage());
                    }
                }
            }
            walkChildrenList(node.getChildren());
            // This test comes after the children walk, so foundBadEq covers every point under this
            // equipment.
            if (markParameterDownload && node.isInCategory(2105344))
            {
                if (foundBadEq == true)
                {
                    downloadList.add(node);
                    out.println("Marking \""+node.getDisplayPath()+"\" for 'P'arameter download ");
                }
            }
        }

        /**
         * Opens a session only when something was collected, marks each equipment node for
         * download through it, then commits once for all of them.
         */
        void updateDownloadList() throws CoreDatabaseException
        {
            if (downloadList.size() > 0) //at least one node is on the download list
            {
                CoreDataSession commitSession = CoreDataSession.open(5);
                for (Iterator iterator = downloadList.iterator(); iterator.hasNext();)
                {
                    CoreNode eqNode = (CoreNode)iterator.next();
                    CoreEquipmentNode commitEqNode = (CoreEquipmentNode)commitSession.getCorrespondingCoreNode(eqNode);
                    commitEqNode.markForDownload(false, true, false);
                }
                commitSession.commit();
            }
        }
    }
}
