package com.callazo.green.comm.bacnet.service;

import java.util.List;

/**
 * Contains the various properties and their references for readPropertyMultiple and writePropertyMultiple service calls
 */
public class BACnetMultiplePropertyContainer extends BACnetContainer {
    /** List of PropertyData objects **/
    private List<PropertyData> propReferences;

    /**
     * One property reference: a property id plus optional index and priority, with -1 meaning not
     * given.
     */
    public static class PropertyData {
        /** property id **/
        public int propid = -1;
        /** optional index of property **/
        public int index = -1;
        /** optional priority of property **/
        public int priority = -1;

        public PropertyData(int propid, int index, int priority) {
            this.propid = propid;
            this.index = index;
            this.priority = priority;
        }

        /**
         * Priority is left out here, so two references that differ only in priority count as
         * equal.
         */
        public boolean equals(Object thatObject) {
            if (thatObject instanceof PropertyData) {
                PropertyData that = (PropertyData) thatObject;
                if (propid == that.propid && index == that.index) {
                    return true;
                }
            }
            return false;
        }

        public int hashCode() {
            // Uses only propid, which stays consistent with equals because equal objects always
            // share a propid.
            return 37 * propid;
        }
    }

    public BACnetMultiplePropertyContainer() {
        super();
    }

    /**
     * Constructor
     *
     * @param sdevid         String representation of the Device ID
     * @param sobjid         String representation of the Object ID
     * @param propReferences list of object references
     */
    public BACnetMultiplePropertyContainer(String sdevid, String sobjid, List<PropertyData> propReferences) {
        super(sdevid, sobjid);
        this.propReferences = propReferences;
    }

    public List<PropertyData> getPropertyReferences() {
        return propReferences;
    }

    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("MultiplePropertyContainer:");
        for (PropertyData data : propReferences) {
            rval.append(" (" + data.propid + "," + data.index + "," + data.priority + ")");
        }
        rval.append(" Container = " + super.toString());
        return rval.toString();
    }

    /**
     * The argument is cast without a type check, so a different type throws ClassCastException
     * rather than returning false.
     */
    public boolean equals(Object thatObject) {

        BACnetMultiplePropertyContainer that = (BACnetMultiplePropertyContainer) thatObject;
        if (super.equals(that)) {
            if (!(propReferences.size() == that.propReferences.size()) ) {
                return false;
            }

            // order of the property references matters for the comparison
            for (int i = 0; i < propReferences.size(); i++) {
                PropertyData thisData = propReferences.get(i);
                PropertyData thatData = that.propReferences.get(i);
                // Unlike PropertyData.equals, this comparison also includes priority.
                if (thisData.propid == thatData.propid
                            && thisData.index == thatData.index
                            && thisData.priority == thatData.priority) {
                    continue;
                } else {
                    return false;
                }

            }

            return true;
        }
        return false;
    }
}
