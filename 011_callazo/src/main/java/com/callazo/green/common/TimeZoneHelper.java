package com.callazo.green.common;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * For managing the complex timezone data available
 */
public class TimeZoneHelper {
    /**
     * An internal class that compares timezone data in a logical GUI-friendly
     * manner.
     */
    public class LinuxTimeZoneComparator implements Comparator<LinuxTimeZoneData> {
    	
    	Collator collator;
    	/**
    	 * Set only while sorting the Pacific group, where zones on both sides of the date line
    	 * mix.
    	 */
    	boolean nearDateLine = false;
    	PropertyResource pr;
    	
    	public LinuxTimeZoneComparator(final Locale locale) {
            collator = Collator.getInstance(locale);
            pr = new PropertyResource(locale, "LinuxTimeZone");
        }

        public Collator getCollator() {
            return collator;
        }
        
        public void setNearDateLine(boolean nearDateLine){
        	this.nearDateLine = nearDateLine;
        }

        @Override
        public int compare(LinuxTimeZoneData o1, LinuxTimeZoneData o2) {
            
            int retVal = 0;
            
        	TimeZone tz1 = o1.getTimeZone();
        	TimeZone tz2 = o2.getTimeZone();
        	
            // Bigger offsets come before smaller ones. Near the date line,
            // negative offsets come before positive ones instead.
            // Equal offsets are ordered by display name.
            int offset1 = tz1.getRawOffset();
            boolean is1Pos = offset1 >= 0;
            int offset2 = tz2.getRawOffset();
            boolean is2Pos = offset2 >= 0;
            
            // Larger raw offsets sort first. With nearDateLine and opposite signs the order flips,
            // putting negative offsets before positive ones.
            if(offset1 < offset2)
            {
            	if(is1Pos == is2Pos){
            		retVal = 1;
            	}
            	else{
            		retVal = nearDateLine ? -1 : 1;
            	}
            }
            else if(offset1 > offset2)
            {
        		if(is1Pos == is2Pos){
        			retVal = -1;
        		}
        		else{
        			retVal = nearDateLine ? 1 : -1;
        		}
            }
            else
            {
            	// Equal offsets are ordered by localized display name; keys have spaces replaced
            	// by underscores to match resource keys.
            	retVal = collator.compare(pr.lookup(o1.key.replace(' ', '_')), pr.lookup(o2.key.replace(' ', '_')));
            }
            return retVal;
        }
    }

    public static final String GMT = "GMT";
    
    private HashMap<String, String> timezoneGroupsById;
    private List<String> timezoneGroupKeys;
    private HashMap<String, HashMap<String, String>> timezonesById;
    private HashMap<String, List<String>> timezoneKeys;
    private PropertyResource pr;
    private LinuxTimeZoneComparator comparator;
    
    public TimeZoneHelper(Locale locale)
    {
    	pr = new PropertyResource(locale, "LinuxTimeZone");
    	comparator = new LinuxTimeZoneComparator(locale);
    	// Groups must be extracted first; zone extraction walks timezoneGroupKeys in its sorted
    	// order.
    	extractTimezoneGroups();
    	extractTimezones();
    }

	public HashMap<String, String> getTimezoneGroupsById() {
		return timezoneGroupsById;
	}
	
	public List<String> getTimezoneGroupKeys() {
		return timezoneGroupKeys;
	}
	
	public HashMap<String, HashMap<String, String>> getTimezonesById() {
		return timezonesById;
	}
	
	public HashMap<String, List<String>> getTimezoneKeys() {
		return timezoneKeys;
	}
	
	/**
	 * Returns an exact match if any; otherwise a zone with the same raw offset and DST savings,
	 * preferring the same ID prefix, and US zones for "America". With no candidate, maybe.get(0)
	 * throws IndexOutOfBoundsException.
	 */
	public TimeZone getMappedTimeZone(TimeZone zoneTemplate){
		
		List<String> groups = getTimezoneGroupKeys();
		List<TimeZone> maybe = new ArrayList<TimeZone>();
		
		for(String group : groups){
			List<String> ids = getTimezoneKeys(group);
			for(String id : ids){
				TimeZone zone = LinuxTimeZoneData.getTimeZoneData(group, id).getTimeZone();
				
				if(zone.equals(zoneTemplate)) {
					return zone;
				}
				
				if(zone.getRawOffset() == zoneTemplate.getRawOffset() && zone.getDSTSavings() == zoneTemplate.getDSTSavings()){
					maybe.add(zone);
				}
			}
		}
		
		int divider = zoneTemplate.getID().indexOf("/");		// correlate timezone with country
		if(divider > 0)
		{
			String country = zoneTemplate.getID().substring(0, divider);
			for(TimeZone zone : maybe){
				if(zone.getID().startsWith(country)){
					return zone;
				}
			}
			
			if(country.equals("America")){
				for(TimeZone zone : maybe){
					if(zone.getID().startsWith("US")){
						return zone;
					}
				}				
			}
			
		}
		
		return maybe.get(0);	// if countries don't match then can't say which is better
	}
	
	/**
     * Gets the list of timezone keys for the specified group.
     * @param group The key of the group.
     * @return A List of keys, or <code>null</code>.
     */
    public List<String> getTimezoneKeys(String group) {
        return timezoneKeys.get(group);
    }

    /**
     * Gets the complete timezone display for the specified timezone ID and group name.
     * @param group The group name.
     * @param tz The timezone ID.
     * @return The timezone display for the timezone.
     */
    public String getTimezoneDisplay(String group, String tz) {
        // Throws NullPointerException for an unknown group.
        return timezonesById.get(group).get(tz);
    }

    /**
     * Gets the complete timezone display for the specified timezone group name.
     * @param group The group name.
     * @return The display name for the timezone group ID.
     */
    public String getTimezoneGroupDisplay(String group) {
        return timezoneGroupsById.get(group);
    }
    
    private void extractTimezoneGroups() {
        timezoneGroupsById = new HashMap<String, String>();
        timezoneGroupKeys = new ArrayList<String>();
        HashMap<String, String> displayMap = new HashMap<String, String>();
        // start with fetching the timezone groups
        
        Map<String,LinuxTimeZoneData[]> groups = LinuxTimeZoneData.GROUPS;

        // adding each key and display name
        Iterator<String> iter = groups.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // The "Etc" group is never shown.
            if ("Etc".equalsIgnoreCase(key)) {
                continue;
            }
            String name = pr.lookup(key.replace(' ', '_'));
            timezoneGroupsById.put(key, name);
            // Keyed by display name to sort by localized name; two groups with the same display
            // name keep only the last.
            displayMap.put(name, key);
        }
        
        // need to sort the timezone group names alphabetically
        List<String> displayKeys = new ArrayList<String>(displayMap.keySet());
        Collections.sort(displayKeys, comparator.getCollator());
        for (String key : displayKeys) {
            timezoneGroupKeys.add(displayMap.get(key));
        }
    }
    
    private void extractTimezones() {
        timezonesById = new HashMap<String, HashMap<String, String>>();
        timezoneKeys = new HashMap<String, List<String>>();

        // go through each group in the correct group order
        Iterator<String> iter = timezoneGroupKeys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            
            if ("Etc".equalsIgnoreCase(key)) {
                continue;
            }
            
            // extract the group's timezone data
            LinuxTimeZoneData[] groupTimezoneData = LinuxTimeZoneData.GROUPS.get(key);
            
            List<LinuxTimeZoneData> dataList = new ArrayList<LinuxTimeZoneData>();
            for(int i = 0; i < groupTimezoneData.length; i++){
            	dataList.add(groupTimezoneData[i]);
            }
            
            // nearDateLine is turned on only around this one sort, then reset so other groups sort
            // normally.
            if("Pacific".equalsIgnoreCase(key))
            	comparator.setNearDateLine(true);
            Collections.sort(dataList, comparator);
            if("Pacific".equalsIgnoreCase(key))
            	comparator.setNearDateLine(false);
            
            
            HashMap<String, String> groupTimezonesById = new HashMap<String, String>();
            List<String> groupTimezoneKeys = new ArrayList<String>();
            
            // Fill in each TimezoneKeys entry
            for (LinuxTimeZoneData timezoneData : dataList) 
            {
            	// skip entries whose id is "name"
            	if(timezoneData.idPath.equalsIgnoreCase("name")){
            		continue;
            	}
            	
            	TimeZone tz = timezoneData.getTimeZone();

                // Hours keep the sign; minutes use the absolute value. -12600000 ms (-3:30) gives
                // -3 and 30, shown "(GMT -03:30) ".
                int offsetHours = tz.getRawOffset() / 1000 / 60 / 60;
                int absHours = Math.abs(offsetHours);
                int offsetMins = Math.abs(tz.getRawOffset()) / 1000 / 60 % 60;

                StringBuffer display = new StringBuffer("(");
                display.append(GMT);
                display.append(" ");
                // A negative offset under an hour gives offsetHours 0 and shows "+"; -1800000 ms
                // shows "(GMT +00:30)".
                display.append(offsetHours >= 0 ? "+" : "-");
                display.append(absHours < 10 ? "0" : "");
                display.append(absHours);
                display.append(":");
                display.append(offsetMins < 10 ? "0" : "");
                display.append(offsetMins);
                display.append(") ");
                display.append(pr.lookup(timezoneData.key.replace(' ', '_')));

                groupTimezonesById.put(timezoneData.idPath, display.toString());
                groupTimezoneKeys.add(timezoneData.idPath);
            }
            timezonesById.put(key, groupTimezonesById);
            timezoneKeys.put(key, groupTimezoneKeys);
        }
    }
    
    /**
     * Tries to find the timezone group key for the group that contains the timezone provided by the Timezone ID.
     * @param key The key of the timezone for which to search.
     * @return The group for the timezone, or <code>null</code>.
     */
    public String findTimezoneGroupKey(String key) {
        String foundKey = null;
        for (String groupKey : timezoneGroupKeys) {
            for (String tzKey : timezonesById.get(groupKey).keySet()) {
                if (key.equalsIgnoreCase(tzKey)) {
                    foundKey = groupKey;
                    break;
                }
            }
            if (foundKey != null) {
                return foundKey;
            }
        }
        return foundKey;
    }
}
