/*
 * Decides whether a loaded source should be marked as Carrier content by reading an info.xml entry
 * from its DataInputter. The resolve entry point picks one of two readers by source type. Control
 * programs read "source/info.xml" and check the equipment classification's channel. Graphics read
 * "info.xml" and check the internal view type. Both readers only ever set the vendor id to CARRIER
 * and never clear it, and any read or parse error is printed and swallowed.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SourceType;

import org.jdom.Element;

/**
 * Sets a marker's vendor id to the Carrier vendor when the source's info.xml marks it as Carrier content.
 */
public class VendorIdResolver
{
   /**
    * Only ControlProgram and Graphic sources are examined; any other source type, including null,
    * leaves the marker untouched.
    */
   public static void resolve(DataInputter dataInputter, SourceType sourceType, Marker marker)
   {
      if (SourceType.ControlProgram.equals(sourceType))
         resolveEquipment(dataInputter, marker);
      else if (SourceType.Graphic.equals(sourceType))
         resolveGraphic(dataInputter, marker);
   }

   public static void resolveEquipment(DataInputter dataInputter, Marker marker)
   {
      try
      {
         // Control program entries sit under a "source/" folder, unlike the graphic lookup below,
         // which reads "info.xml" at the root.
         EntryInputStreamInfo inputStreamInfo = dataInputter.getInputStream("source/info.xml");
         if (inputStreamInfo != null)
         {
            Element infoRoot = JDomUtility.readXMLEntry(inputStreamInfo.inputStream);
            if (infoRoot != null)
            {
               Element equipmentClassification = infoRoot.getChild("equipment_classification");
               if (equipmentClassification != null)
               {
                  String value = equipmentClassification.getAttributeValue("value");
                  EquipmentClassification equipmentClassificationFromValue = EquipmentClassification.getEquipmentClassificationFromValue(value);

                  // A non-Carrier classification does not reset the marker, so any vendor id set
                  // earlier is kept.
                  if (equipmentClassificationFromValue.isFromCarrierChannel())
                     marker.setVendorId(new VendorId(VendorId.CARRIER));
               }
            }

         }
      } catch (Exception e)
      {
         // Failures are printed rather than rethrown, so callers cannot tell a failed read from a
         // non-Carrier source.
         e.printStackTrace();
      }
   }

   public static void resolveGraphic(DataInputter dataInputter, Marker marker)
   {
      try
      {
         EntryInputStreamInfo inputStreamInfo = dataInputter.getInputStream("info.xml");
         // A missing entry simply means the graphic is not marked.
         if (inputStreamInfo == null)
            return;

         Element infoRoot = JDomUtility.readXMLEntry(inputStreamInfo.inputStream);
         if (infoRoot != null)
         {
            Element viewType = infoRoot.getChild("internal-view-type");
            if (viewType != null)
            {
               String value = viewType.getAttributeValue("value");
               // The match is exact and case-sensitive, and a missing attribute fails it.
               if ("ExpressArea".equals(value))
                  marker.setVendorId(new VendorId(VendorId.CARRIER));
            }
         }

      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

}
