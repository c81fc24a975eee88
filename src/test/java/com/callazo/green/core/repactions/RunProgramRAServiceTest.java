package com.callazo.green.core.repactions;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The run program action (service.runprogramra) runs its command line, with the alarm's field
 * codes filled in, in the system directory; run synchronously, a program that exits with an error
 * fails the action. The action's item is refused without a licence and the action is started
 * behind that gate.
 */
public class RunProgramRAServiceTest
{
    @BeforeClass
    public static void startServices() throws Exception
    {
        ServiceTestSystems.open("runprogsys");
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        assertNull("started without a licence", RunmodeItems.startService("service.runprogramra"));
        RunmodeItems.startBehindGate("service.runprogramra");
        // $to_state$ is filled in the command line too. After the force to normal this becomes
        // "touch forced-NORMAL.flag", and the file lands in the system directory, as checked at
        // the end.
        RANotifications.add("/trees/geographic", "RunProgramRA", "$short_text$", program("touch forced-$to_state$.flag"));
        // "false" exits with 1. This is the action expected to fail.
        RANotifications.add("/trees/geographic", "RunProgramRA", "$short_text$", program("false"));
    }

    private static Map<String, String> program(String commandLine)
    {
        // LinkedHashMap keeps the parameters in insertion order when they are added as nodes.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("command_line", commandLine);
        // RANotifications stores "true" as BOOLEAN. A synchronous run waits for the program, so
        // its exit value decides the action's status.
        parameters.put("synchronize", "true");
        return parameters;
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.runprogramra");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
    }

    @Test
    public void programsRunAndAFailingOneFailsItsAction() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Freezer 2 door open", "frank");
        assertEquals(2, actions.size());
        int completed = 0;
        for (Object each : actions)
        {
            CoreRARecord action = (CoreRARecord) each;
            // The config text begins with the command line, which tells the two actions apart.
            if (action.getConfigText().startsWith("false"))
            {
                assertEquals(action.getStatusText(), CoreRARecord.RA_FAILED, action.getStatusCode());
                assertTrue(action.getStatusText(), action.getStatusText().endsWith("Process exit value: 1"));
            }
            else
            {
                assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());
                completed++;
            }
        }
        // Exactly one of the two actions completes.
        assertEquals(1, completed);
        assertTrue(new File(Core.getSystemDirectory(), "forced-NORMAL.flag").isFile());
    }

    /** A synchronous program that writes more than a pipe holds still runs to its end. */
    @Test
    public void aSynchronousProgramWithMuchOutputFinishes() throws Exception
    {
        CoreRARecord record = new CoreRARecord();
        // 1,000,000 bytes of output, far more than a pipe's buffer. The test passes when the
        // request returns within its 20 000 ms timeout.
        record.setConfigText(RunProgramRA.formatConfigText("head -c 1000000 /dev/zero", true));
        // a test request runs the action without an alarm or an action record
        Core.findService(RunmodeItems.serviceName("service.runprogramra")).doSyncServiceRequest(
            new RAServiceRequest(RAServiceRequest.TYPE_RA_TEST, RAServiceRequest.PRIORITY_TEST, record, null, null),
            new CJNamedIntValue("test.timeout", 20000));
    }
}
