/*
 * Converts a gql image list into a cjv image-list with an id, the common attributes, a size and a
 * default image. Each comma-separated entry of imagelist becomes a list-image. When processvalue
 * has the form Math.round(val/N), each list-image also gets an expression that selects it by the
 * band its bound value falls into. Bands follow the entry's position: index 0 is below 5, index 1
 * is 5 to 15, and so on in steps of 10 up to index 9 (85 to 95), with any later index at 95 and
 * above, each bound divided by a factor derived from N. When imagelist is missing, the image-list
 * is audited and removed again.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ImageListResponse extends GqlResponse {
    /**
     * This prefix is searched for after spaces and asterisks are removed. The text between it and
     * the next ")" is parsed as the divisor.
     */
    private static final String commonProcessValueText = "Math.round(val/";
    /**
     * Splitting with this pattern drops trailing empty entries. Empty middle entries are skipped
     * but still use up an index, so "a,,b" puts b in the third band.
     */
    private static final Pattern comma = Pattern.compile(",");

    @Override
    protected void process(final Element sourceElement, final Element parentElement, final IRuleManager ruleManager, final ProcessMemory memory) {

        // The image-list is attached before validation, so the missing-imagelist branch at the end
        // must detach it again.
        Element imageList = createCjvElement("image-list");
        parentElement.addContent(imageList);

        imageList.setAttribute("id", OutputElementUtilities.generateId("image-list"));

        processCommonAttributes(sourceElement, imageList, memory);

        Attribute height = sourceElement.getAttribute("height");
        Attribute width = sourceElement.getAttribute("width");
        Attribute processValue = sourceElement.getAttribute("processvalue");
        Attribute imageListAttr = sourceElement.getAttribute("imagelist");

        if (height != null) {
            imageList.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue())));
        }

        if (width != null) {
            imageList.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue())));
        }

        addImageChild(imageList, sourceElement.getAttributeValue("defaultimage"), "default-image", memory);

        // usemap is not carried over; it is only recorded as ignored.
        if (sourceElement.getAttribute("usemap") != null) {
            AuditManager.getInstance().addMessage(2, imageList.getAttributeValue("id"), "attribute_ignored", new String[] {"Usemap"});
        }

        // These defaults stand when processvalue is absent, lacks the prefix, or has a zero
        // divisor. In that case no expressions are built, and each image audits a missing
        // processvalue.
        boolean hasNormalProcessValue = false;
        double specialDivisor = 1.0d;

        if (processValue != null) {
            // Example: " Math.round(val / 10) " becomes "Math.round(val/10)".
            String value = processValue.getValue().trim();           //strip spaces and '*' from e.g. "Math.round(val/10)"
            value = value.replaceAll("[ *]", "");

            int start = value.indexOf(commonProcessValueText);

            if (start > -1) {
                start += commonProcessValueText.length();

                // If no closing parenthesis follows, end is -1 and an empty divisor is parsed,
                // which is reported as a missing processvalue.
                int end = value.indexOf(")",start);

                int divisor = 1;
                try {
                    divisor = Integer.parseInt(value.substring(start, end < 0 ? start : end));  //check for NaN
                    if (divisor != 0) {
                        // This reduces to 10/divisor. A divisor of 10 gives 1.0, so the bounds
                        // stay 5, 15, and so on; 5 gives 2.0, which halves them (2.5, 7.5); 20
                        // gives 0.5, which doubles them (10.0, 30.0).
                        specialDivisor = 100.0/(divisor * 10);

                        hasNormalProcessValue = true;
                    }
                }
                catch (NumberFormatException ne) {
                    // A non-numeric divisor is audited here, and again per image below, because
                    // hasNormalProcessValue stays false.
                    AuditManager.getInstance().addMessage(2, imageList.getAttributeValue("id"), "Processvalue_attribute_is_not_found", null);
                }
            }
        }

        if (imageListAttr != null && imageListAttr.getValue() != null) {
            String[] splitImageList = comma.split(imageListAttr.getValue());

            for (int i=0; i<splitImageList.length; i++) {
                if (!splitImageList[i].equals("")) {

                    Element listImage = createCjvElement("list-image");

                    try {
                        // The duplicate lookup below reads the path attribute that listImage holds
                        // after this call. A ConversionException from here skips the rest of this
                        // entry.
                        memory.handleResource(splitImageList[i], listImage);

                        Element listedImage = null;
                        try {
                            // A file already in the list has the same path and is reused, so a
                            // repeated image gains another range, OR-ed into its existing expression.
                            listedImage = (Element) XPath.selectSingleNode(imageList, "child::*[local-name()='list-image' and @path='" + listImage.getAttributeValue("path") + "']");
                        }
                        catch (JDOMException e) {

                        }

                        if (listedImage == null) {
                            imageList.addContent(listImage);
                        } else {
                            listImage = listedImage;
                        }

                        if (hasNormalProcessValue) {
                            // build a range condition on the list position; an existing expression is OR-ed
                            StringBuffer expressionValue = new StringBuffer();

                            Element expression = null;
                            // An existing expression exists only on a reused list-image, and its
                            // value is kept in front of the new range.
                            expression = OutputElementUtilities.getOutputChild(listImage, "expression");

                            if (expression == null) {
                                expression = createCjvElement("expression");
                                listImage.addContent(expression);
                            } else {
                                expressionValue.append(expression.getAttributeValue("value"));
                                expressionValue.append(" || ");
                            }

                            // Both parts are read back from the image-list's own attributes. An
                            // absent attribute concatenates as the text "null".
                            String path = imageList.getAttributeValue("expression") + "/" + imageList.getAttributeValue("property");

                            expressionValue.append("($" + path);

                            // With path "p/q" and factor 1.0, index 1 yields "($p/q$ >= 5.0 &&
                            // $p/q$ < 15.0)". An image at indexes 0 and 2 ends with "($p/q$ < 5.0)
                            // || ($p/q$ >= 15.0 && $p/q$ < 25.0)".
                            switch (i) {
                                case 0:  expressionValue.append("$ < " + (5/specialDivisor) + ")");
                                    break;
                                case 1:  expressionValue.append("$ >= " + (5/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (15/specialDivisor) + ")");
                                    break;
                                case 2:  expressionValue.append("$ >= " + (15/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (25/specialDivisor) + ")");
                                    break;
                                case 3:  expressionValue.append("$ >= " + (25/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (35/specialDivisor) + ")");
                                    break;
                                case 4:  expressionValue.append("$ >= " + (35/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (45/specialDivisor) + ")");
                                    break;
                                case 5:  expressionValue.append("$ >= " + (45/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (55/specialDivisor) + ")");
                                    break;
                                case 6:  expressionValue.append("$ >= " + (55/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (65/specialDivisor) + ")");
                                    break;
                                case 7:  expressionValue.append("$ >= " + (65/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (75/specialDivisor) + ")");
                                    break;
                                case 8:  expressionValue.append("$ >= " + (75/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (85/specialDivisor) + ")");
                                    break;
                                case 9:  expressionValue.append("$ >= " + (85/specialDivisor) + " && $");
                                    expressionValue.append(path);
                                    expressionValue.append("$ < " + (95/specialDivisor) + ")");
                                    break;
                                // Every index from 10 up gets the same open-ended range, so those
                                // images overlap.
                                default: expressionValue.append("$ >= " + (95/specialDivisor) + ")");
                            }

                            expression.setAttribute("value", expressionValue.toString());
                        } else {
                            // The list-image stays in the output without an expression; only the
                            // audit records the problem.
                            AuditManager.getInstance().addMessage(2, imageList.getAttributeValue("id"), "Processvalue_attribute_is_not_found", null);
                        }
                    } catch (ConversionException e) {
                        // Only a missing resource is tolerated. Any other conversion error aborts
                        // the whole conversion as a runtime exception.
                        if (e.getType() != ConversionException.RESOURCE_NOT_FOUND)
                            throw new CJRuntimeException(e.getMessage());

                        AuditManager.getInstance().addMessage(2, imageList.getAttributeValue("id"), "You_will_need_to_add_a_valid_image", new Object[] { e });
                        // This keeps an unresolved image from being left as a list-image child.
                        imageList.removeContent(listImage);
                    }
                }
            }
        } else {
            AuditManager.getInstance().addMessage(2, imageList.getAttributeValue("id"), "Imagelist_attribute_is_not_found", new String[]{"Gql:Images"});
            // Without imagelist no image-list output remains under the parent.
            parentElement.removeContent(imageList);
        }
    }
}
