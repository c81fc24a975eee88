/*
 * Repairs object names that contain a '\0' character, for every node of the two selected node
 * types. builtinMain fetches those nodes from the session and passes each one to process. process
 * works in its own data session, renames the affected object nodes, marks the equipment for
 * download and commits. A failure on one equipment node is printed and the rest are still
 * processed; after all nodes are done, the device equipment status list is rebuilt.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class Fixnulls extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Corrects any object names that have been corrupted and contain an embedded null character.";
        info.usage = "fixnulls";
    }

    public Fixnulls()
    {
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    protected void process(CoreEquipmentNode node)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(node.getSession());
            // The node is re-read through the new session so that the changes and the commit go
            // through it.
            CoreEquipmentNode eqNode = (CoreEquipmentNode) session.getCorrespondingCoreNode(node);
            List allObjs = eqNode.getAllObjectNodes();
            boolean updatedEq = false;
            for (Iterator it = allObjs.iterator(); it.hasNext();)
            {
                CoreObjectNode objectNode = (CoreObjectNode) it.next();
                String objectName = objectNode.getObjectName();
                // Only the first '\0' splits the name into beginning and end; any later ones stay
                // inside end.
                int nullLocation = objectName.indexOf('\0');
                if (nullLocation != -1)
                {
                    CoreNode objectNodeParent = objectNode.getParent();
                    String objectNodeParentRefName = objectNodeParent.getReferenceName();
                    String objectNodeRefName = objectNode.getReferenceName();
                    String progNum = CJIO.numToString(eqNode.getProgramNumber());
                    // Two candidate names are rebuilt from the reference names and the program
                    // number. For example, with object "PV", parent "LOOP" and progNum "3", they
                    // are "PV_3" and "LOOP_PV_3"; a stored "PV\03" has the old-style length 4,
                    // beginning "PV" and end "3", so it becomes "PV_3".
                    String oldStyleCalcObjectName = objectNodeRefName + "_" + progNum;
                    String newStyleCalcObjectName = objectNodeParentRefName + "_" + objectNodeRefName + "_" + progNum;
                    String newObjectName = null;
                    String beginning = objectName.substring(0, nullLocation);
                    String end = objectName.substring(nullLocation + 1);
                    // When the length equals the old-style candidate's, the new style is not
                    // tried, even if the old one does not match.
                    if (oldStyleCalcObjectName.length() == objectName.length())
                    {
                        if (oldStyleCalcObjectName.startsWith(beginning) && oldStyleCalcObjectName.endsWith(end))
                            newObjectName = oldStyleCalcObjectName;
                    }
                    else
                        if (newStyleCalcObjectName.length() == objectName.length() && newStyleCalcObjectName.startsWith(beginning) && newStyleCalcObjectName.endsWith(end))
                            newObjectName = newStyleCalcObjectName;
                    // When no candidate matches, each '\0' is replaced by '_'.
                    if (newObjectName == null)
                        newObjectName = objectName.replace('\0', '_');
                    stdout.println("Changed object name " + objectName + " to " + newObjectName + ".");
                    objectNode.setObjectName(newObjectName);
                    updatedEq = true;
                }
            }

            // Download marking and the commit happen once per equipment node, and only if at least
            // one name changed.
            if (updatedEq)
            {
                DownloadServiceUtility.markForDownload(eqNode, true, false, true, false); 
                session.commit();
            }
        }
        catch (Exception ex)
        {
            stderr.println(ex.toString());
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    public int builtinMain()
    {
        // The node type numbers passed to selectNodesByType.
        short types[] = {
            207, 253
        };

        List children = currentNode.getSession().selectNodesByType(types);
        CoreEquipmentNode childNode;
        // process runs in the loop's update step, after the body has cast the next element, so
        // each node is processed exactly once.
        for (Iterator iter = children.iterator(); iter.hasNext(); process(childNode))
        {
            childNode = (CoreEquipmentNode) iter.next();
        }

        // rebuild the device equipment status list
        DeviceEquipmentStatusList.buildStatusList();

        stdout.println("Done finding all embedded null values.");
        return CoreProcess.EXEC_OK;
    }
}
