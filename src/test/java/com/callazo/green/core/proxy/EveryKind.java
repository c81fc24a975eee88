package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.CoreScheduleCalendarNode;
import com.callazo.green.core.data.CoreScheduleContNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleListNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.SecurityUtility;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.sourcetree.Rule;
import com.callazo.green.core.utility.sourcetree.RuleManager;
import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A location ($geo/site/floor1, on a parent hierarchical server) holding one node of each kind the
 * proxies copy, made as the program makes them: a schedule of each kind cloned from the schedule
 * templates (a calendar schedule naming a calendar of the system), membership of a schedule group
 * cloned from the group template, a security domain giving an operator group a role
 * (SecurityUtility), a server link cloned from its template, alarm notes and alarm actions added
 * through EventConfigManager from the note templates and #notificationclones, and a report instance
 * (ReportCoreInstanceCreator) of a definition loaded from a report zip. Beside it, the system-wide
 * kinds an AutoBuilder library carries: an old-style and a new-style alarm template cloned from
 * their templates, and a custom view (a user-defined source tree) with a rule.
 */
public final class EveryKind
{
    /**
     * describe takes this path for the original, and a copy's path for each copy.
     */
    public static final String LOCATION = "$geo/site/floor1";

    /** What describe gives for the location and for each copy of it. */
    public static final List<String> KINDS = Arrays.asList(
            "SCHEDULE-WEEKLY 01010100 from 8:0:0:0 occupied",
            "SCHEDULE-DATERANGE * 1 Jan 2030 - * 30 Jun 2030 from 8:0:0:0 occupied",
            "SCHEDULE-WILDCARD Fri * Mar * week 2 from 8:0:0:0 occupied",
            "SCHEDULE-DATELIST 2 dates from 8:0:0:0 occupied",
            "SCHEDULE-CONTINUOUS * 1 Jan 2030 7:0:0:0 - * 30 Jun 2030 19:0:0:0 from 8:0:0:0 occupied",
            "SCHEDULE-CALENDAR holidays 1 dates from 8:0:0:0 occupied",
            "SCHEDULE-DATEDWEEKLY 00000011 * 1 Jan 2030 - * 30 Jun 2030 from 8:0:0:0 occupied",
            "group office",
            "security engineers viewer",
            "server link 127.0.0.1:9443",
            "DESIGNER-NOTE type:#eventcategories/unknown Floor 1:",
            "DESIGNER-NOTES source:zone_temp call the caretaker/all clear",
            "FileWriteRA - floor1.txt",
            "PopupRA - engineers true",
            "REPORT Floor changes of REPORT-DEFINITION changes");

    private EveryKind()
    {
    }

    /**
     * Writes changes.zip into dir, so dir must already exist; FileOutputStream throws otherwise.
     */
    public static void make(File dir) throws Exception
    {
        File report = new File(dir, "changes.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(report)))
        {
            // A single entry, report.xml, holding the REPORT-DEFINITION "changes" with its
            // ~meta-inf and parameter_list children.
            zip.putNextEntry(new ZipEntry("report.xml"));
            zip.write(("<DATABASE type=\"core\"><REPORT-DEFINITION reference-name=\"changes\" display-name_en=\"Changes\">"
                    + "<NODE reference-name=\"~meta-inf\"/><NODE reference-name=\"parameter_list\"/>"
                    + "</REPORT-DEFINITION></DATABASE>").getBytes("UTF-8"));
        }
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // Loaded here, before createReportInstance later names the definition "changes".
            CoreReportNode.loadDefinition(report, session);
            HSUtil.setEnabled(session, true);
            // The server link made on floor points at this entry through HSVALUE, and describe
            // reads the address back through that link.
            CoreNode entry = session.getExpectedNode("/trees/config/serverlist").createNewChild("child1");
            entry.getChild("address").setValueString("127.0.0.1:9443");
            // The operator group engineers has olga as its member and viewer as its role. The
            // security set and the popup action both refer to this group.
            CoreNode role = session.getExpectedNode("/defs/core/roles/role").clone(session.getExpectedNode(Operator.DBPATH_ROLES), "viewer");
            CoreNode operator = session.getExpectedNode("/defs/core/operatorlist/operator")
                    .clone(session.getExpectedNode(Operator.DBPATH_OPERATORLIST), "olga");
            operator.setAttribute(CoreNode.KEY, "olga");
            operator.getChild("password").setValueString(CJIO.encrypt("Birch-52", true));
            CoreNode group = session.getExpectedNode(Operator.DBPATH_OPERATOR_GROUPS).createNewChild("engineers");
            group.getChild("members").createNewChild().setCoreNodeAttribute(CoreNode.TARGET, operator);
            group.getChild("roles").createNewChild().setCoreNodeAttribute(CoreNode.TARGET, role);

            // Cloned under $geo/site as floor1, which is LOCATION.
            CoreNode floor = session.getExpectedNode("/defs/core/new_area").clone(session.getExpectedNode("$geo/site"), "floor1");
            floor.setDisplayName("Floor 1");
            schedules(session, floor);
            CoreNode office = session.getExpectedNode("/defs/core/groups/schedulegroup").clone(ScheduleUtility.getScheduleGroupsBase(session), "office");
            CoreReferenceNode.createReferenceNode(office.getChild(RefName.SCHED_GROUP_MEMBERS), floor, "member");
            // describe shows this as "security engineers viewer": the set's group, then its only
            // role.
            SecurityUtility.addNewSetForOperatorOrGroup(floor, group, role);
            session.getExpectedNode("/defs/core/new_serv").clone(floor, "child1").setCoreNodeAttribute(CoreNode.HSVALUE, entry);

            CoreNode notes = EventConfigManager.getOrCreateEventNotes(floor);
            CoreNode prefix = session.getExpectedNode("/defs/core/notes/message_prefix").clone(notes);
            prefix.getChild(RefName.EVENT_NOTE_PREFIX).setValueString("Floor 1:");
            prefix.getChild(RefName.USE_LIMIT_TO_TYPES).setValueString("true");
            // The type limit is stored as a TARGET attribute string, not a node reference; limits
            // reads it back with getAttribute as "type:#eventcategories/unknown".
            prefix.getChild(RefName.LIMIT_TO_TYPES).createNewChild().setAttribute(CoreNode.TARGET, "#eventcategories/unknown");
            CoreNode detail = session.getExpectedNode("/defs/core/notes/message_detail").clone(notes);
            detail.getChild(RefName.EVENT_NOTE_ALARM).setValueString("call the caretaker");
            detail.getChild(RefName.EVENT_NOTE_RETURN).setValueString("all clear");
            detail.getChild(RefName.USE_LIMIT_TO_SOURCES).setValueString("true");
            // Sources are plain values, so limits gives "source:zone_temp".
            detail.getChild(RefName.LIMIT_TO_SOURCES).createNewChild().setValueString("zone_temp");

            CoreNode actions = EventConfigManager.getOrCreateEventNotifications(floor);
            CoreNode write = session.getExpectedNode("#notificationclones/filewritera").clone(actions, actions.makeUniqueRefName("filewritera"));
            write.getChild("parameters").getChild("filename").setValueString("floor1.txt");
            CoreNode popup = session.getExpectedNode("#notificationclones/popupra").clone(actions, actions.makeUniqueRefName("popupra"));
            CoreNode to = popup.getChild("parameters").getChild("to").createNewChild();
            to.getChild("user_group").setCoreNodeAttribute(CoreNode.TARGET, group);
            to.getChild("must_notify").setValueString("true");
            session.commit();

            new ReportCoreInstanceCreator().createReportInstance(floor, new ReportDefinition("changes", "changes", "Floor changes", null, null));

            // Nothing from here on goes under floor, so describe lists none of it; these are the
            // system-wide kinds.
            CoreNode bacnet = session.getExpectedNode(RefName.EVENT_TEMPLATES_BACNET);
            CoreNode fan = session.getExpectedNode("/defs/core/eventTemplate/bacnet/template").clone(bacnet, "fan");
            fan.setAttribute(CoreNode.KEY, "fan");
            fan.evalAndSet("faultshort", "fan fault");
            // The old-style template sets "faultshort", while the new-style one sets "alarmtext".
            CoreNode pump = session.getExpectedNode("/defs/core/eventTemplate/bacnet/new_template").clone(bacnet, "pump");
            pump.setAttribute(CoreNode.KEY, "pump");
            pump.evalAndSet("alarmtext", "pump stopped");

            // The next free user-definable tree becomes the custom view "Airflow", with one
            // AIRFLOW rule.
            CoreNode view = TreeType.getNextAvailableUserDefinableSourceTree(session);
            new ProxySourceTree().createViewAttributes(view, view.getTreeType(), "Airflow");
            new RuleManager(view).saveRulesForTree(Collections.singletonList(new Rule(RuleType.AIRFLOW, "vav_parent", "vav_child")));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** A calendar (holidays: Christmas), which calendar schedules name. */
    public static void addCalendar(CoreDataSession session) throws Exception
    {
        // Schedules call this first, since the calendar schedule names "holidays".
        CoreNode holidays = session.getExpectedNode("/trees/config/calendars").createChild(NodeType.toNodeType("NODE"), "holidays");
        // A field of 0 means "any". Here year 0 makes the date every 25 December, and the calendar
        // describes as "holidays 1 dates". Likewise (0, 3, 0, 5) below describes as "Fri * Mar *".
        holidays.createChild(NodeType.toNodeType("DATE"), "christmas").setValueString(new CJDateContent(0, 12, 25, 0).toString());
    }

    /** One schedule of each kind, occupied on its days from 08:00, as the schedules page adds them. */
    private static void schedules(CoreDataSession session, CoreNode floor) throws Exception
    {
        // The calendar has to exist before setCalendar("holidays") further down.
        addCalendar(session);
        CJDateContent start = new CJDateContent(2030, 1, 1, 0);
        CJDateContent end = new CJDateContent(2030, 6, 30, 0);
        ScheduleCategory occupancy = new ScheduleCategory(session, ScheduleCategory.OCCUPANCY.toString());
        CoreNode schedules = ScheduleUtility.getSchedulesNode(floor, true);
        // Every kind gets the same single transition, occupied at 8:00, which gives the "from
        // 8:0:0:0 occupied" ending on each schedule line of KINDS.
        for (String kind : new String[]{"weekly", "range", "wildcard", "list", "cont", "calendar", "datedweekly"})
        {
            CoreScheduleNode schedule = (CoreScheduleNode) session.getExpectedNode("/defs/core/scheduleclones/" + kind).clone(schedules, kind);
            schedule.setCoreNodeAttribute(CoreNode.DEFINITION, occupancy.getBaseNode());
            // describe prints the reference name of this allowed value's node, which is "occupied"
            // in KINDS.
            schedule.insertTransitionNode(occupancy.getAllowedValueNode("true"), new CJTimeContent(8, 0, 0, 0));
        }
        ((CoreScheduleWeeklyNode) schedules.getChild("weekly")).setBitString("01010100");
        ((CoreScheduleRangeNode) schedules.getChild("range")).setStartDate(start);
        ((CoreScheduleRangeNode) schedules.getChild("range")).setEndDate(end);
        ((CoreScheduleWildcardNode) schedules.getChild("wildcard")).setWildcard(new CJDateContent(0, 3, 0, 5), 2);
        ((CoreScheduleListNode) schedules.getChild("list")).setDates(new CJDateContent[]{start, end});
        CoreScheduleContNode cont = (CoreScheduleContNode) schedules.getChild("cont");
        cont.setStartDate(start);
        cont.setEndDate(end);
        cont.setStartTime(new CJTimeContent(7, 0, 0, 0));
        cont.setEndTime(new CJTimeContent(19, 0, 0, 0));
        ((CoreScheduleCalendarNode) schedules.getChild("calendar")).setCalendar("holidays");
        CoreScheduleDatedWeeklyNode datedWeekly = (CoreScheduleDatedWeeklyNode) schedules.getChild("datedweekly");
        datedWeekly.setBitString("00000011");
        datedWeekly.setStartDate(start);
        datedWeekly.setEndDate(end);
    }

    /**
     * Each kind at the location, one a line: the schedules with what their kind holds and their
     * transitions, the schedule groups it is in, the security sets, the server links, the alarm
     * notes and actions, and the reports with their definitions.
     */
    public static List<String> describe(CoreDataSession session, String path) throws Exception
    {
        CoreNode floor = session.getExpectedNode(path);
        List<String> lines = new ArrayList<String>();
        for (CoreNode schedule : floor.getChild(RefName.SCHEDULES).getSortedChildren())
            if (schedule instanceof CoreScheduleNode)
            {
                // Only the first transition is described; each schedule made here has exactly one.
                CoreNode transition = (CoreNode) ((CoreScheduleNode) schedule).getTransitionNodes().get(0);
                lines.add(NodeType.toString(schedule.getNodeType()) + " " + scheduleData((CoreScheduleNode) schedule) + " from "
                        + transition.getValueString() + " " + transition.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName());
            }
        // The cast is needed because the groups come back as Object.
        for (Object group : ScheduleUtility.getGroupsContainingNode(floor))
            lines.add("group " + ((CoreNode) group).getReferenceName());
        for (CoreNode set : floor.getChild(RefName.SECURITY).getChild("sets").getChildren())
            lines.add("security " + set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET).getReferenceName() + " "
                    + set.getChild("roles").getOnlyChild().getCoreNodeAttribute(CoreNode.TARGET).getReferenceName());
        for (CoreNode link : floor.getChildrenByType(NodeType.toNodeType("HS-SERVER-LINK")))
            lines.add("server link " + link.getCoreNodeAttribute(CoreNode.HSVALUE).getChild("address").getValueString());
        // Notes and actions are sorted so their lines come in a fixed order, matching KINDS. A
        // note with a prefix prints the prefix; otherwise it prints its alarm and return texts
        // joined by "/", as in "call the caretaker/all clear".
        for (CoreNode note : CoreNode.sort(floor.getChild(RefName.EVENT_NOTES).getChildren()))
            lines.add(NodeType.toString(note.getNodeType()) + " " + limits(note) + " "
                    + (note.hasChild(RefName.EVENT_NOTE_PREFIX) ? note.getChild(RefName.EVENT_NOTE_PREFIX).getValueString()
                    : note.getChild(RefName.EVENT_NOTE_ALARM).getValueString() + "/" + note.getChild(RefName.EVENT_NOTE_RETURN).getValueString()));
        for (CoreNode action : CoreNode.sort(floor.getChild(RefName.NOTIFICATIONS).getChildren()))
        {
            CoreNode parameters = action.getChild("parameters");
            // The popup action prints its group and must_notify ("PopupRA - engineers true"). Any
            // other action prints its filename ("FileWriteRA - floor1.txt").
            lines.add(action.getAttribute(CoreNode.KEY) + " " + limits(action) + " "
                    + (parameters.hasChild("to") ? parameters.getChild("to").getOnlyChild().getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET).getReferenceName()
                    + " " + parameters.getChild("to").getOnlyChild().getChild("must_notify").getValueString()
                    : parameters.getChild("filename").getValueString()));
        }
        for (CoreNode report : floor.getChild(RefName.REPORTS).getChildren())
            lines.add(NodeType.toString(report.getNodeType()) + " " + report.getDisplayName() + " of "
                    + NodeType.toString(report.getCoreNodeAttribute(CoreNode.DEFINITION).getNodeType()) + " "
                    + report.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName());
        return lines;
    }

    private static String scheduleData(CoreScheduleNode schedule) throws Exception
    {
        if (schedule instanceof CoreScheduleWeeklyNode)
            return ((CoreScheduleWeeklyNode) schedule).getBitString();
        if (schedule instanceof CoreScheduleRangeNode)
            return ((CoreScheduleRangeNode) schedule).getStartDate() + " - " + ((CoreScheduleRangeNode) schedule).getEndDate();
        if (schedule instanceof CoreScheduleWildcardNode)
            return ((CoreScheduleWildcardNode) schedule).getDate() + " week " + ((CoreScheduleWildcardNode) schedule).getWeekOfMonth();
        if (schedule instanceof CoreScheduleListNode)
            return String.valueOf(((CoreScheduleListNode) schedule).getDates().size()) + " dates";
        if (schedule instanceof CoreScheduleContNode)
            return ((CoreScheduleContNode) schedule).getStartDate() + " " + ((CoreScheduleContNode) schedule).getStartTime()
                    + " - " + ((CoreScheduleContNode) schedule).getEndDate() + " " + ((CoreScheduleContNode) schedule).getEndTime();
        // The date count comes from the named calendar, so it is 1 for holidays.
        if (schedule instanceof CoreScheduleCalendarNode)
            return ((CoreScheduleCalendarNode) schedule).getCalendar() + " " + ((CoreScheduleCalendarNode) schedule).getDates().size() + " dates";
        // Any other kind is taken to be dated weekly; a schedule of a further kind would fail this
        // cast.
        CoreScheduleDatedWeeklyNode datedWeekly = (CoreScheduleDatedWeeklyNode) schedule;
        return datedWeekly.getBitString() + " " + datedWeekly.getStartDate() + " - " + datedWeekly.getEndDate();
    }

    private static String limits(CoreNode note) throws Exception
    {
        StringBuilder limits = new StringBuilder();
        if (note.getChild(RefName.USE_LIMIT_TO_TYPES).getBooleanAttribute(CoreNode.VALUE))
            for (CoreNode type : note.getChild(RefName.LIMIT_TO_TYPES).getChildren())
                limits.append("type:").append(type.getAttribute(CoreNode.TARGET));
        if (note.getChild(RefName.USE_LIMIT_TO_SOURCES).getBooleanAttribute(CoreNode.VALUE))
            for (CoreNode source : note.getChild(RefName.LIMIT_TO_SOURCES).getChildren())
                limits.append("source:").append(source.getValueString());
        // "-" when neither limit is switched on, as for both actions.
        return limits.length() == 0 ? "-" : limits.toString();
    }
}
