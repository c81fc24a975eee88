/*
 * Effective setpoint values, one per comfort band and alarm limit, exposed as floats for
 * name-based access.
 */
package com.callazo.green.gcp.executor.datatypes;

public class EffectiveSetpoints extends GQLAccessibleBase {

   public float heating_alarm;
   public float dark_blue;
   public float light_blue;

   public float free_cooling;
   public float yellow;
   public float orange;
   public float cooling_alarm;

}
