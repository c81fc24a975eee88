/*
 * Base JUnit case for tests that need the system database: setUp starts the core, reads the
 * TEST_ENV constant that the concrete subclass declares, maps it to a system directory through
 * "<TEST_ENV>.properties" in the product base directory, and then either checks the already open
 * database or opens it itself. The static lastEnv and lastSystemName cache the last lookup, so
 * tests that share an environment skip the properties file. tearDown closes only a database this
 * instance opened, and otherwise reinitialises a read-only one so the next test starts fresh.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Base clase for unit tests that need to interact with the database.
 * 
 * 
 */
public abstract class SimpleDatabaseTestCase extends TestCase {
	private boolean didOpen = false;
	private String systemName = null;
	
	private static String lastEnv = "";
	private static String lastSystemName = "";
	
	protected SimpleDatabaseTestCase(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		Core.startCoreForJUnit("WEBSERVER", "local.properties");
		
		String testEnv = getTestEnv();
		// getTestEnv yields null when the field is missing, is not public static final, or is not
		// a String.
		if (testEnv == null) throw new Exception("TEST_ENV not defined");
		
        // systemName is set at most once per test instance; the properties file is read only when
        // the environment differs from the previous setUp.
        if (systemName == null) {
    		if (testEnv.equals(lastEnv))
    			systemName = lastSystemName;
    		else {
		    	Properties testProp = new Properties();
		    	File propFile = new File(CJProduct.baseDir, testEnv + ".properties");
		    	testProp.load(new FileInputStream(propFile));
		
		    	systemName = testProp.getProperty("system_directory");
    		}
        }
        
        if (CoreDatabaseServer.isDatabaseAvailable()) {
        	String verifySysName = Core.getSystemDirectory().getName();
        	// A database opened by an earlier test is reused only if its directory name matches,
        	// ignoring case; otherwise the test stops here instead of running against the wrong
        	// system.
        	if (!verifySysName.equalsIgnoreCase(systemName)) throw new Exception("Currently opened database is \"" + verifySysName + "\" and test requires \"" + systemName + '"');
        	didOpen = false;
        }
        else {
        	// An environment name ending in "mutable" opens the database in server mode; any other
        	// name opens it read-only.
        	CoreDatabaseServer.open(systemName, true, true, testEnv.endsWith("mutable") ? CoreDatabaseServer.SERVER_MODE : CoreDatabaseServer.READ_ONLY_MODE);
        	didOpen = true;
        }
        
        lastEnv = testEnv;
        lastSystemName = systemName;
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		if (didOpen)
			CoreDatabaseServer.close();
		else if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.READ_ONLY_MODE) {
			CoreDatabaseServer.ztest_reinit(false);   // reinitialise the database for the next test
		}
	}
	
	private String getTestEnv() {
		try {
			Class myClass = getClass();
			Field envNameField = myClass.getField("TEST_ENV");
			final int EXPECTED_MODIFIERS = Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC;
			// The mask test needs all three modifiers but allows extra ones.
			if ((envNameField.getModifiers() & EXPECTED_MODIFIERS) != EXPECTED_MODIFIERS || envNameField.getType() != String.class) return null;
			// The field is static, so the object passed to get is ignored.
			return (String)envNameField.get(myClass);
		}
		catch (NoSuchFieldException e) {
			return null;
		}
		catch (IllegalAccessException e) {
			return null;
		}
	}
}
