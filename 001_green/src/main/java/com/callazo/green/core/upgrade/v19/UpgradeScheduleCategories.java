/*
 * Merges the interop_occupancy schedule category into occupancy under one location node, then
 * cleans up weekly schedules and per-category keys. doWork first reports equipment that has
 * applicable schedules in both categories. It then either deletes interop_occupancy (when
 * occupancy already exists) or renames it to occupancy, and rewrites the default-schedule
 * time-node definitions of the surviving category. ScheduleTester walks the $geo tree and the
 * schedule groups tree to repoint schedules and their time nodes at occupancy and to reconcile the
 * type-15 siblings of each schedules node. WeeklyScheduleFixer then walks the same two trees to
 * clear "unocc" definitions from weekly time nodes, with a session commit after each walk.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.sched.BACnetResolver;
import com.callazo.green.core.sched.ResolutionPoint;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class UpgradeScheduleCategories implements UpgradeTask {
	private static final CJTrace trace = new CJTrace(UpgradeScheduleCategories.class);
	private static final String INTEROP_OCCUPANCY = "interop_occupancy";
	/**
	 * Shared error prefix, used by doWork's catch blocks and by fixUpDefaultScheduleDefinition and
	 * changeTimeNodesDefinition when they log failures.
	 */
	private static final String msg = "Error upgrading schedule categories: ";
	
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {        
    	ctx.getReporter().reportMessage("Upgrading schedule categories...");

    	CoreDataSession session = locationNode.getSession();

    	ScheduleUtility.deleteAllExpiredSchedules();
    	
    	//Print out conflicting schedules (since we may be merging two categories)
    	try
    	{
	    	// The scan runs before the merge below deletes or renames interop_occupancy, while
	    	// both categories still exist under their own names.
	    	ScheduleCategory occCat = new ScheduleCategory(session, "occupancy");
	    	ScheduleCategory interOpCat = new ScheduleCategory(session, "interop_occupancy");
	    	// Makes sure the explanatory header is printed once, just before the first affected
	    	// equipment line, and not at all when no equipment conflicts.
	    	boolean firstWarning = true;
	    	
	    	List equips = CoreEquipmentNode.getAllEquipmentInstances(session);
	    	Iterator it = equips.iterator();
	    	while (it.hasNext())
	    	{
	    		CoreNode eqNode = (CoreNode)it.next();
	    		// Schedule resolution is done only for equipment that has schedulable nodes in at
	    		// least one of the two categories.
	    		if ( ScheduleUtility.SchedCatCache.hasSchedulableNodes(eqNode, "occupancy") ||
	    			 ScheduleUtility.SchedCatCache.hasSchedulableNodes(eqNode, "interop_occupancy") )
	    		{
	    			// True when both categories resolve at least one applicable schedule for this
	    			// equipment, meaning the merge may change what it follows.
	    			if (hasConflictingSchedules(eqNode, occCat, interOpCat))
	    			{
	    				if (firstWarning)
	    				{
	    					firstWarning = false;
	    					ctx.getReporter().reportMessage("The equipment listed below is possibly affected by the merging of Occupancy and InterOp Occupancy categories.  Please refer to documentation for more information.", Color.BLUE);
	    				}

	    				ctx.getReporter().reportMessage("    " + eqNode.getDisplayName() + " (" + eqNode.getFullPath() + ")", Color.BLUE);
	    			}	    			
	    		}
	    	}    		
    	}
    	catch (CJException e)
    	{
    		
    	}
    	
    	// The merge and the ScheduleTester walks happen only when interop_occupancy is still
    	// present; the weekly fixes, the reserved-bit clearing and the key clearing below run
    	// either way.
    	if ( locationNode.hasChild(INTEROP_OCCUPANCY) )
    	{
    		// A CoreNotFoundException from any step here ends the merge without logging. Tree
    		// walk, database and data value failures are traced and logged to the session, but the
    		// later upgrade steps still run.
    		try
    		{
    			CoreNode interopOcc = locationNode.getChild(INTEROP_OCCUPANCY);
    			
    			if ( locationNode.hasChild("occupancy") )
    			{
    				//If occupancy already exists, interop_occupancy merely has to
    				//be deleted, and the current occupancy should have its
    				//default schedule updated
    				interopOcc.delete();

					// The existing occupancy keeps its own levels, but its default schedules still
					// get unocc definitions cleared on normal and override levels, and any
					// /interop_occupancy/ paths repointed.
					CoreNode occ = locationNode.getChild("occupancy");
					fixUpDefaultScheduleDefinition(occ);
    			}
    			else
    			{
    				//If occupancy does NOT exist then we have to rename the
    				//current interop_occupancy to occupancy and fix the key, etc...
    				interopOcc.setReferenceName("occupancy");
    				// KEY is set to the same value as the new reference name, so the renamed node
    				// is reached as occupancy by both.
    				interopOcc.setAttribute(CoreNode.KEY, "occupancy");
    				// Replaces the inherited labels with occupancy labels for English and for
    				// every other language that has a registered display-name attribute.
    				setDisplayNames(interopOcc);
    				fixUpDefaultScheduleDefinition(interopOcc);
    			}
    			
    			// The same walker is reused for both trees, and the commit after each walk
    			// persists the definition and type-15 changes made during it.
    			ScheduleTester myTester = new ScheduleTester();
    			myTester.start(session.getExpectedNode("$geo"));
    			session.commit();
                myTester.start(session.getExpectedNode("/trees/groups/schedulegroups"));
                session.commit();    			
    		} catch (CoreNotFoundException e) {
                // ignored
    		} catch (TreeWalkerException e) {
    			if (trace.general) trace.error(msg, e);
    			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
    		} catch (CoreDatabaseException e) {
    			if (trace.general) trace.error(msg, e);
    			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
			} catch (CJDataValueException e) {
    			if (trace.general) trace.error(msg, e);
    			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);				
			}
    	}

        // Runs whether or not a merge happened, over the same two trees as the ScheduleTester
        // walks.
        WeeklyScheduleFixer myFixer = new WeeklyScheduleFixer();
        try {
			myFixer.start(session.getExpectedNode("$geo"));
			session.commit();
            myFixer.start(session.getExpectedNode("/trees/groups/schedulegroups"));
            session.commit();
		} catch (TreeWalkerException e) {
			if (trace.general) trace.error(msg, e);
			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
		}

		// Occupancy exists here either from the start or through the rename above; the
		// TYPE_RESERVED1 bit is set to false on all of its levels.
		if ( locationNode.hasChild("occupancy") )    		
        {
			try
			{
				ScheduleCategory category = new ScheduleCategory(locationNode.getChild("occupancy"));
				category.setBitStringForAllLevels(CoreScheduleNode.TYPE_RESERVED1, false);
			}
			catch (CJException e)
			{
                String msg = "Error upgrading schedule categories: ";
				if (trace.general) trace.error(msg, e);
				ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
			}
        }

        // For every child category, display-name extensions are cleared from its valueType child,
        // and KEY is cleared from each level and from each node in that level's defaultschedule. A
        // missing valueType, levels or defaultschedule child throws CoreNotFoundException and
        // stops the loop for the remaining categories.
        try
        {
            List dispNameExtensions = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
            for (Object o : locationNode.getChildren())
            {
                CoreNode schedNode = (CoreNode) o;
                CoreNode valueType = schedNode.getChild("valueType");
                for (Object o2 : dispNameExtensions)
                {
                    NodeAttribute na = (NodeAttribute) o2;
                    valueType.clearAttribute(na);
                }

                for (Object o2 : schedNode.getChild("levels").getChildren())
                {
                    CoreNode levelNode = (CoreNode) o2;
                    levelNode.clearAttribute(CoreNode.KEY);

                    for (Object o3 : levelNode.getChild("defaultschedule").getChildren())
                    {
                        CoreNode node =  (CoreNode) o3;
                        node.clearAttribute(CoreNode.KEY);
                    }
                }
            }
        } catch (CoreNotFoundException e) {
            String msg = "Error upgrading schedule categories: ";
            if (trace.general) trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
        }
    }

	/**
	 * English is set unconditionally. Each other language is set only when lookup returns a
	 * non-null attribute for it.
	 */
	private static void setDisplayNames(CoreNode interopOcc) throws CJDataValueException {
		NodeAttribute na_en = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en");
		interopOcc.setAttribute(na_en, "Occupancy");

		NodeAttribute na_zh = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "zh");
		if(na_zh != null)
		{
			interopOcc.setAttribute(na_zh, "\u5de5\u4f5c\u73ed\u6b21\u4eba\u5458");
		}

		NodeAttribute na_ko = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "ko");
		if(na_ko != null)
		{
			interopOcc.setAttribute(na_ko, "\uc810\uc720");
		}

		NodeAttribute na_it = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "it");
		if(na_it != null)
		{
			interopOcc.setAttribute(na_it, "Occupaz.");
		}

		NodeAttribute na_de = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "de");
		if(na_de != null)
		{
			interopOcc.setAttribute(na_de, "Belegung");
		}

		NodeAttribute na_fr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "fr");
		if(na_fr != null)
		{
			interopOcc.setAttribute(na_fr, "Occupation");
		}

		NodeAttribute na_es = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "es");
		if(na_es != null)
		{
			interopOcc.setAttribute(na_es, "Ocupaci\u00f3n");
		}

		NodeAttribute na_zhtw = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "zh_TW");
		if(na_zhtw != null)
		{
			interopOcc.setAttribute(na_zhtw, "\u5de5\u4f5c\u73ed\u6b21\u4eba\u54e1");
		}
	}

	/**
	 * Walker that repoints schedules from interop_occupancy to occupancy. A node's schedules child
	 * is handled before the descent check, so even a node in category 8192 has its own schedules
	 * changed. Children are then walked by category 16 or by type 31, depending on the node's
	 * category, and a node in none of the three categories is not descended into.
	 */
	private static class ScheduleTester extends TreeWalker
	{
		@Override
		protected void process(CoreNode node) throws TreeWalkerException {
			try
	    	{
				if (node.hasChild(RefName.SCHEDULES))
	    		{
	    			CoreNode tildeSched = node.getChild(RefName.SCHEDULES);
	    			changeScheduleDefinition(tildeSched);		
	    		}
	    		
	    		if (node.isInCategory(8192))
	    		{
	    			return;
	    		}    		
	    		else if (node.isInCategory(16))
	    		{
	    			walkChildrenList(node.getChildrenByCategory(16));
	    		}
	    		else if (node.isInCategory(2048))
	    		{
	    			if (node.hasChildrenOfType((short) 31))
	    			{
	    				walkChildrenList(node.getChildrenByType((short) 31));
	    			}
	    		}
	    	}
	    	catch (CoreNotFoundException ex)
	    	{
	        	if (trace.general) trace.error(ex.toString(), ex);
                node.getSession().logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, ex.toString());
	    	}
		}
		
		/**
		 * Inspects only CoreScheduleNode children. Those whose definition names interop_occupancy
		 * as the last path segment are pointed at #schedulecategories/occupancy. The type-15
		 * siblings are adjusted only after every schedule has been checked, because
		 * adjustTornCategory needs to know whether any schedule used interop_occupancy.
		 */
		private void changeScheduleDefinition(CoreNode tildeSched)
		{
			boolean foundInteropSchedule = false;
			List schedList = tildeSched.getChildren();
			Iterator it = schedList.iterator();
			
			//Find if the interop_occupancy category exists anywhere in the Scheds nodes
    		while (it.hasNext())
    		{
        		CoreNode schedNode = (CoreNode)it.next();

        		// only schedule nodes are considered
        		if (!(schedNode instanceof CoreScheduleNode)) continue;

        		String cat = schedNode.getAttribute(CoreNode.DEFINITION);
    			// The comparison ignores case. For example,
    			// "#schedulecategories/Interop_Occupancy" yields "interop_occupancy" and matches.
    			if (getRefNameFromPath(cat).equalsIgnoreCase(INTEROP_OCCUPANCY))
    			{
    				try
    				{
	    				foundInteropSchedule = true;
	    				schedNode.setAttribute(CoreNode.DEFINITION, "#schedulecategories/occupancy");
	    				markSessionModified();
	    				if (trace.general) trace.info("Changing schedule category to Occupancy for schedule " + schedNode.getFullPath()); 
    				}
    				catch (CJDataValueException e)
    				{
    					String msg = "Failed to set schedule category to Occupancy for schedule node" + schedNode.getFullPath();
                		if (trace.general) trace.error(msg, e);
                		tildeSched.getSession().logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, msg + e.toString());
    				}
    			}
    			// Runs for every schedule node, including ones already in occupancy, so stray
    			// /interop_occupancy/ time-node paths are fixed everywhere.
    			changeTimeNodesDefinition(schedNode);
    		}
    		
    		try 
    		{
    			adjustTornCategory(foundInteropSchedule, tildeSched);
			} 
    		catch (CoreDatabaseException e) 
    		{
    			String msg = "Failed to delete TORN node for interop_occupancy category.";
        		if (trace.general) trace.error(msg, e);
        		tildeSched.getSession().logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, msg + e.toString());
			}
		}

		/**
		 * Rewrites the first "/interop_occupancy/" in each type-411 time node under the schedule
		 * child. For example, "#schedulecategories/interop_occupancy/levels/occ" becomes
		 * "#schedulecategories/occupancy/levels/occ". Because the test is index > 0, a definition
		 * that starts with the segment is left as is.
		 */
		private void changeTimeNodesDefinition(CoreNode schedNode)
		{
			try
			{
				List timeNodes = schedNode.getChild("schedule").getChildrenByType((short) 411);
				Iterator it = timeNodes.iterator();
				while (it.hasNext())
				{
					CoreNode t = (CoreNode)it.next();
					String def = t.getAttribute(CoreNode.DEFINITION);
					
					int index = (def == null) ? -1 : def.indexOf("/" + INTEROP_OCCUPANCY + "/");
					if (index > 0)
					{//We found a path reference to "/interop_occupancy/"  change it to "/occupancy/"
						String newDef = def.replaceFirst("/" + INTEROP_OCCUPANCY + "/", "/occupancy/");
						t.setAttribute(CoreNode.DEFINITION, newDef);
						markSessionModified();
					}
				}    		
			}
			catch (CJException ex)
			{
				if (trace.general) trace.error(msg, ex);
				schedNode.getSession().logError(ErrorNumber.UNKNOWN, msg + ex.getMessage());			
			}
		}
		
		/**
		 * Does nothing unless some schedule used interop_occupancy. Narrows the list of type-15
		 * children of the schedules node's parent to those whose SCHEDULE_CAT ends in
		 * interop_occupancy or occupancy, dropping any without that attribute.
		 */
		private void adjustTornCategory(boolean foundInteropSchedule, CoreNode tildeSched) throws CoreDatabaseException
		{
			if (foundInteropSchedule)
			{
				List torns = tildeSched.getParent().getChildrenByType((short) 15);
				Iterator myIterator = torns.iterator();
				
				while (myIterator.hasNext())
				{
					CoreNode node = (CoreNode) myIterator.next();
					if ( node.hasAttribute(CoreNode.SCHEDULE_CAT) )
					{
						String catPath = node.getAttribute(CoreNode.SCHEDULE_CAT);   
						if ( !getRefNameFromPath(catPath).equalsIgnoreCase(INTEROP_OCCUPANCY) &&
							 !getRefNameFromPath(catPath).equalsIgnoreCase("occupancy"))
						{
							myIterator.remove();
						}
					}
					else
					{
						myIterator.remove();
					}
				}
				
				// One match is repointed to occupancy and renamed ~scheduleoccupancy. With two
				// matches, each one whose category is interop_occupancy is deleted: for
				// [occupancy, interop_occupancy], only the second is deleted. Any other count is
				// only traced.
				int size = torns.size();
				if (size == 1)
				{
					CoreNode myTorn = (CoreNode)torns.get(0);
					try
					{
						myTorn.setAttribute(CoreNode.SCHEDULE_CAT, "#schedulecategories/occupancy");
	                	myTorn.setReferenceName("~scheduleoccupancy");
						markSessionModified();
						if (trace.general) trace.info("Setting Schedule category to occupancy for TORN " + myTorn.getFullPath()); 
					}
					catch (CJDataValueException e)
					{
	        			String msg = "Failed to set schedule category to Occupancy for TORN node" + myTorn.getFullPath();
	                	if (trace.general) trace.error(msg, e);
					}
				}
				else if (size == 2)
				{
					for(int i = 0; i < 2; i++)
					{
						CoreNode myTorn = (CoreNode)torns.get(i);
						String catPath = myTorn.getAttribute(CoreNode.SCHEDULE_CAT);
						if (getRefNameFromPath(catPath).equalsIgnoreCase(INTEROP_OCCUPANCY))
						{
							if (trace.general) trace.info("Deleting TORN for interop_occupancy " + myTorn.getFullPath()); 
							myTorn.delete();
							markSessionModified();
						}					
					}
				}
				else
				{//This should never happen!!!!!!
					if (trace.general) trace.error("Unexpected error: either duplicate (Occupancy/Interop Occupancy) TORN nodes or there is none; Size is " + size + " " + tildeSched.getFullPath());
				}
			}			
		}
    }
    
    /**
     * Uses the same descent rules as ScheduleTester. For every type-20 child of a node's schedules
     * child, it clears "unocc" definitions from the type-411 time nodes under that child's
     * schedule node.
     */
    private static class WeeklyScheduleFixer extends TreeWalker{

		@Override
		protected void process(CoreNode node) throws TreeWalkerException {
			try
	    	{
	    		if (node.hasChild(RefName.SCHEDULES))
	    		{
	    			CoreNode tildeSched = node.getChild(RefName.SCHEDULES);
	    			fixAllWeeklySchedules(tildeSched);
				}
	    		
	    		if (node.isInCategory(8192))
	    		{
	    			return;
	    		}    		
	    		else if (node.isInCategory(16))
	    		{
	    			walkChildrenList(node.getChildrenByCategory(16));
	    		}
	    		else if (node.isInCategory(2048))
	    		{
	    			if (node.hasChildrenOfType((short) 31))
	    			{
	    				walkChildrenList(node.getChildrenByType((short) 31));
	    			}
	    		}
	    	}
	    	catch (CoreNotFoundException ex)
	    	{
	        	if (trace.general) trace.error(ex.toString(), ex);
                node.getSession().logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, ex.toString());
	    	}
		}
		
		private void fixAllWeeklySchedules(CoreNode tildeSched)
		{
			List weeklySchedList = tildeSched.getChildrenByType((short) 20);
			Iterator iter = weeklySchedList.iterator();
			while (iter.hasNext())
			{
				CoreNode schedule = (CoreNode)iter.next();
				fixUpWeeklySchedule(schedule);
			}
		}
		
		private void fixUpWeeklySchedule(CoreNode sched)
		{
			try {
				List timeNodes = sched.getChild("schedule").getChildrenByType((short) 411);
				
				Iterator it = timeNodes.iterator();
				while (it.hasNext())
				{
					CoreNode timeNode = (CoreNode)it.next();
					clearDefinitionOnTimeNode(timeNode);	
	                // Called for every time node visited, whether or not its definition was
	                // actually cleared.
	                markSessionModified();
				}
			} catch (CoreNotFoundException e) {
				if (trace.general) trace.error(e.toString());
			}
		}

		/**
		 * Static so that fixUpDefaultScheduleDefinition can reuse it. The segment is lowercased
		 * first, so "#x/levels/Unocc" yields "unocc" and its definition is cleared.
		 */
		private static void clearDefinitionOnTimeNode(CoreNode timeNode) {
			if (timeNode.hasAttribute(CoreNode.DEFINITION))
			{
				String defPath = timeNode.getAttribute(CoreNode.DEFINITION);
				
				if (defPath != null && getRefNameFromPath(defPath).equals("unocc"))
				{
					timeNode.clearAttribute(CoreNode.DEFINITION);
				}
			}
		}    	
    }

	/**
	 * Returns the text after the last slash, lowercased, or the whole string lowercased when there
	 * is no slash. For example, "#schedulecategories/Occupancy" gives "occupancy". The path must
	 * not be null.
	 */
	private static String getRefNameFromPath(String path)
	{
		int lastSlash = path.lastIndexOf("/");
		
		if (lastSlash == -1)
			return path.toLowerCase();
		
		return path.substring(lastSlash + 1).toLowerCase();
	}

	/**
	 * For each level, the nodes in its defaultschedule are visited. On levels named normal or
	 * override, unocc definitions are cleared first, then any /interop_occupancy/ path is
	 * repointed. A failure stops the remaining levels and is logged with msg.
	 */
	private void fixUpDefaultScheduleDefinition(CoreNode schedCat)
	{
		try
		{
			List levels = schedCat.getChild("levels").getChildren();
			
			for (int i = 0; i < levels.size(); i++)
			{
				CoreNode level = (CoreNode)levels.get(i);
				String levelRefName = level.getReferenceName();
				List timeNodes = level.getChild("defaultschedule").getChildren();
				
				for (int j = 0; j < timeNodes.size(); j++)
				{
					CoreNode t = (CoreNode)timeNodes.get(j);
					
					if (levelRefName.equals("normal") || levelRefName.equals("override"))
					{
						WeeklyScheduleFixer.clearDefinitionOnTimeNode(t);
					}
					
					// The definition is read after the clear, so a node just cleared does not go
					// through the rewrite.
					String def = t.getAttribute(CoreNode.DEFINITION);
					
					int index = (def == null) ? -1 : def.indexOf("/" + INTEROP_OCCUPANCY + "/");
					if (index > 0)
					{//We found a path reference to "/interop_occupancy/"  change it to "/occupancy/"
						String newDef = def.replaceFirst("/" + INTEROP_OCCUPANCY + "/", "/occupancy/");
						t.setAttribute(CoreNode.DEFINITION, newDef);
					}
				}
			}
		}
		catch (CJException ex)
		{
			if (trace.general) trace.error(msg, ex);
			schedCat.getSession().logError(ErrorNumber.UNKNOWN, msg + ex.getMessage());			
		}
	}

	/**
	 * Builds a fresh ScheduleResolutionManager with a new BACnetResolver for each call and returns
	 * the applicable schedules at the equipment's resolution point for the category.
	 */
	private List getApplicableSchedules(CoreNode equip, ScheduleCategory cat)
	{
		ScheduleResolutionManager srm = new ScheduleResolutionManager(equip.getSession(), new BACnetResolver(), cat);
		ResolutionPoint rp = srm.getResolutionPoint(equip);
		
		return rp.applicableSchedules;
	}
	
	private boolean hasConflictingSchedules(CoreNode equip, ScheduleCategory cat1, ScheduleCategory cat2)
	{
		List cat1List = getApplicableSchedules(equip, cat1);
		List cat2List = getApplicableSchedules(equip, cat2);
		
		return (cat1List.size() != 0 && cat2List.size() != 0) ? true : false;
	}
}
