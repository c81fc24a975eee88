/*
 * Downloads schedules to a child server through its SOAP Schedule web service. downloadItem
 * creates the node results and runs downloadSchedules; on success it clears the schedule flag on
 * the reference node and on any failure entry. downloadSchedules builds a JDOM SCHEDULE document
 * holding the schedules of the server node's geographic ancestry and of the groups containing each
 * ancestor. It then converts the document to W3C DOM, wraps it, and posts it over HTTPS as the
 * root operator.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.hierserv.HSScheduleUtility;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.proxy.DisplayNames;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Download processor business logic to talk to a child server's schedule web service to download schedules
 */
public class HSScheduleDownloadProcessor implements DownloadProcessor {

    /**
     * Login of the root operator, read once when the class loads and used as the SOAP user name
     * for every child server.
     */
    private static final String OPERATOR_LOGIN = Operator.getRootOperator().getLoginName();

    private CJService downloadService;

    public HSScheduleDownloadProcessor(CJService downloadService) {
        this.downloadService = downloadService;
    }

    /**
     * Only schedules are downloaded, whatever flags the reference node carries. On failure,
     * DownloadTaskException is thrown before any flag is cleared or the success counter rises, so
     * the attempt stays counted.
     */
    public void downloadItem(Connection conn, CoreNode hsServNode, CoreNode refNode, Results taskResults)
            throws DownloadIllegalOperationException, DownloadTaskException
    {

        int flagResult = DownloadServiceUtility.getNodeToDo(refNode, taskResults.requestFlags);
        Results.NodeResults nr = taskResults.createNodeResults(hsServNode, flagResult);
        taskResults.numberOfScheduleAttempts += 1;
        downloadSchedules(hsServNode, nr);
        DownloadServiceUtility.clearTaskFlags(refNode, false, false, true, false);
        taskResults.numberOfScheduleDownloads += 1;

        CoreNode newRefnode = DownloadServiceUtility.getFailureNode(hsServNode, false);
        if (newRefnode != null) {
            DownloadServiceUtility.clearTaskFlags(newRefnode, false, false, true, false);
        }
        taskResults.addTaskResultNode(nr);

    }

    private void downloadSchedules(CoreNode hsServNode, Results.NodeResults nr) throws DownloadTaskException {

        // make the org.jdom.Document instance that we'll pass down
        try {

            this.downloadService.setStatus("Downloading Schedules to \"" + nr.getDisplayPath() + "\"");

            Document jdomDoc = new Document();
            Element jdomRootElement = new Element("SCHEDULE");
            jdomDoc.setRootElement(jdomRootElement);
            jdomRootElement.setAttribute("system-location", hsServNode.getFullPath());

            // add the schedules of the location and its ancestors
            addSchedules(jdomRootElement, hsServNode);

            org.w3c.dom.Document w3cDoc = HSScheduleUtility.converJDOMToW3C(jdomDoc);
            // The converted document's root is moved under a new SCHEDULE element in the
            // urn:CJ-SCHEDULE namespace, which becomes the single SOAP body element.
            org.w3c.dom.Element w3cRootElement = w3cDoc.createElementNS("urn:CJ-SCHEDULE", "SCHEDULE");
            w3cRootElement.appendChild(w3cDoc.getDocumentElement());
            SOAPBodyElement[] input = new SOAPBodyElement[1];
            input[0] = new SOAPBodyElement(w3cRootElement);
            Service service = new Service();
            Call call = (Call) service.createCall();
            // The endpoint is the child server's IP under the fixed Schedule web service path. The
            // password is looked up through the node's session.
            String childServerIP = HSUtil.getServerIP(hsServNode);
            String endpoint = "https://" + childServerIP + "/_common/webservices/Schedule";
            call.setTargetEndpointAddress(endpoint);
            call.setUsername(OPERATOR_LOGIN);
            call.setPassword(HSUtil.getPassword(hsServNode.getSession()));
            call.invoke(input);
            this.downloadService.setStatus("Completed Download Schedules to \"" + nr.getDisplayPath() + "\"");
        } catch (Exception e) {
            String msg = "Failed to download schedules to \"" + nr.getDisplayPath() + "\" :" + e.getMessage();
            throw new DownloadTaskException(msg, e);
        }
    }

    // add orginial style displayable list of schedules for this node
    private void addSchedules(Element docRootElement, CoreNode hsLocation)
            throws CJException {

        // Walks the ancestry list from its last entry to its first. Each node's own schedules are
        // written, as an empty list when it has none, followed by its group schedules. The walk
        // stops after the first node marked for ignore, so nodes later in the list are left out.
        CoreNode geoTreeRoot = hsLocation.evalToNode("/trees/geographic");
        List ancestors = hsLocation.getAncestryToNode(geoTreeRoot);
        ListIterator it = ancestors.listIterator(ancestors.size());
        while (it.hasPrevious()) {
            CoreNode ancestor = (CoreNode) it.previous();
            List schedules = null;

            if (ancestor.hasSchedule())
                schedules = ScheduleUtility.getSchedulesForNode(ancestor, null);

            if (schedules == null)
                schedules = Collections.EMPTY_LIST;

            exportSchedules(docRootElement, ancestor, schedules);

            addGroupSchedules(docRootElement, ancestor);

            if (ScheduleUtility.isMarkedForIgnore(ancestor))
                break;
        }
    }

    /**
     * Each group containing the node gets one GRP-SCHEDULE entry. The entry holds the group's
     * direct schedules plus those from getGroupSchedules, sorted together by their natural order.
     * A group with neither kind still gets an empty entry.
     */
    private void addGroupSchedules(Element docRootElement, CoreNode node)
         throws CJException
        {
            // Built with only a session and used here only for getGroupSchedules.
            ScheduleResolutionManager srm = new ScheduleResolutionManager(node.getSession(),null,null);
          List groups = ScheduleUtility.getGroupsContainingNode(node);

          Iterator it = groups.iterator();
          while (it.hasNext())
          {
            CoreNode group = (CoreNode)it.next();
            List allSchedules = new ArrayList();
            if (group.hasSchedule())
            {
                List grpSchedules = ScheduleUtility.getSchedulesForNode(group, null);
                if (grpSchedules != null)
                    allSchedules.addAll(grpSchedules);
            }
            List nestedGrpSchedules = srm.getGroupSchedules(group);
                if (nestedGrpSchedules != null)
                    allSchedules.addAll(nestedGrpSchedules);

                // group sorted
                Collections.sort(allSchedules);
                exportSchedules(docRootElement, group, allSchedules);
          }
        }


    private void exportSchedules(Element docRootElement, CoreNode node, List scheduleNodes)
            throws CJException
    {
        // tree type 1 is the geographic tree
        String elemName = (node.getTreeType() == TreeType.GEO) ? "GEO-SCHEDULE" : "GRP-SCHEDULE";

        // Each entry carries a location attribute, and group entries also carry the node's display
        // names.
        Element schedRoot = new Element(elemName);
        schedRoot.setAttribute("location", node.getFullPath());

        if (elemName.equals("GRP-SCHEDULE"))
        {
            DisplayNames names = DisplayNames.copy(null, node);
            names.toXmlElement(schedRoot);
        }

        org.jdom.Document aDoc = HSScheduleUtility.copySchedulesToJDOMDoc(scheduleNodes);// creates CJ_CLIP
        Element cjClipElement = aDoc.getRootElement();
        // The clip root is detached from its temporary document so it can be nested under the
        // entry.
        cjClipElement.detach();
        schedRoot.addContent(cjClipElement);
        docRootElement.addContent(schedRoot);
    }

}
