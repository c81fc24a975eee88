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

import static org.junit.Assert.*;

/**
 * The standard provider validates against the operator list: the right password gives the
 * operator, a wrong one is invalid credentials, and after the policy's number of failures the name
 * is locked out, which is reported as excessive attempts even for the right password.
 */
public class StandardWebOperatorProviderLockoutTest
{
	@BeforeClass
	public static void openSystem() throws Exception
	{
		CoreTestInstalls.get();
		CoreDatabaseServer.createSystem("lockoutsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
		CJProduct.setProperty("system_directory", "lockoutsys");
		CoreDatabaseServer.openForServer();
		CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
		try
		{
			CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), "lena");
			operator.setAttribute(CoreNode.KEY, "lena");
			operator.createChild(NodeType.toNodeType("STRING"), "password").setValueString(CJIO.encrypt("Aster-12", true));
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
		// Cleared so that no later test signing in as lena starts out locked.
		Operator.clearLoginLockout("lena");
		if (CoreDatabaseServer.isDatabaseAvailable())
			CoreDatabaseServer.close();
	}

	@Test
	public void wrongPasswordsEndInALockout() throws Exception
	{
		StandardWebOperatorProvider provider = new StandardWebOperatorProvider();
		// The right password comes first and succeeds. With no system navigation timeout set, the
		// operator gets 0.
		assertEquals(0, provider.validate("lena", "Aster-12".toCharArray(), "127.0.0.1").getNavigationTimeout());
		// Attempts 1 to 4 fail as plain invalid credentials. The policy locks the name on the
		// fifth failure.
		for (int attempt = 1; attempt < 5; attempt++)
		{
			try
			{
				provider.validate("lena", "Aster-13".toCharArray(), "127.0.0.1");
				fail("a wrong password was taken");
			}
			catch (InvalidCredentialsException expected)
			{
			}
		}
		try
		{
			provider.validate("lena", "Aster-13".toCharArray(), "127.0.0.1");
			fail("the fifth failure did not lock the name out");
		}
		catch (ExcessiveAttemptsException expected)
		{
			// The exception reports the policy: 5 allowed attempts and a lockout duration of 30.
			assertEquals(5, expected.getMaxAllowedAttempts());
			assertEquals(30, expected.getLockoutDuration());
		}
		// Once the name is locked, even the right password is refused as excessive attempts.
		try
		{
			provider.validate("lena", "Aster-12".toCharArray(), "127.0.0.1");
			fail("a locked out name signed in");
		}
		catch (ExcessiveAttemptsException expected)
		{
		}
	}
}
