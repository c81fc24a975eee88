package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.tools.AutoBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisProperties;

/**
 * This class allows users to make a Core in a directory
 * and then run a test against it.
 */
public abstract class FunctionalTestCase extends SimpleDatabaseTestCase {
    protected String systemName = "functional-tests";
    protected String autolib = "tests/systems/functional-tests.autolib";

    protected FunctionalTestCase(String name) {
        super(name);
    }

    /**
     * Builds the test system with AutoBuilder before the base setup; adding -Ddb=name also passes
     * tests/systems/name.properties as database properties.
     */
    @Override
    protected void setUp() throws Exception {
        Core.startCoreForJUnit("WEBSERVER", "local.properties");

        List<String> args = new ArrayList<String>();
        args.add("-system:" + systemName);
        args.add("-autolib:" + autolib);
        args.add("-makedefault");

        String db = System.getProperty("db");
        if(db != null) {
            // add the default database properties file
            args.add("-dbprop:tests/systems/" + db + ".properties");
        }
        boolean result = AutoBuilder.doWork(args.toArray(new String[args.size()]));
        if(!result) {
            throw new CJException("Error building the system");
        }

        // Clearing these static Axis fields through reflection forces Axis to reload its cached
        // properties for the newly built system.
        Field f = AxisProperties.class.getDeclaredField("loaders");
        f.setAccessible(true);
                
        f.set(null, null);

        // clear the cached axis.properties info
        // --- hence all the reflection magic ---
        f = AxisProperties.class.getDeclaredField("nameDiscoverer");
        f.setAccessible(true);

        f.set(null, null);

        super.setUp();
    }
}
