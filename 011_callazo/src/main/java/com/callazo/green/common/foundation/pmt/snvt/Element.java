/*
 * Names a selectable element by key and index, sortable against others.
 */
package com.callazo.green.common.foundation.pmt.snvt;

public interface Element extends Comparable<Element>{
    String getNameKey();

    int getIndex();
}
