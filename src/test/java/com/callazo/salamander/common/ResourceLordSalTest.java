package com.callazo.salamander.common;

import com.callazo.salamander.api.logic.LogicRendererProvider;
import com.callazo.salamander.api.view.ViewRendererProvider;
import com.callazo.salamander.foundation.connection.SalConnectionType;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * salamander.properties read through the service the ServiceLoader finds (the stand-in host), and
 * the SAL catalogue filtered by it; the renderer look-ups find their factories the same way.
 */
public class ResourceLordSalTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void writeProperties() throws Exception {
        File home = folder.getRoot();
        // The service that ServiceLoader finds takes its folders from this property, so it reads
        // the file written below. The property is cleared afterwards.
        System.setProperty("salamander.home", home.getPath());
        File properties = new File(home, "properties/salamander.properties");
        properties.getParentFile().mkdirs();
        Files.write(properties.toPath(), ("data.root=/srv/sal\n"
                + "data.temp={data.root}/temp\n"
                + "salamander.connection.salsToLoad=external\n"
                + "salamander.connection.type=file\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    @After
    public void clear() {
        System.clearProperty("salamander.home");
    }

    @Test
    public void readsPropertiesThroughTheService() {
        assertEquals(new File(folder.getRoot(), "properties/salamander.properties").getPath(), ResourceLord.getPropertiesPath());
        assertEquals("/srv/sal/temp", ResourceLord.getTemporaryFolder());
        assertEquals(SalConnectionType.FILE, ResourceLord.getConnectionType());
        // a key the file lacks gives null, not an exception
        assertNull(ResourceLord.getCtrlSpecBuilderUserPath());
    }

    @Test
    public void referenceAfterAPathPrefixKeepsTheSeparator() throws Exception {
        // This overwrites the file written in setup, and the assertion expects ResourceLord to see
        // the new content. /srv/ plus {data.name} (sal) plus /guest gives /srv/sal/guest.
        Files.write(new File(folder.getRoot(), "properties/salamander.properties").toPath(),
                ("data.name=sal\nctrlspecbuilder.guestdata=/srv/{data.name}/guest\n").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("/srv/sal/guest", ResourceLord.getCtrlSpecBuilderGuestPath());
    }

    @Test
    public void catalogueFollowsSalsToLoad() {
        List<Sal> visible = Sal.getAllVisible();
        assertEquals(Sal.getAllExternal(), visible);
        assertFalse(visible.isEmpty());
        for (Sal sal : visible)
            assertFalse(sal.isInternal());
        // UNKNOWN is not in the catalogue, yet it is what an unrecognised id gives.
        assertFalse(Sal.getAll().contains(Sal.UNKNOWN));
        assertEquals(Sal.OEM_TEST, Sal.getSalFromId("ab3461"));
        assertEquals(Sal.UNKNOWN, Sal.getSalFromId("nope"));
    }

    @Test
    public void lookupsFindTheRegisteredImplementations() {
        // The properties folder lies under the temporary root only because the service reads
        // salamander.home.
        assertTrue(SalamanderServiceProvider.instance().provide().getPropertiesDirectory().getPath().startsWith(folder.getRoot().getPath()));
        assertNotNull(LogicRendererProvider.instance().provideDiscoveryLogicRenderer());
        assertTrue(ViewRendererProvider.instance().provideViewRenderer().initialize());
    }
}
