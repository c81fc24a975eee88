/*
 * Callback contract for a table-discovery run: start, attempt per table, update messages,
 * complete, plus a cancellation flag.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CancelMechanism;

public interface CcnTableDiscoveryObserver extends CancelMechanism
{
    void start();

    void attempt(String table);
    
    void update(String message) throws CJException;
    
    void complete();

    void setCancelled(boolean b);
}
