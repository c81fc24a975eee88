/*
 * Implements the developer "report" command with three subcommands. "core" parses a query document
 * from a file or from typed input, runs it through ReportManager at the current node's path,
 * streams result elements to a hand-built XML printer aimed at the console or a file, then writes
 * the report's meta info. "list" prints custom or builtin report nodes, and "run" resolves a
 * report node and has UIReportRunner render it to a file whose extension picks the format.
 * Arguments are positional and read in order, and the process's sigint and sigquit flags are read
 * through Feedback to tell whether a core run was cancelled.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.ReportManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * Utilities for running reports.
 *
 */

public class Report extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Runs a variety of report related utilities.";
        info.usage =
                        "One of the following:\r\n" +
                        "report core [query_file] [results_file] [metainf_file]\r\n" +
                        "     Executes the query contained in query_file at the current location.\r\n" +
                        "     If query_file is omitted or a blank string, the input will be requested\r\n" +
                        "        interactively.\r\n" +
                        "     Results are written to the results_file and metainf_file.  If these files\r\n" +
                        "        are omitted or blank string, the output will be written to the console.\r\n" +
                        "     NOTE: parameters are positional, so a blank string (\"\") must be used to\r\n" +
                        "        skip one.\r\n" +
                        "report list [custom | builtin]\r\n" +
                        "     Lists the available custom or builtin reports at the current location (defaults to custom)\r\n" +
                        "report run [custom | builtin] reportRefName fileName\r\n" +
                        "    Runs the specified report and sends the result to the named file.\r\n" +
                        "    The reportRefName should match what is returned in parenthesis from the list command\r\n" +
                        "    The fileName should end in .pdf (Acrobat), .mht (HTML archive), or .xls (Excel).\r\n" +
                        "    The output is formatted according to the file name extension.";
        
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    public int builtinMain()
    {
        // The null default sends a missing subcommand to the usage branch; calling
        // equalsIgnoreCase on the literal copes with null.
        String mainType = nextStringArg(null);
        if ("core".equalsIgnoreCase(mainType))
        {
            return doCore();
        }
        else if ("list".equalsIgnoreCase(mainType))
        {
            return doList();
        }
        else if ("run".equalsIgnoreCase(mainType))
        {
            return doRun();
        }
        else
        {
            printUsage();
            return CoreProcess.EXEC_ERROR;
        }
    }


    /**
     * Returns 0 when the run completes or is cancelled and 2 on any failure. Arguments are read in
     * the order query, results, then meta info; the meta-info argument is only read when the run
     * was not cancelled.
     */
    public int doCore()
    {
        try
        {
            // set up the query
            Document query = getQueryDoc(nextStringArg(""));

            // set up SAX handler
            ContentHandler saxHandler = getResultsHandler(nextStringArg(""));

            // let 'er rip
            ReportManager repMan = new ReportManager();
            // The report runs over a one-element location list that holds the current node's full
            // path.
            List location = Collections.singletonList(currentNode.getFullPath());
            Feedback feedback = new Feedback();
            // The timing brackets only the process call, not the parsing or the meta-info output.
            Date start = new Date();
            repMan.process(query, currentNode.getSession().getOperator(), location, saxHandler, feedback);
            Date end = new Date();

            // finish up
            if (feedback.hasCancelled())
            {
                stdout.println();
                stdout.println("Report cancelled");
            }
            else
            {
                // Meta info is written only for a completed run; this reads the third positional
                // argument, so a blank string must be given to skip the earlier ones.
                writeMetaInf(repMan.getMetaInfo(), nextStringArg(""));
                stdout.println("Completed report in " + (end.getTime() - start.getTime()) + " mSec");
            }

            return 0;
        }
        catch (MalformedQueryException e)
        {
            stdout.println(e.getMessage());
            // A MalformedQueryException may wrap a cause, whose message is printed on a second
            // line.
            if (e.getCause() != null)
                stdout.println(e.getCause().getMessage());
            return 2;
        }
        catch (Exception e)
        {
            e.printStackTrace(stdout);
            return 2;
        }
    }

    private Document getQueryDoc(String queryArg)
        throws JDOMException,
        IOException
    {
        // With a blank argument, a non-interactive session gets null, which doCore then passes on
        // as the query; an interactive session collects typed text instead.
        if (queryArg.length() == 0)
        {
            if (!isInteractive())
                return null;
            else
                return XMLHelper.JDOMParse(new StringBufferInputStream(getInputQuery()));
        }
        else
            return XMLHelper.JDOMParse(new File(queryArg));
    }

    private String getInputQuery()
    {
        stdout.println("Input the query.  Three blank lines terminate the input.");
        StringBuffer buf = new StringBuffer();
        String lineSep = System.getProperty("line.separator");
        // The loop stops after the third blank line in total, not three in a row, because
        // blankLineCount is never reset. Example: the lines "a", "", "b", "", "" end input after
        // five lines. Every line, blank ones included, is kept with the platform line separator.
        for (int blankLineCount = 0; blankLineCount < 3;)
        {
            stdout.print(">> ");
            String line = stdin.readLine();
            if (line.length() == 0)
                blankLineCount++;
            buf.append(line);
            buf.append(lineSep);
        }
        stdout.println("Input complete.  Thank you.");
        return buf.toString();
    }

    /**
     * Builds a SAX handler that prints results as indented XML, four spaces per nesting level. A
     * blank argument writes to stdout, which is left open and only gets a trailing newline at
     * endDocument; otherwise output goes to a buffered file writer that endDocument closes.
     */
    private ContentHandler getResultsHandler(final String resultsArg)
        throws IOException
    {
        final PrintWriter pw;
        if (resultsArg.length() == 0)
        {
            stdout.println();
            stdout.println("Results list:");
            pw= new PrintWriter(stdout);
        }
        else
        {
            pw= new PrintWriter(new BufferedWriter(new FileWriter(resultsArg)));
        }
        return new ContentHandler()
        {
            // Current number of leading spaces; it grows by 4 after each start tag and shrinks by
            // 4 at each end tag.
            private int indent = 0;
            // Suppresses the newline before the very first element.
            private boolean firstElem = true;
            // Name of the element whose start tag was printed without its closing ">", so it can
            // still become " />" if empty; set to null after every end tag.
            private String lastStartElem;
            // True once text has been written for the open element, so its end tag prints as
            // </name> instead of " />".
            private boolean lastStartElemHasChars;

            public void setDocumentLocator(Locator locator)
            {
            }

            public void startDocument()
            {
            }

            public void startPrefixMapping(String prefix, String uri)
            {
            }

            public void endPrefixMapping(String prefix)
            {
            }

            public void ignorableWhitespace(char[] ch, int start, int length)
            {
            }

            public void processingInstruction(String target, String data)
            {
            }

            public void skippedEntity(String name)
            {
            }

            public void endDocument()
            {
                if (resultsArg.length() == 0)
                    pw.println();
                else
                    pw.close();
            }

            public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            {
                // A child element finishes the parent's unfinished start tag with ">" before
                // starting its own line.
                if (lastStartElem != null)
                    pw.print(">");
                if (firstElem)
                    firstElem = false;
                else
                    pw.println();
                indent();
                pw.print("<");
                pw.print(qName);
                for (int i = 0; i < atts.getLength(); i++)
                {
                    pw.print(" ");
                    pw.print(atts.getQName(i));
                    pw.print("=\"");
                    pw.print(atts.getValue(i));
                    pw.print("\"");
                }
                indent += 4;
                lastStartElem = qName;
                lastStartElemHasChars = false;
            }

            public void endElement(String namespaceURI, String localName, String qName)
            {
                indent -= 4;
                // A name that differs from the open start tag (including null after a child's end
                // tag) means children were printed, so the end tag goes on its own indented line;
                // the same name with text ends inline; the same name without text self-closes.
                // Example: <a><b/></a> prints "<a>", then "    <b />", then "</a>" on separate
                // lines.
                if (!qName.equals(lastStartElem))
                {
                    pw.println();
                    indent();
                    pw.print("</");
                    pw.print(qName);
                    pw.print(">");
                }
                else if (lastStartElemHasChars)
                {
                    pw.print("</");
                    pw.print(qName);
                    pw.print(">");
                }
                else
                {
                    pw.print(" />");
                }
                lastStartElem = null;
            }

            public void characters(char[] ch, int start, int length)
            {
                lastStartElemHasChars = true;
                // Finishes the open start tag before the text, which is escaped through CJIO.xml.
                pw.print(">");
                pw.write(CJIO.xml(new String(ch, start, length)));
            }

            private void indent()
            {
                for (int i = 0; i < indent; i++)
                {
                    pw.print(" ");
                }
            }
        };
    }

    private void writeMetaInf(Document metaInf, String metaInfArg)
        throws IOException
    {
        // Compact format with three-space indentation; a blank argument prints to stdout,
        // otherwise the named file is written and closed in finally even if output fails.
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
        if (metaInfArg.length() == 0)
        {
            stdout.println();
            stdout.println("Meta info:");
            outputter.output(metaInf, stdout);
        }
        else
        {
            Writer writer = new BufferedWriter(new FileWriter(metaInfArg));
            try
            {
                outputter.output(metaInf, writer);
            }
            finally
            {
                writer.close();
            }
        }
    }

    /**
     * The progress and cancel callbacks do nothing; doCore asks hasCancelled after process
     * returns, which reflects the process's sigint and sigquit flags.
     */
    private class Feedback implements IndeterminateLongOperationInteractionInterface
    {
        public void reportProgress()
        {
        }

        public void operationHasBeenCanceled()
        {
        }

        public boolean hasCancelled()
        {
            return sigint || sigquit;
        }
    }

    private int doList()
    {
        // Defaults to custom; any other word prints usage and returns 2.
        String type = nextStringArg("custom");
        if(type.equalsIgnoreCase("custom"))
        {
            listCustomReports();
        }
        else if(type.equalsIgnoreCase("builtin"))
        {
            listBuiltinReports();
        }
        else
        {
            printUsage();
            return 2;           
        }
        return 0;
    }

    private int doRun()
    {
        String type = nextStringArg(null);
        String reportRefName;
        // Needs a type followed by a report name; the name is prefixed with "~reports/" or
        // "/defs/reports/" to form a node expression for evalToNode.
        if("custom".equalsIgnoreCase(type) && hasMoreArgs())
        {
            reportRefName = "~reports/" + nextStringArg(null);
        }
        else if("builtin".equalsIgnoreCase(type) && hasMoreArgs())
        {
            reportRefName = "/defs/reports/" + nextStringArg(null);
        }
        else
        {
            printUsage();
            return 2;
        }
        String outputPath = nextStringArg(null);
        // A missing output path prints usage and returns 2.
        if(reportRefName==null || outputPath==null)
        {
            printUsage();
            return 2;
        }

        CoreNode reportRunLocation = currentNode;

        CoreNode reportInstanceLocation = null;
        try {
            reportInstanceLocation = currentNode.evalToNode(reportRefName);
        } catch (CoreExpressionException e) {
            stderr.println("Error - could not find report named '"+reportRefName+"'");
            return 2;
        }

        // The output path is resolved relative to CJProduct.baseDir.
        File outputFile = new File(CJProduct.baseDir, outputPath);

        try
        {
            String filename = outputFile.getName().toLowerCase();
            // The extension is the text after the last dot, lowercased; with no dot lastIndexOf
            // gives -1 and the whole name is used. Example: "Out.PDF" gives "pdf".
            String extension = filename.substring(filename.lastIndexOf('.')+1);
            UIReportRunner.runReport(reportRunLocation, reportInstanceLocation, outputFile, extension);
        } catch (CJException e) {
            stderr.println("Error running report:"+e.getMessage());
            return 2;
        }

        // Size is shown in thousands of bytes with one decimal; for example 2048 bytes prints as
        // 2.0 k.
        stdout.printf("Report generated - '%s' (%.1f k)", outputFile.getAbsolutePath(), outputFile.length()/1000.0f);
        return 0;
    }

    private void listCustomReports()
    {
        try {
            // Each child is printed as "display name" (reference name), and the reference name is
            // what "report run custom" expects; if the lookup fails, nothing is printed.
            for(CoreNode next: currentNode.evalToNode("~reports").getChildren())
            {
                stdout.printf("\"%s\" (%s)\r\n",next.getDisplayName(), next.getReferenceName());
            }
        } catch (CoreExpressionException e) {
            // ignore
        }
    }

    private void listBuiltinReports()
    {
        try {
            for(CoreNode next: currentNode.evalToNode("/defs/reports").getChildren())
            {
                // Builtin listing skips children whose reference names start with "~custom".
                if(!next.getReferenceName().startsWith("~custom"))
                {
                    stdout.printf("\"%s\" (%s)\r\n",next.getDisplayName(), next.getReferenceName());
                }
            }
        } catch (CoreExpressionException e) {
            // ignore
        }
    }

    private void printUsage()
    {
        stdout.println("Error, invalid syntax.  Proper usage is:");
        stdout.println(info.usage);
    }


}
