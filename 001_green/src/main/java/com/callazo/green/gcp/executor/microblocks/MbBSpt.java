package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.NibDescriptorImpl;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * BACnet setpoint microblock (m$bspt). It computes the heating and cooling setpoints, the zone
 * color and the learned capacities as the x1 setpoint does, and in addition provides the four
 * outer band limits (heating alarm, dark blue, orange, cooling alarm) as outputs.
 * <p/>
 * Its nibs depend on the block: the number of input wires selects the optional inputs (4, 5, 6 or
 * 12 wires, as in MbSetp1x1) and the x-data type 52 adds the night setback output.
 */
public class MbBSpt extends MbSetp1x1 {

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception {
        // The band limits follow all of the x1 setpoint's outputs, in the order HT ALM, DK BLUE,
        // ORANGE, CL ALM, as the last four output descriptors list them.
        super.execute(exec);
        exec.provideAnalogWire(effective.heating_alarm);
        exec.provideAnalogWire(effective.dark_blue);
        exec.provideAnalogWire(effective.orange);
        exec.provideAnalogWire(effective.cooling_alarm);
    }

    /**
     * Inputs sit at the positions of the registry string "AD-AAAAADD--AAD", outputs at those of
     * "A---A-A-D-AAAAAA"; optional nibs that the block does not have are left out and the numbers
     * stay contiguous.
     */
    public static List makeNibDescriptors(Element blk) throws Exception {
        try {
            List result = new ArrayList();
            // Stays 0 when the block has no inputs setting, and only the four fixed inputs are
            // described.
            int numberOfInputs = 0;
            Element inputs = MbBPD.childByAttribute(blk, "reference-name", "inputs");
            if (inputs != null)
                numberOfInputs = inputs.getAttributeValue("value").split(",").length;
            int type = 0;
            Element xdata = MbBPD.childByAttribute(blk, "reference-name", "xdata");
            // The type is the first two hex digits of xdata with the top bit cleared. Example:
            // "B4" gives 0xB4 & 0x7f = 52, the same as "34".
            if (xdata != null && xdata.getAttributeValue("value").length() >= 2)
                type = Integer.parseInt(xdata.getAttributeValue("value").substring(0, 2), 16) & 0x7f;

            // The third number is the contiguous nib number and the fourth the position in the
            // input string. Digital positions (D) have the second flag set.
            result.add(new NibDescriptorImpl(false, false, 1, 0, "OAT"));
            result.add(new NibDescriptorImpl(false, true, 2, 1, "OCC"));
            result.add(new NibDescriptorImpl(false, false, 3, 3, "FOR"));
            result.add(new NibDescriptorImpl(false, false, 4, 4, "ZONE"));
            // Counts other than 5, 6 and 12, including 4, describe only the fixed inputs. LRN INH
            // keeps position 14 whatever number it gets.
            if (numberOfInputs == 5) {
                result.add(new NibDescriptorImpl(false, true, 5, 14, "LRN INH"));
            } else if (numberOfInputs == 6) {
                result.add(new NibDescriptorImpl(false, false, 5, 5, "DEMAND"));
                result.add(new NibDescriptorImpl(false, true, 6, 14, "LRN INH"));
            } else if (numberOfInputs == 12) {
                result.add(new NibDescriptorImpl(false, false, 5, 5, "DEMAND"));
                result.add(new NibDescriptorImpl(false, false, 6, 6, "HT ADJ"));
                result.add(new NibDescriptorImpl(false, false, 7, 7, "CL ADJ"));
                result.add(new NibDescriptorImpl(false, true, 8, 8, "HT OSI"));
                result.add(new NibDescriptorImpl(false, true, 9, 9, "CL OSI"));
                result.add(new NibDescriptorImpl(false, false, 10, 12, "HT CAP"));
                result.add(new NibDescriptorImpl(false, false, 11, 13, "CL CAP"));
                result.add(new NibDescriptorImpl(false, true, 12, 14, "LRN INH"));
            }

            // Outputs are numbered from 1 again. NSB appears only for type 52, so every output
            // after it moves up by one.
            int counter = 1;
            result.add(new NibDescriptorImpl(true, false, counter++, 0, "COLOR"));
            result.add(new NibDescriptorImpl(true, false, counter++, 4, "HEAT"));
            result.add(new NibDescriptorImpl(true, false, counter++, 6, "COOL"));
            if (type == 52)
                result.add(new NibDescriptorImpl(true, true, counter++, 8, "NSB"));
            result.add(new NibDescriptorImpl(true, false, counter++, 10, "LRN HT"));
            result.add(new NibDescriptorImpl(true, false, counter++, 11, "LRN CL"));
            result.add(new NibDescriptorImpl(true, false, counter++, 12, "HT ALM"));
            result.add(new NibDescriptorImpl(true, false, counter++, 13, "DK BLUE"));
            result.add(new NibDescriptorImpl(true, false, counter++, 14, "ORANGE"));
            result.add(new NibDescriptorImpl(true, false, counter++, 15, "CL ALM"));
            return result;
        } catch (Exception e) {
            throw new Exception("Bad XML for microblock named " +
                blk.getAttribute("reference-name") + ": " + e);
        }
    }
}
