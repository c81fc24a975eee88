package com.callazo.green.core.main;

import com.callazo.green.common.service.CJService;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shipped core.properties against the rules Core's startOrStopItems applies: every runmode has
 * a description, and every startup or shutdown item names a subsystem with a description, a
 * service class that is a CJService, or a class with the named public static no-argument method.
 */
public class CoreRunmodeSettingsTest
{
    @Test
    public void runmodeListsNameWhatTheCodeStarts() throws Exception
    {
        Properties props = new Properties();
        // getResourceAsStream gives null when core.properties is not on the test classpath, and
        // Properties.load then throws NullPointerException, so a missing file fails the test
        // rather than passing empty.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("core.properties"))
        {
            props.load(in);
        }
        for (String runmode : new String[]{"WEBSERVER", "FIELDCOMM", "DESIGN"})
        {
            assertNotNull(runmode, props.getProperty("runmode." + runmode + ".description"));
            checkItems(props, "runmode." + runmode);
        }
    }

    private static void checkItems(Properties props, String prefix) throws Exception
    {
        for (String key : props.stringPropertyNames())
        {
            // Only keys directly under this prefix's startup or shutdown lists count. The trailing
            // dot keeps runmode.WEBSERVER from also matching a longer name that starts the same
            // way.
            if (!key.startsWith(prefix + ".startup.") && !key.startsWith(prefix + ".shutdown."))
                continue;
            String item = props.getProperty(key);
            if (item.startsWith("subsystem."))
            {
                String subsystem = item.substring("subsystem.".length());
                assertNotNull(key, props.getProperty("subsystem." + subsystem + ".description"));
                // A subsystem's own startup and shutdown items follow the same rules, checked
                // under its own prefix. Subsystems must not name each other in a cycle, or this
                // never returns.
                checkItems(props, "subsystem." + subsystem);
                continue;
            }
            String className = props.getProperty(item + ".class");
            assertNotNull(key + "=" + item, className);
            // initialize=false loads the class without running its static initializers, so the
            // check starts nothing.
            Class<?> theClass = Class.forName(className, false, CoreRunmodeSettingsTest.class.getClassLoader());
            if (item.startsWith("service."))
            {
                assertTrue(className, CJService.class.isAssignableFrom(theClass));
                assertNotNull(item, props.getProperty(item + ".name"));
            }
            else
            {
                assertTrue(item, item.startsWith("static."));
                // The method key depends on which list the item is in. A startup item static.x is
                // looked up as static.x.start.method.name, and a shutdown item as
                // static.x.stop.method.name.
                String methodName = props.getProperty(item + (key.startsWith(prefix + ".startup.") ? ".start" : ".stop") + ".method.name");
                assertNotNull(key + "=" + item, methodName);
                // getMethod sees only public methods, here with no parameters.
                // NoSuchMethodException fails the test.
                Method method = theClass.getMethod(methodName);
                assertTrue(className + "." + methodName, Modifier.isStatic(method.getModifiers()));
            }
        }
    }
}
