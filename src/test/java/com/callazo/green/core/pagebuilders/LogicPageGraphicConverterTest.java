package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.main.Core;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The logic page picture of a control program, drawn as the CMnet logic page builder has it drawn
 * (its -f command line does the same): the background from the .equipment file, a microblock symbol
 * from the microblock image jar named in xmlfiles/interop_microblocks.xml, and a wire, saved as PNG.
 */
public class LogicPageGraphicConverterTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("logicsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "logicsys");
        CoreDatabaseServer.openForServer();
        Files.write(new File(CJProduct.xmlfilesDir, "interop_microblocks.xml").toPath(),
                "<microblocks><ai file=\"ai.gif\"/></microblocks>".getBytes("UTF-8"));
        File lib = new File(CJProduct.webrootDir, "WEB-INF/lib");
        lib.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "interop_microblocks.jar"))))
        {
            zip.putNextEntry(new ZipEntry("ai.gif"));
            zip.write(gif(10, 10, 0xff0000));
        }
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void drawsBackgroundSymbolAndWire() throws Exception
    {
        File equipment = new File(Core.getSystemDirectory(), "programs/vav.equipment");
        equipment.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment)))
        {
            zip.putNextEntry(new ZipEntry("vav_logic.xml"));
            zip.write(("<logic><img src=\"vav_logic_background.gif\"/><symbol name=\"M$ai\" position-left=\"20\" position-top=\"30\"/>"
                    + "<wire type=\"analog\" direction=\"1\"><point x=\"30\" y=\"35\"/><point x=\"80\" y=\"60\"/></wire></logic>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("vav_logic_background.gif"));
            zip.write(gif(120, 90, 0x000040));
        }

        LogicPageGraphicConverter converter = new LogicPageGraphicConverter();
        File png = new File(Core.getSystemDirectory(), "logic/lvl5/vav.png");
        png.getParentFile().mkdirs();
        converter.saveImageAsFile(converter.drawLogicImage("vav.equipment"), png);

        BufferedImage image = ImageIO.read(png);
        assertEquals(120, image.getWidth());
        assertEquals(90, image.getHeight());
        assertEquals(0xff000040, image.getRGB(5, 5));      // background
        assertEquals(0xffff0000, image.getRGB(25, 35));    // the symbol
        assertNotEquals(0xff000040, image.getRGB(30, 50));    // the wire turns down at x=30 first
    }

    @Test
    public void drawsAPageWithoutBackgroundAtTheImgSize() throws Exception
    {
        File equipment = new File(Core.getSystemDirectory(), "programs/fcu.equipment");
        equipment.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment)))
        {
            zip.putNextEntry(new ZipEntry("fcu_logic.xml"));
            zip.write(("<logic><img width=\"150\" height=\"70\"/>"
                    + "<wire type=\"analog\" direction=\"1\"><point x=\"30\" y=\"35\"/><point x=\"80\" y=\"60\"/></wire></logic>").getBytes("UTF-8"));
        }

        BufferedImage image = new LogicPageGraphicConverter().drawLogicImage("fcu.equipment");
        assertEquals(150, image.getWidth());
        assertEquals(70, image.getHeight());
        assertNotEquals(0xff000000, image.getRGB(30, 50));    // the wire
    }

    private static byte[] gif(int width, int height, int rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }
}
