/*
 * Default heating and cooling setpoints, band widths, shed amounts and hysteresis, addressable by
 * field name. Occupied heating defaults to 68 and cooling to 78, unoccupied heating to 55 and
 * cooling to 90, and all sheds start at zero.
 */
package com.callazo.green.gcp.executor.datatypes;

public class Setpoints extends GQLAccessibleBase {

   public float occupied_heating = 68;
   public float unoccupied_heating = 55;
   public float light_blue_width = 2;
   public float dark_blue_width = 2;
   public float heating_shed1 = 0;
   public float heating_shed2 = 0;
   public float heating_shed3 = 0;

   public float occupied_cooling = 78;
   public float unoccupied_cooling = 90;
   public float free_cooling_width = 0;
   public float yellow_width = 2;
   public float orange_width = 2;
   public float cooling_shed1 = 0;
   public float cooling_shed2 = 0;
   public float cooling_shed3 = 0;

   public float hysteresis = 1;

}
