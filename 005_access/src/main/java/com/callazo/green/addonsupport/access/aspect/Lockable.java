package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.Value;

/**
 *  <p>A point contained within a micro block may have its value manually locked.
 *  This aspect gives access to the lock state and the locked value.
 */
public interface Lockable extends Aspect
{
    /**
     * Whether the point has a manual lock.
     *
     * @return true if locked.
     */
    BoolValue getLockActive();

    /**
     * Get the value that is in effect when the point has a manual lock.
     *
     * @return the value used when locked
     */
    Value getLockedValue();
}
