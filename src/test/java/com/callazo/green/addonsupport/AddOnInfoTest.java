package com.callazo.green.addonsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The add-on info of an installed add-on, reached behind the licence check through the package's
 * own create(File); the public entry refuses on an unlicensed server.
 */
public class AddOnInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The test server has no Enterprise licence. The refusal's message names the missing package.
     */
    @Test
    public void unlicensedServerRefusesTheApi() {
        try {
            AddOnInfo.getAddOnInfo();
            fail("an unlicensed server gave out add-on info");
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().contains("Enterprise"));
        }
        assertFalse(LicensedFeatures.hasFeature(LicensedFeatures.FeaturePackage.Enterprise));
    }

    @Test
    public void infoOfAnInstalledAddOn() throws Exception {
        File module = folder.newFolder("meters");
        Files.write(new File(module, "info.xml").toPath(), ("<extension><display-name>Meter Reports</display-name>"
                + "<version>2.1</version><vendor>Acme</vendor><description>Reads meters</description></extension>")
                .getBytes(StandardCharsets.UTF_8));
        // create(File) skips the licence check. The add-on's name comes from the folder name,
        // "meters".
        AddOnInfo info = AddOnInfo.create(module);
        assertEquals("Meter Reports", info.getDisplayName());
        assertEquals("2.1", info.getVersionString());
        assertEquals("Acme", info.getVendorName());
        assertEquals("Reads meters", info.getDescription());
        assertEquals("meters", info.getName());
        // Relative URIs are prefixed with "/<name>/". Absolute ones are returned as given.
        assertEquals("/meters/report.jsp", ((AddOnInfoInternal) info).convertURI("report.jsp"));
        assertEquals("/other/x.jsp", ((AddOnInfoInternal) info).convertURI("/other/x.jsp"));
    }

    @Test
    public void dateStampLoggerStampsLinesButNotPrints() throws Exception {
        // The logs directory does not exist beforehand, so the logger creates it.
        File file = new File(folder.getRoot(), "logs/addon.log");
        FileLogger logger = new DateStampLogger(file);
        // print adds no stamp. The stamp comes from println, between "raw " and "stamped" on the
        // same line.
        logger.print("raw ");
        logger.println("stamped");
        // A throwable is written stamped as its toString.
        logger.println(new IllegalStateException("broken"));
        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.get(0), lines.get(0).matches("raw \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d stamped"));
        assertTrue(lines.get(1), lines.get(1).matches("\\d{4}-.* java.lang.IllegalStateException: broken"));
    }
}
