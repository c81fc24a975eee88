package com.callazo.green.addonsupport.alarmmanager;

/**
 * Names the state an alarm is leaving or entering in a transition.
 */
public enum AlarmTransitionState {

   /**
    * The alarm enters normal state
    */
   NORMAL,

   /**
    * The alarm enters FAULT state
    */
   FAULT,

   /**
    * The alarm enters a non-normal state, which is not FAULT, HIGH-LIMIT or LOW-LIMIT
    */
   OFF_NORMAL,

   /**
    * The alarm enters HIGH-LIMIT state
    */
   HIGH_LIMIT,

   /**
    * The alarm enters LOW-LIMIT state
    */
   LOW_LIMIT,
   ;

    /**
     * Every constant except NORMAL, for filtering on any abnormal state.
     */
    public static final AlarmTransitionState[] NOT_NORMAL = new AlarmTransitionState[]{
            FAULT, OFF_NORMAL, HIGH_LIMIT, LOW_LIMIT
    };
}
