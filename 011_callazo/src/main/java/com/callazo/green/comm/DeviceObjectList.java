package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A timed blacklist of networks, devices and device objects. Each entry holds the CommException to
 * report and its expiry time.
 */
public class DeviceObjectList {
    private static final CJTrace trace = new CJTrace(DeviceObjectList.class);

    private Hashtable devObjTable = null;
    /**
     * One reusable lookup key avoids an allocation on every find. It is why all the find methods
     * are synchronized.
     */
    private Key testKey = null;

    /**
     * Maintain a list of unavailable devices and objects on those
     * devices.
     *
     */
    public DeviceObjectList() {
        devObjTable = new Hashtable();
        testKey = new Key();
    }

    /**
     * Places a bad network in the list.
     *
     * @param network
     * @param timeout   Duration in number of millis to keep in table before removing
     * @param ex        is the CommException to throw when a device or object is attempted
     *                  to be retrieved in the table.
     */
    public synchronized void putNetwork(int network, int timeout, CommException ex) {
        // A -1 field means not part of this key. Network entries and device entries never match
        // each other.
        put(-1, -1, network, timeout, ex);
    }
    /**
     * Places a bad device in the list.
     *
     * @param device
     * @param timeout   Duration in number of millis to keep in table before removing
     * @param ex        is the CommException to throw when a device or object is attempted
     *                  to be retrieved in the table.
     */
    public synchronized void putDevice(int device, int timeout, CommException ex) {
        put(device, -1, -1, timeout, ex);
    }

    /**
     * Places a bad object of a device in the list.
     *
     * @param device
     * @param object
     * @param timeout   Duration in number of millis to keep in table before removing
     * @param ex        is the CommException to throw when a device or object is attempted
     *                  to be retrieved in the table.
     */
    public synchronized void putDeviceObject(int device, int object, int timeout, CommException ex) {
        put(device, object, -1, timeout, ex);
    }

    /**
     * A new Key is needed here, because storing the shared testKey would let later lookups change
     * a key already in the table.
     */
    private synchronized void put(int devId, int objId, int network, int timeout, CommException ex) {
        Key key = new Key();
        key.setId(devId, objId, network);

        // Absolute expiry time. For example, now=1000 with timeout=500 expires at 1500. A huge
        // timeout can overflow to a negative value and expire at the next clearExpired.
        Data data = new Data(CJIO.currentTimeMillis() + timeout, ex);

        // Putting the same id again replaces the earlier exception and expiry.
        devObjTable.put(key, data);
    }

    public synchronized void clear() {
        if (trace.verbose) trace.info("Clearing DeviceObject Table");
        devObjTable.clear();
    }


    /**
     * Expired entries stay until this is called; the find methods return them regardless of age.
     */
    public synchronized void clearExpired() {
        long nowTime = CJIO.currentTimeMillis();
        // Removing while walking a Hashtable key Enumeration does not throw, unlike an Iterator.
        for (Enumeration en = devObjTable.keys(); en.hasMoreElements(); ) {
            Key myKey = (Key) en.nextElement();
            Data myData = (Data) devObjTable.get(myKey);

            long expirationTime = myData.getExpirationTime();
            // An entry whose expiry equals now survives until the next pass.
            if (expirationTime < nowTime) {
                devObjTable.remove(myKey);
            }
        }
    }
    
    /**
     * Find as an object of a device.
     *
     * @param devId
     * @param objId
     * @return object if the objID is unavailable and null otherwise
     */
    public synchronized Data findDeviceObject(int devId, int objId) {
        testKey.setId(devId, objId, -1);
        return findKey(testKey);
    }

    /**
     * Find if the network had an abnormal condition
     *
     * @param network
     * @return object if the network is unavailable and null otherwise
     */
    public synchronized Data findNetwork(int network) {
        testKey.setId(-1,-1,network);
        return findKey(testKey);
    }

    /**
     * Find if the device had an abnormal condition
     *
     * @param devId
     * @return object if the device is unavailable and null otherwise
     */
    public synchronized Data findDevice(int devId) {
        testKey.setId(devId, -1, -1);
        return findKey(testKey);
    }       


    // note the find methods share a testkey and hence should be synchronized with the method using it.
    private synchronized Data findKey(Object key) {
        Data myData = (Data) devObjTable.get(key);
        return myData;
    }

    /**
     * Returns  devId -- objectID
     * @return  list of entries
     */
    public synchronized List getDeviceObjectList() {
        List devObjList = new ArrayList();
        Key aKey;
        for (Enumeration en = devObjTable.keys(); en.hasMoreElements(); ) {
            aKey = (Key) en.nextElement();
            devObjList.add(aKey.toString());
        }
        return devObjList;
    }

    /**
     * Used to translate a Device and an Object into an identifier.
     * toString, equals and hashCode methods are overriden
     *
     */
    private static class Key {
        private int devId = -1;
        private int objId = -1;
        private int net = -1;

        public Key() {
        }

        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj instanceof Key) {
                Key objKey = (Key) obj;
                if ((objKey.devId == this.devId) &&
                        (objKey.objId == this.objId) &&
                        (objKey.net == this.net))
                    return true;
            }
            return false;
        }

        public int hashCode() {
            // Because of precedence this is (31*devId) XOR (objId - net). Different keys may share
            // a hash, and equals settles it.
            return (31 * devId) ^ objId - net;
        }

        public void setId(int deviceId, int objectId, int net) {
            this.devId = deviceId;
            this.objId = objectId;
            this.net = net;
        }

        public String toString() {
            StringBuffer result = new StringBuffer();
            if (net != -1) {
                result.append("NET:" + CJIO.numToString(net));
            } else {
                if (devId != -1) {
                    result.append(CommUtility.intToString(devId));
                } else {
                    result.append("UNKNOWN");
                }
                result.append(" -- ");
                if (objId != -1) {
                    result.append(CommUtility.intToString(objId));
                } else {
                    result.append("UNKNOWN");
                }
            }
            return result.toString();
        }
    }

    /**
     * Callers read the exception from here; this table does not throw it.
     */
    public static class Data {
        private CommException myException;
        private long expireTime;

        public Data(long expirationTime, CommException ex) {
            this.expireTime = expirationTime;
            this.myException = ex;
        }

        public long getExpirationTime() {
            return expireTime;
        }

        public CommException getException() {
            return myException;
        }
    }
}
