/*
 * Builds a control program's block list from an XML definition, read either from the matching .xml
 * entry of a zip archive or from an element that is already parsed. loadFromDOM walks the
 * execution list in order and finds each named block under the blocks element. It fills a
 * MicroblockDescriptorImpl with the block's type, exec name, defaults, input indexes, extra data
 * bytes and extents. Nib and property descriptors then come from a helper chosen by exec name:
 * XML-driven for MbOCL, fixed layouts with optional inputs for MbRSF and MbRS, the MbBSpt and
 * MbBPD classes for theirs, and registry pin strings for every other exec name.
 * getChildByAttribute is the lookup all these steps share.
 */
package com.callazo.green.gcp;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.gcp.executor.microblocks.MbBPD;
import com.callazo.green.gcp.executor.microblocks.MbBSpt;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ControlProgramDescriptorImplFromGCPXML implements ControlProgramDescriptor
{
    /**
     * Filled once by loadFromDOM, in execution order; the getter hands out this same array.
     */
    private MicroblockDescriptorImpl[] blocks;
    private String controlProgramTypeName;
    
    public MicroblockDescriptor[] getBlocksInExecutionOrder() {
        return blocks;
    }
    
    public String getControlProgramTypeName() {
        return controlProgramTypeName;
    }
    
    /**
     * Opens filename as a zip and parses the entry named after the file's base name plus .xml,
     * e.g. programs/ahu.gcp gives entry ahu.xml, then loads from the root element. Parse failures
     * propagate after both streams are closed.
     */
    public ControlProgramDescriptorImplFromGCPXML(String filename) throws Exception {
        ZippedFile zipfile = null;
        InputStream istream = null;
        Document document = null;
        try {
            zipfile = new ZippedFile(filename);
            istream = zipfile.getInputStream(getBaseName(filename)+".xml");
            document = createBuilder().build(istream);
        } finally {
            if (istream!=null) {
                try { istream.close(); } catch (IOException ignore) { }
            }
            if (zipfile!=null) {
                try { zipfile.close(); } catch (IOException ignore) { }
            }
        }
        loadFromDOM(document.getRootElement());        
    }

    /**
     * Used when the definition element is already at hand; no parsing or file access happens.
     */
    public ControlProgramDescriptorImplFromGCPXML(Element definition) throws Exception {
        loadFromDOM(definition);
    }

    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // The resolver answers every external entity with an in-memory reader, so a DOCTYPE or
        // entity reference in the XML does not cause the referenced location to be opened.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    /**
     * The element needs children whose reference-name is execution and blocks; each child of
     * execution names one block through its target attribute, and their order becomes the array
     * order.
     */
    private void loadFromDOM(Element definition) throws Exception {
        controlProgramTypeName = definition.getAttributeValue("reference-name");
        List executionOrder = getChildByAttribute(
            definition, "reference-name", "execution").getChildren();
        // The array length comes from the execution list, so blocks present under blocks but not
        // referenced there are never loaded.
        int numberOfBlocks = executionOrder.size();
        blocks = new MicroblockDescriptorImpl[numberOfBlocks];
        Element blocksElement = getChildByAttribute(
            definition, "reference-name", "blocks");
        for (int i=0; i<blocks.length; ++i) {
            blocks[i] = new MicroblockDescriptorImpl();
            // Only the part after the last slash of target is used, e.g. /prog/blocks/AHU1 becomes
            // AHU1, and that must equal a block's reference-name.
            blocks[i].referenceName =
                lastInPath(((Element) executionOrder.get(i)).
                getAttributeValue("target"));
            Element blk = getChildByAttribute(
                blocksElement, "reference-name", blocks[i].referenceName);
            // A definition of exactly def means the block carries its own def child, whose exec
            // element supplies the exec name; any other value is a path whose last segment is the
            // type, mapped to an exec name by MicroblockRegistry.
            if (blk.getAttributeValue("definition").equals("def")) {
                Element def = getChildByAttribute(blk, "reference-name", "def");
                blocks[i].typeName = "SelfDefined";
                blocks[i].execName =
                    getChildByAttribute(def, "reference-name", "exec").
                    getAttributeValue("value");
            } else {
                blocks[i].typeName = lastInPath(
                    blk.getAttributeValue("definition"));
                blocks[i].execName =
                    MicroblockRegistry.getExecName(blocks[i].typeName);
            }
            // Defaults are optional; each child adds one expression and one value at the same
            // index, so the two lists always stay the same length.
            Element defaultsElement =
                getChildByAttribute(blk, "reference-name", "defaults");
            if (defaultsElement!=null) {
                List defaultsSettings = defaultsElement.getChildren();
                for (int j=0; j<defaultsSettings.size(); ++j) {
                    Element defaultElement = (Element) defaultsSettings.get(j);
                    blocks[i].defaultExpressions.add(
                        defaultElement.getAttributeValue("expression"));
                    blocks[i].defaultValues.add(
                        defaultElement.getAttributeValue("value"));
                }
            }
            Element inputsElement =
                getChildByAttribute(blk, "reference-name", "inputs");
            if (inputsElement!=null) {
                // inputs holds comma-separated short values, e.g. 3,0,7 gives {3, 0, 7}; with no
                // inputs element the array stays empty and getNumberOfInputs returns 0.
                String[] numbers =
                    inputsElement.getAttributeValue("value").split(",");
                blocks[i].inputIndexes = new short[numbers.length];
                for (int j=0; j<numbers.length; ++j) {
                    blocks[i].getInputIndexes()[j] =
                        Short.parseShort(numbers[j]);
                }
            }
            Element xdataElement =
                getChildByAttribute(blk, "reference-name", "xdata");
            if (xdataElement!=null) {
                String hexString = xdataElement.getAttributeValue("value");
                // Each pair of hex digits becomes one byte: 0A gives 10, while FF parses as 255
                // and the byte cast stores -1. With an odd length the last digit is ignored, since
                // the length is halved with integer division.
                blocks[i].xdata = new byte[hexString.length()/2];
                for (int j=0; j<blocks[i].xdata.length; ++j) {
                    String hexPair = hexString.substring(j*2, j*2+2);
                    blocks[i].getXdata()[j] =
                        (byte) Short.parseShort(hexPair, 16);
                }
            }
            // extents is required and read as left,top,right,bottom, e.g. 10,20,110,80 sets left
            // 10, top 20, right 110 and bottom 80.
            String[] extents = getChildByAttribute(blk, "reference-name", "extents").
                getAttributeValue("value").split(",");
            blocks[i].left = Short.parseShort(extents[0]);
            blocks[i].top = Short.parseShort(extents[1]);
            blocks[i].right = Short.parseShort(extents[2]);
            blocks[i].bottom = Short.parseShort(extents[3]);
            // The exec name chosen above picks the pin layout; only MbOCL gets property
            // descriptors from the XML.
            if (blocks[i].execName.equals("MbOCL")) {
                blocks[i].nibDescriptors = makeOCLNibDescriptors(blk);
                blocks[i].propertyDescriptors =
                    makeOCLPropertyDescriptors(blk);
            } else if (blocks[i].execName.equals("MbRSF")) {
                blocks[i].nibDescriptors = makeRSFNibDescriptors(blk);
                blocks[i].propertyDescriptors = null;
            } else if (blocks[i].execName.equals("MbRS")) {
                blocks[i].nibDescriptors = makeRSNibDescriptors(blk);
                blocks[i].propertyDescriptors = null;
            } else if (blocks[i].execName.equals("MbBSpt")) {
                blocks[i].nibDescriptors = MbBSpt.makeNibDescriptors(blk);
                blocks[i].propertyDescriptors = null;
            } else if (blocks[i].execName.equals("MbBPD")) {
                blocks[i].nibDescriptors = MbBPD.makeNibDescriptors(blk);
                blocks[i].propertyDescriptors = null;
            } else {
                // Every other exec name takes its pins from the registry strings for typeName; for
                // self-defined blocks this looks up the type name SelfDefined.
                blocks[i].nibDescriptors =
                    makeNormalNibDescriptors(blocks[i].typeName);
                blocks[i].propertyDescriptors = null;
            }
        }
    }

    /**
     * Scans the def/data/%cb_referencename group of an MbOCL block and keeps only REAL and BOOL
     * children, so other element names there are skipped. Each kept child becomes a property whose
     * path is its reference-name, whose space comes from the access prefix and whose value is the
     * raw value attribute.
     */
    private static List makeOCLPropertyDescriptors(Element blk)
        throws Exception {
        List result = new ArrayList();
        Element def = getChildByAttribute(blk, "reference-name", "def");
        Element data = getChildByAttribute(def, "reference-name", "data");
        Element pgrp = getChildByAttribute(data, "reference-name", "%cb_referencename");
        Iterator iter = pgrp.getChildren().iterator();
        while (iter.hasNext()) {
            Element node = (Element) iter.next();
            if (node.getName().equals("REAL") ||
                node.getName().equals("BOOL")) {
                PropertyDescriptorImpl prop = new PropertyDescriptorImpl();
                prop.path = node.getAttributeValue("reference-name");
                String access = node.getAttributeValue("access");
                // Only the prefix matters: par or stat; anything else aborts the whole load.
                if (access.startsWith("par")) {
                    prop.space = PropertyDescriptor.PARAMETER;
                } else if (access.startsWith("stat")) {
                    prop.space = PropertyDescriptor.STATUS;
                } else {
                    throw new Exception("makeOCLPropertyDescriptors: unsupported space");
                }
                String type = node.getName();
                if (type.equals("REAL")) {
                    prop.type = PropertyDescriptor.REAL;
                } else if (type.equals("BOOL")) {
                    prop.type = PropertyDescriptor.BOOL;
                } else {
                    throw new Exception("makeOCLPropertyDescriptors: unsupported type");
                }
                prop.value = node.getAttributeValue("value");
                result.add(prop);
            }
        }
        return result;
    }
    
    /**
     * Children of the Inputs and Outputs groups each become one nib in document order, BOOL ones
     * digital and all others analog. Inputs and outputs are numbered separately from 1, and
     * position equals number. Any failure is rethrown with the block's reference-name attribute in
     * the message.
     */
    private static List makeOCLNibDescriptors(Element blk) throws Exception {
        try {
            List result = new ArrayList();
            Element def = getChildByAttribute(blk, "reference-name", "def");
            Element data = getChildByAttribute(def, "reference-name", "data");
            Element pgrp = getChildByAttribute(data, "reference-name", "%cb_referencename");
            Element inputs = getChildByAttribute(pgrp, "reference-name", "Inputs");
            Element outputs = getChildByAttribute(pgrp, "reference-name", "Outputs");
            // Either group may be missing, which leaves that side with no nibs.
            if (inputs!=null) {
                Iterator iter = inputs.getChildren().iterator();
                int counter = 1;
                while (iter.hasNext()) {
                    Element node = (Element) iter.next();
                    NibDescriptorImpl nib = new NibDescriptorImpl();
                    nib.isOutput = false;
                    nib.isDigital = node.getName().equals("BOOL");
                    nib.number = counter++;
                    nib.position = nib.number;
                    result.add(nib);
                }
            }
            if (outputs!=null) {
                Iterator iter = outputs.getChildren().iterator();
                int counter = 1;
                while (iter.hasNext()) {
                    Element node = (Element) iter.next();
                    NibDescriptorImpl nib = new NibDescriptorImpl();
                    nib.isOutput = true;
                    nib.isDigital = node.getName().equals("BOOL");
                    nib.number = counter++;
                    nib.position = nib.number;
                    result.add(nib);
                }
            }
            return result;
        } catch (Exception e) {
            throw new Exception("Bad XML for microblock named " +
                blk.getAttribute("reference-name") + ": " + e);
        }
    }
    
    /**
     * The layout is fixed at four inputs numbered 1 to 4 at positions 7 to 10, then the optional
     * inputs, then five outputs at positions 11 to 15.
     */
    private static List makeRSFNibDescriptors(Element blk) throws Exception {
        try {
            List result = new ArrayList();
            Element defaults =
                getChildByAttribute(blk, "reference-name", "defaults");
            result.add(new NibDescriptorImpl(false, false, 1, 7, "HTSP"));
            result.add(new NibDescriptorImpl(false, false, 2, 8, "CLSP"));
            result.add(new NibDescriptorImpl(false, true , 3, 9, "OCC"));
            result.add(new NibDescriptorImpl(false, true, 4, 10, "FAN"));
            // Optional inputs are added in this fixed order, each only when its is-absent default
            // is exactly false. Numbers continue from 5 and position is number plus 6, so if OAT
            // is absent and ALARM present, ALARM takes number 5 at position 11.
            int counter = 5;
            if (getChildByAttribute(defaults, "expression", "input_oat.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, false, counter, counter+6, "OAT"));
                ++counter;
            }
            if (getChildByAttribute(defaults, "expression", "alarm_act.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, true, counter, counter+6, "ALARM"));
                ++counter;
            }
            if (getChildByAttribute(defaults, "expression", "aux_analog1.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, false, counter, counter+6, "AI1"));
                ++counter;
            }
            if (getChildByAttribute(defaults, "expression", "aux_analog2.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, false, counter, counter+6, "AI2"));
                ++counter;
            }
            if (getChildByAttribute(defaults, "expression", "aux_binary1.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, true, counter, counter+6, "AI3"));
                ++counter;
            }
            if (getChildByAttribute(defaults, "expression", "aux_binary2.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, true, counter, counter+6, "AI4"));
                ++counter;
            }
            // Outputs are always added and are numbered from 1, independently of the inputs.
            result.add(new NibDescriptorImpl(true, false, 1, 11, "ZONE"));
            result.add(new NibDescriptorImpl(true, false, 2, 12, "SP ADJ"));
            result.add(new NibDescriptorImpl(true, false, 3, 13, "OVRDE"));
            result.add(new NibDescriptorImpl(true, false, 4, 14, "FAN"));
            result.add(new NibDescriptorImpl(true, false, 5, 15, "MODE"));
            return result;
        } catch (Exception e) {
            throw new Exception("Bad XML for microblock named " +
                blk.getAttribute("reference-name") + ": " + e);
        }
    }

    /**
     * Same scheme as makeRSFNibDescriptors: three fixed inputs at positions 11 to 13, and optional
     * OAT and ALARM numbered from 4 at position number plus 10, e.g. both present gives number 4
     * at 14 and number 5 at 15. Three fixed outputs follow at positions 13 to 15.
     */
    private static List makeRSNibDescriptors(Element blk) throws Exception {
        try {
            List result = new ArrayList();
            Element defaults =
                getChildByAttribute(blk, "reference-name", "defaults");
            result.add(new NibDescriptorImpl(false, false, 1, 11, "HTSP"));
            result.add(new NibDescriptorImpl(false, false, 2, 12, "CLSP"));
            result.add(new NibDescriptorImpl(false, true , 3, 13, "OCC"));
            int counter = 4;
            if (getChildByAttribute(defaults, "expression", "input_oat.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, false, counter, counter+10, "OAT"));
                ++counter;
            }
            if (getChildByAttribute(defaults, "expression", "alarm_act.is-absent").
                getAttributeValue("value").equals("false")) {
                result.add(new NibDescriptorImpl(false, true, counter, counter+10, "ALARM"));
                ++counter;
            }
            result.add(new NibDescriptorImpl(true, false, 1, 13, "ZONE"));
            result.add(new NibDescriptorImpl(true, false, 2, 14, "SP ADJ"));
            result.add(new NibDescriptorImpl(true, false, 3, 15, "OVRDE"));
            return result;
        } catch (Exception e) {
            throw new Exception("Bad XML for microblock named " +
                blk.getAttribute("reference-name") + ": " + e);
        }
    }

    /**
     * Registry strings give one character per pin slot: a dash leaves the slot empty, D marks a
     * digital pin and any other character an analog one. Position is the slot index, while number
     * counts only used slots, e.g. A-D gives inputs number 1 at position 0 and number 2 at
     * position 2. A null string yields no pins on that side.
     */
    private static List makeNormalNibDescriptors(String typeName)
        throws Exception {
        List result = new ArrayList();
        String inputs = MicroblockRegistry.getInputDescriptors(typeName);
        String outputs = MicroblockRegistry.getOutputDescriptors(typeName);
        int counter = 1;
        if (inputs!=null) {
            for (int i=0; i<inputs.length(); ++i) {
                if (inputs.charAt(i)=='-') continue;
                NibDescriptorImpl nib = new NibDescriptorImpl();
                nib.isOutput = false;
                nib.isDigital = inputs.charAt(i)=='D';
                nib.number = counter++;
                nib.position = i;
                result.add(nib);
            }
        }
        counter = 1;
        if (outputs!=null) {
            for (int i=0; i<outputs.length(); ++i) {
                if (outputs.charAt(i)=='-') continue;
                NibDescriptorImpl nib = new NibDescriptorImpl();
                nib.isOutput = true;
                nib.isDigital = outputs.charAt(i)=='D';
                nib.number = counter++;
                nib.position = i;
                result.add(nib);
            }
        }
        return result;
    }
    
    /**
     * Returns the text after the last slash, e.g. a/b/c gives c; a path without a slash is
     * returned whole.
     */
    private static String lastInPath(String path) {
        int index = path.lastIndexOf('/');
        if (index!=-1)
            return path.substring(index+1);
        else
            return path;
    }
    
    /**
     * Searches direct children only and returns the first whose attribute equals the value
     * exactly. Children lacking the attribute are skipped, and null is returned when nothing
     * matches or there are no children.
     */
    public static Element getChildByAttribute(
        Element parent, String attributeName, String attributeValue) {
        java.util.List list = parent.getChildren();
        if (list == null || list.isEmpty()) return null;
        ListIterator children = list.listIterator();
        while (children.hasNext()) {
            Element child = (Element) children.next();
            String val = child.getAttributeValue(attributeName);
            if ( val != null && val.equals(attributeValue) )
                return child;
        }
        return null;
    }
    
    /**
     * Strips directories for both backslash and slash separators, then the last extension, e.g.
     * C:\progs\ahu.v2.gcp gives ahu.v2.
     */
    private static String getBaseName(String filepath) {
        String basename = filepath;
        if (basename.lastIndexOf('\\')!=-1) {
            basename = basename.substring(basename.lastIndexOf('\\')+1);
        }
        if (basename.lastIndexOf('/')!=-1) {
            basename = basename.substring(basename.lastIndexOf('/')+1);
        }
        if (basename.lastIndexOf('.')!=-1) {
            basename = basename.substring(0, basename.lastIndexOf('.'));
        }
        return basename;
    }
}
