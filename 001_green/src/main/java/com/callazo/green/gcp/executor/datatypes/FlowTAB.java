/*
 * Flow limits for cooling, heating, occupied, unoccupied and auxiliary modes, plus a loop flag.
 */
package com.callazo.green.gcp.executor.datatypes;

public class FlowTAB extends GQLAccessibleBase {

    public float max_cool;
    public float max_heat;
    public float occ_min;
    public float unocc_min;
    public float aux_min;
    public boolean flow_loop;

}
