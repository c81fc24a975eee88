package com.callazo.green.common.foundation.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.KeyStroke;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryResourceInformationLookupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsTheLanguageSubdirectoryOnly() throws Exception {
        File root = folder.getRoot();
        File french = new File(root, "fr/menus");
        french.mkdirs();
        new File(root, "de").mkdirs();
        // Open.PNG sits one directory below fr and is stored under the lower-case key open.png.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(french, "Open.PNG"));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(root, "de/close.png"));
        Files.write(new File(french, "keys.xml").toPath(), ("<resource type=\"accelerators\">"
            + "<accelerator resource-key=\"menu.open\" character=\"O\" control=\"true\"/>"
            + "<accelerator resource-key=\"menu.save\" character=\"S\" control=\"true\" shift=\"TRUE\"/>"
            + "</resource>").getBytes(StandardCharsets.UTF_8));
        DirectoryResourceInformation information = new DirectoryResourceInformation(root);

        HashMap<String, Object> map = new HashMap<String, Object>();
        // fr_CA loads the fr directory, and de is not loaded.
        information.load(Locale.CANADA_FRENCH, map);

        assertEquals(4, ((BufferedImage) map.get("open.png")).getWidth());
        assertFalse(map.containsKey("close.png"));
        // Character O with control="true" gives VK_O with the control mask.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), map.get("menu.open"));
        // Only the exact lowercase "true" sets a modifier.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), map.get("menu.save"));
        // Two instances over the same root are equal.
        assertTrue(information.equals((ResourceInformation) new DirectoryResourceInformation(root)));

        HashMap<String, Object> italian = new HashMap<String, Object>();
        // With no it directory, nothing is loaded and no exception is thrown.
        information.load(Locale.ITALIAN, italian);
        assertTrue(italian.isEmpty());
        assertNull(italian.get("open.png"));
    }
}
