/*
 * A CJDataValueException subtype that adds nothing beyond forwarding the given message to its
 * parent.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

public class CJInvalidReferenceNameException extends CJDataValueException {
    public CJInvalidReferenceNameException(String msg){
        super(msg);
    }
}
