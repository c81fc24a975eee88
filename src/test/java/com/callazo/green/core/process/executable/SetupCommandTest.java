package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.process.DeveloperBuiltin;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The developer-only serial setup command (`setup`), run behind the developer check as the shell
 * starts a builtin.
 */
public class SetupCommandTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("setupsys");
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    /** The port parameters in the order the usage gives them (baud, data bits, parity, stop bits) are all taken. */
    @Test
    public void paramsTakesItsArgumentsInTheUsagesOrder() throws Exception
    {
        assertEquals("", DeveloperBuiltin.run(new ServiceUserSession("setup"), "/trees", Setup.class, "params", "9600", "7", "E", "2"));
    }
}
