package com.callazo.green.virtualbacview.comm;

import gnu.io.SerialPort;

public class BacviewConnectionConstants
{
    /*
     * RNET addresses to listen for
     */
    public static final byte BACVIEW_PRIMARY_ADDRESS = 0x60;            // primary address

    /**
     * The evaluator treats both the primary and secondary addresses as BACview traffic.
     */
    public static final byte BACVIEW_SECONDARY_ADDRESS = 0x61;          // secondary network address

    /**
     * Traffic sent to this address is taken as dynamic-row support, but only when more than the
     * standard four rows are requested.
     */
    public static final byte BACVIEW_VIRTUAL_ADDRESS = 98;             // a virtual address a device could use to speak with an outstanding BACview connection

    public static final byte BACVIEW_GLOBAL_ADDRESS = 111;              // the global address a Bacview is listening for

    /*
     * RNET commands we are listening for
     */
    public static final byte BACVIEW6_WRAPPER_REQUEST = (byte) 0xAC;    // BACview 6 frame wrapper request

    public static final byte BACVIEW6_WRAPPER_RESPONSE = (byte) 0xAD;   // BACview 6 frame wrapper response

    public static final byte BACVIEW6_BUTTON_REPORT = (byte) 0xAE;      // BACview 6 button report request

    public static final byte BACVIEW6_BUTTON_RESPONSE = (byte) 0xAF;    // BACview 6 button report

    /*
     * serial port constants
     */
    public static final int BAUD_RATE = 115200;
    
    public static final int DATA_BITS = SerialPort.DATABITS_8;

    public static final int STOP_BITS = SerialPort.STOPBITS_1;

    public static final int PARITY = SerialPort.PARITY_NONE;

    /*
     * screen format constants
     */
    public static final int BACVIEW6_STANDARD_ROW_COUNT = 4;            // 4 is the standard row count

    public static final int BACVIEW6_COLUMN_COUNT = 40;                 // 6 has 40 columns

    public static final int BACVIEW5_COLUMN_COUNT = 16;                 // 5 has 16 columns

}
