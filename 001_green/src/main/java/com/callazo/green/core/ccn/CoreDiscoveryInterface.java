/*
 * Declares a discovery contract: a scan that reports to an observer, applying one discovered
 * device's changes, and two int progress counts.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;

public interface CoreDiscoveryInterface
{
    public void discover(DiscoveryObserver observer) throws CJException;

    public void applyChanges(DiscoveredDevice discoveredDevice, DiscoveryObserver observer) throws CJException;


    public int getTotalToScan();

    public int getTotalScanned();
}
