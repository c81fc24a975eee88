/*
 * Fixed set of connection type constants, each carrying the lowercase name used both to look it up
 * from a string and to locate its clone source under /defs/core/connectionclones.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

/**
 * Enumeration of possible connection types.
 */
public class ConnectionType extends Constant {
    public static final ConnectionType NO_CONNECT = new ConnectionType("noconnect");
    public static final ConnectionType BACNET_IP = new ConnectionType("bacnetip");
    public static final ConnectionType BACNET_ARCNET = new ConnectionType("bacnetarcnet");
    public static final ConnectionType BACNET_EXTERNAL_DIALOUT = new ConnectionType("bacnetextdialout");
    public static final ConnectionType BACNET_RNET = new ConnectionType("bacnetrnet");
    public static final ConnectionType BACNET_SERIAL = new ConnectionType("bacnetserial");
    public static final ConnectionType BACNET_INTERNAL_DIALOUT = new ConnectionType("bacnetintdialout");
    public static final ConnectionType BACNET_INTERNAL_DIALIN = new ConnectionType("bacnetintdialin");
    public static final ConnectionType CMNET_IP = new ConnectionType("cmnetip");
    public static final ConnectionType CMNET_SERIAL = new ConnectionType("cmnetserial");
    public static final ConnectionType CMNET_INTERNAL_DIALOUT = new ConnectionType("cmnetintdialout");
    public static final ConnectionType CMNET_INTERNAL_DIALIN = new ConnectionType("cmnetintdialin");
    public static final ConnectionType CCN_IP = new ConnectionType("ccnip");

    /**
     * Builds the definition path from the constant's string form; for example BACNET_IP gives
     * /defs/core/connectionclones/bacnetip.
     */
    public String getCloneSource() {
        return "/defs/core/connectionclones/" + stringForm;
    }

	/**
	 * Private, so the constants above are the only instances and can be compared with ==.
	 */
	private ConnectionType(String name) {
		super(name);
	}

	/**
	 * Lookup table for fromString; a new constant must be added here too or it can't be parsed. It
	 * is declared after the constants so they are already set when the array is filled.
	 */
	private static final ConnectionType[] enums = {
		NO_CONNECT, BACNET_IP, BACNET_ARCNET, BACNET_EXTERNAL_DIALOUT,
        BACNET_RNET, CMNET_IP, CMNET_SERIAL, CMNET_INTERNAL_DIALOUT, CMNET_INTERNAL_DIALIN, BACNET_INTERNAL_DIALIN, BACNET_INTERNAL_DIALOUT, BACNET_SERIAL, CCN_IP
    };

	/**
	 * Maps a stored string back to its constant through Constant.findConstant over the table
	 * above.
	 */
	public static ConnectionType fromString(String val) throws CJDataValueException {
		return (ConnectionType) Constant.findConstant(enums, val);
	}

}
