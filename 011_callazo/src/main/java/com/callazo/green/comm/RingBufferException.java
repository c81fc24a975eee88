/*
 * Error the ring buffer throws when added bytes won't fit or requested bytes are missing.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJException;

public class RingBufferException extends CJException {

    public RingBufferException( String msg ) {
         super( msg );
    }

}
