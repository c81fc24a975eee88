/*
 * Wraps a vendor identifier string, with public constants for known vendors; the inherited id
 * serves as its text form.
 */
package com.callazo.green.common.foundation.permissions;

public class VendorId extends Id
{
   public static final String CARRIER = "carrier";
   public static final String ALC = "alc";
   public static final String OEM = "oem";
   public static final String LIEBERT = "liebert";

   static final String vendor_id_key = "vendor-key";

   /**
    * Every vendor id returns the same key constant, whatever its identifier.
    */
   String getKey()
   {
      return vendor_id_key;
   }

   public VendorId(String identifier)
   {
      super(identifier);
   }

   public String toString()
   {
      return getId();
   }
   
}
