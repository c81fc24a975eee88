/*
 * Keeps a map from vendor id to that vendor's permissions and active flag, filled from a
 * comma-separated string, a list of names, another instance or a template marker. With two or more
 * vendors one shared Permissions object is the active one; with exactly one, that vendor's own
 * permissions are. Lookups by string compare each key's toString, so string forms act as vendor
 * identity here. Active vendors travel as comma strings: getActiveVendors writes one and
 * setMultipleActiveState reads one back, as setActiveState(SupportedVendors) does.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class encapsulating vendor-oriented permissions.
 */
public class SupportedVendors
{
    /**
     * HashMap order is unspecified, so toString, getVendorIds and getActiveVendors list vendors in
     * no fixed order; only getVendorPermissionsList sorts.
     */
    private HashMap<VendorId, VendorPermissions> vendorMap = new HashMap<>();
    /**
     * Read only while more than one vendor is held; stays null until setActivePermissions or the
     * copy constructor sets it.
     */
    private Permissions sharedVendorPermissions;

    public SupportedVendors()
    {
    }

    public SupportedVendors(String supportedVendorsAsString)
    {
        init(supportedVendorsAsString);
    }

    public SupportedVendors(List<String> vendors)
    {
        init(vendors);
    }

    /**
     * Copies the shared permissions with copy() and rebuilds each vendor entry through the
     * VendorPermissions copy constructor, then marks a sole vendor active.
     */
    public SupportedVendors(SupportedVendors copyOfSupportedVendors)
    {
        if (copyOfSupportedVendors.sharedVendorPermissions != null)
        {
            sharedVendorPermissions = copyOfSupportedVendors.sharedVendorPermissions.copy();
        }

        List<VendorPermissions> copyVendorPermissionsList = copyOfSupportedVendors.getVendorPermissionsList();

        for (VendorPermissions copyOfVendorPermissions : copyVendorPermissionsList)
        {
            VendorPermissions newVendorPermissions = new VendorPermissions(copyOfVendorPermissions);
            add(newVendorPermissions);
        }
        setActiveVendorIfOnlyOneExists();
    }

    /**
     * The supported vendors must be loaded first, because setActivePermissions chooses where to
     * store the marker's Permissions by map size; on an empty map nothing is stored.
     */
    public SupportedVendors(TemplateMarker templateMarker)
    {
        this(templateMarker.getSupportedVendors());
        setActivePermissions(new Permissions(templateMarker));
        setActiveVendorIfOnlyOneExists();
    }

    /**
     * Returns the entry marker's own SupportedVendors with the fewest vendor ids, keeping the
     * earlier one on ties; sizes 3, 1, 1 give the second entry's instance. An empty list fails at
     * get(0).
     */
    public static SupportedVendors getMinimumSupportedVendors(List<SummaryMarker.SummaryMarkerEntry> entries)
    {
        SupportedVendors supportedVendors = entries.get(0).marker.getSupportedVendors();

        for (SummaryMarker.SummaryMarkerEntry entry : entries)
        {
            SupportedVendors nextSupportedVendors = entry.marker.getSupportedVendors();
            if (nextSupportedVendors.getVendorIds().size() < supportedVendors.getVendorIds().size())
            {
                supportedVendors = nextSupportedVendors;
            }
        }
        return supportedVendors;
    }


    /**
     * If a target configuration has only one vendor, then it should be marked as active.
     */
    private void setActiveVendorIfOnlyOneExists()
    {
        // A map holding only "A" gets "A" marked active; a map of "A,B" leaves both flags
        // unchanged.
        if (vendorMap.size() == 1)
        {
            setActiveState(getVendorIds().get(0), true);
        }
    }

    /**
     * Clears first, so calling init again replaces rather than merges. "A, B" becomes two trimmed
     * vendors with default permissions; a repeated token finds its existing entry and puts it
     * back, leaving one entry.
     */
    public void init(String supportedVendorsAsString)
    {
        // Supported vendors are persisted or transmitted as CSV-strings.
        vendorMap.clear();
        String[] tokens = supportedVendorsAsString.split(",");
        for (String token : tokens)
        {
            VendorPermissions vendorPermissions = createDefaultVendorPermissions(token);
            if (vendorPermissions != null)
            {
                add(vendorPermissions);
            }
        }
        setActiveVendorIfOnlyOneExists();
    }

    /**
     * Same as the string form, but a single resulting vendor is not marked active here.
     */
    public void init(List<String> vendors)
    {
        vendorMap.clear();
        for (String vendorAsString : vendors)
        {
            VendorPermissions vendorPermissions = createDefaultVendorPermissions(vendorAsString);
            add(vendorPermissions);
        }
    }

    /**
     * An entry with an equal VendorId is replaced; null is ignored.
     */
    public void add(VendorPermissions vendorPermissions)
    {
        if (vendorPermissions != null)
        {
            vendorMap.put(vendorPermissions.getVendorId(), vendorPermissions);
        }
    }

    public VendorPermissions getVendorPermission(VendorId vendorId)
    {
        return vendorMap.get(vendorId);
    }

    /**
     * With two or more vendors, returns the shared permissions or, when unset, the default
     * all-permitting permissions for CJProduct.getVendorKey() (an existing entry for that key if
     * the map has one, without adding it). With one vendor returns its permissions; with none
     * throws PermissionsNotFound.
     */
    public Permissions getActivePermissions() throws PermissionsException
    {
        if (supportsTargetVendors())
        {
            if (sharedVendorPermissions != null)
            {
                return sharedVendorPermissions;
            }
            else
            {
                return createDefaultVendorPermissions(CJProduct.getVendorKey()).getPermissions();
            }
        }
        else if (vendorMap.size() == 1)
        {
            // The map has exactly one value here, so the first array element is that vendor.
            VendorPermissions vendorPermissions = (VendorPermissions)vendorMap.values().toArray()[0];
            return vendorPermissions.getPermissions();
        }
        else
        {
            throw new PermissionsException(PermissionsException.PermissionsError.PermissionsNotFound, "No supported vendors found");
        }
    }

    /**
     * Null permissions and an empty map both leave the state unchanged.
     */
    public void setActivePermissions(Permissions permissions)
    {
        if (permissions != null)
        {
            if (supportsTargetVendors())
            {
                sharedVendorPermissions = permissions;
            }
            else if (vendorMap.size() == 1)
            {
                VendorPermissions vendorPermissions = (VendorPermissions)vendorMap.values().toArray()[0];
                vendorPermissions.setPermissions(permissions);
            }
        }
    }

    /**
     * Linear scan matching on toString; stops at the first hit and returns null when none matches.
     */
    public VendorPermissions getVendorPermission(String vendorIdAsString)
    {
        VendorPermissions vendorPermissions = null;

        Set<VendorId> vendorIdSet = vendorMap.keySet();
        Iterator iterator = vendorIdSet.iterator();
        while ((vendorPermissions == null) && iterator.hasNext())
        {
            VendorId vendorId = (VendorId) iterator.next();
            if (vendorId.toString().equals(vendorIdAsString))
            {
                vendorPermissions = getVendorPermission(vendorId);
            }
        }
        return vendorPermissions;
    }

    /**
     * Same scan as above but returns the key itself, which lets string callers reach the
     * VendorId-keyed methods.
     */
    public VendorId getVendorIdFromString(String vendorIdAsString)
    {
        VendorId vendorId = null;

        Set<VendorId> vendorIds = vendorMap.keySet();
        Iterator iterator = vendorIds.iterator();
        while ((vendorId == null) && iterator.hasNext())
        {
            VendorId myVendorId = (VendorId) iterator.next();
            if (myVendorId.toString().equals(vendorIdAsString))
            {
                vendorId = myVendorId;
            }
        }

        return vendorId;
    }

    public void removeVendor(VendorId vendorId)
    {
        vendorMap.remove(vendorId);
    }

    /**
     * True only for two or more vendors; a single vendor uses its own permissions instead of the
     * shared ones.
     */
    public boolean supportsTargetVendors()
    {
        return vendorMap.size() > 1;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SupportedVendors that = (SupportedVendors) o;

        // Two nulls count as equal shared permissions; otherwise Permissions.equals decides.
        if (sharedVendorPermissions != null ? !sharedVendorPermissions.equals(that.sharedVendorPermissions) : that.sharedVendorPermissions != null)
        {
            return false;
        }

        return vendorMap.equals(that.vendorMap);

    }
    /**
     * Checks only that every id of the argument is held here; extra ids here are not checked. With
     * this {A,B}: argument {A} gives true, {A,C} gives false, an empty argument gives false, and
     * both empty give true.
     */
    public boolean hasSameVendorIds(SupportedVendors compareSupportedVendors)
    {
        boolean result = true;

        List<VendorId> compareVendorIds = compareSupportedVendors.getVendorIds();
        if ((compareVendorIds.size() == 0) && (vendorMap.size() > 0))
        {
            result = false;
        }
        else
        {
            for (VendorId compareVendorId : compareVendorIds)
            {
                if (!inList(compareVendorId))
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        int result = vendorMap.hashCode();
        result = 31 * result + (sharedVendorPermissions != null ? sharedVendorPermissions.hashCode() : 0);
        return result;
    }

    /**
     * Joins the ids with commas and no trailing comma, the same form init(String) parses.
     */
    @Override
    public String toString()
    {
        String myString = "";

        int index=0;
        int size = vendorMap.size();
        for (VendorPermissions vendorPermissions : vendorMap.values())
        {
            myString += vendorPermissions.getVendorId().toString();
            if (size > 1)
            {
                if (index < (size - 1))
                {
                    myString += ",";
                }
            }
            index++;
        }

        return myString;
    }

    /**
     * Trims the name, then returns a new entry with download, upload, see-logic and edit all
     * permitted, or the existing entry when the id is already present. It never adds to the map;
     * callers do.
     */
    private VendorPermissions createDefaultVendorPermissions(String vendorIdAsString)
    {
        vendorIdAsString = vendorIdAsString.trim();
        VendorId vendorId = VendorId.makeVendor(vendorIdAsString);
        if (!vendorMap.containsKey(vendorId))
        {
            Permissions permissions = new Permissions();
            permissions.setPermissionsValue(PermissionsType.PermitDownload, true);
            permissions.setPermissionsValue(PermissionsType.PermitUpload, true);
            permissions.setPermissionsValue(PermissionsType.PermitSeeLogic, true);
            permissions.setPermissionsValue(PermissionsType.PermitEdit, true);
            return new VendorPermissions(permissions, vendorId);
        }
        else
        {
            return getVendorPermission(vendorIdAsString);
        }
    }
    /**
     * Tokens are matched by exact string form without trimming; any token naming no held vendor is
     * skipped.
     */
    public void setMultipleActiveState(String supportedVendorsAsString, boolean isActive)
    {
        // Supported vendors are persisted or transmitted as CSV-strings.
        String[] tokens = supportedVendorsAsString.split(",");
        for (String token : tokens)
        {
            setActiveState(token, isActive);
        }
    }
    public void setMultipleActiveState(List<VendorId> vendorIds, boolean isActive)
    {
        for (VendorId vendorId : vendorIds)
        {
            setActiveState(vendorId, isActive);
        }
    }

    public void setActiveState(String vendorIdAsString, boolean isActive)
    {
        VendorId vendorId = getVendorIdFromString(vendorIdAsString);
        setActiveState(vendorId, isActive);
    }

    /**
     * An unknown or null id finds no entry and changes nothing.
     */
    public void setActiveState(VendorId vendorId, boolean isActive)
    {
        VendorPermissions vendorPermissions = getVendorPermission(vendorId);
        if (vendorPermissions != null)
        {
            vendorPermissions.setActive(isActive);
        }
    }

    public boolean getActiveState(VendorId vendorId)
    {
        VendorPermissions vendorPermissions = getVendorPermission(vendorId);
        // Unknown vendors report false rather than throwing.
        return (vendorPermissions != null && vendorPermissions.isActive());
    }

    public boolean isActiveVendor(String vendorIdAsString)
    {
        VendorId vendorId = getVendorIdFromString(vendorIdAsString);
        return getActiveState(vendorId);
    }

    /**
     * Builds "A,B," from active entries, then drops the final comma; gives the empty string when
     * no vendor is active.
     */
    public String getActiveVendors()
    {
        String activeVendors = "";

        for (VendorPermissions vendorPermissions : vendorMap.values())
        {
            if (vendorPermissions.isActive())
            {
                activeVendors += vendorPermissions.getVendorId() + ",";
            }
        }

        if (!activeVendors.isEmpty())
        {
            activeVendors = activeVendors.substring(0, activeVendors.length() - 1);
        }

        return activeVendors;
    }

    public void clearActiveVendors()
    {
        for (VendorPermissions vendorPermissions : vendorMap.values())
        {
            vendorPermissions.setActive(false);
        }
    }

    /**
     * Example: "A" active alone gives true; A and B both active split into two tokens and give
     * false; an inactive "A" gives false without counting.
     */
    public boolean isOnlyActiveVendor(String vendorIdAsString)
    {
        if (isActiveVendor(vendorIdAsString))
        {
            String activeVendors = getActiveVendors();
            String[] tokens = activeVendors.split(",");
            return tokens.length == 1;
        }
        return false;
    }

    public List<VendorId> getVendorIds()
    {
        List<VendorId> vendorIds = new ArrayList<VendorId>();
        vendorIds.addAll(vendorMap.keySet());
        return vendorIds;
    }

    /**
     * Sorted by VendorPermissions' natural order, so the copy constructor adds entries in a
     * repeatable order.
     */
    public List<VendorPermissions> getVendorPermissionsList()
    {
        List<VendorPermissions> vendorPermissionsList = new ArrayList<VendorPermissions>();
        vendorPermissionsList.addAll(vendorMap.values());
        Collections.sort(vendorPermissionsList);
        return vendorPermissionsList;
    }

    public List<VendorId> getSelectedVendorIds()
    {
        List<VendorId> selectedVendorIds = new ArrayList<VendorId>();
        for (VendorPermissions vendorPermissions : vendorMap.values())
        {
            if (vendorPermissions.isActive())
            {
                selectedVendorIds.add(vendorPermissions.getVendorId());
            }
        }
        return selectedVendorIds;
    }

    /**
     * Compares string forms instead of VendorId.equals, so an id from another instance matches
     * whenever its text matches.
     */
    public boolean inList(VendorId vendorId)
    {
        boolean isInList = false;

        Set<VendorId> vendorIds = vendorMap.keySet();
        Iterator iterator = vendorIds.iterator();
        while (!isInList && iterator.hasNext())
        {
            VendorId myVendorId = (VendorId)iterator.next();
            if (myVendorId.toString().equals(vendorId.toString()))
            {
                isInList = true;
            }
        }

        return isInList;
    }

    public boolean inList(String vendorName)
    {
        boolean isInList = false;

        Set<VendorId> vendorIds = vendorMap.keySet();
        Iterator iterator = vendorIds.iterator();
        while (!isInList && iterator.hasNext())
        {
            VendorId myVendorId = (VendorId)iterator.next();
            if (myVendorId.toString().equals(vendorName))
            {
                isInList = true;
            }
        }

        return isInList;
    }

    /**
     * Ids that are not VendorId instances are dropped before the check; a list with none gives
     * false.
     */
    public boolean atLeastOneIdInList(List<Id> ids)
    {
        List<VendorId> vendorIds = new ArrayList<>();
        for (Id id : ids)
        {
            if (id instanceof VendorId)
            {
                vendorIds.add((VendorId)id);
            }
        }
       return  atLeastOneInList(vendorIds);
    }
    /**
     * Stops at the first id found here; an empty list gives false.
     */
    public boolean atLeastOneInList(List<VendorId> vendorIds)
    {
        boolean isInList = false;

        Iterator iterator = vendorIds.iterator();
        while (!isInList && iterator.hasNext())
        {
            VendorId theirVendorId = (VendorId)iterator.next();
            isInList = inList(theirVendorId);
        }

        return isInList;
    }

    public boolean isVendorIdMember(VendorId vendorId)
    {
        boolean isMember = false;

        isMember = inList(vendorId);

        return isMember;
    }

    public boolean isEmpty()
    {
        return vendorMap.keySet().isEmpty();
    }

    /**
     * Clears every flag, then activates the vendors active in the argument, matched by name;
     * vendors held only by the argument are ignored.
     */
    public void setActiveState(SupportedVendors supportedVendors)
    {
        clearActiveVendors();
        setMultipleActiveState(supportedVendors.getActiveVendors(), true);
    }
}
