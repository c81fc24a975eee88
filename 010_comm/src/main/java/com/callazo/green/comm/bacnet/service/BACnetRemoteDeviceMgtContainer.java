package com.callazo.green.comm.bacnet.service;

/**
 * Carries a remote device management request (reinitialize device): the device id, the
 * reinitialize state (BACnet.REINIT_*) and the device's password, which may be null.
 */
public class BACnetRemoteDeviceMgtContainer extends BACnetContainer {

    private int state;
    private String password;

    /**
     * The state is stored as given, with no check against BACnet.REINIT_*; password may be null.
     */
    public BACnetRemoteDeviceMgtContainer(String sdevid, int state, String password) {
        super(sdevid, null);
        this.state = state;
        this.password = password;
    }

    public int getState() {return state;}
    public String getPassword() {return password;}
}
