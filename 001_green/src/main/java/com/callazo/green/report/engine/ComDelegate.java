/*
 * Sends a field's communication request and reports its failure cause.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

public interface ComDelegate {
    void makeFresh(Object obj) throws Exception;

    CJException getComError() throws Exception;
}
