/*
 * A CJInvalidFileException subtype that passes its message to the parent.
 */
package com.callazo.green.core.pagebuilders;

public class CJDuplicateFileException extends CJInvalidFileException{
    public CJDuplicateFileException(String msg){
        super(msg);
    }
}
