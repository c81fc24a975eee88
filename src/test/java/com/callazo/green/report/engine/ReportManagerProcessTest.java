package com.callazo.green.report.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.common.RefName;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.core.database.AuditDB;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.jdom.xpath.XPath;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report query run by ReportManager on an HSQLDB system, for an operator at a location, its
 * results written through a SAX handler; malformed queries are refused; every request the schema
 * names resolves to a request class.
 */
public class ReportManagerProcessTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        // the shipped query schema, where ReportManager reads it in the install folder
        File schema = new File(CJProduct.xmlfilesDir, "schemas/report/query.xsd");
        schema.getParentFile().mkdirs();
        try (InputStream in = ReportManagerProcessTest.class.getResourceAsStream("/xmlfiles/schemas/report/query.xsd"))
        {
            Files.copy(in, schema.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CoreDatabaseServer.createSystem("reportsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "reportsys");
        CoreDatabaseServer.openForServer();

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), "rita");
            operator.setAttribute(CoreNode.KEY, "rita");
            operator.createChild(NodeType.toNodeType("STRING"), "password").setValueString(CJIO.encrypt("Report-42", true));
            session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("STRING"), "note").setValueString("north wing");
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    private static Document query(String xml) throws Exception
    {
        return new SAXBuilder().build(new StringReader(xml));
    }

    @Test
    public void gqlExpressionAtLocationForOperator() throws Exception
    {
        Document q = query("<query><tree>geographic</tree><get-gql-expression><select>"
                           + "<expression-set name='note'><expression>note</expression></expression-set>"
                           + "</select></get-gql-expression></query>");
        SAXHandler handler = new SAXHandler();
        ReportManager manager = new ReportManager();
        manager.process(q, Operator.getOperator("rita"), Collections.singletonList("$geo/site"), handler, null);

        Element eval = (Element)XPath.selectSingleNode(handler.getDocument(), "/result-list/gql-expression/eval[@name='note']");
        assertEquals("north wing", eval.getText());
        // the location the item cites is the site in the meta info's geographic tree
        String locRef = eval.getParentElement().getAttributeValue("loc-ref");
        assertNotNull(XPath.selectSingleNode(manager.getMetaInfo(), "/meta-info/tree[@rn='geographic']/area[@rn='site' and @loc='" + locRef + "']"));
    }

    /** The audit family: records of the audit database, the where clause's operator narrowing the query. */
    @Test
    public void auditRecordsOfOneOperatorAtLocation() throws Exception
    {
        AuditDB audit = CoreDatabaseServer.getAuditDB();
        audit.insertAuditLogRecord(new Date(1700000000000L), "rita", "/trees/geographic/site", "site", "Changed note", "note: north wing", "");
        audit.insertAuditLogRecord(new Date(1700000060000L), "bob", "/trees/geographic/site", "site", "Changed note", "note: south wing", "");
        audit.commit();

        Document q = query("<query><tree>geographic</tree><get-audit-record><select><field>operator-name</field><field>detail</field></select>"
                           + "<where><field-equals field='operator-name'>rita</field-equals></where></get-audit-record></query>");
        SAXHandler handler = new SAXHandler();
        new ReportManager().process(q, Operator.getOperator("rita"), Collections.singletonList("$geo/site"), handler, null);

        List records = XPath.selectNodes(handler.getDocument(), "/result-list/audit-record");
        assertEquals(1, records.size());
        assertEquals("note: north wing", ((Element)XPath.selectSingleNode(records.get(0), "*[@name='detail']")).getText());
    }

    /**
     * One audit query over a network location and then the site: the driver found under the
     * network location is kept there, but its records lie outside the site and stay out of the
     * site's part of the report.
     */
    @Test
    public void auditRecordsOfNetworkEquipmentStayWithTheirLocation() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode definition = session.getExpectedNode("/defs").createChild(NodeType.toNodeType("BACNET-DRIVER-DEFINITION"), "auditdrv");
            CoreNode driver = session.getExpectedNode("$net").createChild(NodeType.toNodeType("BACNET-NETWORK"), "north")
                                     .createChild(NodeType.toNodeType("BDRV"), "drv");
            driver.setAttribute(CoreNode.DEFINITION, definition.getFullPath());
            session.commit();
        }
        finally
        {
            session.close();
        }
        AuditDB audit = CoreDatabaseServer.getAuditDB();
        audit.insertAuditLogRecord(new Date(1700000120000L), "carl", "/trees/network/north/drv", "drv", "Changed driver", "drv: fan", "");
        audit.commit();

        Document q = query("<query><tree>network</tree><tree>geographic</tree><get-audit-record><select><field>detail</field></select>"
                           + "<where><field-equals field='operator-name'>carl</field-equals></where></get-audit-record></query>");
        SAXHandler handler = new SAXHandler();
        new ReportManager().process(q, Operator.getOperator("rita"), new ArrayList(Arrays.asList("$net/north", "$geo/site")), handler, null);

        List records = XPath.selectNodes(handler.getDocument(), "/result-list/audit-record");
        assertEquals(1, records.size());
    }

    /** The schedule family: the schedules kept on the location, through the schedule list subrequest. */
    @Test
    public void scheduleInstanceAtLocation() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode schedules = ScheduleUtility.getSchedulesNode(session.getExpectedNode("$geo/site"), true);
            CoreScheduleDateNode schedule = (CoreScheduleDateNode) schedules.createChild(NodeType.toNodeType("SCHEDULE-DATE"), "holiday");
            schedule.setAttribute(CoreNode.DEFINITION, RefName.SCHEDULE_CATEGORIES + "/occupancy");
            schedule.setDisplayName("Founders Day");
            schedule.createChild(NodeType.toNodeType("DATE"), "date");
            schedule.setDate(CJDateContent.fromCalendar(Calendar.getInstance()));
            session.commit();
        }
        finally
        {
            session.close();
        }

        Document q = query("<query><tree>geographic</tree><get-schedule-instance><select><field>schedule-list</field></select></get-schedule-instance></query>");
        SAXHandler handler = new SAXHandler();
        new ReportManager().process(q, Operator.getOperator("rita"), Collections.singletonList("$geo/site"), handler, null);

        Element description = (Element)XPath.selectSingleNode(handler.getDocument(),
                "/result-list/schedule-instance/list[@name='schedules']/list-item/*[@name='description']");
        assertEquals("Founders Day", description.getText());
    }

    /** A report the operator has cancelled ends through the feedback, without output or exception. */
    @Test
    public void cancelledReportEndsThroughTheFeedback() throws Exception
    {
        final boolean[] toldCancelled = {false};
        IndeterminateLongOperationInteractionInterface feedback = new IndeterminateLongOperationInteractionInterface()
        {
            public void reportProgress()
            {
            }

            public boolean hasCancelled()
            {
                return true;
            }

            public void operationHasBeenCanceled()
            {
                toldCancelled[0] = true;
            }
        };
        Document q = query("<query><tree>geographic</tree><get-gql-expression><select>"
                           + "<expression-set name='note'><expression>note</expression></expression-set>"
                           + "</select></get-gql-expression></query>");
        SAXHandler handler = new SAXHandler();
        new ReportManager().process(q, Operator.getOperator("rita"), Collections.singletonList("$geo/site"), handler, feedback);

        assertTrue(toldCancelled[0]);
        assertFalse(handler.getDocument().hasRootElement());
    }

    @Test
    public void queryFailingTheSchemaIsMalformed() throws Exception
    {
        assertMalformed("<query><get-gql-expression><select/></get-gql-expression></query>", "schema");
    }

    @Test
    public void unresolvedMustUnderstandTreeIsMalformed() throws Exception
    {
        assertMalformed("<query><tree>weather</tree><get-gql-expression><select/></get-gql-expression></query>", "weather");
    }

    /**
     * Every request the shipped schema allows is a class the engine loads by its element name: no
     * name fails to load (ClassNotFound), to instantiate or to cast, nor is it refused as a name.
     */
    @Test
    public void everySchemaRequestResolves() throws Exception
    {
        Document xsd = new SAXBuilder().build(ReportManagerProcessTest.class.getResource("/xmlfiles/schemas/report/query.xsd"));
        List names = XPath.selectNodes(xsd, "//*[local-name()='group' and @name='request']//*[local-name()='element']/@name");
        assertEquals(19, names.size());
        for (Iterator it = names.iterator(); it.hasNext();)
        {
            String name = ((Attribute)it.next()).getValue();
            Element elem = new Element(name).addContent(new Element("select"));
            try
            {
                RequestFactory.createRequest(elem);
            }
            catch (MalformedQueryException e)
            {
                // loaded and made, but its init wants more than an empty select (a where, a
                // protocol, the system's event categories)
                Throwable cause = e.getCause();
                assertFalse(name + ": " + cause, cause instanceof ReflectiveOperationException || cause instanceof ClassCastException
                                                 || cause instanceof IllegalArgumentException);
            }
        }
    }

    private static void assertMalformed(String xml, String expected) throws Exception
    {
        try
        {
            new ReportManager().process(query(xml), Operator.getOperator("rita"), Collections.singletonList("$geo/site"), new SAXHandler(), null);
            fail("processed " + xml);
        }
        catch (MalformedQueryException e)
        {
            assertTrue(e.getMessage(), (e.getMessage() + e.getCause()).contains(expected));
        }
    }
}
