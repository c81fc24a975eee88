package com.callazo.green.core.repactions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The e-mail action (service.emailra) sends an alarm's text to an SMTP listener on loopback; its
 * item is refused without a licence and the action is started behind that gate.
 */
public class EMailRAServiceTest
{
    private static LoopbackSmtp smtp;

    @BeforeClass
    public static void startServices() throws Exception
    {
        smtp = new LoopbackSmtp();
        // The port must be set before the system opens so the action's mail reaches the loopback
        // listener.
        CJProduct.setProperty("mail.smtp.port", Integer.toString(smtp.getPort()));
        ServiceTestSystems.open("emailsys");
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        assertNull("started without a licence", RunmodeItems.startService("service.emailra"));
        RunmodeItems.startBehindGate("service.emailra");
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("from", "server@site.test");
        parameters.put("to", "engineer@site.test");
        // The subject uses $short_text$ as well, and it is expanded the same way as the body.
        parameters.put("subject", "Alarm: $short_text$");
        parameters.put("mailhost", "127.0.0.1");
        parameters.put("specifyUser", "false");
        parameters.put("mimeattachment", "false");
        parameters.put("runReport", "false");
        RANotifications.add("/trees/geographic", "EMailRA", "$to_state$: $short_text$", parameters);
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.emailra");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
        // The listener's port is set back to -1 before the listener closes.
        CJProduct.setProperty("mail.smtp.port", "-1");
        smtp.close();
    }

    @Test
    public void alarmIsMailedToTheMailHost() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("AHU 2 filter dirty", "carol");
        CoreRARecord action = (CoreRARecord) actions.get(0);
        assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());

        // poll waits up to 5 seconds and returns null if no mail arrived.
        LoopbackSmtp.Mail mail = smtp.mails.poll(5, TimeUnit.SECONDS);
        assertNotNull(mail);
        // The envelope addresses come in angle brackets, as SMTP MAIL FROM and RCPT TO give them.
        assertEquals("<server@site.test>", mail.from);
        assertEquals("<engineer@site.test>", mail.to);
        // The subject line shows that $short_text$ was expanded in the subject and not only in the
        // body.
        assertTrue(mail.data.toString(), mail.data.toString().contains("Subject: Alarm: Alarm was forced to NORMAL by operator carol"));
        assertTrue(mail.data.toString(), mail.data.toString().contains("NORMAL: Alarm was forced to NORMAL by operator carol"));
    }
}
