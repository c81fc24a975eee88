/*
 * Turns a JSP page into a JDOM document. Each input line first passes through a file content
 * filter chain, and lines left blank are dropped. The result is wrapped in an html element if
 * needed and cleaned into a W3C DOM by a shared Tidy instance. That DOM is then converted to JDOM.
 * Tidy is set up once per class from tidy_config.txt, so every builder parses with the same
 * settings.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentFilterChain;
import com.callazo.green.common.pageconversions.graphics.filters.IFileContentFilterChain;
import com.callazo.green.common.pageconversions.graphics.filters.IFileContentTransformationContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.w3c.tidy.Tidy;

public class JspDOMBuilder {
    /**
     * Shared by all instances and configured once in the static block below.
     */
    private static final Tidy tidy= new Tidy();
    private IFileContentFilterChain chain;

    static {
        tidy.setConfigurationFromFile(new File(CJProduct.xmlfilesDir,
                "xsl" + File.separator
                + "lvl5" + File.separator
                + "jsp2cjv" + File.separator
                + "tidy_config.txt").getAbsolutePath());
    }

    public JspDOMBuilder() {
        this(new FileContentFilterChain());
    }

    /**
     * Lets callers supply their own filter chain instead of the default FileContentFilterChain.
     */
    JspDOMBuilder(IFileContentFilterChain chain) {
        this.chain= chain;
    }

    void handlePreTransform(IFileContentTransformationContext context,
                            InputStream in,
                            OutputStream out) throws CJException {
        BufferedReader reader= null;
        PrintWriter writer= null;
        try {
            // Reader and writer use the platform default charset, since none is given.
            reader= new BufferedReader(new InputStreamReader(in));
            writer= new PrintWriter(new OutputStreamWriter(out));
            String s= null;
            while ((s= reader.readLine()) != null) {
                StringBuffer buffer= new StringBuffer(s);
                // Filters edit the buffer in place; the chain is reset after every line so state
                // from one line does not carry into the next.
                chain.doFilter(buffer, context);
                if (buffer.toString().trim().length() > 0)
                    writer.println(buffer);
                chain.reset();
            }
        } catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
                // Closing the PrintWriter flushes the filtered text into out before createDom
                // reads it.
                if (writer != null)
                    writer.close();
            } catch (IOException e1) {
                //nothing to do.
            }
        }
    }

    public org.jdom.Document createDom(IFileContentTransformationContext context,
                                       InputStream in) {
        ByteArrayOutputStream preProcessedFileOut= new ByteArrayOutputStream();
        ByteArrayOutputStream tidyOut= new ByteArrayOutputStream();
        try {
            handlePreTransform(context, in, preProcessedFileOut);
            // The byte array is decoded with the default charset, matching how handlePreTransform
            // wrote it.
            String fileOutString= new String(preProcessedFileOut.toByteArray());

            // wrap the content in an html element when it has no <HTML start or end tag
            if (fileOutString.indexOf("<HTML") == -1)
                fileOutString= "<html xmlns:gql=\"http://www.callazo.com/jsp/gql\" xmlns:jsp=\"http://java.sun.com/JSP/Page\">" + fileOutString;
            // The start and end tags are checked separately, and both matches are case-sensitive,
            // so the tag text must be uppercase to be found.
            if (fileOutString.indexOf("</HTML") == -1)
                fileOutString= fileOutString + "</html>";
            ByteArrayInputStream tidyIn= new ByteArrayInputStream(fileOutString.getBytes());
            DOMBuilder builder= new DOMBuilder();
            // Tidy writes its own cleaned text into tidyOut; only the returned DOM is used.
            org.w3c.dom.Document w3cDoc= tidy.parseDOM(tidyIn, tidyOut);
            return builder.build(w3cDoc);
        } catch (CJException e) {
            e.printStackTrace();
            // A filtering or I/O failure reaches the caller as an unchecked exception without the
            // original cause.
            throw new IllegalArgumentException("invalid input");
        }
    }
}
