/*
 * Pairs a set of permissions with the vendor they belong to, as a simple immutable holder.
 */
package com.callazo.green.common.foundation.permissions;

import org.apache.commons.lang.builder.EqualsBuilder;

public class VendorPermissions
{
   private Permissions permissions;
   private VendorId vendorId;

   public VendorPermissions(Permissions permissions, VendorId vendorId)
   {
      this.permissions = permissions;
      this.vendorId = vendorId;
   }

   public Permissions getPermissions()
   {
      return permissions;
   }

   public VendorId getVendorId()
   {
      return vendorId;
   }

   public String getVendorName()
   {
      // The name is the vendor id's raw identifier string.
      return vendorId.getId();
   }

   public String toString()
   {
      return vendorId.toString() + " " + permissions;
   }

   public boolean equals(Object obj)
   {
      // Equality compares both fields reflectively, so two instances are equal only when their
      // permissions and vendor ids are equal in turn.
      return EqualsBuilder.reflectionEquals(this, obj);
   }
}
