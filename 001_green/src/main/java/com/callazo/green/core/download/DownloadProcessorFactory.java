/*
 * Chooses a DownloadProcessor for a node from its node type and its device's access type, and
 * hands it the schedule categories and a map of schedule resolution managers. The category list is
 * loaded once when the factory is built. The BACnet and CMnet manager maps are built on first
 * need, kept in fields and reused, so processors made by one factory share them.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.BACnetResolver;
import com.callazo.green.core.sched.CMnetResolver;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleResolutionManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes a DownloadProcessor for a given node
 */
public class DownloadProcessorFactory {

   CoreDataSession session;
   List categories;
   CJService service;
   /**
    * Filled on the first MPX or BACnet request, then shared by every MPX and BACnet processor from
    * this factory.
    */
   Map BACnetScheduleManagers;
   /**
    * Filled on the first exec-access request; holds at most the occupancy category's manager.
    */
   Map CMnetScheduleManagers;

   public DownloadProcessorFactory(CoreDataSession session, CJService service){
      this.session = session;
      this.service = service;
      // Categories are read only here, so managers never cover categories added after
      // construction.
      this.categories = ScheduleCategory.getAllCategoryObjects(session);
   }

   public DownloadProcessor getDownloadProcessor(CoreNode node)
         throws CoreNotFoundException
   {
      // node type 68 is a schedule node
      if (node.getNodeType() == 68){
         // Returns before any device lookup, so schedule nodes need no device or access type.
         return new HSScheduleDownloadProcessor(service);
      }
      CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
      // A device with no access type gets "none", which matches no branch below and ends at
      // OtherDownloadProcessor.
      String accessType = device.getAttribute(CoreNode.ACCESS_TYPE, "none");
      if (accessType.equals(CommUtility.ACCESS_TYPE_MPX_1.toString())){
        // Storing the result in the field is what makes the next call skip setup.
        BACnetScheduleManagers = getBACnetScheduleManagers(session, categories);
        return new MpxDownloadProcessor(service, session, categories, BACnetScheduleManagers);
      }
      if (accessType.equals(CommUtility.ACCESS_TYPE_BACNET.toString())){
         BACnetScheduleManagers = getBACnetScheduleManagers(session, categories);
         return new BACnetDownloadProcessor(service, session, categories, BACnetScheduleManagers);
      }
      if (CommUtility.isExecAccess(accessType)){
         CMnetScheduleManagers = getCMnetScheduleManagers(session, categories);
         return new CMnetDownloadProcessor(service, session, categories, CMnetScheduleManagers);
      }
      return new OtherDownloadProcessor(session);
   }

   /**
    * Returns the cached map if present; otherwise builds a new one without storing it, leaving
    * that to the caller.
    */
   private Map getBACnetScheduleManagers(CoreDataSession session, List categories) {
      if (BACnetScheduleManagers != null){
         return BACnetScheduleManagers;
      }
      return setupBACnetScheduleManagers(session, categories);
   }

   private static Map setupBACnetScheduleManagers(CoreDataSession session, List categories) {
      BACnetResolver resolver = new BACnetResolver();
      Map scheduleManagers = new Hashtable();
      Iterator iter = categories.iterator();
      while (iter.hasNext()){
         ScheduleCategory category = (ScheduleCategory)iter.next();
         // One resolver instance serves every manager; three categories give three managers, each
         // keyed by its category.
         scheduleManagers.put(category, new ScheduleResolutionManager(session, resolver, category));
      }
      return scheduleManagers;
   }

   private Map getCMnetScheduleManagers(CoreDataSession session, List categories) {
      if (CMnetScheduleManagers != null){
         return CMnetScheduleManagers;
      }
      return setupCMnetScheduleManagers(session, categories);
   }

   /**
    *  This method sets up managers to handle only the CMNet occupancy schedule category.
    * @param session - core data session
    * @param categories - list of schedule categories to make resolvers for
    */
   private static Map setupCMnetScheduleManagers(CoreDataSession session, List categories) {
      CMnetResolver resolver = new CMnetResolver();
      Map scheduleManagers = new Hashtable();
      Iterator iter = categories.iterator();
      while (iter.hasNext()){
         ScheduleCategory category = (ScheduleCategory)iter.next();
         // Only the category whose reference name matches OCCUPANCY is kept; with none present the
         // map is empty.
         if (category.getReferenceName().equals(ScheduleCategory.OCCUPANCY.toString())){
            scheduleManagers.put(category, new ScheduleResolutionManager(session, resolver, category));
         }
      }
      return scheduleManagers;
   }
}
