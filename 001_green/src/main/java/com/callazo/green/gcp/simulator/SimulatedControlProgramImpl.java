/*
 * Wraps a control program so that single values can be watched while it is simulated. Each factory
 * method resolves its target once and returns a small inner object whose getValue() reads the live
 * value again on every call. Property values go through a GQL accessor of a named microblock. Wire
 * values read the enclosing program's O-space at an offset fixed when the value object is created.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.executor.ControlProgramImpl;
import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.datatypes.GQLAccessor;

/**
 * Simulation support for Control Program
 */
public class SimulatedControlProgramImpl extends ControlProgramImpl implements SimulatedControlProgram {
    public SimulatedControlProgramImpl(ControlProgramDescriptor controlProgramDescriptor)
            throws Exception {
        super(controlProgramDescriptor);
    }

    public SimulationValue createPropertySimulationValue(String microblockReferenceName, String gqlExpression) throws Exception {
        Microblock microblock=getMicroblock(microblockReferenceName);
        if (microblock==null) return null;
        // The accessor is obtained once here, so the expression is handled at creation and only
        // the read is repeated in getValue().
        return new SimulatedControlProgramImpl.MyPropertySimulationValue(microblock.getGQLAccessor(gqlExpression));
    }

    public SimulationValue createWireSimulationValue(String microblockReferenceName, int nibIndex) throws Exception {
        // The O-space offset is resolved once, from the reference name and nib index, and then
        // reused by every read.
        return new SimulatedControlProgramImpl.MyWireSimulationValue(getOSpaceOffsetForOutputWire(microblockReferenceName, nibIndex));
    }

    private class MyPropertySimulationValue implements com.callazo.green.gcp.simulator.SimulationValue {
        private GQLAccessor accessor;

        public Object getValue() {
            try {
                return accessor.get();
            } catch (Exception e) {
                // A failing read yields the string "?" instead of an exception, so display code
                // always receives something printable.
                return "?";
            }
        }

        private MyPropertySimulationValue(GQLAccessor accessor) {
            this.accessor = accessor;
        }

    }

    /**
     * Non-static inner class, so each read goes through the O-space of the control program that
     * created it.
     */
    private class MyWireSimulationValue implements com.callazo.green.gcp.simulator.SimulationValue {

        private int ospaceOffset;

        public Object getValue() {
            return getOSpaceValue(ospaceOffset);
        }

        private MyWireSimulationValue(int ospaceOffset) {
            this.ospaceOffset = ospaceOffset;
        }
    }

}
