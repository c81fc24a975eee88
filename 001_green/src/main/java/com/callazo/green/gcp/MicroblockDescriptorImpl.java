/*
 * Holds one block's description as public fields that ControlProgramDescriptorImplFromGCPXML fills
 * during loading; the getters expose them and turn lists into arrays. Extents start at -1 and
 * arrays and lists start empty, so a block with no inputs, xdata or defaults still answers with
 * empty arrays.
 */
package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MicroblockDescriptorImpl implements MicroblockDescriptor {
    public String typeName;
    public String execName;
    public String referenceName;
    public List defaultExpressions = new ArrayList();
    public List defaultValues = new ArrayList();
    public short[] inputIndexes = new short[0];
    public List nibDescriptors = new ArrayList();
    public List propertyDescriptors = new ArrayList();
    public int top = -1;
    public int bottom = -1;
    public int left = -1;
    public int right = -1;
    public byte[] xdata = new byte[0];

    public String getTypeName() {
        return typeName;
    }
    
    public String getExecName() {
        return execName;
    }

    public String getReferenceName() {
        return referenceName;
    }
    
    /**
     * Each list getter builds a new array from its list on every call, so changing the returned
     * array leaves the descriptor unchanged.
     */
    public String[] getDefaultExpressions() {
        return (String[]) defaultExpressions.toArray(new String[0]);
    }
    
    public String[] getDefaultValues() {
        return (String[]) defaultValues.toArray(new String[0]);
    }
    
    /**
     * Returns the field itself; the loader writes parsed values through this reference.
     */
    public short[] getInputIndexes() {
        return inputIndexes;
    }
    
    public NibDescriptor[] getNibDescriptors() {
        return (NibDescriptor[]) nibDescriptors.toArray(new NibDescriptor[0]);
    }
    
    public PropertyDescriptor[] getPropertyDescriptors() {
        return (PropertyDescriptor[])
            propertyDescriptors.toArray(new PropertyDescriptor[0]);
    }
    
    public byte[] getXdata() {
        return xdata;
    }
    
    public int getTop() {
        return top;
    }
    
    public int getBottom() {
        return bottom;
    }
    
    public int getLeft() {
        return left;
    }
    
    public int getRight() {
        return right;
    }

    /**
     * Counts entries in inputIndexes, not input nibs, so a block without an inputs element reports
     * 0.
     */
    public int getNumberOfInputs() {
        return inputIndexes.length;
    }
    
    public int getNumberOfXData() {
        return xdata.length;
    }

    /**
     * Outputs are counted from nib descriptors flagged as output, e.g. an MbRS block has three.
     */
    public int getNumberOfOutputs() {
        int count = 0;
        Iterator i = nibDescriptors.iterator();
        while (i.hasNext()) {
            NibDescriptor nib = (NibDescriptor) i.next();
            if (nib.isOutput()) ++count;
        }
        return count;
    }
}
