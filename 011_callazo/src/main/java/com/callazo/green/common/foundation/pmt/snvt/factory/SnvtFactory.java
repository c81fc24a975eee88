/*
 * Contract for building an Snvt of a given type with its element layout.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

public interface SnvtFactory {

    public Snvt createSnvt(SnvtType snvtType);
}
