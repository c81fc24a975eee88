/*
 * Declares the names of the communication tuning settings as Constant objects and gives them an
 * int-valued holder that takes a name and a default through CJNamedIntValue.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.Constant;

public class TuningParameter extends CJNamedIntValue
{

    public final static Constant TIMEOUT = new Constant("comm_timeout");
    public final static Constant RETRIES = new Constant("comm_retries");
    public final static Constant DOSYNC = new Constant("dosync");
    public final static Constant BACNET_REGISTERFD_INTERVAL = new Constant("register_fd_interval");
    public final static Constant CMNET_GRABNET = new Constant("grabnet");
    public final static Constant CMNET_NEWTREND_REGISTER = new Constant("register_newtrends_interval");
    public final static Constant CMNET_POLLINGRESTART_DELAY = new Constant("polling_restart_delay");

    /**
     * Holds all seven constants declared above, though not in declaration order: DOSYNC comes
     * after BACNET_REGISTERFD_INTERVAL.
     */
    public final static Constant[] alltuning =
    {
        TIMEOUT,
        RETRIES,
        BACNET_REGISTERFD_INTERVAL,
        DOSYNC,
        CMNET_GRABNET,
        CMNET_NEWTREND_REGISTER,
        CMNET_POLLINGRESTART_DELAY,
    };

    public TuningParameter(String s, int default_value)
    {
        super(s, default_value);
    }
}
