/*
 * Reads and writes fields through the inherited LegacyBuffer methods while mirroring them in a
 * JDOM tree. Each read method calls the base reader with the field name as its label. It then
 * appends a child element of that name holding the value as text, and returns the value, so the
 * order of calls fixes both the buffer order and the child order. Write methods go the other way:
 * they take the value from a named child through JDOMHelper and pass it to the base writer. XY and
 * extents group several 16-bit values under one child element; on writing, these values get dotted
 * labels such as "Pos.X".
 */
package com.callazo.green.xeikon;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.JDOMException;

/** a classic style buffer that augments a jdom tree at the same time
 *
 */
public class DomAwareLegacyBuffer extends LegacyBuffer {

    public DomAwareLegacyBuffer() {
    }

    /**
     * The inherited reader runs first, so if the read throws, nothing is added to node.
     */
    public int readByte(Element node, String name) throws LegacyBufferException {
        int rval = readByte(name);
        node.addContent(new Element(name).addContent(Integer.toString(rval)));
        return rval;
    }

    public int readOptionalByte(Element node, String name, int defaultVal) throws LegacyBufferException {
        int rval = readByte(name);
        node.addContent(new Element(name).addContent(Integer.toString(rval)));
        return rval;
    }

    public int readUnsigned16(Element node, String name) throws LegacyBufferException {
        int rval = readUnsigned16(name);
        node.addContent(new Element(name).addContent(Integer.toString(rval)));
        return rval;
    }

    public int readOptionalUnsigned16(Element node, String name, int defaultVal) throws LegacyBufferException {
        int rval = readUnsigned16(name);
        node.addContent(new Element(name).addContent(Integer.toString(rval)));
        return rval;
    }

    public int readSigned16(Element node, String name) throws LegacyBufferException {
        int rval = readSigned16(name);
        node.addContent(new Element(name).addContent(Integer.toString(rval)));
        return rval;
    }

    public int readOptionalSigned16(Element node, String name, int defaultVal) throws LegacyBufferException {
        int rval = readSigned16(name);
        node.addContent(new Element(name).addContent(Integer.toString(rval)));
        return rval;
    }

    public String readString(Element node, String name, int size) throws LegacyBufferException {
        String rval = readString(name, size);
        node.addContent(new Element(name).addContent(rval));
        return rval;
    }

    public String readBString(Element node, String name) throws LegacyBufferException {
        String rval = readBString(name);
        node.addContent(new Element(name).addContent(rval));
        return rval;
    }

    public String readOptionalString(Element node, String name, int size, String defaultVal) throws LegacyBufferException {
        String rval = readString(name, size);
        node.addContent(new Element(name).addContent(rval));
        return rval;
    }

    /**
     * If readBString returns null, no element is added and null is passed back to the caller.
     */
    public String readOptionalBString(Element node, String name) throws LegacyBufferException {
        String rval = readBString(name);
        if(rval != null)
            node.addContent(new Element(name).addContent(rval));
        return rval;
    }

    /**
     * Each call builds its own formatter. The pattern is one of the two that JDOMHelper's date
     * getters parse, so a tree built here can feed writeRequiredTimestamp.
     */
    public Date readTimestamp(Element node, String name) throws LegacyBufferException {
        Date rval = readTimestamp(name);
        node.addContent(new Element(name).addContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(rval)));
        return rval;
    }

    public long readUnsigned32(Element node, String name) throws LegacyBufferException {
        long rval = readUnsigned32(name);
        node.addContent(new Element(name).addContent(Long.toString(rval)));
        return rval;
    }

    public long readOptionalUnsigned32(Element node, String name, long defaultVal) throws LegacyBufferException {
        long rval = readUnsigned32(name);
        node.addContent(new Element(name).addContent(Long.toString(rval)));
        return rval;
    }

    /**
     * X and Y are read into a detached element, which is attached to node only after both reads
     * succeed. On failure, node gets no partial group. The buffer labels here are plain "X" and
     * "Y", while the write methods use "name.X".
     */
    public void readXY(Element node, String name) throws LegacyBufferException {
        Element child = new Element(name);
        readSigned16(child, "X");
        readSigned16(child, "Y");
        node.addContent(child);
     }

    /**
     * The reads go Left, Top, Right, Bottom, which must match the order writeOptionalExtents
     * writes them.
     */
    public void readExtents(Element node, String name) throws LegacyBufferException {
        Element child = new Element(name);
        readSigned16(child, "Left");
        readSigned16(child, "Top");
        readSigned16(child, "Right");
        readSigned16(child, "Bottom");
        node.addContent(child);
    }

    /**
     * Both values are read before any element is built, then stored as decimal text; Long.toString
     * of an int gives the same digits as Integer.toString.
     */
    public void readOptionalXY(Element node, String name, int defaultX, int defaultY) throws LegacyBufferException {
        int x = readSigned16("X");
        int y = readSigned16("Y");
        Element child = new Element(name);
        child.addContent(new Element("X").addContent(Long.toString(x)));
        child.addContent(new Element("Y").addContent(Long.toString(y)));
        node.addContent(child);
    }

    /**
     * getRequiredIntChild throws JDOMException when the child is missing or its text is not a
     * long. A parsed long is cast to int, so "4294967297" (2^32 + 1) becomes 1.
     */
    public void writeRequiredByte(Element node, String name) throws JDOMException, LegacyBufferException {
        int val = JDOMHelper.getRequiredIntChild(node, name);
        writeByte(name, val);
    }

    /**
     * A missing child, or text that does not parse as a long, yields defaultVal instead of an
     * exception. For example, "abc" writes defaultVal.
     */
    public void writeOptionalByte(Element node, String name, int defaultVal) throws LegacyBufferException {
        int val = JDOMHelper.getOptionalIntChild(node, name, defaultVal);
        writeByte(name, val);
    }

    public void writeRequiredUnsigned16(Element node, String name) throws JDOMException, LegacyBufferException {
        int val = JDOMHelper.getRequiredIntChild(node, name);
        writeUnsigned16(name, val);
    }

    public void writeOptionalUnsigned16(Element node, String name, int defaultVal) throws LegacyBufferException {
        int val = JDOMHelper.getOptionalIntChild(node, name, defaultVal);
        writeUnsigned16(name, val);
    }

    /**
     * The value stays a long from parsing to writing, so numbers above 2147483647 are not narrowed
     * the way the int variants narrow them.
     */
    public void writeOptionalUnsigned32(Element node, String name, long defaultVal) throws LegacyBufferException {
        long val = JDOMHelper.getOptionalLongChild(node, name, defaultVal);
        writeUnsigned32(name, val);
    }

    public void writeRequiredSigned16(Element node, String name) throws JDOMException, LegacyBufferException {
        int val = JDOMHelper.getRequiredIntChild(node, name);
        writeSigned16(name, val);
    }

    public void writeOptionalSigned16(Element node, String name, int defaultVal) throws LegacyBufferException {
        int val = JDOMHelper.getOptionalIntChild(node, name, defaultVal);
        writeSigned16(name, val);
    }

    /**
     * The child's text is passed unfiltered and unpadded, along with size, to the inherited
     * writeString.
     */
    public void writeRequiredString(Element node, String name, int size) throws JDOMException, LegacyBufferException {
        String val = JDOMHelper.getRequiredStringChild(node, name);
        writeString(name, val, size);
    }

    public void writeOptionalString(Element node, String name, int size, String defaultVal) throws LegacyBufferException {
        String val = JDOMHelper.getOptionalStringChild(node, name, defaultVal);
        writeString(name, val, size);
    }

    public void writeRequiredBString(Element node, String name) throws JDOMException, LegacyBufferException {
        String val = JDOMHelper.getRequiredStringChild(node, name);
        writeBString(name, val);
    }

    public void writeOptionalBString(Element node, String name, String defaultVal) throws LegacyBufferException {
        String val = JDOMHelper.getOptionalStringChild(node, name, defaultVal);
        writeBString(name, val);
    }

    public void writeRequiredTimestamp(Element node, String name) throws JDOMException, LegacyBufferException {
        Date val = JDOMHelper.getRequiredDateChild(node, name);
        writeTimestamp(name, val);
    }

    /**
     * A missing child yields defaultVal. A present child whose text matches neither date pattern
     * throws JDOMException, which is rewrapped as LegacyBufferException carrying only its message.
     */
    public void writeOptionalTimestamp(Element node, String name, Date defaultVal) throws LegacyBufferException {
        try {
            Date val = JDOMHelper.getOptionalDateChild(node, name, defaultVal);
            writeTimestamp(name, val);
        } catch (JDOMException ex) {
            throw new LegacyBufferException(ex.getMessage());
        }
    }

    /**
     * A missing group child throws LegacyBufferException, and a missing X or Y inside it throws
     * JDOMException. X is written before Y is looked up, so a missing Y fails after X has already
     * gone into the buffer.
     */
    public void writeRequiredXY(Element node, String name) throws LegacyBufferException, JDOMException {
        Element child = node.getChild(name);
        if(child == null)
            throw new LegacyBufferException("required child " + name + " not found under parent" + node);
        int xval = JDOMHelper.getRequiredIntChild(child, "X");
        writeUnsigned16(name + ".X", xval);

        int yval = JDOMHelper.getRequiredIntChild(child, "Y");
        writeUnsigned16(name + ".Y", yval);
    }

    /**
     * With no group child, both defaults are written. When the group exists, each coordinate falls
     * back to its own default independently: a group holding only Y=7 writes defaultX, then 7.
     */
    public void writeOptionalXY(Element node, String name, int defaultX, int defaultY) throws LegacyBufferException {
        Element child = node.getChild(name);
        if(child == null) {
            writeUnsigned16(name + ".X", defaultX);
            writeUnsigned16(name + ".Y", defaultY);
        } else {
            writeUnsigned16(name + ".X", JDOMHelper.getOptionalIntChild(child, "X", defaultX));
            writeUnsigned16(name + ".Y", JDOMHelper.getOptionalIntChild(child, "Y", defaultY));
        }
    }

    /**
     * Each side falls back to its own default, the same way writeOptionalXY does. The output order
     * Left, Top, Right, Bottom matches the order readExtents reads.
     */
    public void writeOptionalExtents(Element node, String name, int left, int top, int right, int bottom) throws LegacyBufferException {
        Element child = node.getChild(name);
        if(child == null) {
            writeUnsigned16(name + ".Left", left);
            writeUnsigned16(name + ".Top", top);
            writeUnsigned16(name + ".Right", right);
            writeUnsigned16(name + ".Bottom", bottom);
        } else {
            writeUnsigned16(name + ".Left", JDOMHelper.getOptionalIntChild(child, "Left", left));
            writeUnsigned16(name + ".Top", JDOMHelper.getOptionalIntChild(child, "Top", top));
            writeUnsigned16(name + ".Right", JDOMHelper.getOptionalIntChild(child, "Right", right));
            writeUnsigned16(name + ".Bottom", JDOMHelper.getOptionalIntChild(child, "Bottom", bottom));
        }
    }
}
