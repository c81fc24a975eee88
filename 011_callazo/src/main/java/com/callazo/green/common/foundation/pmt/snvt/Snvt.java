package com.callazo.green.common.foundation.pmt.snvt;

import java.util.List;

/**
 * This class represents a generic high-level interface for an SNVT
 */
public interface Snvt {
    SnvtType getType();
    /**
     * Returns the elements that make up this SNVT.
     */
    List<Element> getElements();
}
