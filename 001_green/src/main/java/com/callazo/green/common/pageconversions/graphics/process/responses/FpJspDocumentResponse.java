package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.ElementAndTextFilter;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.xpath.XPath;

/**
 * This is the initial processing step for an input file.  It prepares the input document
 * and hands its content to the rule manager for subsequent processing.
 */
public class FpJspDocumentResponse
        implements ConversionResponse {
    private final static String WORKSPACE_LAYER = "WorkspaceLayer";
    private final static String STYLE = "style";
    private final static String LOGISTAT_JSP = "logistat.jsp";

    /**
     * Offset added to the x position of each region that is split out of an existing region.
     */
    private final static int BUMP_OVER_AMOUNT = 0;

    /**
     * This method handles the initial processing of the input file, performing all the
     * initial processing steps so it is ready for further processing.
     *
     * @param sourceContent The element/document contain the content to be processed.  This is typically
     *                      the document object representing the file converting.
     * @param manager       The rulemanager that is maintaining the ruleset.  This is used to enable the
     *                      processing of included information.
     * @param memory        The ProcessMemory object to be utilized.  This variable is where temporary
     *                      working information is stored between processing steps.
     */
    public void invoke(Content sourceContent, IRuleManager manager, ProcessMemory memory) {
        try {
            // The body background is read before includes are expanded, so only the outer page's
            // body colour is recorded; bgcolor is overridden by a background-color in the style
            // attribute.
            setBackgroundColor(sourceContent, memory);

            // Includes are expanded first so that styles, links and workspace content brought in
            // by included files are seen by the later steps.
            handleIncludes(sourceContent, manager, memory);

            // Style and link elements are pulled out of the tree here, before the workspace is
            // located, so they are not copied into the screen content.
            handleStyles(sourceContent, manager, memory);

            Element newRoot = findWorkspaceContent(sourceContent);
            Attribute style = newRoot.getAttribute(STYLE);
            // When the workspace div has no style attribute, null is passed through to the
            // attachment info.
            Map attributes = null;
            if (style != null)
                attributes = StyleUtilities.parsePropertyString(style.getValue());
            memory.addAttachmentInfoProperties(attributes);

            // Conditionals are detached before any div is handled, so the div rules never see
            // them; each is then handled on its own.
            List conditionals = XPath.selectNodes(newRoot, "descendant::*[local-name()='conditional']");
            InputElementUtilities.detach(conditionals);
            for (Iterator iterator = conditionals.iterator(); iterator.hasNext();) {
                Element conditional = (Element) iterator.next();
                manager.handle(conditional, memory);
            }

            // Tables get their initial processing before the divs are converted, so the memory
            // already knows about them when table rules run.
            List tables = XPath.selectNodes(newRoot, "descendant::table");
            for (Iterator iterator = tables.iterator(); iterator.hasNext();) {
                Element table = (Element) iterator.next();
                memory.handleTableInitialProcessing(table);
            }

            /* Make a copy of the non-absolutely-positioned children which will be added back as a single div */
            List nonAbsolutelyPositionedChildren = newRoot.getContent(new ElementAndTextFilter() {
                // Keeps text and non-div elements, and divs without left or top in their style;
                // those are gathered into one div at the top left.
                public boolean matches(Object o) {
                    if (super.matches(o)) {
                        // We need to retain text
                        if (o instanceof Element) {
                            if ("div".equals(InputElementUtilities.getExtendedElementName((Element)o))) {
                                Map styleProps = StyleUtilities.parsePropertyString(((Element)o).getAttributeValue("style"));
                                // if it has either absolute positioning property, we don't want it
                                if (styleProps.containsKey("left") || styleProps.containsKey("top"))
                                    return false;
                            }
                        }
                        return super.matches(o);
                    }
                    return false;
                }
            });

            // Each matched child is cloned and then removed from the live content list, so the
            // originals leave newRoot and only the clones are re-added.
            List nonCopyOfAbsolutelyPositionedChildren = new ArrayList();
            for (Iterator iterator = nonAbsolutelyPositionedChildren.iterator(); iterator
                    .hasNext();) {
                Content element = (Content)iterator.next();
                nonCopyOfAbsolutelyPositionedChildren.add(element.clone());
                iterator.remove();
            }

            // The wrapper div goes in at index 0, so it is handled first and sits lowest among the
            // regions built from the divs.
            if (nonCopyOfAbsolutelyPositionedChildren.size() > 0) {
                Element newDiv = new Element("div");
                newDiv.addContent(nonCopyOfAbsolutelyPositionedChildren);
                newDiv.setAttribute("style", "top:0; left:0;");
                newRoot.addContent(0, newDiv);
            }

            /* Process all div children */
            for (Iterator nonAbsolutePositionedIterator = newRoot.getChildren("div").iterator(); nonAbsolutePositionedIterator
                    .hasNext();) {
                Element child = (Element) nonAbsolutePositionedIterator.next();
                manager.handle(child, memory);
            }

            // Regions must already exist in the screen element, so this runs after every div has
            // been handled.
            fixUpRegions(memory);

            // Line breaks are replaced last, after regions have been split, so the flow-layout
            // parent test sees the final structure.
            replaceLineBreakEntities(memory.getScreenElement(), memory);

            memory.verifyConditionals();

        } catch (JDOMException e) {
            e.printStackTrace();
            // A JDOMException is turned into an unchecked exception, so callers cannot tell a bad
            // XPath from bad input.
            throw new IllegalArgumentException("Invalid front-page document");
        }
    }

    /**
     * Replaces each line-break element in the output with an inline-text holding a single newline
     * variant in the default locale.
     */
    private void replaceLineBreakEntities(Element screenElement,
                                          ProcessMemory memory) {
        List lineBreaks;
        try {
            lineBreaks = XPath.selectNodes(screenElement, "descendant::*[local-name()='line-break']");
            for (Iterator iterator = lineBreaks.iterator(); iterator.hasNext();) {
                Element lineBreak = (Element) iterator.next();
                Element parent = (Element) lineBreak.getParent();
                int index = parent.indexOf(lineBreak);
                Element replacementInlineText = OutputElementUtilities.generateCjvElement("inline-text");
                replacementInlineText.setAttribute("id", OutputElementUtilities.generateId("inline-text"));
                // The replacement is inserted at the line break's own index, which pushes the line
                // break one place on; it is detached after the loop.
                parent.addContent(index, replacementInlineText);
                boolean inFlow = false;
                // Inside a flow-layout the newline is written as the two characters backslash and
                // n, not as a real newline, and the inline-text is marked as created in a flow.
                if (parent.getName().equals("flow-layout")) {
                    inFlow = true;
                    replacementInlineText.setAttribute("flow-entity-created", Boolean.toString(inFlow));
                }

                Element variant = OutputElementUtilities.generateCjvElement("variant");
                replacementInlineText.addContent(variant);
                variant.setAttribute("lang", memory.getDefaultLocale().toString());
                if (inFlow)
                    variant.addContent("\\n");
                else
                    variant.addContent("\n");
            }
            InputElementUtilities.detach(lineBreaks);
        } catch (JDOMException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the body background colour in the attachment info; nothing is added when neither
     * bgcolor nor a style background-color is present.
     */
    private void setBackgroundColor(Content sourceContent, ProcessMemory memory) {
        try {
            // A document with no body element makes bodyElement null, and then no background
            // colour is recorded.
            Element bodyElement = (Element)XPath.selectSingleNode(sourceContent, "//body");
            if (bodyElement == null)
                return;
            HashMap properties = new HashMap();
            Attribute bgColor = bodyElement.getAttribute("bgcolor");
            if (bgColor != null)
                properties.put("background-color", StyleUtilities.findColorValue(bgColor.getValue()));
            Attribute style = bodyElement.getAttribute("style");
            if (style != null) {
                Map styleProperties = StyleUtilities.parsePropertyString(style.getValue());
                if (styleProperties.containsKey("background-color")) {
                    String colorValue = StyleUtilities.findColorValue((String)styleProperties.get("background-color"));
                    properties.put("background-color", colorValue);
                }
            }
            if (!properties.isEmpty())
                memory.addAttachmentInfoProperties(properties);
        } catch (JDOMException ignore) {
        }
    }

    /**
     * Finds the DIV element that contains the workspace content, so that only it becomes the
     * parent of the screen elements to be rendered.  If there are several DIV elements, the one
     * with the WorkspaceLayer id is used and the other DIV elements are moved into it.
     *
     * @return the element that has been found to be the containing DIV element for the workspace.
     * @throws JDOMException thrown if the element cannot be processed based on the search xpath.
     */
    private Element findWorkspaceContent(Content sourceContent) throws JDOMException {
        // Works on the first table cell under the cjOuter div; a missing cell stops the
        // conversion.
        Element origContentWrapper =
                (Element) XPath.selectSingleNode(sourceContent, "//div[@id='cjOuter']/descendant::table/tr/td");
        if (origContentWrapper == null || origContentWrapper.getChildren("div").size() < 0) {
            // if we're here, there is something wrong with the import process.
            throw new NullPointerException("Unable to locate the DIV element containing workspace layer.  If it exists, it is not in the expected location in the file.");
        }

        // The clone is what gets filtered, so removing text and non-div children leaves the
        // original cell unchanged.
        Element contentWrapper = (Element)origContentWrapper.clone();

        Element newRoot = null;
        List basicContent;

        // we will start by copying the content so we can make changes to it,
        // keeping only the DIV elements.
        basicContent = contentWrapper.getContent();
        for (Iterator iterator = basicContent.iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            if (o instanceof Text) {
                // get rid of text elements - they don't add any benefit to this processing
                iterator.remove();
            } else if (o instanceof Element) {
                Element contentElement = (Element) o;
                // throw away any elements except the DIV elements
                if (!InputElementUtilities.getExtendedElementName(contentElement).equals("div"))
                    iterator.remove();
            } else {
                // we don't expect anything but text elements and jsp elements - so this should
                // be cleaned up anyway (it shouldn't exist, but if it does, we need to ignore it)
                iterator.remove();
            }
        }

        // we now have converted the elements contained within the containing div,
        // we need to identify how they relate to each other.
        if (basicContent.size() == 0) {
            // there is something wrong with the original design - there should be content
            // in the div.
            newRoot = origContentWrapper;
        } else if (basicContent.size() == 1) {
            // this is how the design should be - we verify it is the div
            // we hope that all is right - if not, we just have to use what is there
            Element divChild = (Element) basicContent.get(0);
            Attribute id = divChild.getAttribute("id");
            if (id != null && !id.getValue().equals(WORKSPACE_LAYER)) {
                // this is not right - no need to pay attention to it.
            }
            // A single div is used whatever its id.
            newRoot = divChild;
        } else {
            // we have more elements than expected.  We need to find the correct
            // one
            for (Iterator iterator = basicContent.iterator(); iterator.hasNext();) {
                Element divChild = (Element) iterator.next();
                Attribute id = divChild.getAttribute("id");
                if (id != null && id.getValue().equals(WORKSPACE_LAYER)) {
                    // The WorkspaceLayer div is taken out of the list so that only the other divs
                    // are moved into it below.
                    newRoot = divChild;

                    iterator.remove();
                    break;
                }
            }
            if (newRoot == null) {
                // If no div has the WorkspaceLayer id, the original cell is used and the other
                // divs are left where they were.
                newRoot = origContentWrapper;
            } else {
                // There can't be content except in the WorkspaceLayer - so we
                // have to pull up that content and place it in the element we found
                // as the Workspace DIV.
                for (Iterator iterator = basicContent.iterator(); iterator.hasNext();) {
                    Element nextDiv = (Element) iterator.next();
                    iterator.remove();
                    newRoot.addContent(nextDiv);
                }
            }
        }
        // The root is detached from its parent so it can be handled as a standalone screen
        // element.
        Element newRootParent = (Element) newRoot.getParent();
        if (newRootParent != null)
            newRootParent.removeContent(newRoot);
        // we actually want to retain the contents as a "screen" element, so we will
        // rename the div instead for processing
        newRoot.setName("screen");

        return newRoot;
    }

    /********************************
     * This method processes all style and link tags in the document as a separate step,
     * removing each from its place in the tree before handing it to the rule manager.
     *
     * @param sourceContent page content to be processed
     * @param manager       the rule manager to be utilized to handle the style content
     * @param memory        the process memory to be populated
     */
    private void handleStyles(Content sourceContent, IRuleManager manager, ProcessMemory memory) throws JDOMException {
        // Matches on the qualified name, so prefixed style or link elements are not picked up,
        // unlike the local-name search used for includes.
        List styleElements = XPath.selectNodes(sourceContent, "//*[name()='style' or name()='link']");

        for (Iterator styleIter = styleElements.iterator(); styleIter.hasNext();) {
            Element styleElement = (Element) styleIter.next();
            // we need to get the element out of the parent tree - if it is left in, it will not be inserted at
            // this time (it can only be in the tree in one place)
            styleElement.getParent().removeContent(styleElement);
            // now we call out to process the style element
            manager.handle(styleElement, memory);
        }
    }

    /**
     * Handles include elements one at a time, always taking the first one left in the document,
     * because expanding an include can bring in new includes.
     */
    private void handleIncludes(Content sourceContent, IRuleManager manager, ProcessMemory memory) throws JDOMException {
        final XPath includeSearch = XPath.newInstance("//*[local-name()='include' or local-name()='directive.include']");
        // we need to handle these in a very specific order - always look for the first one in the entire document.
        Element nextJspInclude = (Element) includeSearch.selectSingleNode(sourceContent);
        while (nextJspInclude != null) {
            String page = nextJspInclude.getAttributeValue("page");
            // Logistat includes are renamed, not expanded; this also ends the loop for them, since
            // the renamed element no longer matches.
            if (page != null && page.indexOf(LOGISTAT_JSP) > -1)
                nextJspInclude.setName("logistat_include");
            else
                manager.handle(nextJspInclude, memory);
            // search again from the start of the document; an include that was handled or
            // renamed no longer matches
            nextJspInclude = (Element) includeSearch.selectSingleNode(sourceContent);
        }
    }

    /**
     * This method is only intended to be called after the basic transformation is completed - it will
     * need content in the result tree.  It will ensure that the positions shown in the interactive
     * editor are reflected in the output file
     */
    private void fixUpRegions(ProcessMemory memory) {

        // Without a target-resolution element the height and width stay 0, and the screen size is
        // never widened.
        Element targetResolution = OutputElementUtilities.getOutputChild(memory.getAttachmentInfoElement(), "target-resolution");
        int height = 0;
        int width = 0;
        if (targetResolution != null) {
            height = Integer.parseInt(targetResolution.getAttributeValue("height"));
            width = Integer.parseInt(targetResolution.getAttributeValue("width"));
        }

        List regionElements = memory.getScreenElement().getChildren("region", OutputElementUtilities.CJV);
        // a region should only have one child - if there is more than one, we may have to separate them.
        // in that case, children of type flow are the ones that remain with this region.

        for (int i = 0; i < regionElements.size(); i++) {
            Element region = (Element) regionElements.get(i);

            // The region's bottom edge, y plus height; for example y 100 and height 50 gives 150.
            int regionHeight = Integer.parseInt(region.getAttributeValue("y-position"))
                    + Integer.parseInt(region.getAttributeValue("height"));
            int regionWidth = Integer.parseInt(region.getAttributeValue("x-position"))
                    + Integer.parseInt(region.getAttributeValue("width"));
            // The resolution only grows to cover regions extending past it, and never shrinks.
            if (height > 0 || width > 0) {
                width = (regionWidth > width) ? regionWidth : width;
                height = (regionHeight > height) ? regionHeight : height;
            }

            List children = region.getChildren();
            if (children.size() > 0) {
                List childrenToWrap = new ArrayList();
                List tableChildren = new ArrayList();
                List imageChildren = new ArrayList();
                List flowChildren = new ArrayList();
                for (Iterator childIterator = children.iterator(); childIterator
                        .hasNext();) {
                    Element child = (Element) childIterator.next();
                    // Every child comes from region.getChildren, so its parent is the region; the
                    // image test therefore depends only on the parent's name being region.
                    Element parent = (Element) child.getParent();
                    if (child.getName().equals("table")) {
                        tableChildren.add(child);
                    } else if (child.getName().equals("image") && parent.getName().equals("region")) {
                        imageChildren.add(child);
                    } else if (child.getName().equals("flow-layout")) {
                        flowChildren.add(child);
                    } else {
                        childrenToWrap.add(child);
                    }
                }
                // the children lists are sorted out into appropriately grouped elements
                if (tableChildren.size() == 1 && children.size() == 1) {
                    // if there is only 1 child, we may have multiple cells - we need to ensure
                    // that these are all flowed
                    wrapCellChildrenInFlow((Element) tableChildren.get(0));
                } else {
                    // any case not solved above requires some level of modification to the element
                    if (children.size() > 1) {
                        // wrap other elements in flow layout
                        if (childrenToWrap.size() > 1)
                            wrapElementsInFlow(region, childrenToWrap);
                        // handle table elements
                        if (tableChildren.size() > 0)
                            splitAndWrapTables(region, tableChildren, i);
                        // handle images within regions
                        if (imageChildren.size() > 0)
                            splitImages(region, imageChildren, i);
                        // we need to move all the flows into regions of their own.
                        if (flowChildren.size() > 0)
                            splitElementsIntoSeparateRegions(region, flowChildren, i);
                    }
                }
            }
        }
        // When targetResolution is null, both values stay 0 and this block is skipped.
        if (height > 0 || width > 0) {
            targetResolution.setAttribute("height", String.valueOf(height));
            targetResolution.setAttribute("width", String.valueOf(width));
        }
        // The list is read again because splitting added and removed regions; z-position follows
        // document order starting at 0.
        regionElements = memory.getScreenElement().getChildren("region", OutputElementUtilities.CJV);
        for (int i = 0; i < regionElements.size(); i++) {
            Element region = (Element) regionElements.get(i);
            region.setAttribute("z-position", String.valueOf(i));
        }
    }

    /**
     * This method wraps the child elements in a flow layout to ensure they appear
     * correctly in the output
     *
     * @param parent         the element that is used as the parent of this change
     * @param childrenToWrap the list of children that should be wrapped in this flow layout
     */
    private void wrapElementsInFlow(Element parent, List childrenToWrap) {
        Element flow = OutputElementUtilities.generateCjvElement("flow-layout");
        flow.setAttribute("id", OutputElementUtilities.generateId("flow-layout"));
        String parentWidth = parent.getAttributeValue("width");
        String parentHeight = parent.getAttributeValue("height");
        // Width and height are copied only when positive; a non-numeric value throws
        // NumberFormatException.
        if (parentWidth != null && Integer.parseInt(parentWidth) > 0)
            flow.setAttribute("width", parentWidth);
        if (parentHeight != null && Integer.parseInt(parentHeight) > 0)
            flow.setAttribute("height", parentHeight);
        flow.setAttribute("vertical-alignment", "top");
        flow.setAttribute("horizontal-alignment", "left");
        // copy the children and take the originals out of the parent
        List copyOfChildrenToWrap = new ArrayList();
        // The list passed in is emptied as it is copied, and the originals are detached from their
        // parent.
        for (Iterator iterator = childrenToWrap.iterator(); iterator.hasNext(); ) {
            Content content = (Content) iterator.next();
            copyOfChildrenToWrap.add(content.clone());
            iterator.remove();
            content.detach();
        }

        parent.addContent(flow);
        flow.addContent(copyOfChildrenToWrap);
    }

    /**
     * This method moves each table into a region of its own, wrapping the cell contents
     * in flow layouts
     *
     * @param oldRegion               the region that contained the tables before the split
     * @param list                    the set of tables to be split and wrapped
     * @param insertAfterElementIndex the index at which the new regions are inserted
     */
    private void splitAndWrapTables(Element oldRegion, List list, int insertAfterElementIndex) {
        // we need one region element per incoming table - in order to wrap the content
        int xPos = Integer.parseInt(oldRegion.getAttributeValue("x-position"));
        InputElementUtilities.detach(list);
        for (Iterator tableIterator = list.iterator(); tableIterator.hasNext(); ) {
            Element element = (Element) tableIterator.next();
            Element table = (Element) element.clone();
            wrapCellChildrenInFlow(table);
            xPos += BUMP_OVER_AMOUNT;
            // Every table is inserted at the same index, so later tables end up ahead of earlier
            // ones in the parent.
            createNewRegion(oldRegion, xPos, table, insertAfterElementIndex);
        }
        // The old region is dropped only when a whitespace-only inline-text is all that is left;
        // otherwise a level 2 audit message is logged with its position.
        if (isWhiteSpaceOnly(oldRegion)) {
            Element parent = (Element) oldRegion.getParent();
            parent.removeContent(oldRegion);
        } else {
            AuditManager.getInstance().addMessage(2, "Some_elements_table_may_be_overlaying",
                    new String[]{oldRegion.getAttributeValue("x-position"), oldRegion.getAttributeValue("y-position")});
        }
    }

    /**
     * This method moves each image into a region of its own
     *
     * @param oldRegion               the region that contained the images before the split
     * @param list                    the set of images to be split out
     * @param insertAfterElementIndex the index at which the new regions are inserted
     */
    private void splitImages(Element oldRegion, List list, int insertAfterElementIndex) {
        // we need one region element per incoming image
        int xPos = Integer.parseInt(oldRegion.getAttributeValue("x-position"));
        InputElementUtilities.detach(list);
        for (Iterator imageIterator = list.iterator(); imageIterator.hasNext(); ) {
            Element element = (Element) imageIterator.next();
            Element image = (Element) element.clone();
            xPos += BUMP_OVER_AMOUNT;
            createNewRegion(oldRegion, xPos, image, insertAfterElementIndex);
        }
        if (isWhiteSpaceOnly(oldRegion)) {
            Element parent = (Element) oldRegion.getParent();
            parent.removeContent(oldRegion);
        } else {
            AuditManager.getInstance().addMessage(2, "Some_elements_image_may_be_overlaying",
                    new String[]{oldRegion.getAttributeValue("x-position"), oldRegion.getAttributeValue("y-position")});
        }
    }


    /**
     * This method does two things.  If a cell contains no actual content, it removes the empty content
     * element, so it won't cause problems for image and table rendering.  Otherwise, it wraps the
     * child elements in a flow layout to ensure they appear correctly in the output
     *
     * @param table the table to be manipulated
     */
    private void wrapCellChildrenInFlow(Element table) {
        try {
            List cells = XPath.selectNodes(table, "descendant::*[local-name()='cell']");
            for (int i = 0; i < cells.size(); i++) {
                Element cell = (Element) cells.get(i);
                // When the cell is whitespace only, its child is found as inline-text without
                // regard to case, but getChild matches the exact name in the CJV namespace and may
                // return null.
                if (isWhiteSpaceOnly(cell)) {
                    // the element contains only whitespace, and therefore is not of interest, and should be ignored
                    Element inlineText = cell.getChild("inline-text", OutputElementUtilities.CJV);
                    inlineText.detach();

                }
                List children = cell.getChildren();
                // The cell's live children list is passed in, and wrapElementsInFlow empties it as
                // it copies.
                if (children.size() > 1)
                    wrapElementsInFlow(cell, children);
            }
        } catch (JDOMException ignored) {
        }
    }

    /**
     * This method creates independent regions for each child element.
     *
     * @param oldRegion               the region that contained the elements before the split
     * @param list                    the set of elements to be split out to individual regions
     * @param insertAfterElementIndex the index at which the new regions are inserted
     */
    private void splitElementsIntoSeparateRegions(Element oldRegion, List list, int insertAfterElementIndex) {
        // we need one region element per incoming element
        int xPos = Integer.parseInt(oldRegion.getAttributeValue("x-position"));
        InputElementUtilities.detach(list);
        for (Iterator elementIterator = list.iterator(); elementIterator.hasNext(); ) {
            Element element = (Element) elementIterator.next();
            xPos += BUMP_OVER_AMOUNT;
            // The flow elements are not cloned; they were detached above, so they can be added to
            // the new region directly.
            createNewRegion(oldRegion, xPos, element, insertAfterElementIndex);
        }
        if (isWhiteSpaceOnly(oldRegion)) {
            Element parent = (Element) oldRegion.getParent();
            parent.removeContent(oldRegion);
        } else {
            AuditManager.getInstance().addMessage(2, "Some_elements_may_be_overlaying",
                    new String[]{oldRegion.getAttributeValue("x-position"), oldRegion.getAttributeValue("y-position")});
        }
    }

    /**
     * This method creates a new Region to wrap the given element in an appropriate place in the document tree
     *
     * @param oldRegion               the region that contained the element before the split
     * @param xPos                    the new X position for this region
     * @param element                 the element to be wrapped in the new Region element
     * @param insertAfterElementIndex the index at which the new region is inserted
     */
    private void createNewRegion(Element oldRegion, int xPos, Element element, int insertAfterElementIndex) {
        Element newRegion = OutputElementUtilities.generateCjvElement("region");
        newRegion.setAttribute("id", OutputElementUtilities.generateId("region"));
        // The new region takes the old region's height, width and y position, and only x changes.
        newRegion.setAttribute("layout", "reflow");
        newRegion.setAttribute("height", (oldRegion.getAttributeValue("height")));
        newRegion.setAttribute("width", (oldRegion.getAttributeValue("width")));
        newRegion.setAttribute("y-position", (oldRegion.getAttributeValue("y-position")));
        newRegion.setAttribute("x-position", String.valueOf(xPos));

        // The index is the old region's position in the region list, not its index in the parent's
        // mixed content, so both must line up.
        ((Element) oldRegion.getParent()).addContent(insertAfterElementIndex, newRegion);
        newRegion.addContent(element);
    }

    /**
     * This method determines if the given element contains only whitespace text
     *
     * @param elem - element to be checked
     * @return true if the element contains only whitespace, false if not
     */
    private boolean isWhiteSpaceOnly(Element elem) {
        // True only for one inline-text child that itself has one child whose trimmed text is
        // empty; an element with no children gives false.
        List children = elem.getChildren();
        if (children.size() == 1) {
            Element child = (Element) children.get(0);
            if (child.getChildren().size() == 1 && child.getName().equalsIgnoreCase("inline-text")) {
                // if the inline-text element has a single child of 'variant', we should check
                // the value of the child - if it is whitespace only, we want to remove the elements here.
                Element variant = (Element) child.getChildren().get(0);
                if (variant.getTextTrim().length() == 0)
                    return true;
            }
        }
        return false;
    }


    /**
     * Initialization method called when the response is instantiated.
     *
     * @param responsePart The element defining the response.
     */
    public void init(RulePartConfigInfo responsePart) {
    }

}
