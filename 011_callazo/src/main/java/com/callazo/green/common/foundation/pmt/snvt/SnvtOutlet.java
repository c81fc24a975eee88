/*
 * Builds SNVT descriptions by type. The constructor fills a table once, mapping ten special types
 * to their own factories. Every other type falls back to a basic factory. createSnvt looks the
 * type up and hands it to the matching factory, or to a fresh basic factory on a miss, so callers
 * get one interface whichever factory answers.
 */
package com.callazo.green.common.foundation.pmt.snvt;

import com.callazo.green.common.foundation.pmt.snvt.factory.BasicSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.ChillerStatusSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.ElapsedTimeSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.HvacOverrideSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.HvacStatusSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.SnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.State64SnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.StateSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.SwitchSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.TempSetPointSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.TimeStampSnvtFactory;
import com.callazo.green.common.foundation.pmt.snvt.factory.TodEventSnvtFactory;

import java.util.HashMap;
import java.util.Map;

public class SnvtOutlet implements SnvtFactory{
    private Map<SnvtType,SnvtFactory> factoryMap = new HashMap<SnvtType, SnvtFactory>();

    /**
     * Replaced on every createSnvt call, so after any call it refers to the factory made during
     * that call.
     */
    protected BasicSnvtFactory basicSnvtFactory;

    public SnvtOutlet(){
        initialize();
    }

    private void initialize(){
        basicSnvtFactory = new BasicSnvtFactory();

        // Keys are distinct enum constants, so each put adds one entry; putting a repeated key
        // would replace the earlier factory.
        factoryMap.put(SnvtType.SNVT_temp_setpt,     new TempSetPointSnvtFactory());
        factoryMap.put(SnvtType.SNVT_hvac_overid,    new HvacOverrideSnvtFactory());
        factoryMap.put(SnvtType.SNVT_hvac_status,    new HvacStatusSnvtFactory());
        factoryMap.put(SnvtType.SNVT_chlr_status,    new ChillerStatusSnvtFactory());
        factoryMap.put(SnvtType.SNVT_elapsed_tm,     new ElapsedTimeSnvtFactory());
        factoryMap.put(SnvtType.SNVT_time_stamp,     new TimeStampSnvtFactory());
        factoryMap.put(SnvtType.SNVT_tod_event,      new TodEventSnvtFactory());
        factoryMap.put(SnvtType.SNVT_state,          new StateSnvtFactory());
        factoryMap.put(SnvtType.SNVT_state_64,       new State64SnvtFactory());
        factoryMap.put(SnvtType.SNVT_switch,         new SwitchSnvtFactory());
    }

    @Override
    public Snvt createSnvt(SnvtType snvtType){
        // Rebuilt even when a mapped factory ends up chosen, so the field never keeps the instance
        // from a previous call.
        basicSnvtFactory = new BasicSnvtFactory();     //reset basic snvt factory used for the SnvtOutlet.

        // Types with no entry, such as SNVT_temp or Select, go to the basic factory. The map is
        // only read here and is never changed after initialize.
        SnvtFactory factory = factoryMap.get(snvtType) == null? basicSnvtFactory : factoryMap.get(snvtType);

        return factory.createSnvt(snvtType);
    }
}
