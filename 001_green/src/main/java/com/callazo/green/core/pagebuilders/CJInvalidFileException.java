/*
 * A CJException subtype that only forwards its message to the parent.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

public class CJInvalidFileException extends CJException{
    public CJInvalidFileException(String msg){
        super(msg);
    }
}
