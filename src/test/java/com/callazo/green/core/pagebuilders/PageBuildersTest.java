package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Page builders on an HSQLDB system: the lvl5 properties page of a control program whose block
 * names an alternate microblock page kept in the .equipment file (extracted and turned to the
 * static include by DriverJSPFilter), and a graphics page added to an area's action set and read
 * back from the database.
 */
public class PageBuildersTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("pagesys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "pagesys");
        CoreDatabaseServer.openForServer();
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void propertiesPageOfAControlProgram() throws Exception
    {
        File equipment = new File(Core.getSystemDirectory(), "programs/ahu.equipment");
        equipment.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment)))
        {
            zip.putNextEntry(new ZipEntry("ahu.fan.jsp"));
            zip.write("<%@ include file=\"/_common/lvl5/includes/properties_include.jsp\" %>\r\nfan speed\r\n".getBytes("UTF-8"));
        }
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode gcp = session.getExpectedNode("/tmp").createChild(NodeType.toNodeType("NODE"), "ahu");
            CoreNode fan = gcp.createChild(NodeType.toNodeType("NODE"), "blocks").createChild(NodeType.toNodeType("NODE"), "fan");
            fan.createChild(NodeType.toNodeType("NODE"), "text").setAttribute(CoreNode.TEXT, "^#fan");
            gcp.createChild(NodeType.toNodeType("NODE"), "display").createChild(NodeType.toNodeType("REFERENCE"), "r1")
                    .setAttribute(CoreNode.TARGET, "~gcp/blocks/fan");

            String page = new PropertyPageBuilder_lvl5().generatePage(gcp, "ahu");
            assertTrue(page, page.startsWith("<%@ include file=\"/_common/lvl5/includes/properties_header.jsp\" %>"));
            assertTrue(page, page.contains("<%@ include file=\"ahu.fan.jsp\" %>"));
            assertTrue(page, page.contains("mbRenderer0(\"fan\",0, 0);"));
        }
        finally
        {
            session.close();
        }
        String block = new String(Files.readAllBytes(new File(Core.getSystemDirectory(), "properties/lvl5/ahu.fan.jsp").toPath()), "UTF-8");
        assertEquals("<%@ include file=\"/_common/lvl5/includes/static_properties_include.jsp\" %>\r\nfan speed\r\n", block);
    }

    @Test
    public void graphicsPageInAnAreasActionSet() throws Exception
    {
        File jsp = new File(Core.getSystemDirectory(), "views/plan.jsp");
        jsp.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(jsp))
        {
            out.write("<html><body>plan</body></html>");
        }
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode area = session.getExpectedNode("/defs/core/new_area").clone(session.getExpectedNode("$geo/site"), "floor1");
            ActionSetFileManager manager = new ActionSetFileManager(area);
            manager.add(jsp);
            manager.save();
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open();
        try
        {
            ActionSetFileManager manager = new ActionSetFileManager(session.getExpectedNode("$geo/site/floor1"));
            List actions = manager.getFilteredActionInfo(ActionSetFileInfo.TYPE_JSP, "lvl5", "graphics", null);
            assertEquals(1, actions.size());
            ActionInfo plan = (ActionInfo) actions.get(0);
            assertEquals("plan", plan.getActionInstance());
            assertEquals("Plan", plan.getDisplayName());
            assertEquals(jsp, manager.findFileInfo(jsp).getFile());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void anActionInfoStillUnsetIsNotEqualToAFullOne()
    {
        ActionInfo full = new ServletActionInfo("graphics", "area", "plan", "main", "plan.jsp", false, "lvl5");
        ActionInfo unset = new ServletActionInfo();
        unset.setBaseUrl("plan.jsp");
        unset.addUiType("lvl5");
        assertFalse(unset.equals(full));
        assertFalse(full.equals(unset));
        assertTrue(full.equals(new ServletActionInfo("graphics", "area", "plan", "main", "plan.jsp", false, "lvl5")));
    }
}
