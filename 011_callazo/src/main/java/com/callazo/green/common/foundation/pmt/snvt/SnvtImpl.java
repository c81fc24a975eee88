/*
 * Pairs an SNVT type with its element list; getElements returns the very list passed to the
 * constructor.
 */
package com.callazo.green.common.foundation.pmt.snvt;

import java.util.List;

public class SnvtImpl implements Snvt{
    protected SnvtType snvtType;
    protected List<Element> elements;


    public SnvtImpl(SnvtType snvtType, List<Element> elements){
        this.snvtType = snvtType;
        this.elements = elements;
    }

    @Override
    public SnvtType getType() {
        return this.snvtType;
    }

    @Override
    public List<Element> getElements() {
        return this.elements;
    }

}
