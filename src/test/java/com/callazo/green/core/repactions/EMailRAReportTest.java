package com.callazo.green.core.repactions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.web.reports.enhancedreporting.TestReports;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The e-mail action with a report: the action runs the report of its settings through
 * UIReportRunner (the server's REPORT service) at its location as its author, and attaches the
 * output in the format chosen (the #commonui/report_format keys); here an Excel and an HTML one.
 */
public class EMailRAReportTest
{
    private static LoopbackSmtp smtp;

    @BeforeClass
    public static void startServices() throws Exception
    {
        smtp = new LoopbackSmtp();
        // The port is set before the system opens so the action mails the loopback listener, and
        // it is set back to -1 at teardown.
        CJProduct.setProperty("mail.smtp.port", Integer.toString(smtp.getPort()));
        ServiceTestSystems.open("emailreportsys");
        TestReports.installQuerySchema();
        String report = TestReports.createChangesReport("flat_tree");
        ServiceTestSystems.addOperator("rita");
        RunmodeItems.runStatic("static.reports", true);
        RunmodeItems.startService("service.eventmanager");
        RunmodeItems.startBehindGate("service.emailra");
        // There is one action per format on the same location, so a single alarm yields two mails.
        for (int format : new int[]{UIReportRunner.getReportTypeExcel(), UIReportRunner.getReportTypeHTML()})
        {
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            parameters.put("from", "server@site.test");
            parameters.put("to", "engineer@site.test");
            parameters.put("subject", "Report " + format);
            parameters.put("mailhost", "127.0.0.1");
            parameters.put("specifyUser", "false");
            parameters.put("mimeattachment", "false");
            parameters.put("runReport", "true");
            // The report runs as this author, the operator rita added above.
            parameters.put("author", Operator.DBPATH_OPERATORLIST + "/rita");
            parameters.put("report", report);
            parameters.put("reportFormat", Integer.toString(format));
            RANotifications.add("/trees/geographic", "EMailRA", "$to_state$: $short_text$", parameters);
        }
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.emailra");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
        CJProduct.setProperty("mail.smtp.port", "-1");
        smtp.close();
    }

    @Test
    public void theMailsCarryTheReportInTheChosenFormats() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Chiller 1 high pressure", "carol");
        for (Object action : actions)
            assertEquals(((CoreRARecord) action).getStatusText(), CoreRARecord.RA_COMPLETED, ((CoreRARecord) action).getStatusCode());

        Map<String, Part> attachments = new HashMap<String, Part>();
        // Mails may arrive in either order, so the attachments are keyed by file name and not by
        // arrival.
        for (int i = 0; i < 2; i++)
        {
            // poll waits up to 5 seconds and returns null if no mail arrived, which the assertion
            // turns into a failure.
            LoopbackSmtp.Mail mail = smtp.mails.poll(5, TimeUnit.SECONDS);
            assertNotNull(mail);
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                                                  new ByteArrayInputStream(mail.data.toString().getBytes(StandardCharsets.US_ASCII)));
            // Body part 1, the second part, is the attachment.
            Part attachment = ((Multipart) message.getContent()).getBodyPart(1);
            attachments.put(attachment.getFileName(), attachment);
        }

        try (InputStream in = attachments.get("report.xls").getInputStream(); HSSFWorkbook book = new HSSFWorkbook(in))
        {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Changes at the site", sheet.getRow(0).getCell(0).getStringCellValue());
            // Row indices start at 0, so row 2 is the third row of the sheet.
            assertEquals("bob", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("note: north wing", sheet.getRow(3).getCell(1).getStringCellValue());
        }

        // the HTML report is an archive, the attached message (message/rfc822) holding the page
        MimeMessage archive = (MimeMessage) attachments.get("report.mht").getContent();
        assertTrue(archive.getContentType(), archive.getContentType().startsWith("text/html"));
        String page = (String) archive.getContent();
        // The page must hold the author, the note and the wing in adjacent cells of one row.
        assertTrue(page, page.contains(">rita</td><td>note: north wing</td><td>north wing</td>"));
    }
}
