package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * This class is a wrapper around the {@link CJTrace} methods
 * used for tracing and logging.
 *
 */


public class CommTrace {
    /**
     * The single tracer object used for logging by this controller.
     */
    private static final CJTrace tracecomm = new CJTrace(CommTrace.class);

    /** Hidden constructor */
    private CommTrace(){}

    /**
     * Sets the trace level of the tracer.
     *
     * @param level the trace level.
     */
    public static void setLevel(CJTrace.Level level) {
        tracecomm.setLevel(level);
    }

    /**
     * Flag if the tracer is active or not.
     *
     * @return true if tracer is active.
     */
    public static boolean isOn() {
        return tracecomm.on;
    }

    /**
     * Flag for :  Some information about the packets.
     *
     * @return true if the level is set so general information is to be displayed on the tracer.
     */
    public static boolean isGeneral() {
        return tracecomm.general;
    }


    /**
     * Flag for detailed information about the packets.
     *
     * @return true if the level is set so the tracer displays the text dump of the packets.
     */
    public static boolean isDetail() {
        return tracecomm.detail;
    }

    /**
     * Flag for max level of output on the tracer.
     *
     * @return true if the level is set so the maximum information is shown on the tracer.
     */
    public static boolean isVerbose() {
        return tracecomm.verbose;
    }

    /**
     * Simple tracer functionality to appropriate send the incoming informational string to the screen.
     *
     * @param msg the string to log.
     * @param p the packet to dump (as according to {@link Packet#dump(com.callazo.green.common.CJTrace)}).
     * @see #info(String, byte[])
     */
    public static void info(String msg, Packet p){
        // Dump is added whatever the trace level, leaving any level filtering to the tracer.
        msg += p.dump(tracecomm);
        tracecomm.info(msg);
    }


    /**
     * This will appropriate send the incoming informational string to the screen. It will only output the
     * byte array if the tracer is set at the verbose level.
     *
     * @param msg the string to log
     * @param data the data to log if verbose is enabled
     * @see #info(String , Packet)
     */
    public static void info(String msg, byte[] data) {
        // Byte data is only converted to text at verbose level, so other levels log the message
        // alone.
        if (tracecomm.verbose)
            msg = msg + " <" + CJIO.byteArrayToString(data) + ">";
        tracecomm.info(msg);
    }
}
