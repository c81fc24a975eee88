/*
 * Converts permission sets, permission keys, markers and summary markers to and from JDOM element
 * trees, using the node and attribute names held in the constants below. The out methods build
 * elements top-down: outKey and outMarker assemble their own children and then pass the root to
 * outPermissions, which appends a permissions child and returns that same root. The in methods
 * first check the root element's name, then read children one by one, and return null or an empty
 * result when required pieces are missing. inVendorPermissions and inSummaryMarker reuse
 * inPermissions and inMarker for each child element. outMarker also writes a UUID back into the
 * marker it serializes.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jdom.Element;

/**
 * Serializer to translate filePermissions to Xml file via jdom
 * API:
 *      Object
 *        out
 *            out[Object] based on current version
 *        in
 *            in[Object]
 */
public class Serializer
{

    //
    //  Public/Private Defines (nodes)
    //
    static final String permissions_marker_node         = "permissions_marker";
    static final String permissions_summary_marker_node = "permissions_summary_marker";
    static final String permissions_key_node            = "permissions_key";
    /**
     * The version attribute is written on the key, marker and summary marker root elements and
     * read back through Version.getVersion.
     */
    static final String version_attribute               = "version";
    static final String uuid_node                       = "uuid";
    static final String source_type_node                = "source_type";

    /**
     * Holds the optional author name: it sits under the author node in a key, and directly under
     * the root in a marker.
     */
    static final String permissions_name_node           = "permissions_name";

    /**
     * The expiration value is stored as epoch milliseconds, and is_expired is written only when
     * the key is already expired.
     */
    static final String key_expiration_node             = "expiration";
    static final String key_is_expired_attribute        = "is_expired";
    static final String key_notes_node                  = "notes";
    /**
     * The files node holds file elements, each with a name and a uuid attribute.
     */
    static final String key_files_node                  = "files";
    static final String key_file_node                   = "file";
    static final String key_file_name_attribute         = "name";
    static final String key_file_uuid_attribute         = "uuid";
    /**
     * The source_types node holds source_type children, each carrying its name in the value
     * attribute.
     */
    static final String key_source_types_node           = "source_types";
    static final String key_file_type_attribute         = "value";

    static final String author_node                     = "author";

    /**
     * Children of owners and allow are named after each Id's getKey(), so the element name records
     * the id type and getId turns it back into an Id.
     */
    static final String owners_node                     = "owners";
    static final String allow_node                      = "allow";

    /**
     * A permissions node holds permission children, each with a type attribute (the type name) and
     * a value attribute ("true"/"false").
     */
    static final String  permissions_node               = "permissions";
    /**
     * Each child of a vendors node is named with the vendor id and may contain a permissions node.
     */
    static final String  vendors_node                   = "vendors";
    static final String  permission_node                = "permission";
    static final String  permission_type_attribute      = "type";
    static final String  value_attribute                = "value";

    /**
     * The permissions marker entry name.
     */
    public static final String permissions_marker_entry_name = "marker.p";

    /**
     * outKey, outMarker(Marker) and outSummaryMarker stamp this version; only
     * outMarkerRetainingVersion writes the marker's own version.
     */
    public static final Version currentVersion        = Version.TWO_ZERO;

    //
    //   Permissions out / in
    //
    static Element outPermissions(Permissions permissions)
    {
        // Passes a null parent, so the permissions element itself is returned rather than being
        // attached to anything.
        return outPermissions(permissions, null);
    }

    /**
     * Builds a permissions element with one permission child per map entry; when parentNode is
     * given, that element is appended to it and the parent is returned, which lets outKey and
     * outMarker finish their trees in one call.
     */
    static Element outPermissions(Permissions permissions, Element parentNode)
    {
        // create permission node
        Element permissionsNode = new Element(permissions_node);

        // for each permission type contained in permissions
        Map<PermissionsType, Boolean> mapping = permissions.getMap();
        // Permission children appear in whatever order the map's key set iterates.
        Set<PermissionsType> keys = mapping.keySet();
        for(PermissionsType permissionsType : keys)
        {
            Boolean value = mapping.get(permissionsType);

            // store permission type name and value
            Element permissionNode = new Element(permission_node);
            permissionNode.setAttribute(permission_type_attribute, permissionsType.getName());
            // A null Boolean stored in the map would throw NullPointerException at toString().
            permissionNode.setAttribute(value_attribute, value.toString());
            permissionsNode.addContent(permissionNode);
        }

        if (parentNode != null) {
            // add permissions node to the supplied parentNode
            parentNode.addContent(permissionsNode);
            // The caller gets the parent back, not the permissions element.
            return parentNode;
        }

        return permissionsNode;
    }

    /**
     * Copies permission children into the given Permissions and returns true when at least one
     * permission child exists, even if none of them names a known type.
     */
    static boolean inPermissions(Element permissionsNode, Permissions permissions)
    {
        boolean permissionsPopulated = false;

        // A null or misnamed element returns false and leaves permissions untouched, so callers
        // can pass a getChild result directly without checking it.
        if((permissionsNode == null) || (!permissionsNode.getName().equals(permissions_node))) {
            return permissionsPopulated;
        }

        List<Element> permissionsList = permissionsNode.getChildren(permission_node);
        // Reports only that children are present, not that any of them were applied.
        permissionsPopulated = !permissionsList.isEmpty();
        for(Element permissionNode : permissionsList) {
            String permissionName = permissionNode.getAttributeValue(permission_type_attribute);
            try {
                // An unrecognized type name gives null and is skipped; any exception is printed
                // and the loop moves on to the next child.
                PermissionsType permissionsType = PermissionsType.getPermissionsType(permissionName);

                // create a permission type object for the permission's information if
                // we recognize the type...otherwise ignore it.
                if(permissionsType != null) {
                    // Boolean.valueOf yields true only for "true" (ignoring case); a missing or
                    // other value becomes false.
                    Boolean permissionValue = Boolean.valueOf(permissionNode.getAttributeValue(value_attribute));
                    permissions.setPermissionsValue(permissionsType, permissionValue);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return permissionsPopulated;
    }

    /**
     * Returns one VendorPermissions per child element, or an empty list for a null or misnamed
     * node.
     */
    static List<VendorPermissions> inVendorPermissions(Element vendorsNode)
    {
        List<VendorPermissions> targetVendorsWithPermissions = new ArrayList<VendorPermissions>();

        if((vendorsNode == null) || (!vendorsNode.getName().equals(vendors_node))) {
            return targetVendorsWithPermissions;
        }
        @SuppressWarnings({"unchecked"})
        List<Element> vendors = vendorsNode.getChildren();
        for(Element vendorElement : vendors)
        {
            // A vendor without a permissions child still gets an entry, because inPermissions
            // leaves the new Permissions empty when given null.
            Element permissionsElement = vendorElement.getChild(permissions_node);
            // The vendor id is taken from the child element's name; for example, a child <abc>
            // gives VendorId "abc".
            VendorId vendorId = new VendorId(vendorElement.getName());
            Permissions permissions = new Permissions();
            inPermissions(permissionsElement, permissions);

            targetVendorsWithPermissions.add(new VendorPermissions(permissions, vendorId));
        }

        return targetVendorsWithPermissions;
    }

    //
    //   Permissions Key
    //
    static Element outKey(Key key)
    {
        // create permission_key node
        Element permissionsKeyNode = new Element(permissions_key_node);

        // add version
        permissionsKeyNode.setAttribute(version_attribute, currentVersion.toString());

        // create author node
        Element authorNode = new Element(author_node);
        // The author id must be non-null, because its getId() is called just below.
        Id id = key.getAuthorId();

        // set id to system permissions id node
        Element authorIdNode = new Element("permissions_id");
        // The author id always goes under a fixed "permissions_id" element, whatever its key is,
        // because inKey looks for exactly that name.
        authorIdNode.setAttribute(value_attribute, id.getId());
        authorNode.addContent(authorIdNode);

        // add optional name field
        String authorName = key.getAuthorName();
        // When the name is null it is omitted, and inKey then fills it in from the displayable
        // form of the author id.
        if (authorName != null) {
            Element authorNameNode = new Element(permissions_name_node);
            authorNameNode.setAttribute(value_attribute, authorName);

            authorNode.addContent(authorNameNode);
        }

        permissionsKeyNode.addContent(authorNode);

        // create owner_keys node
        Element ownersNode = new Element(owners_node);
        List<Id> ownerIds = key.getOwnerIds();
        for(Id ownerId : ownerIds)
        {
            // set system type id
            Element ownerNode = new Element(ownerId.getKey());
            ownerNode.setAttribute(value_attribute, ownerId.getId());

            ownersNode.addContent(ownerNode);
        }

        permissionsKeyNode.addContent(ownersNode);


        // create allow_keys node
        Element allowNode = new Element(allow_node);
        List<Id> allowIds = key.getAllowIds();
        for(Id allowedId : allowIds)
        {
            Element allowedNode = new Element(allowedId.getKey());
            allowedNode.setAttribute(value_attribute, allowedId.getId());

            allowNode.addContent(allowedNode);
        }

        permissionsKeyNode.addContent(allowNode);

        // create expiration node
        if (key.getExpiration() != null) {
            Element expirationNode = new Element(key_expiration_node);
            // The Calendar is turned into a Date and then into milliseconds; a calendar set 1000
            // ms after the epoch writes "1000".
            expirationNode.setAttribute(value_attribute, String.valueOf(key.getExpiration().getTime().getTime()));

            // A missing attribute reads back as not expired, so only the true case has to be
            // written.
            if (key.isExpired()) {
                expirationNode.setAttribute(key_is_expired_attribute, String.valueOf(true));
            }

            permissionsKeyNode.addContent(expirationNode);
        }

        // create notes node
        Element notesNode = new Element(key_notes_node);
        if (key.getNotes() != null) {
            notesNode.setAttribute(value_attribute, key.getNotes());
            permissionsKeyNode.addContent(notesNode);
        }

        // create source types node
        SourceType[] sourceTypes = key.getSourceTypes();
        // An empty source type array writes no source_types node at all; inKey then leaves the
        // key's source types unset.
        if (sourceTypes.length > 0) {
            Element sourceTypesNode = new Element(key_source_types_node);
            for(SourceType sourceType : sourceTypes) {
                Element sourceTypeNode = new Element(source_type_node);
                sourceTypeNode.setAttribute(value_attribute, sourceType.name());
                sourceTypesNode.addContent(sourceTypeNode);
            }
            permissionsKeyNode.addContent(sourceTypesNode);
        }

        // create files node
        Key.KeyFile[] keyFiles = key.getKeyFiles();
        if (keyFiles.length > 0) {
            Element keyFilesNode = new Element(key_files_node);
            for(Key.KeyFile keyFile : keyFiles) {
                Element keyFileNode = new Element(key_file_node);
                // Only File.getName() is stored, so a file at "/a/b/c.txt" comes back from inKey
                // as the relative File "c.txt".
                keyFileNode.setAttribute(key_file_name_attribute, keyFile.getFile().getName());
                keyFileNode.setAttribute(key_file_uuid_attribute, keyFile.getUUID().toString());
                keyFilesNode.addContent(keyFileNode);
            }
            permissionsKeyNode.addContent(keyFilesNode);
        }
        // add permissions to key node
        return outPermissions(key,permissionsKeyNode);
    }

    /**
     * Rebuilds a Key. Nested content is read only when the root is named permissions_key and has
     * an author node whose permissions_id child carries a value; the result is null unless the key
     * ends up with size() > 0.
     */
    static Key inKey(Element permissionsKeyNode)
    {
        Key key = new Key();

        if(permissionsKeyNode.getName().equals(permissions_key_node))
        {
            // get node attributes
            String versionString = permissionsKeyNode.getAttributeValue(version_attribute);
            // A missing attribute passes null to Version.getVersion.
            key.setVersion(Version.getVersion(versionString));

            // get author node
            Element authorNode = permissionsKeyNode.getChild(author_node);
            if(authorNode != null)
            {
                // get the permissions id node
                Element authorIdNode = authorNode.getChild("permissions_id");
                if(authorIdNode != null)
                {
                    String authorIdString = authorIdNode.getAttributeValue(value_attribute);
                    if(authorIdString != null)
                    {
                        // The author is always read as a PermissionsId, whatever id type was
                        // written.
                        key.setAuthorId(new PermissionsId(authorIdString));

                        Element authorNameNode = authorNode.getChild(permissions_name_node);
                        if(authorNameNode != null) {
                            String authorNameString = authorNameNode.getAttributeValue(value_attribute);
                            key.setAuthorName(authorNameString);
                        } else {
                            // Without a stored name, the author name falls back to the displayable
                            // id derived from the author id.
                            key.setAuthorName(PermissionsType.getDisplayableId(key.getAuthorId()).getId());
                        }

                        Element ownersNode = permissionsKeyNode.getChild(owners_node);
                        if(ownersNode != null) {
                            List<Element> owners = ownersNode.getChildren();
                            for(Element owner : owners) {
                                // getId throws RuntimeException for an unexpected element name, so
                                // one unknown owner aborts the whole inKey call.
                                Id id = getId(owner.getName(), owner.getAttributeValue(value_attribute));
                                key.addOwnerId(id);
                            }
                        }

                        Element allowNode = permissionsKeyNode.getChild(allow_node);
                        if(allowNode != null) {
                            List<Element> allow = allowNode.getChildren();
                            for(Element allowed : allow) {
                                Id permissionId = getId(allowed.getName(), allowed.getAttributeValue(value_attribute));
                                key.addAllowId(permissionId);
                            }
                        }

                        // get permissions if any are defined
                        Element permissionsNode = permissionsKeyNode.getChild(permissions_node);
                        // The permissions node is optional; when getChild returns null,
                        // inPermissions leaves the key unchanged.
                        inPermissions(permissionsNode, key);

                        Element expirationNode = permissionsKeyNode.getChild(key_expiration_node);
                        if(expirationNode != null) {
                            String expiration = expirationNode.getAttributeValue(value_attribute);
                            if(expiration != null) {
                                Long expirationLong = null;
                                try {
                                    // A non-numeric value leaves the expiration unset, but the
                                    // is_expired flag below is still honoured.
                                    expirationLong = Long.valueOf(expiration);

                                    Calendar expirationCalendar = Calendar.getInstance();
                                    Date expirationDate = expirationCalendar.getTime();
                                    // Calendar.getTime returns a separate Date, so the
                                    // milliseconds are set on it and then pushed back into the
                                    // calendar.
                                    expirationDate.setTime(expirationLong);
                                    expirationCalendar.setTime(expirationDate);

                                    key.setExpiration(expirationCalendar);

                                } catch (NumberFormatException e) {
                                    // expiration is left unset
                                }

                                String isExpired = expirationNode.getAttributeValue(key_is_expired_attribute);
                                // expire() is reached only when the expiration element has a value
                                // attribute; the flag is ignored otherwise.
                                if((isExpired != null) && (Boolean.valueOf(isExpired))) {
                                    key.expire();
                                }
                            }
                        }

                        Element notesNode = permissionsKeyNode.getChild(key_notes_node);
                        if(notesNode != null) {
                            String notes = notesNode.getAttributeValue(value_attribute);
                            key.setNotes(notes);
                        }

                        Element sourceTypesNode = permissionsKeyNode.getChild(key_source_types_node);
                        if(sourceTypesNode != null) {
                            List<Element> sourceTypesChildren = sourceTypesNode.getChildren(source_type_node);
                            // The array size equals the number of source_type children, and index
                            // fills it in document order.
                            SourceType[] sourceTypesArray = new SourceType[sourceTypesChildren.size()];
                            int index = 0;
                            for(Element sourceTypeNode: sourceTypesChildren) {
                                // Each stored name is resolved with SourceType.valueOf, matching
                                // the name() written by outKey.
                                sourceTypesArray[index] = SourceType.valueOf(sourceTypeNode.getAttributeValue(value_attribute));
                                index++;
                            }
                            key.setSourceTypes(sourceTypesArray);
                        }

                        Element filesNode = permissionsKeyNode.getChild(key_files_node);
                        if(filesNode != null) {
                            List<Element> fileChildren = filesNode.getChildren(key_file_node);
                            Key.KeyFile[] keyFileArray = new Key.KeyFile[fileChildren.size()];
                            int index = 0;
                            for(Element keyFileNode : fileChildren) {
                                File file = new File(keyFileNode.getAttributeValue(key_file_name_attribute));
                                // UUID.fromString throws on malformed text, and a missing uuid
                                // attribute (null) also throws, aborting inKey.
                                UUID uuid = UUID.fromString(keyFileNode.getAttributeValue(key_file_uuid_attribute));
                                keyFileArray[index] = new Key.KeyFile(file,uuid);
                                index++;
                            }
                            key.setKeyFiles(keyFileArray);
                        }


                    }
                }
            }
        }

        // A wrong root name, a missing author id or otherwise empty content all end here with
        // null.
        if(key.size() > 0) {
            return key;
        } else {
            return null;
        }
    }

    /**
     * Turns an element name back into an Id: "permissions_id" gives PermissionsId, "vendor-key"
     * gives VendorId, and any other name throws.
     */
    private static Id getId(String type_name, String id) {
        if("permissions_id".equals(type_name))
           return new PermissionsId(id);
        else if ("vendor-key".equals(type_name))
           return new VendorId(id);

        throw new RuntimeException("Serilization.getPermissionsId(..) failed due to unknown '" + type_name + "' permissions id node type!");
    }

    //
    //   Permissions Marker
    //

    static Element outMarkerRetainingVersion(Marker marker)
    {
        // Keeps the version the marker was read with, whereas outMarker(Marker) upgrades the
        // output to currentVersion.
        return outMarker(marker, marker.getVersion());
    }

    static Element outMarker(Marker marker)
    {
        return outMarker(marker, currentVersion);
    }

    private static Element outMarker(Marker marker, Version version)
    {
        // create permission_marker node
        Element permissionsMarkerNode = new Element(permissions_marker_node);

        // add the version to the marker
        permissionsMarkerNode.setAttribute(version_attribute, version.toString());

        // set id to system permissions id node
        Id licenseId = marker.getAuthorId();
        // The author element is named by the id's key, while inMarker reads the author only from a
        // child named "permissions_id".
        Element licenseIdNode = new Element(licenseId.getKey());
        licenseIdNode.setAttribute(value_attribute, licenseId.getId());
        permissionsMarkerNode.addContent(licenseIdNode);

        // add optional name field
        String licenseName = marker.getAuthorName();
        // Both null and empty names are left out, so an empty name does not come back as an empty
        // string.
        if ((licenseName != null) && !licenseName.isEmpty()) {
            Element licenseNameNode = new Element(permissions_name_node);
            licenseNameNode.setAttribute(value_attribute, licenseName);

            permissionsMarkerNode.addContent(licenseNameNode);
        }

        // write out the marker uuid
        UUID uuid = marker.getUUID();
        // A marker without a UUID gets a random one, and it is stored back so later serializations
        // of the same marker repeat it.
        if(uuid == null) {
            uuid = UUID.randomUUID();
        }
        marker.setUUID(uuid);
        Element uuidNode = new Element(uuid_node);
        uuidNode.setAttribute(value_attribute,uuid.toString());
        permissionsMarkerNode.addContent(uuidNode);

        // write out the source type
        SourceType sourceType = marker.getSourceType();
        Element sourceTypeNode = new Element(source_type_node);
        // The value is written with toString() and read back in inMarker through
        // SourceType.getSourceType.
        sourceTypeNode.setAttribute(value_attribute,sourceType.toString());
        permissionsMarkerNode.addContent(sourceTypeNode);

        // set vendor id to system permissions id node
        Id vendorId = marker.getVendorId();
        // inMarker reads the vendor only from a child named "vendor-key", and it loads permissions
        // only when that child is present.
        Element vendorIdNode = new Element(vendorId.getKey());
        vendorIdNode.setAttribute(value_attribute, vendorId.getId());
        permissionsMarkerNode.addContent(vendorIdNode);

        // add permissions to marker node
        return outPermissions(marker, permissionsMarkerNode);
    }


    /**
     * Reads into a TemplateMarker and converts it to a concrete marker through getMarkerInstance;
     * returns null for a wrong root name, a missing author id, or no permissions information (size
     * 0).
     */
    static Marker inMarker(Element permissionsMarkerNode,SourceType sourceType)
    {
        TemplateMarker templateMarker = new TemplateMarker();

        if(permissionsMarkerNode.getName().equals(permissions_marker_node))
        {
            // get node attributes
            String versionString = permissionsMarkerNode.getAttributeValue(version_attribute);
            // A missing version attribute hands null to Version.getVersion.
            templateMarker.setVersion(Version.getVersion(versionString));

            // get the permissions id node
            Element licenseIdNode = permissionsMarkerNode.getChild("permissions_id");
            if(licenseIdNode != null)
            {
                String licenseIdString = licenseIdNode.getAttributeValue(value_attribute);
                if(licenseIdString != null)
                {
                    templateMarker.setAuthorId(new PermissionsId(licenseIdString));

                    Element licenseNameNode = permissionsMarkerNode.getChild(permissions_name_node);
                    if(licenseNameNode != null) {
                        String licenseName = licenseNameNode.getAttributeValue(value_attribute);
                        templateMarker.setAuthorName(licenseName);
                    }

                    Element uuidNode = permissionsMarkerNode.getChild(uuid_node);
                    if(uuidNode != null) {
                        String uuidString = uuidNode.getAttributeValue(value_attribute);
                        // A uuid element without a value passes null to UUID.fromString, which
                        // throws.
                        templateMarker.setUUID(UUID.fromString(uuidString));
                    }

                    // if a vendor key exists, then get its attributes
                    Element vendorIdNode = permissionsMarkerNode.getChild("vendor-key");
                    // Without a vendor key the permissions node is never read, so such a marker
                    // usually ends with size 0 and null is returned.
                    if(vendorIdNode != null)
                    {
                        String vendorIdString = vendorIdNode.getAttributeValue(value_attribute);
                        templateMarker.setVendorId(new VendorId(vendorIdString));

                        // get permissions if any
                        Element permissionsNode = permissionsMarkerNode.getChild(permissions_node);
                        inPermissions(permissionsNode, templateMarker);
                    }

                    // marker was created succesfully if it contains any permissions info
                    if(templateMarker.size() > 0)
                    {
                        //
                        //  NOTE:  if the marker has no source type node, the given sourceType is used
                        //

                        // get source type from marker, if present
                        Element sourceTypeNode = permissionsMarkerNode.getChild(source_type_node);

                        // The caller's sourceType is the default; for example, inSummaryMarker
                        // passes Unknown, which is used whenever a marker lacks a source_type
                        // child.
                        String sourceTypeString = sourceType.toString();
                        if (sourceTypeNode != null) {
                            sourceTypeString = sourceTypeNode.getAttributeValue(value_attribute);
                        }
                        return templateMarker.getMarkerInstance(SourceType.getSourceType(sourceTypeString));
                    }

                }
            }
        }

        return null;
    }

    //
    //  Summary Marker
    //

    static FromDeviceSummaryMarker inSummaryMarker(Element permissionsSummaryMarkerNode) {
        // Returns null unless the root is a permissions_summary_marker with a vendor-key child.
        if(permissionsSummaryMarkerNode.getName().equals(permissions_summary_marker_node))
        {
            // get node attributes
            String versionString = permissionsSummaryMarkerNode.getAttributeValue(version_attribute);

            // if a vendor key exists, then get its attributes
            Element vendorIdNode = permissionsSummaryMarkerNode.getChild("vendor-key");
            if(vendorIdNode != null) {
                String vendorIdString = vendorIdNode.getAttributeValue(value_attribute);
                VendorId vendorId = new VendorId(vendorIdString);

                List<Element> markersElementList = permissionsSummaryMarkerNode.getChildren(permissions_marker_node);
                List<Marker> markers = new ArrayList<Marker>();
                for(Element markerElement : markersElementList) {
                    // Each marker is read with Unknown as its fallback source type; a null result
                    // from inMarker is added as is, so the array can hold nulls.
                    Marker marker = inMarker(markerElement, SourceType.Unknown);
                    markers.add(marker);
                }

                Marker[] markersArray = new Marker[markers.size()];
                markers.toArray(markersArray);

                // The summary's version comes from its own attribute, independent of the versions
                // of the markers it contains.
                return new FromDeviceSummaryMarker(markersArray,vendorId,Version.getVersion(versionString));
            }
        }

        return null;


    }

    /**
     * Writes the vendor id and then each marker in array order; every marker passes through
     * outMarker, which also assigns a UUID to any marker that lacks one.
     */
    static Element outSummaryMarker(ForDownloadSummaryMarker summaryMarker) {
        // create permission_summary_marker node
        Element permissionsSummaryMarkerNode = new Element(permissions_summary_marker_node);

        // add version to the marker
        permissionsSummaryMarkerNode.setAttribute(version_attribute, currentVersion.toString());

        // set vendor id, should not be null
        Id vendorId = summaryMarker.getDriverVendorId();
        // The element is named by the vendor id's key, while inSummaryMarker looks for a child
        // named "vendor-key".
        Element vendorIdNode = new Element(vendorId.getKey());
        vendorIdNode.setAttribute(value_attribute, vendorId.getId());
        permissionsSummaryMarkerNode.addContent(vendorIdNode);

        // step over markers, serialize them in
        Marker[] markers = summaryMarker.getMarkers();
        for(Marker marker : markers) {
            Element markerElement = outMarker(marker);  // written with the currentVersion, not the marker's own version
            permissionsSummaryMarkerNode.addContent(markerElement);
        }

        return permissionsSummaryMarkerNode;
    }
}
