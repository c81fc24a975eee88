/*
 * Base for batched test cases. runTests executes every spec in order and records each one that
 * throws AssertionFailedError together with its stack trace text. After the last spec, it reports
 * all of them in a single Assert.fail. Any other exception stops the run at once.
 */
package com.callazo.green.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public abstract class TestSpec {
	
	public abstract void executeTest() throws Exception;

	public static void runTests(List testSpecs) throws Exception
	{
		List failedTests = new ArrayList();
		for ( Iterator it = testSpecs.iterator(); it.hasNext(); ) {
			TestSpec aSpec = (TestSpec)it.next();
			try{
				aSpec.executeTest();
			} catch (AssertionFailedError e){
				String trace = CJIO.traceToString(e);
				failedTests.add(aSpec);
				failedTests.add(trace);
			}
		}
		
		if(!failedTests.isEmpty())
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println();
			pw.println();
			// Entries alternate between spec and trace, so each pass reads two.
			for ( Iterator it = failedTests.iterator(); it.hasNext(); ) {
				pw.print("          ");
				pw.print(it.next());
				pw.print(" : ");
				pw.println(it.next());
			}
			pw.print("Test case stack trace (can be ignored) :");
			Assert.fail(sw.toString());
		}
		
	}

}
