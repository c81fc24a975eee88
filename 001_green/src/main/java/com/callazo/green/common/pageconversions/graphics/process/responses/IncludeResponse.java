package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.JspDOMBuilder;
import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentTransformationContext;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * This is a response to the jsp include, which looks like:
 * <jsp:include page="/WinEb/Eng/model/engBase.jsp"/>
 */
public class IncludeResponse
        extends AbstractConversionResponse {
    /**
     * Name of the attribute that holds the include path; it defaults to file and can be replaced
     * by the path-attribute init parameter.
     */
    private String pathAttribute = "file";

    /**
     * Ensures the attribute used for the path of the external
     * file being included.
     *
     * @param responsePart The element defining the response.
     */
    @Override
    public void init(RulePartConfigInfo responsePart) {
        for (Enumeration e = responsePart.getInitParameterNames(); e
                .hasMoreElements();) {
            String paramName = (String) e.nextElement();
            if ("path-attribute".equals(paramName)) {
                pathAttribute = responsePart.getInitParameter(paramName);
                break;
            }
        }
    }

    /**
     * Processes the source element by importing the contents of the
     * external content specified by the source element into the input content.
     *
     * @param sourceContent The element to be processed
     * @param parentElement The current parent element
     * @param ruleManager   the RuleManager that is processing this response
     * @param memory        the process memory to be transferred to all processing
     */
    @Override
    protected void process(Content sourceContent, Element parentElement,
                           IRuleManager ruleManager, ProcessMemory memory) {
        Element sourceElement = (Element) sourceContent;

        // In every failure case the include element is removed first; this also stops the repeated
        // first-include search in the caller.
        String path = sourceElement.getAttributeValue(pathAttribute);
        if (path == null) {
            parentElement.removeContent(sourceElement);
            throw new NullPointerException("Path cannot be null");
        }
        if (path.length() == 0) {
            parentElement.removeContent(sourceElement);
            throw new IllegalArgumentException("Source element invalid : empty path found");
        }
        File includedFile = memory.getFile(path);
        // System includes are dropped without their content being added.
        if (memory.isSystemFile(includedFile)) {
            // if the file is a system include file, we don't want it placed at this time.
            parentElement.removeContent(sourceElement);
        } else {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(includedFile);
                Document includedDoc = new JspDOMBuilder().createDom(new FileContentTransformationContext(), fis);

                // Only the children of the included document's body are spliced in; a document
                // without a body is reported as a processing problem.
                Element includeBody = (Element) XPath.selectSingleNode(includedDoc.getRootElement(), "body");
                if (includeBody == null) {
                    parentElement.removeContent(sourceElement);
                    AuditManager.getInstance().addMessage(2,
                            "Problem_encountered_trying_to_process_Jsp_Include",
                            new String[]{path});
                    return;
                }
                List includeChildren = includeBody.removeContent();
                int sourceIndex = parentElement.indexOf(sourceElement);
                // setContent at an index replaces the include element with the included children
                // at that position.
                parentElement.setContent(sourceIndex, includeChildren);
            } catch (IOException ioe) {
                parentElement.removeContent(sourceElement);
                AuditManager.getInstance().addMessage(2,
                        "Requested_Jsp_include_file",
                        new String[]{path});
            } catch (JDOMException je) {
                parentElement.removeContent(sourceElement);
                AuditManager.getInstance().addMessage(2,
                        "Problem_encountered_trying_to_process_Jsp_Include",
                        new String[]{path});
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Indicates the parent element to be used in processing content handled by this rule.
     * This element must exist in the current output tree.
     *
     * @param sourceContent the jDOM element to be checked
     * @param memory        the memory used in processing the document
     * @return the parent to use when handling this element
     */
    @Override
    protected Element determineParent(Content sourceContent, ProcessMemory memory) {
        // The parent comes from the input tree, not the output tree, because includes are expanded
        // in place within the input.
        return (Element) sourceContent.getParent();
    }


}
