/*
 * For type 303 definitions, reads the <equipment>_logic.xml entry from the equipment's zipped
 * file. It builds a logic_info subtree of microblocks, display links and image size from that
 * entry. Two later steps then use the subtree to place a setpoint action set and to copy trend
 * categories. The order matters: both later steps read logic_info/blocks and fall back, or do
 * nothing, when it is absent. A failure while building logic_info skips both later steps. That
 * failure is traced and logged on the session as a control program error instead of being thrown.
 * The later steps swallow their own lookup failures.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.InvalidGCPNodeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;

public class CMnetLogicPages implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetLogicPages.class);

    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        if (eqDef.getNodeType() != 303)
            return;

        try
        {
            // When the zip has no logic entry, this returns without adding logic_info. The two
            // following steps still run and take their no-logic_info paths.
            addLogicInfo(eqDef, context.equipmentName);
            fixCMNetSetpointGlobalModifyActionSet(eqDef);
            fixCMnetTrendCategories(eqDef);
        }
        catch (InvalidGCPNodeException e)
        {
            String msg = "Cannot get logic information for " + context.equipmentName + " : " + e.getMessage();
            if (trace.on)
                trace.error(msg);
            // Logging on the session instead of rethrowing lets definition processing go on after
            // a bad logic file.
            eqDef.getSession().logError(ErrorNumber.CONTROL_PROGRAM_ERROR, msg);
        }
    }

    /**
     * Builds logic_info under eDef from the equipment's logic XML. Every failure, whether I/O,
     * parse, version, or missing or malformed data, is reported as InvalidGCPNodeException. A
     * partly built subtree stays on eDef when the failure comes after logic_info is created.
     */
    private void addLogicInfo(CoreNode eDef, String equipmentName) throws InvalidGCPNodeException
    {
        ZippedFile equipmentZipFile = null;
        try
        {
            // Absolute path made of the canonical system directory, the platform separator and the
            // builder's relative file path for this equipment name.
            String pathToEquipment = Core.getSystemDirectory().getCanonicalPath() + File.separator +  EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
            equipmentZipFile = new ZippedFile(pathToEquipment);
            final String entryName = equipmentName + "_logic.xml";

            ZipEntry entry = equipmentZipFile.getEntry(entryName);
            // A missing or zero-size entry is the normal no-logic case. It returns without
            // creating nodes, and the finally block still closes the zip.
            if ( entry == null || entry.getSize() == 0 )
            {
                if (trace.verbose)
                    trace.info("logic.xml in " + equipmentName + " is not present or has 0 length.");

                return;     // no logic.xml means no logic_info is needed
            }

           final InputStream logicInputStream = equipmentZipFile.getInputStream(entryName);

           Element rootElement;

            try
            {
                rootElement = XMLHelper.JDOMParse(logicInputStream).getRootElement();
            }
            catch (JDOMException e)
            {
                if (trace.on)
                    trace.error("Error parsing logic data: ", e);

                // JDOM parse errors are traced and rethrown with the zip file's name, so the
                // caller's log shows which equipment file is bad.
                throw new InvalidGCPNodeException("Can not find root element of logic xml file in " + equipmentZipFile.getName());
            }

            // Checked before any node is created, so a rejected version leaves eDef unchanged.
            validateLogicFileVersion(rootElement);

            // logic_info is created before the img and symbol data are checked. A later failure
            // therefore leaves it on eDef with empty or partial blocks and display children.
            CoreNode logicInfo = eDef.createChild((short) 200, RefName.LOGIC_INFO);
            ((BaseNode)logicInfo).setIsAbsent(true);
            CoreNode blocks = logicInfo.createChild((short) 4, "blocks");
            CoreNode display = logicInfo.createChild((short) 4, "display");
            try
            {
                Element imageElement = rootElement.getChild("img");

                if (imageElement == null)
                {
                    throw new InvalidGCPNodeException("Can't find img node in logic.xml file");
                }
                int width;
                int height;
                try
                {
                    // Values that are not integers raise DataConversionException, which is mapped
                    // below. A missing width or height attribute makes getAttribute return null.
                    // The resulting NullPointerException reaches the generic catch and is wrapped
                    // as "Something bad happened".
                    width = imageElement.getAttribute("width").getIntValue();
                    height = imageElement.getAttribute("height").getIntValue();
                }
                catch (DataConversionException e)
                {
                    throw new InvalidGCPNodeException("Can't find img information in logic.xml file");
                }

                CoreNode icon = logicInfo.createChild((short) 6, "logicimage");
                icon.setAttribute(CoreNodeConstants.WIDTH, Integer.toString(width));
                icon.setAttribute(CoreNodeConstants.HEIGHT, Integer.toString(height));

                // Each symbol that has a reference-name yields a type 27 block and a type 3
                // display link, both named by that reference-name. Symbols without one are
                // skipped.
                List logicList = rootElement.getChildren("symbol");

                for (Iterator logicIterator = logicList.iterator(); logicIterator.hasNext();)
                {
                    Element nextSymbol = (Element) logicIterator.next();
                    Attribute refName = nextSymbol.getAttribute("reference-name");
                    if (refName != null)
                    {
                        String microblockName = refName.getValue();
                        CoreNode newBlockChild = blocks.createChild((short) 27, microblockName);
                        // Example: a symbol named "setpt" gets the definition "$dc/cmnet/m$setpt".
                        // Its resolved reference name m$setpt is one of the names
                        // fixCMNetSetpointGlobalModifyActionSet checks.
                        String defString = "$dc/cmnet/m$" + nextSymbol.getAttribute("name").getValue();
                        newBlockChild.setAttribute(CoreNodeConstants.DEFINITION, defString);
                        CoreNode extents = newBlockChild.createChild((short) 407, "extents");
                        // Example: left 10, top 20, right 110, bottom 60 gives the extents value
                        // "10,20,110,60". A missing position attribute leads to the generic
                        // wrapped failure.
                        String extentString = nextSymbol.getAttribute("position-left").getValue() + "," +
                                              nextSymbol.getAttribute("position-top").getValue()  + "," +
                                              nextSymbol.getAttribute("position-right").getValue() + "," +
                                              nextSymbol.getAttribute("position-bottom").getValue();
                        extents.setValueString(extentString);
                        List inputs = nextSymbol.getChildren("input");
                        for (Iterator inputIterator = inputs.iterator(); inputIterator.hasNext();)
                        {
                            Element inputElement = (Element) inputIterator.next();
                            // makeUniqueRefName gives each input its own reference name, so a
                            // block with several inputs does not reuse one name. The VALUE comes
                            // from the input's type attribute and the display name from its name
                            // attribute.
                            CoreNode inputNode = newBlockChild.createChild((short) 37,
                                                            newBlockChild.makeUniqueRefName("input"));
                            inputNode.setAttribute(CoreNode.VALUE, inputElement.getAttributeValue("type"));
                            inputNode.setAttribute(CoreNode.DISPLAY_NAME, inputElement.getAttributeValue("name"));
                        }

                        CoreNode newDisplayChild = display.createChild((short) 3, microblockName);
                        // The target goes up from the display child to display, then to
                        // logic_info, then down into blocks. It resolves to the block of the same
                        // name created above.
                        newDisplayChild.setAttribute(CoreNodeConstants.TARGET, "~parent/~parent/blocks/" + microblockName);
                    }
                }
            }
            catch (CJDataValueException e)
            {
                throw new InvalidGCPNodeException("Error creating logic_info section" + e);
            }
        }

        catch (IOException ioe)
        {
            if (trace.on)
                trace.error(ioe.toString(), ioe);
            // Covers failures to open the zip or read the entry, including a bad system directory
            // path.
            throw new InvalidGCPNodeException(ioe.toString());
        }
        catch (InvalidGCPNodeException ex)
        {
            // Passed through unchanged so the generic catch below does not rewrap it and lose the
            // original message.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new InvalidGCPNodeException("Something bad happened:" + ex.toString());
        }
        finally
        {
            // Runs on every exit, including the early return for a missing logic entry and every
            // failure.
            FileHelper.closeQuiet(equipmentZipFile);
        }
    }

    /**
     * Picks one node to receive the csetpoint_global action set. With logic_info present,
     * legacy_fb/ospace is picked once any block's resolved definition is one of six setpoint
     * microblocks; with no match, nothing changes. Without logic_info,
     * EquipmentPageMaker.hasSetpoint on eDef's definition decides, and ospace is preferred over
     * parameters. Missing nodes and bad attribute values end the method silently.
     */
    private void fixCMNetSetpointGlobalModifyActionSet(CoreNode eDef)
    {
        try
        {
            CoreNode node = null;
            if (eDef.hasChild(RefName.LOGIC_INFO))
            {
                CoreNode logicBlocks = eDef.getChild(RefName.LOGIC_INFO).getChild("blocks");
                for (Iterator iterator = logicBlocks.getChildren().iterator(); iterator.hasNext();)
                {
                    // Resolves the "$dc/cmnet/m$..." string stored by addLogicInfo into a node.
                    // The match below is on that node's reference name, not on the stored string.
                    CoreNode mbDefinition = ((CoreNode)iterator.next()).getCoreNodeAttribute(CoreNode.DEFINITION);
                    if (mbDefinition.getReferenceName().equals("m$setp1")
                            || mbDefinition.getReferenceName().equals("m$setp1d")
                            || mbDefinition.getReferenceName().equals("m$setp1f")
                            || mbDefinition.getReferenceName().equals("m$setpt")
                            || mbDefinition.getReferenceName().equals("m$setptd")
                            || mbDefinition.getReferenceName().equals("m$setptf"))
                    {
                        node = eDef.getChild("legacy_fb").getChild("ospace");
                        // The target is the same for every match, so the search stops at the first
                        // setpoint block.
                        break;
                    }
                }
            }
            else
            {
                if (!EquipmentPageMaker.hasSetpoint(eDef.getCoreNodeAttribute(CoreNode.DEFINITION)))
                    return;
                if (eDef.getChild("legacy_fb").hasChild("ospace"))
                {
                    node = eDef.getChild("legacy_fb").getChild("ospace");
                }
                else
                    node = eDef.getChild("legacy_fb").getChild("parameters");
            }
            if (node != null)
                node.setAttribute(CoreNode.ACTION_SET, "$dc/actsets/csetpoint_global");
        }
        catch (CJDataValueException e)
        {
        }
        catch (CoreNotFoundException e)
        {
        }
    }

    /**
     * For each trend child of the four listed types, finds the logic block it belongs to. It
     * copies that block definition's trendcategory value into the ACTION_CATEGORY of the trend's
     * ~trend child. Without logic_info or blocks, the outer catch leaves everything unchanged.
     */
    private void fixCMnetTrendCategories(CoreNode eDef)
    {
        try
        {
            CoreNode logicBlocks = eDef.getChild(RefName.LOGIC_INFO).getChild("blocks");
            for (Iterator iterator = eDef.getChildrenByType(new short[]{342, 345,
                                                                        344, 343}).iterator(); iterator.hasNext(); )
            {
                // Failures are caught per trend node. A missing block, definition, trendcategory
                // or ~trend child skips only that node.
                try
                {
                    CoreNode trendLogNode = (CoreNode)iterator.next();
                    String category;
                    // The name is split at the first underscore. Example: "ai1_hi" gives block
                    // "ai1" and subName "_hi", and the category is read from "trendcategory_hi". A
                    // name with no underscore, or one starting with an underscore (index -1 or 0),
                    // is looked up whole against plain "trendcategory".
                    int index = trendLogNode.getReferenceName().indexOf('_');
                    if (index > 0 && index < trendLogNode.getReferenceName().length())
                    {
                        String blockName = trendLogNode.getReferenceName().substring(0, index);
                        String subName = trendLogNode.getReferenceName().substring(index);
                        CoreNode mbDefinition = logicBlocks.getChild(blockName).getCoreNodeAttribute(CoreNode.DEFINITION);
                        try
                        {
                            category = mbDefinition.getChild("trendcategory" + subName).getValueString();
                        }
                        catch (CoreNotFoundException e)
                        {
                            // When the suffixed category is missing, trend nodes of these four
                            // microblock kinds are deleted. Other trend nodes are kept without a
                            // category. Either way the loop moves to the next node.
                            if (mbDefinition.getReferenceName().equals("m$tlo")
                                    || mbDefinition.getReferenceName().equals("m$fm")
                                    || mbDefinition.getReferenceName().equals("m$pwm")
                                    || mbDefinition.getReferenceName().equals("m$pta"))
                                trendLogNode.delete();
                            continue;
                        }
                    }
                    else
                    {
                        CoreNode mbDefinition = logicBlocks.getChild(trendLogNode.getReferenceName()).getCoreNodeAttribute(CoreNode.DEFINITION);
                        category = mbDefinition.getChild("trendcategory").getValueString();
                    }
                    // A null category leaves ACTION_CATEGORY unset instead of writing null.
                    if (category != null)
                        trendLogNode.getChild("~trend").setAttribute(CoreNode.ACTION_CATEGORY, category);
                }
                catch (CJException e)
                {
                }
            }
        }
        catch (CoreNotFoundException e)
        {
        }
    }

    /**
     * Checks the version of a logic XML file.
     *
     * @param rootElement the root element of the logic XML
     * @throws InvalidGCPNodeException if version is not acceptable
     */
    private void validateLogicFileVersion(final Element rootElement)
            throws InvalidGCPNodeException
    {
        final String version = rootElement.getAttributeValue("version");
        // Only a present version of exactly "1.7" passes. A missing version, or any other version,
        // is rejected with error 8106.
        if ((version != null) && version.equals("1.7"))
            return;

        // The root's reference-name is the message's only argument. When that attribute is absent,
        // null is passed.
        final String message = ErrorNumber.numberToText(ErrorNumber.INVALID_VERSION_ERROR, true,
                new String[]{rootElement.getAttributeValue("reference-name")});

        throw new InvalidGCPNodeException(message);
    }
}
