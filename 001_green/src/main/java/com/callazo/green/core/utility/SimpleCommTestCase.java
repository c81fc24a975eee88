package com.callazo.green.core.utility;

import com.callazo.green.core.main.Core;

/**
 * Base clase for unit tests that interact with field communications
 * 
 */
public abstract class SimpleCommTestCase extends SimpleSessionTestCase {

	/**
	 * Adds field communications on top of the session and database setup.
	 */
	protected SimpleCommTestCase(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// Runs after super.setUp(), so the database and session are already open when the
		// subsystem starts.
		Core.startSubsystem("FIELDCOMM");
	}
}
