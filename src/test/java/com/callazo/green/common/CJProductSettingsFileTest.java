package com.callazo.green.common;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.*;

/**
 * The merged CJProduct: the server core's init reads its settings files from CJProduct.baseDir,
 * and without a licence it refuses.
 */
public class CJProductSettingsFileTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * CJProduct keeps this state in static fields that other tests in the same run share.
     */
    private File oldBaseDir;
    private CJProperties oldProperties, oldSecured;

    @Before
    public void pointBaseDirAtFolder()
    {
        oldBaseDir = CJProduct.baseDir;
        CJProduct.baseDir = tmp.getRoot();
        // a test run before this one may have inited CJProduct (the server-core tests do): start
        // un-inited, and give that state back after
        oldProperties = CJProduct.properties;
        oldSecured = CJProduct.securedPropertiesMap.get(CJProduct.Product.DEFAULT);
        CJProduct.properties = CJProduct.EMPTY_PROPERTIES;
        CJProduct.securedPropertiesMap.put(CJProduct.Product.DEFAULT, CJProduct.EMPTY_PROPERTIES);
    }

    @After
    public void uninit()
    {
        // All three are put back even when a test fails, so later tests see the state they had
        // before.
        CJProduct.baseDir = oldBaseDir;
        CJProduct.properties = oldProperties;
        CJProduct.securedPropertiesMap.put(CJProduct.Product.DEFAULT, oldSecured);
    }

    private void write(String name, String text) throws IOException
    {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), name));
        w.write(text);
        w.close();
    }

    @Test
    public void initReadsTheNamedFilesFromBaseDirFirstNamedWinning() throws IOException
    {
        // site.properties names site-defaults.properties as its defaults. Its own port 8080 must
        // beat 1 there and 2 in core.properties.
        write("site.properties", "default=site-defaults.properties\nwebserver.port=8080\n");
        write("site-defaults.properties", "core.build.milestone=042\nwebserver.port=1\n");
        write("core.properties", "core.version=6.0\nwebserver.port=2\n");

        // Names are given without extension and read as <name>.properties under baseDir. false
        // leaves out the licence check that the next test turns on.
        CJProduct.init(new String[] {"site", "core"}, false, null);

        assertTrue(CJProduct.isInited());
        assertEquals(8080, CJProduct.getIntProperty("webserver.port"));
        assertEquals("042", CJProduct.getMilestone());
        assertEquals("6.0", CJProduct.getProperty("core.version"));
        // The properties report the first named file as their source.
        assertEquals(new File(tmp.getRoot(), "site.properties"), CJProduct.getProperties().getSourceFile());
        assertFalse(CJProduct.isProductCvu());
    }

    @Test
    public void withoutALicenceInitRefuses() throws IOException
    {
        write("core.properties", "core.version=6.0\n");
        try
        {
            // true asks for the licence, and none exists under baseDir.
            CJProduct.init(new String[] {"core"}, true, null);
            fail("init ran without a licence");
        }
        catch (IOException e)
        {
            // The message is matched word for word.
            assertEquals("License file does not exist or is corrupt.", e.getMessage());
        }
        assertFalse(CJProduct.isLicenseLoaded());
    }
}
