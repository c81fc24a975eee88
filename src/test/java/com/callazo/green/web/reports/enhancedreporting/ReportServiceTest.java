package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;
import com.callazo.green.core.ui.UIReportRunner;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A report run through UIReportRunner.runReport with the REPORT service registered as the server
 * registers it (the WEBSERVER runmode's static.reports item): the audit records under the site,
 * each with the note of its location (a nested GQL request), written as PDF, HTML, XLS and CSV;
 * the grouped and nested tree formats put the rows under their locations; a format type naming no
 * formatter and an unknown file format are refused.
 */
public class ReportServiceTest
{
    /**
     * Path of the report instance. All tests share it and each changes its format type, so every
     * test sets the format type it needs first.
     */
    private static String report;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("reportsvcsys");
        // The schema is installed before any report is made.
        TestReports.installQuerySchema();
        report = TestReports.createChangesReport("flat_tree");
        ServiceTestSystems.addOperator("rita");
        // Registers the REPORT service last, after the report and its operator exist.
        RunmodeItems.runStatic("static.reports", true);
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    /** Runs the report at the site as operator rita, as the shell's report command runs it. */
    private File run(String extension) throws Exception
    {
        // The extension names the output format. An empty extension gives a file named "changes.".
        File file = new File(folder.getRoot(), "changes." + extension);
        CoreDataSession session = CoreDataSession.open(new ServiceUserSession("reports", Operator.getOperator("rita")), 1);
        try
        {
            CoreNode site = session.getExpectedNode("$geo/site");
            // The report path is resolved to its instance node inside this session.
            UIReportRunner.runReport(site, session.getRoot().evalToNode(report), file, extension);
        }
        finally
        {
            // Closed even when runReport throws, which the refusal tests depend on.
            session.close();
        }
        return file;
    }

    @Test
    public void theFourFormatsHoldTheRows() throws Exception
    {
        // Set explicitly because JUnit fixes no test order and other tests change the format type.
        TestReports.setFormatType(report, "flat_tree");

        // bob's audit record is 60 s newer than rita's, so it is the first data row.
        String csv = new String(Files.readAllBytes(run("csv").toPath()), StandardCharsets.UTF_8);
        // the engine gives the newest record first
        assertEquals(Arrays.asList("Operator,Change,Note", "bob,note: south wing,south wing", "rita,note: north wing,north wing"),
                     Arrays.asList(csv.split("\r\n")));

        String html = new String(Files.readAllBytes(run("html").toPath()), StandardCharsets.US_ASCII);
        assertTrue(html, html.contains("<h1>Changes at the site</h1>"));
        assertTrue(html, html.contains("<tr><th>Operator</th><th>Change</th><th>Note</th></tr>"));
        assertTrue(html, html.contains(">rita</td><td>note: north wing</td><td>north wing</td></tr>"));
        assertTrue(html, html.contains(">bob</td><td>note: south wing</td><td>south wing</td></tr>"));

        // The XLS output is read back with HSSF. The stream and workbook close when the block
        // ends.
        try (InputStream in = new FileInputStream(run("xls")); HSSFWorkbook book = new HSSFWorkbook(in))
        {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Changes at the site", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Note", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("bob", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("north wing", sheet.getRow(3).getCell(2).getStringCellValue());
            // getLastRowNum is zero-based: the title, the header and the two records make rows
            // 0..3.
            assertEquals(3, sheet.getLastRowNum());
        }

        PdfReader pdf = new PdfReader(run("pdf").getPath());
        try
        {
            String text = new PdfTextExtractor(pdf).getTextFromPage(1);
            assertTrue(text, text.contains("Changes at the site"));
            // Newest first here too: bob's row comes before rita's.
            assertTrue(text, text.indexOf("bob") < text.indexOf("rita"));
            assertTrue(text, text.contains("note: north wing") && text.contains("south wing"));
        }
        finally
        {
            pdf.close();
        }
    }

    @Test
    public void treeFormatsPutTheRowsUnderTheirLocations() throws Exception
    {
        TestReports.setFormatType(report, "grouped_tree");
        // Grouped: each location heading comes before its rows, and the groups follow the record
        // order (south first).
        List<String> grouped = Arrays.asList(new String(Files.readAllBytes(run("csv").toPath()), StandardCharsets.UTF_8).split("\r\n"));
        assertEquals(Arrays.asList("Operator,Change,Note", "site / South Wing", "bob,note: south wing,south wing",
                                   "site / North Wing", "rita,note: north wing,north wing"), grouped);

        TestReports.setFormatType(report, "nested_tree");
        List<String> nested = Arrays.asList(new String(Files.readAllBytes(run("csv").toPath()), StandardCharsets.UTF_8).split("\r\n"));
        // Nested: the site comes first, then each area with its rows. North comes first here
        // although bob's record is newer.
        assertEquals(Arrays.asList("Operator,Change,Note", "site", "North Wing", "rita,note: north wing,north wing",
                                   "South Wing", "bob,note: south wing,south wing"), nested);
    }

    @Test
    public void aFormatTypeWithoutFormatterOrAnUnknownFormatIsRefused() throws Exception
    {
        // "custom" is a format type that no formatter handles.
        TestReports.setFormatType(report, "custom");
        assertRefused("csv", "names no formatter");
        TestReports.setFormatType(report, "flat_tree");
        // An empty extension is refused the same way as an unknown one.
        assertRefused("", "Unknown report format");
        assertRefused("doc", "Unknown report format \"doc\"");
    }

    private void assertRefused(String extension, String message) throws Exception
    {
        try
        {
            run(extension);
            // fail throws an AssertionError, not a CJException, so the catch below does not
            // swallow it.
            fail("ran as " + extension);
        }
        catch (CJException e)
        {
            // The message is passed as the failure text so a mismatch shows what was thrown.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
