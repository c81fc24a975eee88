/*
 * Collects CMnet schedule blocks in the order they are added and keeps a running slot total in
 * blockCount. getSchedules returns the list itself, not a copy.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class ResolvedCMnetSchedule {
    private static final CJTrace trace = new CJTrace(ResolvedCMnetSchedule.class);
    List scheduleBlocks = null;
    int blockCount = 0;

    public ResolvedCMnetSchedule() {
        scheduleBlocks = new ArrayList();
    }

    public List getSchedules() {
        return scheduleBlocks;
    }

    public void addScheduleBlock(CMnetSchedBlock sched) {
        // dated blocks take two slots, end blocks none
        if( !sched.isEndBlock() ) {
            if( sched.isDated() )
                blockCount += 2;
            else
                blockCount++;
        }
        // End blocks are still stored. An undated block, a dated block and an end block give three
        // entries but a count of 1+2+0=3.
        scheduleBlocks.add(sched);
    }
}
