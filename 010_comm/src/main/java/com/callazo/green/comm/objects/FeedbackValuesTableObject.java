/*
 * Defines a fixed four-row Feedback Values table (MODE, SAT, SP, OAT) with table type 1, which
 * TableObject reads through the getters. The six lists are index-aligned, so row i is labels[i]
 * with values[i], modes[i], units[i], lows[i] and highs[i]. encodeData and decodeData convert row
 * values to and from BACnet null, real and signed integer.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FeedbackValuesTableObject extends TableObject {

    /**
     * Row count; each list is filled with exactly this many entries in the constructor.
     */
    private final int TABLE_SIZE = 4;
    private final int table_type = 1;

    private List<String> labels;
    private List<Object> values;
    private List<Boolean> modes;
    private List<Integer> units;
    private List<Object> lows;
    private List<Object> highs;

    // Basic Feedback Values
    public FeedbackValuesTableObject(int instance) {
        super(instance);

        labels = new ArrayList<String>(TABLE_SIZE);
        values = new ArrayList<Object>(TABLE_SIZE);
        modes = new ArrayList<Boolean>(TABLE_SIZE);
        units = new ArrayList<Integer>(TABLE_SIZE);
        lows = new ArrayList<Object>(TABLE_SIZE);
        highs = new ArrayList<Object>(TABLE_SIZE);

        labels.add("MODE");
        labels.add("SAT");
        labels.add("SP");
        labels.add("OAT");

        // MODE starts as an integer, SAT and OAT as reals, and SP with no value (null).
        values.add(new Integer(1));
        values.add(new Float(-999));
        values.add(null);
        values.add(new Float(70.0));

        for (int i = 0; i < TABLE_SIZE; i++) {
            // Every row starts with mode true.
            modes.add(Boolean.valueOf(true));
        }

        // MODE has no unit; the three temperature rows use unit 64.
        units.add(null);
        units.add(Integer.valueOf(64));    // degrees-fahrenheit
        units.add(Integer.valueOf(64));
        units.add(Integer.valueOf(64));

        // No low or high limits for any row.
        for (int i = 0; i < TABLE_SIZE; i++) {
            lows.add(null);
            highs.add(null);
        }

        this.setObjectName("Feedback Values");
    }



    @Override
    public List<String> getLabels() {
        return labels;
    }

    @Override
    public List<Object> getValues() {
        return values;
    }

    @Override
    public List<Boolean> getModes(){
        return modes;
    }

    @Override
    public List<Integer> getUnits() {
        return units;
    }

    @Override
    public List<Object> getLows() {
        return lows;
    }

    @Override
    public List<Object> getHighs() {
        return highs;
    }

    @Override
    public int getTableType() {
        return table_type;
    }

    @Override
    public void loadProperties(Properties p){
        super.loadProperties(p);	// call inherited first
    }

    // abstract methods to handle generic values
    @Override
    public void encodeData(BACnetPacket p, Object value) throws CommException{
        // Double and Float both go out as REAL, so a Double loses precision; values of other
        // types, e.g. Long or Boolean, encode nothing.
        if(value==null){
            p.encodeNull(-1);
        }else if(value instanceof Double || value instanceof Float){
            p.encodeReal(-1, ((Number)value).floatValue());
        }else if(value instanceof Integer){
            p.encodeInteger(-1, (Integer)value);
        }
    }
    @Override
    public Object decodeData(BACnetPacket p) throws CommException{
        Object obj = null;
        ASNBuffer buf = p.getAsnBuffer();
        // Peeks at the next tag so the matching decode call below consumes it; a tag that is not
        // null, real or signed integer is not consumed and gives null.
        buf.peekTag();
        if(buf.isTagType((byte) BACnet.DATATYPE_NULL)){            // null
            p.decodeNull(-1);
        }else if(buf.isTagType((byte) BACnet.DATATYPE_REAL)) {     // real
            obj = p.decodeReal(-1);
        }else if(buf.isTagType((byte) BACnet.DATATYPE_INT)){      // signed integer
            obj = p.decodeInteger(-1);
        }
        return obj;
    }
}
