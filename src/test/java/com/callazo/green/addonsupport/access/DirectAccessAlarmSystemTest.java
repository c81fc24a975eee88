package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategories;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmListener;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.addonsupport.alarmmanager.AlarmView;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.modulesupport.inject.CJInjector;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An add-on's way into a system database (HSQLDB): a root connection from the DirectAccess
 * implementation, the connection's alarm manager, alarms listed by a filter, the location of an
 * alarm walked to a node whose value is read and written. The licence and permission gates of
 * DirectAccess.getDirectAccess and AlarmManager.getAlarmManager stay in force: the test starts behind
 * them, with the lookups those entries make.
 */
public class DirectAccessAlarmSystemTest {
    /**
     * Captured once in openSystem. All tests share that one system, and what one test writes
     * (values, acknowledged, closed or added alarms, a deleted operator) is seen by those run
     * after it.
     */
    private static long floorDbid;
    private static long aliceDbid;
    private static long geoDbid;

    @BeforeClass
    public static void openSystem() throws Exception {
        // The test installs must exist before a system can be created.
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("addonsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // Must be set before openForServer, which opens the system named here.
        CJProduct.setProperty("system_directory", "addonsys");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        long siteDbid;
        try {
            CoreNode site = session.getExpectedNode("$geo/site");
            CoreNode floor = site.createChild(NodeType.toNodeType("AREA"), "floor1");
            // the floor's values may be changed by operators with privilege 200 (the root operator
            // has every privilege); nothing at the site names an edit privilege
            floor.setAttribute(CoreNode.PRIV_EDIT, "200");
            floor.createChild(NodeType.toNodeType("STRING"), "note").setValueString("first floor");
            // An INTEGER node starting at "20". alarmToLocationToNodeValue checks that a word is
            // refused and that "21" is taken.
            floor.createChild(NodeType.toNodeType("INTEGER"), "setpoint").setValueString("20");
            // A site value that alarmToLocationToNodeValue expects even the root connection to be
            // refused writing.
            site.createChild(NodeType.toNodeType("STRING"), "label").setValueString("main site");
            // an alarm category configured with a name of its own
            session.getExpectedNode("#eventcategories").createNewChild("system_info").setDisplayName("Information");
            CoreNode alice = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), "alice");
            // The KEY is the name Operator.getOperator and getOperatorNode find the operator by.
            alice.setAttribute(CoreNode.KEY, "alice");
            session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), "bob")
                    .setAttribute(CoreNode.KEY, "bob");
            session.commit();
            // Read after the commit, together with the other dbids, for use by addAlarm and
            // fanRecord.
            geoDbid = session.getExpectedNode("$geo").getDbid();
            siteDbid = site.getDbid();
            floorDbid = floor.getDbid();
            aliceDbid = alice.getDbid();
        } finally {
            session.close();
        }
        // Initialized after the nodes are committed and before any record is added.
        CoreEventRecordManager.initialize();
        // a system error at the floor and a critical one at the site, as the event manager logs them
        addAlarm("system_error", false, floorDbid, new long[]{geoDbid, siteDbid, floorDbid});
        addAlarm("system_critical_error", true, siteDbid, new long[]{geoDbid, siteDbid});
    }

    /**
     * A core record that needs acknowledging. Its short text "<category> here" is the suffix
     * list() keeps. Unused level slots stay 0. More levels than MAX_LEVELS makes arraycopy throw.
     */
    private static void addAlarm(String category, boolean critical, long location, long[] levels) throws Exception {
        CoreEventRecord record = new CoreEventRecord();
        record.setGenerationTime(new Date(CJIO.currentTimeMillis()));
        record.setReceiptTime(record.getGenerationTime());
        record.setRecordType(CoreEventRecord.TYPE_CORE);
        record.setEventType(-1);
        record.setFromState(0);
        record.setToState(1);
        record.setMessageText("");
        record.setShortText(category + " here");
        record.setLongText("");
        record.setCategory(category);
        record.setCritical(critical);
        record.setAckRequired(true);
        record.setEquipmentDbid(location);
        // the location's ancestry from the tree's root, in the record's MAX_LEVELS slots
        long[] slots = new long[CoreEventRecord.MAX_LEVELS];
        System.arraycopy(levels, 0, slots, 0, levels.length);
        record.setLevels(slots);
        CoreEventRecordManager.addRecord(record);
    }

    @AfterClass
    public static void closeSystem() {
        // Closed only if open, so that a failed openSystem does not throw again here.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    /**
     * Each call makes a new DirectAccess.
     */
    private static SystemConnection rootConnection() {
        // what DirectAccess.getDirectAccess() does once its licence check has passed
        return ((IDirectAccessFactory) CJInjector.create("IDirectAccessFactoryImpl")).newDirectAccess().getRootSystemConnection();
    }

    private static AlarmManager alarmManager(SystemConnection connection) {
        // what AlarmManager.getAlarmManager(connection) does once its permission check has passed
        return ApplicationContextFactory.getBean(AlarmManager.class, "alarmManager", connection);
    }

    /**
     * The alarms this test logged (not the system errors of the event manager a test starts).
     */
    private static List<Alarm> list(Iterator<Alarm> alarms) {
        // Also drops the fan and module alarms' siblings from other sources. Order is the
        // iterator's.
        List<Alarm> list = new ArrayList<Alarm>();
        while (alarms.hasNext()) {
            Alarm alarm = alarms.next();
            if (alarm.getShortText().endsWith(" here"))
                list.add(alarm);
        }
        return list;
    }

    @Test
    public void alarmToLocationToNodeValue() throws Exception {
        AlarmManager manager = alarmManager(rootConnection());
        // Only the floor alarm has the SYSTEM_ERROR category.
        List<Alarm> errors = list(manager.getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_ERROR).create()));
        assertEquals(1, errors.size());
        Alarm alarm = errors.get(0);
        assertEquals("system_error here", alarm.getShortText());
        // no category node for system errors in this system: the category is named by its reference name
        assertEquals("system_error", alarm.getCategory().getCategoryName());
        assertEquals("Information", AlarmCategories.SYSTEM_INFO.getCategoryName());
        // categories() is keyed by reference name.
        assertEquals(AlarmCategories.SYSTEM_INFO, manager.categories().get("system_info"));

        Location floor = alarm.getLocation();
        Location site = floor.getParent();
        assertEquals("floor1", floor.getReferenceName());
        assertEquals("site", floor.getParent().getReferenceName());
        // The site is the top location: the geographic root above it is no location.
        assertNull(floor.getParent().getParent());

        // a path from any node walks the trees; the node found resolves to its location
        assertEquals(site, floor.toNode().evalToNode("$geo/site").resolveToLocation(null));
        Node note = floor.toNode().evalToNode("note");
        assertEquals("first floor", note.getValue());
        note.setValue("ground floor");
        // A new core session sees the write, so setValue stores it in the database.
        CoreDataSession session = CoreDataSession.open();
        try {
            assertEquals("ground floor", session.getExpectedNode("$geo/site/floor1/note").getValueString());
        } finally {
            session.close();
        }

        Node setpoint = floor.toNode().evalToNode("setpoint");
        try {
            setpoint.setValue("warm");
            fail("an integer took a word");
        } catch (InvalidValueException expected) {
            assertFalse(expected.getErrors().isEmpty());
        }
        // A refused value leaves the old one in place.
        assertEquals("20", setpoint.getValue());
        setpoint.setValue("21");
        // eval gives the value as a string.
        assertEquals("21", floor.toNode().eval("setpoint"));
        try {
            site.toNode().evalToNode("label").setValue("other site");
            fail("a value without an edit privilege was changed");
        } catch (WritePrivilegeException expected) {
        }

        // at the site: both alarms, newest first; at the floor: the floor's only
        List<Alarm> atSite = list(manager.getAlarmsReversed(AlarmFilterFactory.newInstance().at(site).create()));
        assertEquals(2, atSite.size());
        assertEquals("system_critical_error here", atSite.get(0).getShortText());
        assertEquals(1, list(manager.getAlarms(AlarmFilterFactory.newInstance().at(floor).create())).size());
        // Only the site alarm was logged critical.
        List<Alarm> critical = list(manager.getAlarms(AlarmFilterFactory.newInstance().isCritical(true).create()));
        assertEquals(1, critical.size());
        assertEquals(AlarmCategories.SYSTEM_CRITICAL_ERROR, critical.get(0).getCategory());
    }

    @Test
    public void acknowledgedThroughTheEventManager() throws Exception {
        AlarmManager manager = alarmManager(rootConnection());
        Alarm alarm = list(manager.getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_ERROR).create())).get(0);
        // While the event manager service is not running, acknowledging throws.
        try {
            alarm.doAcknowledge();
            fail("an alarm was acknowledged without the event manager");
        } catch (SystemRuntimeException expected) {
        }
        // the service as the server's runmodes start it
        final List<String> heard = new ArrayList<String>();
        AlarmListener listener = new AlarmListener() {
            public void handleAlarm(Alarm alarm, Reason reason) {
                if (alarm.getShortText().endsWith(" here"))
                    heard.add(reason + " " + alarm.getShortText());
            }
        };
        // Registered before the service starts, so the acknowledgement's notifications are heard.
        manager.registerListener(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_ERROR).create(), listener);
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        try {
            alarm.doAcknowledge();
        } finally {
            // Stopped in finally so later tests find the service stopped and start it themselves.
            RunmodeItems.stopService("service.eventmanager");
            manager.unregisterListener(listener);
        }
        // nothing more to wait for: the acknowledgement closes the alarm
        assertEquals("[ACKNOWLEDGED system_error here, CLOSED system_error here]", heard.toString());
        // refresh reads the alarm's current state.
        Alarm acknowledged = manager.refresh(alarm);
        assertTrue(acknowledged.isAcknowledged());
        // Through the root connection, the acknowledging operator shows as "[system]".
        assertEquals("[system]", acknowledged.getAcknowledgingOperator().toString());
    }

    /**
     * A BACnet alarm from device 9, object 1, that expects a return. toState 0 is the return,
     * coming from 2; any other toState comes from 0. It is filed only under the geographic root,
     * so it is not at the site or the floor.
     */
    private static CoreEventRecord fanRecord(int toState) {
        CoreEventRecord record = new CoreEventRecord();
        record.setGenerationTime(new Date(CJIO.currentTimeMillis()));
        record.setReceiptTime(record.getGenerationTime());
        record.setRecordType(CoreEventRecord.TYPE_BACNET);
        record.setDevice(9);
        record.setObject(1);
        record.setFromState(toState == 0 ? 2 : 0);
        record.setToState(toState);
        record.setShortText("fan here");
        record.setLongText("");
        record.setCategory("unknown");
        record.setReturnExpected(true);
        long[] levels = new long[CoreEventRecord.MAX_LEVELS];
        levels[0] = geoDbid;
        record.setLevels(levels);
        return record;
    }

    @Test
    public void forcedToNormalByAnOperator() throws Exception {
        // a field alarm that waits for its return to normal
        CoreEventRecordManager.addRecord(fanRecord(2));
        AlarmManager manager = alarmManager(rootConnection());
        // Category "unknown" maps to AlarmCategories.UNKNOWN. Only this test adds it, so get(0) is
        // the fan alarm.
        Alarm alarm = list(manager.getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.UNKNOWN).create())).get(0);
        assertTrue(alarm.canForceToNormal());
        assertFalse(alarm.isForcedToNormal());
        // the return the event manager records when bob forces it to normal: the same source's
        // record to normal, generated by bob, which ends the incident
        CoreEventRecord forced = fanRecord(0);
        CoreDataSession session = CoreDataSession.open();
        try {
            forced.setGenerationOperatorDbid(Operator.getOperatorNode(session, "bob").getDbid());
        } finally {
            session.close();
        }
        CoreEventRecordManager.addRecord(forced);

        Alarm returned = manager.refresh(alarm);
        assertTrue(returned.isReturnedToNormal());
        assertFalse(returned.canForceToNormal());
        assertTrue(returned.isForcedToNormal());
        assertEquals("bob", returned.getForcedToNormalOperator().toString());
        // The group holds the alarm and its return record.
        assertEquals(2, returned.getIncidentGroup().getAlarms().size());
        assertTrue(returned.getIncidentGroup().getReturnToNormalAlarm().isForcedToNormal());

        // the closed alarm deleted through the event manager is gone
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        try {
            // Deleting, like acknowledging, needs the service running.
            returned.doDelete();
        } finally {
            RunmodeItems.stopService("service.eventmanager");
        }
        try {
            manager.lookup(returned.getLookupString());
            fail("a deleted alarm was found");
        } catch (UnresolvableException expected) {
        }
    }

    @Test
    public void unresolvablePathsAndLookups() throws Exception {
        SystemConnection connection = rootConnection();
        AlarmManager manager = alarmManager(connection);
        Alarm alarm = list(manager.getAlarms(AlarmFilterFactory.newInstance().create())).get(0);
        try {
            alarm.getLocation().toNode().evalToNode("no/such/node");
            fail("a path to nothing gave a node");
        } catch (NodeNotFoundException expected) {
        }
        try {
            // Lookup strings are record ids. A missing one throws rather than returning null.
            manager.lookup("999999");
            fail("a missing alarm was found");
        } catch (UnresolvableException expected) {
        }
        // An alarm's own lookup string finds an equal alarm.
        assertEquals(alarm, manager.lookup(alarm.getLookupString()));
    }

    @Test
    public void acknowledgingOperatorGone() throws Exception {
        AlarmManager manager = alarmManager(rootConnection());
        Alarm alarm = list(manager.getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_CRITICAL_ERROR).create())).get(0);
        // Acknowledged directly at the record manager as alice, whose operator node is then
        // deleted.
        CoreEventRecordManager.ackRecord(Long.parseLong(alarm.getLookupString()), aliceDbid);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try {
            session.getExpectedNode(aliceDbid).delete();
            session.commit();
        } finally {
            session.close();
        }
        Alarm acked = manager.refresh(alarm);
        // An acknowledged alarm cannot be acknowledged again, even with its acknowledger gone.
        assertFalse(acked.canAcknowledge());
        try {
            acked.getAcknowledgingOperator();
            fail("an operator that is gone was given");
        } catch (MissingOperatorException expected) {
        }
    }

    @Test
    public void viewPagesThroughTheAlarms() throws Exception {
        AlarmManager manager = alarmManager(rootConnection());
        // the two alarms at the site (the event manager files its own under the geographic root)
        Location site = list(manager.getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_ERROR).create()))
                .get(0).getLocation().getParent();
        AlarmView view = manager.createView(AlarmFilterFactory.newInstance().at(site)
                .include(AlarmCategories.SYSTEM_ERROR, AlarmCategories.SYSTEM_CRITICAL_ERROR).create());
        final List<List<Alarm>> seen = new ArrayList<List<Alarm>>();
        view.addListener(new AlarmView.AlarmViewListener() {
            public void viewChanged(List<Alarm> newViewContent) {
                seen.add(newViewContent);
            }
        });
        // One alarm per page, so each move shows which alarm is at the position.
        view.setSize(1);
        assertEquals("system_critical_error here", view.getAlarmsInView().get(0).getShortText());
        // Moving 5 older with only two alarms in the view stops at the oldest.
        view.adjustPositionOlder(5);
        assertEquals("system_error here", view.getAlarmsInView().get(0).getShortText());
        // turned round, the same alarm stays in view; it is the oldest
        view.setOrientation(AlarmView.Orientation.OLDEST_TO_NEWEST);
        assertEquals("system_error here", view.getAlarmsInView().get(0).getShortText());
        view.setPositionToNewest();
        assertEquals("system_critical_error here", view.getAlarmsInView().get(0).getShortText());
        // A date before every alarm positions the view at the oldest.
        view.setPosition(new Date(0));
        assertEquals("system_error here", view.getAlarmsInView().get(0).getShortText());
        // One notification for each of setSize, adjustPositionOlder, setOrientation,
        // setPositionToNewest and setPosition. The last one holds the current content.
        assertEquals(5, seen.size());
        assertEquals(view.getAlarmsInView(), seen.get(4));
    }

    @Test
    public void listenerHearsOfAnAlarmItsFilterTakes() throws Exception {
        AlarmManager manager = alarmManager(rootConnection());
        final List<String> heard = new ArrayList<String>();
        AlarmListener listener = new AlarmListener() {
            public void handleAlarm(Alarm alarm, Reason reason) {
                heard.add(reason + " " + alarm.getShortText());
            }
        };
        final List<String> heardAtFloor = new ArrayList<String>();
        AlarmListener floorListener = new AlarmListener() {
            public void handleAlarm(Alarm alarm, Reason reason) {
                heardAtFloor.add(reason + " " + alarm.getShortText());
            }
        };
        Location floor = list(manager.getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_ERROR).create()))
                .get(0).getLocation();
        // Only SYSTEM_INFO alarms pass this filter, so module_alarm goes unheard.
        manager.registerListener(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_INFO).create(), listener);
        // Hears nothing, since both alarms below are filed under the geographic root, not at the
        // floor.
        manager.registerListener(AlarmFilterFactory.newInstance().at(floor).create(), floorListener);
        try {
            // a system alarm without a location is filed under the geographic root
            addAlarm("system_info", false, 0, new long[]{geoDbid});
            addAlarm("module_alarm", false, 0, new long[]{geoDbid});
        } finally {
            manager.unregisterListener(listener);
            manager.unregisterListener(floorListener);
        }
        // Added after unregistering, so it must not appear among what was heard.
        addAlarm("system_info", false, 0, new long[]{geoDbid});
        assertEquals("[ADDED system_info here]", heard.toString());
        assertEquals("[]", heardAtFloor.toString());
    }

    /**
     * A web request whose HTTP session holds the given user session (none for null).
     */
    private static HttpServletRequest request(final UserSession userSession) {
        // Answers only getAttribute(KEY_USERSESSION), with the user session. Every other call
        // returns null.
        final HttpSession httpSession = userSession == null ? null : (HttpSession) Proxy.newProxyInstance(
                DirectAccessAlarmSystemTest.class.getClassLoader(), new Class[]{HttpSession.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getAttribute") && UserSession.KEY_USERSESSION.equals(args[0]) ? userSession : null;
                    }
                });
        // getSession gives the proxy session, or null when there is none, and getRequestURI gives
        // a fixed path. Every other method returns null, so a method with a primitive return type
        // would throw NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(DirectAccessAlarmSystemTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getSession"))
                            return httpSession;
                        return method.getName().equals("getRequestURI") ? "/meters/report.jsp" : null;
                    }
                });
    }

    @Test
    public void requestOfAnOperatorWritesWithItsPrivileges() throws Exception {
        // A connection with bob's privileges, taken from the request's user session.
        SystemConnection bobs = ((IDirectAccessFactory) CJInjector.create("IDirectAccessFactoryImpl")).newDirectAccess()
                .getUserSystemConnection(request(new ServiceUserSession("web", Operator.getOperator("bob"))));
        Alarm alarm = list(alarmManager(bobs).getAlarms(AlarmFilterFactory.newInstance().include(AlarmCategories.SYSTEM_ERROR).create())).get(0);
        Node note = alarm.getLocation().toNode().evalToNode("note");
        try {
            // bob has no privilege 200
            note.setValue("bob was here");
            fail("an operator without the edit privilege changed a value");
        } catch (WritePrivilegeException expected) {
        }
    }

    /**
     * A request without an HTTP session, and so without an operator, is refused.
     */
    @Test(expected = InvalidConnectionRequestException.class)
    public void requestWithoutOperatorSessionIsRefused() throws Exception {
        ((IDirectAccessFactory) CJInjector.create("IDirectAccessFactoryImpl")).newDirectAccess().getUserSystemConnection(request(null));
    }
}
