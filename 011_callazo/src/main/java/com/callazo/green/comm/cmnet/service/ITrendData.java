package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;

import java.util.Date;

/**
 * This interface defines the methods used to access parsed trend data.
 *
 */
public interface ITrendData
{
    /**
     * Implementations decode the buffer here; the getters are meaningful only once parse has run.
     */
    void parse(CMnetBuffer buffer) throws CommException;

    int getIntervalInSeconds();

    boolean hasData();

    Date getDate();

    boolean isDigital();

    Object[] getSamples();
}
