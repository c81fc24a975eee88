/*
 * Turns a JSP page into a JDOM document: each line passes through a filter chain, the filtered
 * text is parsed by Tidy into a W3C DOM, and that DOM is rebuilt as JDOM. One Tidy instance,
 * configured once from a file under WORK_DIR, is shared by every converter. A single
 * FileContentTransformationContext, shared by all lines of a page, carries state from line to line
 * and afterwards decides whether the page is rejected.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentFilterChain;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentTransformationContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.w3c.tidy.Tidy;

public class JspToCjvConverter {
    private static final Tidy tidy = new Tidy();
    /**
     * When true, the tidied DOM is also pretty-printed to System.out.
     */
    boolean debug = false;
    /**
     * The folder the tools read their Tidy settings from and write their reports to; the system
     * property jsp2cjv.dir sets it.
     */
    static final String WORK_DIR = System.getProperty("jsp2cjv.dir", "C:\\WebCTRL3_0");
    static{
        tidy.setConfigurationFromFile(new File(WORK_DIR, "xmlfiles/xsl/lvl5/jsp2cjv/tidy_config.txt").getPath());
    }
    /**
     * Returns true or throws. The checks after reading run in order and the first failure wins, so
     * a page failing either of the first two checks gets CJNotFPJSPException even if it also holds
     * an expression.
     */
    private boolean preTransform(InputStream in, OutputStream out)
            throws CJException, CJNotFPJSPException {
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {

            FileContentTransformationContext context = new FileContentTransformationContext();
            reader = new BufferedReader(new InputStreamReader(in));
            writer = new PrintWriter(new OutputStreamWriter(out));

            String s = null;
            while ((s = reader.readLine()) != null) {
                StringBuffer buffer = new StringBuffer(s);
                // Each line gets a new chain object but the same context, so a construct opened on
                // one line is still tracked on later lines.
                new FileContentFilterChain().doFilter(buffer, context);
                // Lines that the filters leave empty or whitespace-only are dropped from the
                // output.
                if (buffer.toString().trim().length() > 0) {
                    writer.println(buffer);
                }

            }

            if (!context.isFpGeneratedJsp()) {
                throw new CJNotFPJSPException();
            }
            if (context.isNonGraphicsPage()) {
                throw new CJNotFPJSPException();
            }

            if (context.hasFoundJspExpression()) {
                throw new CJException("found jsp expression");
            }

            if (context.isInsideMultilinePattern()) {
                throw new CJException("found a beginning jsp comment scriptlet without a matched end");
            }
        }
        catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        }
        finally {

            // Closing the writer flushes its buffered text into out, which convertFileToDOM reads
            // as soon as this returns; closing the reader also closes the input stream.
            try {
                if (reader != null)
                    reader.close();
                if(writer != null){
                    writer.close();
                }
            }
            catch (IOException e) {
            }
        }
        return true;
    }
    public Document convertFileToDOM(InputStream jspInStream,
                         String jspBaseName,
                         File outputDirectory) throws
            CJNotFPJSPException,CJException, JDOMException, IOException{
        final ByteArrayOutputStream preProcessedFileOut =
                                    new ByteArrayOutputStream();
        preTransform(jspInStream, preProcessedFileOut);
        final ByteArrayInputStream tidyIn =
            new ByteArrayInputStream(preProcessedFileOut.toByteArray());
        DOMBuilder builder = new DOMBuilder();
        // Tidy writes its own messages to System.out.
        final org.w3c.dom.Document w3cDoc = tidy.parseDOM(tidyIn,
                                                                      System.out);
        if(debug){
            tidy.pprint(w3cDoc, System.out);
        }
        final org.jdom.Document resultDoc  = builder.build(w3cDoc);
        // The base name is added as a comment after the root element.
        resultDoc.addContent(new Comment(jspBaseName));

        return resultDoc;   
    }
    public Document convertFileToDOM(File jspFile,
                         File outputDirectory) throws
            IOException, CJNotFPJSPException, CJException, JDOMException{
        
        // The absolute path serves as the base name, and preTransform closes the stream once it
        // has been read.
        return convertFileToDOM(new FileInputStream(jspFile),
                                jspFile.getAbsolutePath(),
                                outputDirectory);                   
    }
}
