package com.callazo.green.core.soap;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSOperatorUtility;
import com.callazo.green.core.hierserv.HSScheduleUtility;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.proxy.DisplayNames;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.sched.ScheduleUtility;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.MessageContext;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * A child hierarchical server's schedule service: the parent's schedule download
 * (HSScheduleDownloadProcessor) sends the schedules of the child's server link and of its
 * ancestors, one GEO-SCHEDULE per location from the parent's geographic root down to the link
 * (the SCHEDULE element's system-location), and a GRP-SCHEDULE per schedule group holding one of
 * them. The link's schedules go to this server's system location, those of each ancestor to the
 * next node up from it, and those above this server's geographic root to that root; a group's go
 * to the schedule group of the same name here, made as a hierarchical server schedule group with
 * the parent's display names when there is none. A schedule replaces the one of the same name.
 */
public class Schedule {
    private static final CJTrace trace = new CJTrace(Schedule.class);
    /**
     * One lock for all instances, so only one schedule download at a time is applied on this
     * server and no two writable sessions paste into the same locations at once.
     */
    private static Object lock = new Object();

    /**
     * Applies the parent's schedules in one writable session. The commit is reached only after
     * every GEO-SCHEDULE and GRP-SCHEDULE has been pasted, and any failure reaches the caller as a
     * RemoteException. There is no reply document, so the method always returns null.
     */
    public Document processRequest(Document doc) throws RemoteException {
        synchronized (lock) {
            // the message body is the SCHEDULE element the parent wraps around its SCHEDULE document
            org.jdom.Document jdomDoc = HSScheduleUtility.convertW3CToJDOM(doc);
            Element schedule = jdomDoc.getRootElement().getChild("SCHEDULE");
            if (schedule == null) {
                throw new RemoteException("Message carries no SCHEDULE element");
            }
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
                // The credentials are checked before anything is read or written.
                validateMsgOrigin(session);
                // When this server ignores sync messages, the request is dropped without error and
                // the finally closes the session without a commit.
                if (session.getExpectedNode(HSOperatorUtility.PATH_IGNORE_SYNC_MESSAGES).getBooleanAttribute(CoreNode.VALUE)) {
                    trace.info("Schedules from the parent server are rejected because this system is configured to ignore HS synchronization requests.");
                    return null;
                }
                if (!HSUtil.isChildHS(session)) {
                    throw new RemoteException("This server is not a child hierarchical server");
                }

                List geoSchedules = schedule.getChildren("GEO-SCHEDULE");
                CoreNode geoRoot = session.getExpectedNode("/trees/geographic");
                CoreNode location = session.getSystemLocation();
                // The GEO-SCHEDULE elements run from the geographic root down to the link, so they
                // are walked from the last. The last goes to the system location and each earlier
                // one a level higher. Once the walk reaches the geographic root it stays there.
                // Example: four elements and a system location two levels under the root: the
                // fourth pastes at the location, the third at its parent, and the second and first
                // at the root.
                for (int i = geoSchedules.size() - 1; i >= 0; i--) {
                    pasteSchedules((Element) geoSchedules.get(i), location);
                    if (location.getDbid() != geoRoot.getDbid()) {
                        location = location.getParent();
                    }
                }

                CoreNode groups = ScheduleUtility.getScheduleGroupsBase(session);
                Iterator it = schedule.getChildren("GRP-SCHEDULE").iterator();
                while (it.hasNext()) {
                    Element grpSchedule = (Element) it.next();
                    String groupPath = grpSchedule.getAttributeValue("location");
                    // Only the last path segment counts: the group is matched by reference name,
                    // whatever the parent's path to it. A path without '/' is taken whole.
                    String refName = groupPath.substring(groupPath.lastIndexOf('/') + 1);
                    CoreNode group;
                    if (groups.hasChild(refName)) {
                        group = groups.getChild(refName);
                    } else {
                        // the parent's group becomes a hierarchical server schedule group here,
                        // with the parent's display names; this server's operators give it members
                        group = session.getExpectedNode("/defs/core/hsgroups/hsschedulegroup").clone(groups, refName);
                        DisplayNames.fromXmlElement(grpSchedule).paste(null, group);
                    }
                    pasteSchedules(grpSchedule, group);
                }
                session.commit();
                trace.info("Took the schedules of " + schedule.getAttributeValue("system-location") + " from the parent server");
            } catch (RemoteException e) {
                trace.error(e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                trace.error("Failed to take the schedules from the parent server", e);
                throw new RemoteException("Failed to take the schedules: " + e.getMessage(), e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
            return null;
        }
    }

    /**
     * Pastes the schedules of one CJ-CLIP at the location, first deleting the location's schedules
     * of the same names.
     */
    private void pasteSchedules(Element schedulesElem, CoreNode location) throws Exception {
        // An element without a CJ-CLIP carries no schedules, and the location is left as it is.
        Element clip = schedulesElem.getChild("CJ-CLIP");
        if (clip == null) {
            return;
        }
        org.jdom.Document clipDoc = new org.jdom.Document();
        // Cloned because a JDOM element can have only one parent; the original stays in the
        // request.
        clipDoc.setRootElement((Element) clip.clone());
        // Replacement by name: each existing schedule whose reference name is among the clip's
        // top-level proxies is deleted before the paste. Schedules with other names stay.
        if (location.hasChild(RefName.SCHEDULES)) {
            List names = new ArrayList();
            Iterator it = ProxyManager.convertDocumentToHandle(clipDoc).findExplictTopLevelProxies().iterator();
            while (it.hasNext()) {
                Object proxy = it.next();
                // Only ProxyBaseNode proxies give a name, so other proxies cause no delete.
                if (proxy instanceof ProxyBaseNode) {
                    names.add(((ProxyBaseNode) proxy).getRefName());
                }
            }
            it = location.getChild(RefName.SCHEDULES).getChildren().iterator();
            while (it.hasNext()) {
                CoreNode old = (CoreNode) it.next();
                if (names.contains(old.getReferenceName())) {
                    old.delete();
                }
            }
        }
        HSScheduleUtility.pasteSchedulesFromJDOMDoc(clipDoc, location);
    }

    /**
     * The call must carry the password HSUtil.getPassword gives for this session. A missing
     * password is refused like a wrong one.
     */
    private void validateMsgOrigin(CoreDataSession session) throws RemoteException {
        MessageContext ctx = MessageContext.getCurrentContext();
        String passwd = ctx.getPassword();
        if (passwd == null || passwd.equals(HSUtil.getPassword(session)) == false) {
            throw (new RemoteException("Invalid authentication credentials. Remote access not allowed."));
        }
    }
}
