/*
 * Saves and restores BACnet object property values through a java.util.Properties file for a test
 * device. Static helpers find the device directory and config file under the product base
 * directory and load that file. restoreDevice and saveDevice walk a test device's local object
 * table and hand the properties to each object that implements ISaveRestoreObject. A helper
 * instance wraps one object, maps each of its property ids to a text name and uses keys of the
 * form "<shortName>.<instance>.<name>". On save each property is encoded to a byte string; on
 * restore the stored bytes, or a random value from a RAND spec, are decoded into a packet and
 * handed back to the object.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetPropertyIdentifier;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.PropertyFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Holds one wrapped object plus the short name and instance that prefix every key it reads or
 * writes.
 */
public class ObjectHelper {

    /**
     * This class wrap the objects with extra properties and methods to allow various properties to be saved and restored.
     */

    //Initial object that's being wrapped.
    IBACnetObject object;
    /**
     * Used only to build the key prefix, together with instance.
     */
    String shortName;
    int instance ;

    /**
     * Directory name read from the product property "bacnet.test_device.dir", or "device" when
     * that property is unset.
     */
    public static String getDeviceDir(){
       return CJProduct.getProperty("bacnet.test_device.dir", "device");
    }

    /**
     * Config file name read from "bacnet.test_device.config_file", or "device_info.properties"
     * when unset.
     */
    public static String getConfigFile(){
        return CJProduct.getProperty("bacnet.test_device.config_file", "device_info.properties");
    }

    public static File getRestoreFrom(String device_dir) throws IOException {
        // The path is the product base dir, a separator, the device dir and a trailing separator,
        // so with device_dir "device" it ends in "<sep>device<sep>".
        String pathName = CJProductDirectories.getBaseDir() + System.getProperty("file.separator") + device_dir + System.getProperty("file.separator");
        File restoreFrom = new File(pathName);
        return restoreFrom;
    }

    /**
     * Resolves the config file inside the device directory and loads it with PropertyFileUtils.
     */
    public static Properties loadDeviceProperties(String device_dir, String config_filename) throws IOException {
        File restoreFrom = getRestoreFrom(device_dir);
        File device_prop_file = new File(restoreFrom, config_filename);
        Properties dprops = PropertyFileUtils.loadPropertyFile(device_prop_file);
        return dprops;
    }

    /**
     * Loads the file named by the two product properties, or the defaults "device" and
     * "device_info.properties".
     */
    public static Properties getTestDeviceProperties() throws IOException {
        String device_dir = getDeviceDir();
        String config_file = getConfigFile();
        Properties props = loadDeviceProperties(device_dir, config_file);
        return props;
    }

    /**
     * Returns the same file that getTestDeviceProperties reads, without loading it, so callers can
     * write to it.
     */
    public static File getDevicePropertiesFile() throws IOException {
        File deviceSource = getRestoreFrom(getDeviceDir());
        File device_prop_file = new File(deviceSource, getConfigFile());
        return device_prop_file;
    }

    /**
     * Acts only on a BACnetTestDeviceSpec; any other device only gets the message printed. Object
     * table entries are strings turned into object ids with BACnet.stringToInt, and objects that
     * do not implement ISaveRestoreObject are skipped.
     */
    public static void restoreDevice(BACnetDevice device, Properties props) {
        if (device instanceof BACnetTestDeviceSpec) {
            List<String> objects = device.getLocalObjectTable();
            for (String objid : objects) {
                IBACnetObject bobject = device.getLocalObject(BACnet.stringToInt(objid));
                if (bobject instanceof ISaveRestoreObject) {
                    ISaveRestoreObject sro = (ISaveRestoreObject) bobject;
                    sro.restoreObject(props);
                }
            }
        }else{
            System.out.println("Device object must be the test device type.  Nothing to do.");
        }
    }

    /**
     * Mirror of restoreDevice: each save-capable object writes its own keys into props, and the
     * caller keeps ownership of props and of storing it.
     */
    public static void saveDevice(BACnetDevice device, Properties props){
        if (device instanceof BACnetTestDeviceSpec) {
            List<String> objects = device.getLocalObjectTable();
            for (String objid : objects) {
                IBACnetObject bobject = device.getLocalObject(BACnet.stringToInt(objid));
                if (bobject instanceof ISaveRestoreObject) {
                    ISaveRestoreObject sro = (ISaveRestoreObject) bobject;
                    sro.saveObject(props);
                }
            }
        }else{
            System.out.println("Device object must be the test device type.  Nothing to do.");
        }
    }

    /**
     * The object should implement ISaveRestoreObject if restoreObjectHelper is used, because
     * processPropertyDecoding casts it to that type.
     */
    public ObjectHelper(IBACnetObject o, String sn, int instance){
        object=o;
        shortName = sn;
        this.instance = instance;
    }

    /**
     * Linear scan of the wrapped object's property ids, each widened from short to int for the
     * compare; an empty id array gives false.
     */
    public boolean propertySupported(int propid){
        short[] propidarray = object.getAllPropids();
        for(int i=0; i < propidarray.length; i++){
            if(propidarray[i] == propid){
                return true;
            }
        }
        return false;
    }
    /**
     * Each property is encoded and stored on its own. A property that fails to encode is reported
     * and skipped, so the other keys are still written.
     */
    public void saveObjectHelper(Properties p){
        short[] allprops = object.getAllPropids();
        for(int i=0; i < allprops.length; i++){
            int pid = allprops[i];
            String property = getPropertyName(pid);
            processPropertyEncoding(p, property, pid);
        }
    }

    /**
     * Properties with no key, or an empty value, in p are left unchanged, so a partial file
     * restores only what it lists.
     */
    public void restoreObjectHelper(Properties p){
        short[] allprops = object.getAllPropids();
        for(int i=0; i < allprops.length; i++){
            int pid = allprops[i];
            String property = getPropertyName(pid);
            processPropertyDecoding(p, property, pid);
        }
    }

    /**
     * Uses the text from BACnetPropertyIdentifier unless it starts with "?", then falls back to
     * the fixed names below. An id listed in neither place keeps the "?" text as its key name.
     */
    public String getPropertyName(int pid){
        String property = BACnetPropertyIdentifier.getText(pid);
        if(property.startsWith("?")){
            /*
                Some property ids have no text in BACnetPropertyIdentifier.
                Map them to the property names used in the standard.
             */
            switch(pid){
                case BACnet.PropertyId.NOTIFICATION_CLASS:
                    property = "notification-class";
                    break;
                case BACnet.PropertyId.EVENT_TYPE:
                    property = "event-type";
                    break;
                case BACnet.PropertyId.EVENT_ENABLE:
                    property = "event-enable";
                    break;
                case BACnet.PropertyId.EVENT_TIME_STAMPS:
                    property = "event-time-stamps";
                    break;
                case BACnet.PropertyId.NOTIFY_TYPE:
                    property = "notify-type";
                    break;
                case BACnet.PropertyId.EXCEPTION_SCHEDULE:
                    property= "exception-schedule";
                    break;
                case BACnet.PropertyId.WEEKLY_SCHEDULE:
                    property= "weekly-schedule";
                    break;
                case BACnet.PropertyId.EFFECTIVE_PERIOD:
                    property= "effective-period";
                    break;
                case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
                    property= "exception-schedule-descriptions";
                    break;
                case BACnet.PropertyId.SCHEDULE_DEFAULT:
                    property= "schedule-default";
                    break;
                case 351:
                    property = "event-message-texts";
                    break;
                case  4155:
                    property = "application-id";
                    break;
                case 4601: property = "max-providers"; break;
                case 4602: property = "number-providers"; break;
                case 4603: property = "number-values"; break;
                case 4604: property = "number-feedback-values"; break;
                case BACnet.PROPID_LOW_RANGES: property = "low-ranges"; break;
                case BACnet.PROPID_HIGH_RANGES: property = "high-ranges"; break;
                case 4156: property = "application-instance"; break;
                case BACnet.PropertyId.NUMBER_OF_STATES: property = "number-of-states"; break;
                case BACnet.PROPID_VALUES: property = "table-values"; break;
                case BACnet.PROPID_VALUE_LABELS: property = "table-labels"; break;
                case BACnet.PROPID_TABLE_UNITS: property = "table-units"; break;
                case 4158: property = "expiration-time"; break;
                case 84: property = "priority"; break;
                case BACnet.PropertyId.PRIORITY: property = "priority"; break;
                case BACnet.PropertyId.PRIORITY_FOR_WRITING: property = "priority-for-writing"; break;
                case 4157: property = "update-time"; break;
                case BACnet.PROPID_MODES: property = "table-modes"; break;
                case BACnet.PROPID_TABLE_TYPE: property = "table-type"; break;
                case BACnet.PROPID_LOCKED: property = "locked"; break;
                case BACnet.PROPID_LOCKED_VALUE: property = "locked-value"; break;
                case 3814: property = "seconds-remaining";break;
                case BACnet.PROPID_NEXT_TRANSITION_TIME: property = "next-transition-time"; break;
                case BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE: property = "object-property-reference"; break;
                case BACnet.PropertyId.RECIPIENT_LIST: property = "recipient-list"; break;
                case BACnet.PropertyId.LIST_OF_OBJECT_PROPERTY_REFERENCES: property = "list-of-object-property-references"; break;
                case BACnet.PropertyId.EVENT_PARAMETERS: property = "event-parameters"; break;
                case BACnet.PropertyId.PRIORITY_ARRAY: property = "priority-array"; break;
            }
        }
        return property;
    }
    /**
     * For shortName "PRG" and instance 3 this gives "PRG.3.", so the object name key becomes
     * "PRG.3." plus the name returned by getPropertyName.
     */
    private String getObjectPropertyHeaderName(){
        return shortName + "." + instance + ".";
    }

    /**
     * Parses the part after "RAND:" or "RAND$": "<type>", "<type>:<range>" or "<type>$<range>". A
     * missing range is stored as -1, which the getters turn into a default.
     */
    static class TypeRangeValue{
        String type;
        int range;

        public TypeRangeValue(String initial){
            // The colon is checked first, so ":" is the split point when a string has both
            // separators.
            if(initial.contains(":")) {
                type = initial.substring(0, initial.indexOf(":"));
                range = getRangeFromString(initial);
            }else if(initial.contains("$")) {
                type = initial.substring(0, initial.indexOf("$"));
                range = getRangeFromString(initial);
            }else{
               type = initial;
               range = -1;
            }
        }

        private int getRangeFromString(String initial){
            // Skips the type and its one-character separator, so "enum:2" yields "2". A range that
            // is not a number makes Integer.parseInt throw NumberFormatException.
            String rangestr = initial.substring(type.length() + 1);
            return Integer.parseInt(rangestr);
        }
        /**
         * Default bound of 100 for "uns" and "int", so nextInt gives 0 to 99.
         */
        public int getRangeInt(){
            if(range < 0)
                return 100;
            return range;
        }

        /**
         * Default multiplier for "real", so a random value lands in [0, 100).
         */
        public float getRangeFloat(){
            if(range < 0)
                return 100f;
            return (float) range;
        }

        /**
         * Default bound of 10 for "enum", so values 0 to 9.
         */
        public int getRangeEnum(){
            if(range < 0)
                return 10;
            return range;
        }

    }

    /*
       property values in the test file can be hard-coded with hex strings:
       <object short name>.<instance>.<property name> = <hex string for the property>
       or generated at random with RAND:<type>[:<range>]
     */




    private static byte[] decodePropertyValue(String val) {
        // Spaces are removed first, so a value stored as spaced byte text parses the same as a
        // compact one.
        String modval = val.replace(" ", "");
        StringTokenizer toks = new StringTokenizer(modval, ":");
        // A "<length>:<bytes>" value has two tokens. The length is dropped, and a length of "0"
        // gives an empty array, so "2:0A1B" converts "0A1B" and "0:..." converts nothing.
        if (toks.countTokens() > 1) {
            // there is a : we need to skip the first value because it's the length of the encoding.
            String strlen = toks.nextToken();
            if (strlen == null || strlen.equals("0") || toks.countTokens() == 0)
                return new byte[0];
        }
        byte[] b = CJIO.stringToByteArray(toks.nextToken());
        return b;
    }

    /**
     * A missing or empty key returns an empty ASNBuffer(0), which processPropertyDecoding treats
     * as "nothing to restore".
     */
    public static ASNBuffer getPropertyValueFromProperties(Properties p, String key) throws CommException {
        String property_value = p.getProperty(key);
        if(property_value != null && !property_value.isEmpty()) {
            // Both prefixes are five characters, so substring(5) strips either one. For example,
            // "RAND:enum:2" leaves "enum:2", the type is enum with range 2, and nextInt(2) encodes
            // 0 or 1 as an enumerated value.
            if (property_value.startsWith("RAND:") || property_value.startsWith("RAND$")) {
                // create a random value for test purposes.
                String type = property_value.substring(5);
                TypeRangeValue trv = new TypeRangeValue(type);
                ASNBuffer buffer = new ASNBuffer(50);
                Random r = new Random();
                // An unrecognised type encodes nothing, but the buffer is still returned.
                switch (trv.type) {
                    case "bool":buffer.encodeBoolean(-1, r.nextBoolean());break;
                    // "boolset" ignores any range and encodes one random byte as an 8-bit bit
                    // string.
                    case "boolset":  byte[] bytes = new byte[1];
                        r.nextBytes(bytes);
                        buffer.encodeBitString(-1, bytes, 8);
                        break;
                    // nextFloat is in [0, 1), so "real:50" gives a value in [0, 50).
                    case "real": buffer.encodeReal(-1, r.nextFloat() * trv.getRangeFloat());break;
                    // The result is in [0, range). A range of 0 makes nextInt throw
                    // IllegalArgumentException, so "int" never yields a negative value either.
                    case "uns": buffer.encodeUnsigned(-1, r.nextInt(trv.getRangeInt()));break;
                    case "int" : buffer.encodeInteger(-1, r.nextInt(trv.getRangeInt()));break;
                    case "enum" : buffer.encodeEnumerated(-1, r.nextInt(trv.getRangeEnum()));break;
                    case "chrstr" : buffer.encodeCharacterString(-1, "" + (65 + r.nextInt(26)),(byte) BACnet.ANSI_X34);break;
                    default: break;
                }
                return buffer;
            } else {
                // This will be an object return value.
                byte[] asnbytes = decodePropertyValue(property_value);
                // A stored value that decodes to no bytes gives a one-byte-capacity buffer instead
                // of the zero-capacity one used for a missing key.
                if(asnbytes == null || asnbytes.length == 0)
                    return new ASNBuffer(1);
                ASNBuffer buf = new ASNBuffer(asnbytes);
                return buf;
            }
        }
        return new ASNBuffer(0);
     }

    /**
     * Reads the key "<shortName>.<instance>.<name>" and, when it has content, wraps the bytes in a
     * packet for the object's decodePropertyRestore. A CommException is printed, and the remaining
     * properties still run.
     */
    private void processPropertyDecoding(Properties p, String strpid, int pid) {
        ASNBuffer buf = null;
        try {
            buf = getPropertyValueFromProperties(p, getObjectPropertyHeaderName() + strpid);
            if (buf.isEmpty()) {
                return;
            }
            // The packet is built from the buffer's data and its length.
            BACnetPacket pkt = new BACnetPacket(buf.getData(), buf.getLength());
            ((ISaveRestoreObject) object).decodePropertyRestore(pkt, pid);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Encodes the whole property value (index -1), turns the bytes into trimmed text and stores it
     * under the object's key. On a CommException a message is printed and no key is written for
     * that property.
     */
    private void processPropertyEncoding(Properties p, String strpid, int pid) {
        try {
            BACnetPacket pkt = new BACnetPacket();
            object.encodeProperty(pkt, pid, -1);
            ASNBuffer buf = pkt.getAsnBuffer();
            String output = BACnetDebug.tsByteArray(buf.getData(), -1).trim();
            p.setProperty(getObjectPropertyHeaderName() + strpid, output);
        } catch (CommException ex) {
            System.out.println("Property " + strpid + " could not be save for " + object.getName());
        }
    }

    /**
     * Shows both RAND forms: "enum:2" draws from 0 to 1, and plain "enum" falls back to the
     * default bound of 10, so 0 to 9.
     */
    public static void main(String[] args){
        Properties p = new Properties();
        p.put("xyz", "RAND:enum:2");
        try {
            ASNBuffer buf =getPropertyValueFromProperties(p, "xyz");
            System.out.println(BACnetDebug.tsByteArray(buf.getData() ,-1));
        } catch (CommException e) {
            e.printStackTrace();
        }
        p.put("abc", "RAND:enum");
        try {
            ASNBuffer buf =getPropertyValueFromProperties(p, "abc");
            System.out.println(BACnetDebug.tsByteArray(buf.getData(), -1));
        } catch (CommException e) {
            e.printStackTrace();
        }

    }
}
