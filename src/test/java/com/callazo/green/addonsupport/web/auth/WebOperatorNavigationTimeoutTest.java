package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A web operator's navigation timeout is the system's, unless the operator sets one of its own
 * (0 turns it off); it has none while the system sets none.
 */
public class WebOperatorNavigationTimeoutTest
{
	@BeforeClass
	public static void openSystem() throws Exception
	{
		CoreTestInstalls.get();
		CoreDatabaseServer.createSystem("navtimeoutsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
		CJProduct.setProperty("system_directory", "navtimeoutsys");
		CoreDatabaseServer.openForServer();
		CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
		try
		{
			CoreNode operators = session.getExpectedNode(Operator.DBPATH_OPERATORLIST);
			for (String name : new String[]{"ida", "ole", "uwe"})
			{
				CoreNode operator = operators.createChild(NodeType.toNodeType("OPERATOR"), name);
				operator.setAttribute(CoreNode.KEY, name);
				operator.createChild(NodeType.toNodeType("STRING"), "password").setValueString(CJIO.encrypt("Lupin-" + name, true));
				CoreNode preferences = operator.createChild(NodeType.toNodeType("NODE"), "preferences");
				// ida gets no lvl5_auto_logout preference and so follows the system. ole's 0 turns
				// the timeout off, and uwe's 120 is its own.
				if (!name.equals("ida"))
					preferences.createChild(NodeType.toNodeType("STRING"), "lvl5_auto_logout").setValueString(name.equals("ole") ? "0" : "120");
			}
			session.commit();
		}
		finally
		{
			session.close();
		}
	}

	@AfterClass
	public static void closeSystem()
	{
		if (CoreDatabaseServer.isDatabaseAvailable())
			CoreDatabaseServer.close();
	}

	private static int timeout(String name) throws Exception
	{
		// No address is passed; validate has to accept null there.
		return new StandardWebOperatorProvider().validate(name, ("Lupin-" + name).toCharArray(), null).getNavigationTimeout();
	}

	@Test
	public void theSystemsTimeoutUnlessTheOperatorSetsItsOwn() throws Exception
	{
		// This is asked before the system sets any timeout, so uwe's own 120 does not count yet
		// and the result is 0.
		assertEquals(0, timeout("uwe"));

		CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
		try
		{
			// The system's navigation timeout, 600, is kept under uisettings. Only after this
			// commit do the operators' own values apply.
			session.getExpectedNode("/trees/config/system/uisettings").createChild(NodeType.toNodeType("INTEGER"), "navigation_timeout").setValueString("600");
			session.commit();
		}
		finally
		{
			session.close();
		}
		// ida has no value and takes the system's 600. ole's 0 switches it off, and uwe keeps its
		// 120.
		assertEquals(600, timeout("ida"));
		assertEquals(0, timeout("ole"));
		assertEquals(120, timeout("uwe"));
	}
}
