package com.callazo.green.gcp.executor.datatypes;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Reads and writes the fields of the GQL data structs by their property names.
 */
public class GQLAccessibleBaseTest
{
    @Test
    public void ackedTransitionsReachesToFaultByItsPropertyName() throws Exception
    {
        AckedTransitions acked = new AckedTransitions();
        acked.evalAndSet("to_fault", "true");
        assertEquals("true", acked.eval("to_fault"));
    }
}
