/*
 * Pairs Linux time zone ids with display labels, groups the pairs into region arrays, and
 * registers each array under a group name in GROUPS when the class loads. Lookups go through
 * GROUPS. The one-argument lookup scans every group in registration order for an id matched
 * ignoring case, and the two-argument lookup searches only the named group. A found entry turns
 * its id into a java.util.TimeZone through getTimeZone. The arrays, the map and the entry fields
 * are public and not final, so they are shared by all callers, and both lookups read them at call
 * time.
 */
package com.callazo.green.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility holder for the displayable names of the Linux TimeZone strings.
 * The Linux slash delimited timezone ids are not displayable as presented so each one is paired with a label for display
 */
public class LinuxTimeZoneData {

    /**
     * Linux zone id, either slash delimited like "Europe/Paris" or a bare alias like "Japan". Both
     * lookups compare against it and getTimeZone passes it on, so changing it changes what the
     * entry matches and which zone it yields.
     */
    public String idPath;
    /**
     * Display label, which is not the group name used as a key in GROUPS. Labels repeat across
     * groups ("Central" and "Eastern" are in both USA and Canada, and "Samoa" is in USA and
     * Pacific), so a label alone does not identify an entry.
     */
    public String key;

    /**
     * Private, so only this class creates entries, and it does so only in the array initializers
     * below.
     */
    private LinuxTimeZoneData(String idPath, String key) {
        this.idPath = idPath;
        this.key = key;
    }

    /**
     * Builds a new TimeZone on every call rather than caching one. By the JDK contract, an id the
     * runtime does not recognize yields the GMT zone instead of null or an exception, so an entry
     * with a misspelled idPath quietly behaves as GMT.
     */
    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(idPath);
    }

    /**
     * Utility to get a LinuxTimeZoneData by the Linux time zone string
     *
     * @param idPath the TimeZone id as used in Linux, for example "US/Eastern"
     *               with the '/' in the path; matched ignoring case
     * @return the existing held TimeZone data or null if not found
     */
    public static LinuxTimeZoneData getTimeZoneData(String idPath) {
        // Walks the groups in GROUPS insertion order, from USA first to Etc last, and returns the
        // first match. If the same id were listed in two groups, the entry from the group
        // registered earlier would be returned.
        for (LinuxTimeZoneData[] dataArray : GROUPS.values()) {
            // There is no index by id, so each call costs a linear pass over the entries of every
            // group until a match is found.
            for (LinuxTimeZoneData ltzData : dataArray) {
                // A null argument never matches, because equalsIgnoreCase returns false for null,
                // so the search falls through to null. An empty string also finds nothing, since
                // no entry has an empty id.
                if (ltzData.idPath.equalsIgnoreCase(idPath)) return ltzData;
            }
        }
        // Reached only after every group has been scanned without a match.
        return null;
    }

    /**
     * Utility to get a LinuxTimeZoneData by a group name and idPath
     *
     * @param key    the display string for the group
     * @param idPath the Linux TimeZone id to match
     * @return the located ZoneData or null if not found
     */
    public static LinuxTimeZoneData getTimeZoneData(String key, String idPath) {
        // The key is a group name as registered in the static block, such as "Central and South
        // America". The map matches it exactly and case-sensitively, unlike idPath, so passing a
        // display label such as "Germany" finds no group.
        LinuxTimeZoneData[] dataArray = GROUPS.get(key);
        // An unknown group name, or a null one, which LinkedHashMap accepts as a lookup key, ends
        // the search before any entry is examined.
        if (dataArray == null)
            return null;

        // Only this one group is scanned, so ("Canada", "US/Central") returns null even though
        // that id is listed under "USA".
        for (LinuxTimeZoneData ltzData : dataArray)
            if (ltzData.idPath.equalsIgnoreCase(idPath))
                return ltzData;
        // Reached when the group exists but none of its entries has the id.
        return null;
    }

    /**
     * Membership in a group comes from which array an entry sits in, not from the id prefix. This
     * array also holds the bare alias "Iceland" and "Atlantic/Azores".
     */
    public static LinuxTimeZoneData[] Europe = {
            new LinuxTimeZoneData("Europe/Amsterdam", "Netherlands"),
            new LinuxTimeZoneData("Europe/Athens", "Greece"),
            new LinuxTimeZoneData("Europe/Belfast", "Northern_Ireland"),
            new LinuxTimeZoneData("Europe/Belgrade", "Yugoslavia"),
            new LinuxTimeZoneData("Europe/Berlin", "Germany"),
            new LinuxTimeZoneData("Europe/Bratislava", "Slovakia"),
            new LinuxTimeZoneData("Europe/Brussels", "Belgium"),
            new LinuxTimeZoneData("Europe/Bucharest", "Romania"),
            new LinuxTimeZoneData("Europe/Budapest", "Hungary"),
            new LinuxTimeZoneData("Europe/Chisinau", "Moldova"),
            new LinuxTimeZoneData("Europe/Copenhagen", "Denmark"),
            new LinuxTimeZoneData("Europe/Dublin", "Ireland"),
            new LinuxTimeZoneData("Europe/Gibraltar", "Gibraltar"),
            new LinuxTimeZoneData("Europe/Helsinki", "Finland"),
            new LinuxTimeZoneData("Europe/Istanbul", "Turkey"),
            new LinuxTimeZoneData("Europe/Kiev", "Ukraine"),
            new LinuxTimeZoneData("Europe/Lisbon", "Portugal"),
            new LinuxTimeZoneData("Europe/Ljubljana", "Slovenia"),
            new LinuxTimeZoneData("Europe/London", "United_Kingdom"),
            new LinuxTimeZoneData("Europe/Luxembourg", "Luxembourg"),
            new LinuxTimeZoneData("Europe/Madrid", "Spain"),
            new LinuxTimeZoneData("Europe/Malta", "Malta"),
            new LinuxTimeZoneData("Europe/Monaco", "Monaco"),
            new LinuxTimeZoneData("Europe/Moscow", "Russia"),
            new LinuxTimeZoneData("Europe/Oslo", "Norway"),
            new LinuxTimeZoneData("Europe/Paris", "France"),
            new LinuxTimeZoneData("Europe/Prague", "Czech_Republic"),
            new LinuxTimeZoneData("Europe/Riga", "Latvia"),
            new LinuxTimeZoneData("Europe/Rome", "Italy"),
            new LinuxTimeZoneData("Europe/Sarajevo", "Bosnia_&_Herzegovina"),
            new LinuxTimeZoneData("Europe/Skopje", "Macedonia"),
            new LinuxTimeZoneData("Europe/Sofia", "Bulgaria"),
            new LinuxTimeZoneData("Europe/Stockholm", "Sweden"),
            new LinuxTimeZoneData("Europe/Tallinn", "Estonia"),
            new LinuxTimeZoneData("Europe/Tirane", "Albania"),
            new LinuxTimeZoneData("Europe/Vaduz", "Liechtenstein"),
            new LinuxTimeZoneData("Europe/Vatican", "Vatican"),
            new LinuxTimeZoneData("Europe/Vienna", "Austria"),
            new LinuxTimeZoneData("Europe/Vilnius", "Lithuania"),
            new LinuxTimeZoneData("Europe/Warsaw", "Poland"),
            new LinuxTimeZoneData("Europe/Zagreb", "Croatia"),
            new LinuxTimeZoneData("Iceland", "Iceland"),
            new LinuxTimeZoneData("Atlantic/Azores", "Azores"),
            new LinuxTimeZoneData("Europe/Zurich", "Switzerland")
    };

    /**
     * Registered first in GROUPS, so the one-argument lookup checks these entries before those of
     * any other group.
     */
    public static LinuxTimeZoneData[] USA = {
            new LinuxTimeZoneData("name", "USA"),
            new LinuxTimeZoneData("US/Alaska", "Alaska"),
            new LinuxTimeZoneData("US/Aleutian", "Aleutian"),
            new LinuxTimeZoneData("US/Arizona", "Arizona"),
            new LinuxTimeZoneData("US/Central", "Central"),
            new LinuxTimeZoneData("US/East-Indiana", "East_Indiana"),
            new LinuxTimeZoneData("US/Hawaii", "Hawaii"),
            new LinuxTimeZoneData("US/Indiana-Starke", "Indiana_Starke"),
            new LinuxTimeZoneData("US/Michigan", "Michigan"),
            new LinuxTimeZoneData("US/Mountain", "Mountain"),
            new LinuxTimeZoneData("US/Pacific", "Pacific"),
            new LinuxTimeZoneData("US/Samoa", "Samoa"),
            new LinuxTimeZoneData("US/Eastern", "Eastern")
    };

    /**
     * Labels here reuse USA labels (Central, Eastern, Mountain, Pacific), so a display list built
     * from key alone needs the group name to tell these entries apart.
     */
    public static LinuxTimeZoneData[] Canada = {
            new LinuxTimeZoneData("Canada/Atlantic", "Atlantic"),
            new LinuxTimeZoneData("Canada/Central", "Central"),
            new LinuxTimeZoneData("Canada/Eastern", "Eastern"),
            new LinuxTimeZoneData("Canada/Mountain", "Mountain"),
            new LinuxTimeZoneData("Canada/Newfoundland", "Newfoundland"),
            new LinuxTimeZoneData("Canada/Pacific", "Pacific"),
            new LinuxTimeZoneData("Canada/Saskatchewan", "Saskatchewan"),
            new LinuxTimeZoneData("Canada/East-Saskatchewan", "East_Saskatchewan"),
            new LinuxTimeZoneData("Canada/Yukon", "Yukon")
    };

    /**
     * Besides America/, Brazil/, Chile/ and Mexico/ ids, this group holds "Jamaica" and
     * "Atlantic/Bermuda". It is registered as "Central and South America", and callers of the
     * two-argument lookup must spell that name exactly, spaces included.
     */
    public static LinuxTimeZoneData[] CentralAndSouthAmerica = {
            new LinuxTimeZoneData("Brazil/East", "Brazil_East"),
            new LinuxTimeZoneData("Brazil/West", "Brazil_West"),
            new LinuxTimeZoneData("Chile/Continental", "Chile_Continental"),
            new LinuxTimeZoneData("Chile/EasterIsland", "Chile_EasterIsland"),
            new LinuxTimeZoneData("Jamaica", "Jamaica"),
            new LinuxTimeZoneData("Atlantic/Bermuda", "Bermuda"),
            new LinuxTimeZoneData("Mexico/BajaNorte", "Mexico_BajaNorte"),
            new LinuxTimeZoneData("Mexico/BajaSur", "Mexico_BajaSur"),
            new LinuxTimeZoneData("America/Asuncion", "Asuncion"),
            new LinuxTimeZoneData("America/Barbados", "Barbados"),
            new LinuxTimeZoneData("America/Bogota", "Bogota"),
            new LinuxTimeZoneData("America/Buenos_Aires", "Buenos_Aires"),
            new LinuxTimeZoneData("America/Caracas", "Caracas"),
            new LinuxTimeZoneData("America/Costa_Rica", "Costa_Rica"),
            new LinuxTimeZoneData("America/Dominica", "Dominica"),
            new LinuxTimeZoneData("America/El_Salvador", "El_Salvador"),
            new LinuxTimeZoneData("America/Grenada", "Grenada"),
            new LinuxTimeZoneData("America/Guadeloupe", "Guadeloupe"),
            new LinuxTimeZoneData("America/Guatemala", "Guatemala"),
            new LinuxTimeZoneData("America/Lima", "Lima"),
            new LinuxTimeZoneData("America/Managua", "Managua"),
            new LinuxTimeZoneData("America/Martinique", "Martinique"),
            new LinuxTimeZoneData("America/Panama", "Panama"),
            new LinuxTimeZoneData("America/Puerto_Rico", "Puerto_Rico"),
            new LinuxTimeZoneData("America/Montevideo", "Uruguay"),
            new LinuxTimeZoneData("America/Virgin", "Virgin"),
            new LinuxTimeZoneData("Mexico/General", "Mexico General")
    };

    /**
     * Alias ids and region ids for the same place are separate entries with different labels. For
     * example, "PRC" is labelled China while "Asia/Shanghai" is labelled Shanghai, so which entry
     * a caller gets depends on the id it holds.
     */
    public static LinuxTimeZoneData[] Asia = {
            new LinuxTimeZoneData("Japan", "Japan"),
            new LinuxTimeZoneData("PRC", "China"),
            new LinuxTimeZoneData("ROK", "Korea"),
            new LinuxTimeZoneData("Hongkong", "Hongkong"),
            new LinuxTimeZoneData("Asia/Bahrain", "Bahrain"),
            new LinuxTimeZoneData("Asia/Bangkok", "Bangkok"),
            new LinuxTimeZoneData("Asia/Beirut", "Beirut"),
            new LinuxTimeZoneData("Asia/Brunei", "Brunei"),
            new LinuxTimeZoneData("Asia/Calcutta", "Calcutta"),
            new LinuxTimeZoneData("Asia/Colombo", "Colombo"),
            new LinuxTimeZoneData("Asia/Damascus", "Damascus"),
            new LinuxTimeZoneData("Asia/Dhaka", "Dhaka"),
            new LinuxTimeZoneData("Asia/Dubai", "Dubai"),
            new LinuxTimeZoneData("Asia/Gaza", "Gaza"),
            new LinuxTimeZoneData("Asia/Jakarta", "Jakarta"),
            new LinuxTimeZoneData("Asia/Katmandu", "Katmandu"),
            new LinuxTimeZoneData("Asia/Kuala_Lumpur", "Kuala_Lumpur"),
            new LinuxTimeZoneData("Asia/Kuwait", "Kuwait"),
            new LinuxTimeZoneData("Asia/Macao", "Macao"),
            new LinuxTimeZoneData("Asia/Manila", "Manila"),
            new LinuxTimeZoneData("Asia/Qatar", "Qatar"),
            new LinuxTimeZoneData("Asia/Saigon", "Saigon"),
            new LinuxTimeZoneData("Asia/Samarkand", "Samarkand"),
            new LinuxTimeZoneData("Asia/Tashkent", "Tashkent"),
            new LinuxTimeZoneData("Asia/Tel_Aviv", "Tel_Aviv"),
            new LinuxTimeZoneData("Asia/Vladivostok", "Vladivostok"),
            new LinuxTimeZoneData("Asia/Yekaterinburg", "Yekaterinburg"),
            new LinuxTimeZoneData("Asia/Tokyo", "Tokyo"),
            new LinuxTimeZoneData("Asia/Shanghai", "Shanghai"),
            new LinuxTimeZoneData("Asia/Taipei", "Taipei"),
            new LinuxTimeZoneData("Asia/Seoul", "Seoul"),
            new LinuxTimeZoneData("Israel", "Israel"),
            new LinuxTimeZoneData("Asia/Riyadh", "Asia_Riyadh"),
            new LinuxTimeZoneData("Asia/Singapore", "Singapore")
    };

    /**
     * Labels join a state or territory and a city with a double hyphen, as in
     * "Queensland--Brisbane". This is the only group whose labels use that separator.
     */
    public static LinuxTimeZoneData[] Australia = {
            new LinuxTimeZoneData("Australia/North", "Northern_Territory--Darwin"),
            new LinuxTimeZoneData("Australia/Queensland", "Queensland--Brisbane"),
            new LinuxTimeZoneData("Australia/South", "South_Australia--Adelaide"),
            new LinuxTimeZoneData("Australia/Sydney", "New_South_Wales--Sydney"),
            new LinuxTimeZoneData("Australia/ACT", "Australian_Capital_Territory--Canberra"),
            new LinuxTimeZoneData("Australia/Tasmania", "Tasmania--Hobart"),
            new LinuxTimeZoneData("Australia/Victoria", "Victoria--Melbourne"),
            new LinuxTimeZoneData("Australia/West", "Western_Australia--Perth")
    };

    /**
     * "Egypt" and "Africa/Cairo" are kept as two entries, so either id resolves, each to its own
     * label.
     */
    public static LinuxTimeZoneData[] Africa = {
            new LinuxTimeZoneData("Africa/Algiers", "Algiers"),
            new LinuxTimeZoneData("Africa/Brazzaville", "Brazzaville"),
            new LinuxTimeZoneData("Africa/Casablanca", "Casablanca"),
            new LinuxTimeZoneData("Africa/Ceuta", "Ceuta"),
            new LinuxTimeZoneData("Africa/Dakar", "Dakar"),
            new LinuxTimeZoneData("Africa/Dar_es_Salaam", "Dar_es_Salaam"),
            new LinuxTimeZoneData("Africa/Djibouti", "Djibouti"),
            new LinuxTimeZoneData("Africa/Freetown", "Freetown"),
            new LinuxTimeZoneData("Africa/Johannesburg", "Johannesburg"),
            new LinuxTimeZoneData("Africa/Libreville", "Libreville"),
            new LinuxTimeZoneData("Africa/Monrovia", "Monrovia"),
            new LinuxTimeZoneData("Africa/Nairobi", "Nairobi"),
            new LinuxTimeZoneData("Africa/Timbuktu", "Timbuktu"),
            new LinuxTimeZoneData("Africa/Tunis", "Tunis"),
            new LinuxTimeZoneData("Africa/Windhoek", "Windhoek"),
            new LinuxTimeZoneData("Africa/Cairo", "Cairo"),
            new LinuxTimeZoneData("Egypt", "Egypt"),
            new LinuxTimeZoneData("Africa/Tripoli", "Tripoli")
    };

    /**
     * "Pacific/Auckland" carries the label "New_Zealand", while the "NZ" alias is listed
     * separately under Global with the label "NZ".
     */
    public static LinuxTimeZoneData[] Pacific = {
            new LinuxTimeZoneData("Pacific/Auckland", "New_Zealand"),
            new LinuxTimeZoneData("Pacific/Fiji", "Fiji"),
            new LinuxTimeZoneData("Pacific/Galapagos", "Galapagos"),
            new LinuxTimeZoneData("Pacific/Guadalcanal", "Guadalcanal"),
            new LinuxTimeZoneData("Pacific/Guam", "Guam"),
            new LinuxTimeZoneData("Pacific/Midway", "Midway"),
            new LinuxTimeZoneData("Pacific/Nauru", "Nauru"),
            new LinuxTimeZoneData("Pacific/Palau", "Palau"),
            new LinuxTimeZoneData("Pacific/Pitcairn", "Pitcairn"),
            new LinuxTimeZoneData("Pacific/Tahiti", "Tahiti"),
            new LinuxTimeZoneData("Pacific/Samoa", "Samoa")
    };

    /**
     * Holds ids without a region, including abbreviations such as "HST" and rule-style ids such as
     * "EST5EDT". For every entry except the two polar ones, the label equals the id.
     */
    public static LinuxTimeZoneData[] Global = {
            new LinuxTimeZoneData("Antarctica/South_Pole", "South_Pole"),
            new LinuxTimeZoneData("Arctic/Longyearbyen", "Arctic_Longyearbyen"),
            new LinuxTimeZoneData("CET", "CET"),
            new LinuxTimeZoneData("CST6CDT", "CST6CDT"),
            new LinuxTimeZoneData("EET", "EET"),
            new LinuxTimeZoneData("EST", "EST"),
            new LinuxTimeZoneData("EST5EDT", "EST5EDT"),
            new LinuxTimeZoneData("GMT", "GMT"),
            new LinuxTimeZoneData("GMT+0", "GMT+0"),
            new LinuxTimeZoneData("GMT-0", "GMT-0"),
            new LinuxTimeZoneData("GMT0", "GMT0"),
            new LinuxTimeZoneData("Greenwich", "Greenwich"),
            new LinuxTimeZoneData("HST", "HST"),
            new LinuxTimeZoneData("MET", "MET"),
            new LinuxTimeZoneData("MST", "MST"),
            new LinuxTimeZoneData("MST7MDT", "MST7MDT"),
            new LinuxTimeZoneData("NZ", "NZ"),
            new LinuxTimeZoneData("NZ-CHAT", "NZ-CHAT"),
            new LinuxTimeZoneData("Navajo", "Navajo"),
            new LinuxTimeZoneData("PST8PDT", "PST8PDT"),
            new LinuxTimeZoneData("UCT", "UCT"),
            new LinuxTimeZoneData("UTC", "UTC"),
            new LinuxTimeZoneData("Universal", "Universal"),
            new LinuxTimeZoneData("W-SU", "W-SU"),
            new LinuxTimeZoneData("WET", "WET"),
            new LinuxTimeZoneData("Zulu", "Zulu")
    };

    /**
     * Labels drop the "Etc/" prefix, so several of them ("GMT", "UTC", "Zulu") equal Global
     * labels. They keep the tz database sign, in which Etc/GMT+5 is five hours behind UTC, the
     * reverse of the usual notation. Entries appear in string order, so "GMT+10" comes before
     * "GMT+2".
     */
    public static LinuxTimeZoneData[] Etc = {
            new LinuxTimeZoneData("Etc/GMT+1", "GMT+1"),
            new LinuxTimeZoneData("Etc/GMT+10", "GMT+10"),
            new LinuxTimeZoneData("Etc/GMT+11", "GMT+11"),
            new LinuxTimeZoneData("Etc/GMT+12", "GMT+12"),
            new LinuxTimeZoneData("Etc/GMT+2", "GMT+2"),
            new LinuxTimeZoneData("Etc/GMT+3", "GMT+3"),
            new LinuxTimeZoneData("Etc/GMT+4", "GMT+4"),
            new LinuxTimeZoneData("Etc/GMT+5", "GMT+5"),
            new LinuxTimeZoneData("Etc/GMT+6", "GMT+6"),
            new LinuxTimeZoneData("Etc/GMT+7", "GMT+7"),
            new LinuxTimeZoneData("Etc/GMT+8", "GMT+8"),
            new LinuxTimeZoneData("Etc/GMT+9", "GMT+9"),
            new LinuxTimeZoneData("Etc/GMT-1", "GMT-1"),
            new LinuxTimeZoneData("Etc/GMT-10", "GMT-10"),
            new LinuxTimeZoneData("Etc/GMT-11", "GMT-11"),
            new LinuxTimeZoneData("Etc/GMT-12", "GMT-12"),
            new LinuxTimeZoneData("Etc/GMT-13", "GMT-13"),
            new LinuxTimeZoneData("Etc/GMT-14", "GMT-14"),
            new LinuxTimeZoneData("Etc/GMT-2", "GMT-2"),
            new LinuxTimeZoneData("Etc/GMT-3", "GMT-3"),
            new LinuxTimeZoneData("Etc/GMT-4", "GMT-4"),
            new LinuxTimeZoneData("Etc/GMT-5", "GMT-5"),
            new LinuxTimeZoneData("Etc/GMT-6", "GMT-6"),
            new LinuxTimeZoneData("Etc/GMT-7", "GMT-7"),
            new LinuxTimeZoneData("Etc/GMT-8", "GMT-8"),
            new LinuxTimeZoneData("Etc/GMT-9", "GMT-9"),
            new LinuxTimeZoneData("Etc/GMT", "GMT"),
            new LinuxTimeZoneData("Etc/GMT+0", "GMT+0"),
            new LinuxTimeZoneData("Etc/GMT-0", "GMT-0"),
            new LinuxTimeZoneData("Etc/GMT0", "GMT0"),
            new LinuxTimeZoneData("Etc/Greenwich", "Greenwich"),
            new LinuxTimeZoneData("Etc/UCT", "UCT"),
            new LinuxTimeZoneData("Etc/UTC", "UTC"),
            new LinuxTimeZoneData("Etc/Universal", "Universal"),
            new LinuxTimeZoneData("Etc/Zulu", "Zulu")
    };

    // initialize the map at load time
    public static Map<String, LinuxTimeZoneData[]> GROUPS = new LinkedHashMap<String, LinuxTimeZoneData[]>();

    static {
        // Static initializers run in textual order, so the arrays above are already built when
        // this block runs. If this block or the GROUPS declaration were moved above them, the map
        // would hold null arrays and both lookup loops would throw NullPointerException. The put
        // order set here is the scan order of the one-argument lookup.
        GROUPS.put("USA", USA);
        GROUPS.put("Africa", Africa);
        GROUPS.put("Asia", Asia);
        GROUPS.put("Australia", Australia);
        GROUPS.put("Canada", Canada);
        // The only group name containing spaces, and it differs from the CentralAndSouthAmerica
        // field name that holds its array.
        GROUPS.put("Central and South America", CentralAndSouthAmerica);
        GROUPS.put("Europe", Europe);
        GROUPS.put("Pacific", Pacific);
        // Global and Etc are registered last, so the one-argument lookup reaches the region-free
        // ids only after all the regional groups have been scanned.
        GROUPS.put("Global", Global);
        // Etc comes last, so in the one-argument lookup an "Etc/" id is matched only after every
        // other entry has been compared.
        GROUPS.put("Etc", Etc);
    }

}
