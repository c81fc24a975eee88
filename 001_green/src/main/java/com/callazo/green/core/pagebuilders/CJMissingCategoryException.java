/*
 * A CJDataValueException subtype whose constructor only passes the message to the parent.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

public class CJMissingCategoryException extends CJDataValueException{
    public CJMissingCategoryException(String msg){
        super(msg);
    }

}
