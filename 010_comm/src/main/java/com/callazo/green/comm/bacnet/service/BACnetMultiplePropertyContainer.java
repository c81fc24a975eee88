/*
 * Extends the single-property container with an ordered list of property references for one device
 * and object. Each reference holds a property id, an array index and a priority, with -1 meaning
 * unset.
 */
package com.callazo.green.comm.bacnet.service;

import java.util.List;

public class BACnetMultiplePropertyContainer extends BACnetContainer {
    public static class PropertyData {
        public int propid = -1;
        public int index = -1;
        public int priority = -1;

        public PropertyData(int propid, int index, int priority){
            this.propid = propid;
            this.index = index;
            this.priority = priority;
        }

        /**
         * Two references match on propid and index alone. Priority is ignored here.
         */
        public boolean equals(Object thatObject){
            if (thatObject instanceof PropertyData){
                PropertyData that = (PropertyData) thatObject;
                if (this.propid == that.propid && this.index == that.index){
                    return true;
                }
            }
            return false;
        }
        /**
         * Uses propid only, so references that are equal under equals always share a hash.
         */
        @Override
        public int hashCode() {
            return 37*this.propid;
        }
    }

    private List<PropertyData> propReferences;

    public BACnetMultiplePropertyContainer(){
    }
    public BACnetMultiplePropertyContainer(String sdevid, String sobjid, List<PropertyData> propReferences) {
        super(sdevid, sobjid);
        this.propReferences = propReferences;
    }

    public List<PropertyData> getPropertyReferences() {
        return propReferences;
    }

    /**
     * Prints each reference as (propid,index,priority), followed by the base container's decoded
     * value.
     */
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
     * Unlike PropertyData.equals, this checks priority too. The lists must match in the same
     * order, element by element, after the base container fields match.
     */
    public boolean equals(Object thatObject){
        if (!(thatObject instanceof BACnetMultiplePropertyContainer)){
            return false;
        }
        BACnetMultiplePropertyContainer that = (BACnetMultiplePropertyContainer) thatObject;
        if (super.equals(that)){
            if (this.getPropertyReferences().size() == that.getPropertyReferences().size()){
               for (int i = 0; i < this.getPropertyReferences().size(); i++) {
                    PropertyData thisD = this.getPropertyReferences().get(i);
                    PropertyData thatD = that.getPropertyReferences().get(i);
                    if (thisD.propid != thatD.propid || thisD.index != thatD.index || thisD.priority != thatD.priority){
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
