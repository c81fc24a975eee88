/*
 * Creates, edits, checks, stores and reads back permissions markers and access keys, and every
 * default and edit rule is taken from the single license held by a ManagerInstance. New markers,
 * keys and permission sets start with the license's permission values and author, and later edits
 * go through only when the license's permissions id matches the object's author (and, for owners,
 * when trusted). Markers and keys go out either as ciphered entries in signed zip containers,
 * beside plain-text summary entries, or as ciphered strings. Reading reverses these paths, with
 * external XML entities switched off wherever a SAXBuilder is used. A readable container that has
 * no marker entry gets a generated template marker in place of one.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.XMLUtility;
import com.callazo.green.common.foundation.serialize.BasicSignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.SourceType;
import com.callazo.green.encryptpermissions.CipherUtility;
import com.callazo.green.encryptpermissions.UnicodeFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.Nullable;

/**
 * Every rule here compares against the license passed in at construction, so two instances with
 * different licenses can give different answers for the same marker or key.
 */
public class ManagerInstance {
    /**
     * Source of the author id, author name, vendor id, per-type permission values and channel
     * support used by all create, edit and check methods.
     */
    private LicenseInstance license;

	public ManagerInstance(LicenseInstance license) {
		this.license = license;
	}

	/**
     * Simple API to verify permission.  Does not throw any exception.
	 *
	 * @param permissionsType		- The type of permission to check.
	 * @param marker				- The permissions marker.
	 *
	 * @return						- true if permissionsType is enabled for the marker, or false otherwise.
	 */
    public boolean isPermitted(PermissionsType permissionsType, Marker marker) {
		// The check is delegated to the permission type together with the global key set from
		// Keys.getKeys(), and only the boolean of the response is kept.
		PermissionResponse permissionResponse = permissionsType.isPermitted(marker, Keys.getKeys());
		return permissionResponse.isPermitted();
    }

    /**
     * Either summary marker may be null, as the two overloads below pass null for the one they
     * lack.
     */
    public boolean isPermitted(PermissionsType permissionsType, FromDeviceSummaryMarker deviceSummaryMarker, ForDownloadSummaryMarker downloadSummaryMarker) {
        return permissionsType.isPermitted(deviceSummaryMarker, downloadSummaryMarker, Keys.getKeys());
    }

    public boolean isPermitted(PermissionsType permissionsType, ForDownloadSummaryMarker downloadSummaryMarker) {
        return isPermitted(permissionsType, null, downloadSummaryMarker);
    }

    public boolean isPermitted(PermissionsType permissionsType, FromDeviceSummaryMarker deviceSummaryMarker) {
        return isPermitted(permissionsType, deviceSummaryMarker, null);
    }
	
	/**
	 * For a given set of resources, generate a ForDownloadSummaryMarker that contains
	 * (for each resource) a marker with the same permissions as would be assigned to it
	 * if you called "createMarker".
	 */
	public ForDownloadSummaryMarker createForDownloadSummaryMarker(List<ProtectedResource> resources, VendorId driverVendorId) throws PermissionsException
	{
		// One entry is built for each resource, in list order; an empty list gives a summary with
		// no entries.
		List<SummaryMarker.SummaryMarkerEntry> entries = new ArrayList<SummaryMarker.SummaryMarkerEntry>();
		for(ProtectedResource resource : resources)
		{
			// Uses the same lookup as createMarker, so a resource with a readable ciphered marker
			// keeps it and any other resource gets a generated one.
			Marker marker = createMarker(resource, driverVendorId);		
			entries.add(new SummaryMarker.SummaryMarkerEntry(resource.getName(), marker));
		}
		
		return new ForDownloadSummaryMarker(entries, driverVendorId);		
	}
	
	public FromDeviceSummaryMarker createFromDeviceSummaryMarker(VendorId driverVendorId) throws PermissionsException
	{
		// A device summary starts with no markers, only the driver vendor.
		return new FromDeviceSummaryMarker(new Marker[0], driverVendorId);		
	}

	public Marker createMarker(ProtectedResource resource, VendorId driverVendorId) {
		// Yields null when the ciphered marker is absent or cannot be decrypted or parsed, because
		// getMarkerFromEncryptedString swallows every exception.
		Marker marker = getMarkerFromEncryptedString(resource.getCipheredMarker(), resource.getSourceType());
		if (marker == null) {
			// Fallback only: a template for the general process, generated for this resource and
			// then given the driver's vendor, whereas a decrypted marker keeps its own vendor.
			TemplateMarker templateMarker = createMarker(ProcessIdentity.General);  // pass in "general" process type
			marker = templateMarker.autoGenerateMarker(resource);
			marker.setVendorId(driverVendorId);
		}
		return marker;
	}

	/**
	 * Creates a permissions marker whose applicable permissions default to what the license allows.
	 * @return	permissionsData
	 */
	public TemplateMarker createMarker(ProcessIdentity processIdentity) {
		// The marker gets the license's default values for the process, then the license's author
		// and vendor.
		TemplateMarker marker = new TemplateMarker();
		enableDefaultPermissions( marker, processIdentity );
        marker.setAuthorId(license.getPermissionsId());
        marker.setAuthorName(license.getPermissionsName());
        marker.setVendorId(license.getVendorId());
		// Clearing the modified flag last keeps the setup calls above from counting as user edits.
		marker.resetIsModified();
		return marker;
	}

	/**
	 * Creates a permissions marker whose applicable permissions default to what the license allows,
	 * with the given author, file id and vendor.
	 * @return	permissionsData
	 */
	public TemplateMarker createMarker(ProcessIdentity processIdentity, PermissionsId authorId, String authorName, UUID uuid, VendorId vendorId ) {
		// Starts from the license-based marker, then replaces author, vendor and UUID with the
		// arguments and clears the modified flag again after these changes.
		TemplateMarker marker = createMarker(processIdentity);
		enableDefaultPermissions( marker, processIdentity );
		marker.setAuthorId(authorId);
		marker.setAuthorName(authorName);
		marker.setVendorId(vendorId);
		marker.setUUID(uuid);
		marker.resetIsModified();
		return marker;
	}


	public boolean isTrusted()
	{
		return PermissionsType.isTrusted();
	}


	/**
	 * A null author id on the marker makes this throw NullPointerException, since equals is called
	 * on it; canEditMarker compares the same ids with the receiver reversed.
	 */
	public boolean isOwner(Marker marker){
	    return marker.getAuthorId().equals(license.getPermissionsId());
	}

	public boolean isVendorIdMember(VendorId vendorId) {
	    return vendorId.equals(license.getVendorId());
	}

	/**
	 * No author check is made here, unlike the key setters below, which all go through canEditKey.
	 */
	public void setTargetVendorId(TemplateMarker marker, VendorId vendorId)
	{
		marker.setVendorId(vendorId);
	}

	public void setTargetAuthorId(TemplateMarker marker, PermissionsId permissionsId)
	{
		marker.setAuthorId(permissionsId);
	}


    @SuppressWarnings("deprecation")
    public VendorId getVendorKeyFromDriver(Element root) {
		VendorId vendor_key = null;
		try {
		    //noinspection unchecked
		    Attribute element = (Attribute) XPath.selectSingleNode(root, "/GCP/DIR[@reference-name='driver_info']/DIR[@reference-name='firmware']/CHRSTR[@reference-name='vendor_id']/@value");
			vendor_key = new VendorId(element.getValue());
		} catch (Exception e) {}

		return vendor_key;
	}

	public VendorId getVendorKeyFromDriver(String driverXML) {
		VendorId vendor_key = null;
		try {
			// A parse failure of the XML string also ends in the null result.
			Document doc = XMLUtility.loadDocumentFromXMLString(driverXML);
			vendor_key = getVendorKeyFromDriver(doc.getRootElement());
		} catch (Exception e) {}

		return vendor_key;
	}

	public VendorId getVendorKeyFromDriver(File file) {
		VendorId vendor_key = null;
		try {
			// Reads the file as a signed zip container and looks for an entry named after the
			// file's base name, e.g. "abc.drv" gives "abc.xml"; any failure returns null.
			DataInputter dataInputter = getDataInputter(file, new BasicSignedZipStreamInputterInteraction());
			String entryName = FileHelper.getFileNameMinusExtension(file.getName()) + ".xml";
			EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
			Document doc = XMLUtility.loadDocument(entryInputStreamInfo.inputStream);
			vendor_key = getVendorKeyFromDriver(doc.getRootElement());
		} catch (Exception e) {}

		return vendor_key;
	}

	public List<VendorPermissions> getTargetVendors()
	{
		return license.getTargetVendorsWithPermissions();
	}

	/**
	 * Creates an access key.  Its permissions default to what the license allows.
	 * @return the new key
	 */
	public Key createKey()
	{
		// Keys get defaults with no process identity, and the license becomes their author, which
		// is what canEditKey later checks.
		Key key = new Key();
		enableDefaultPermissions( key, null );
        key.setAuthorId(license.getPermissionsId());
        key.setAuthorName(license.getPermissionsName());
		// Only an untrusted license is written in as owner; a trusted one leaves ownership unset
		// here.
		if( !isTrusted() )
            key.setOwnerId(license.getPermissionsId());
		key.resetIsModified();
		return key;
	}

	public Permissions createPermissions()
	{
		Permissions permissions = new Permissions();
		enableDefaultPermissions(permissions, null);
		permissions.resetIsModified();
		return permissions;
	}

    /**
     * Create a permissions object filtered to just the permissionsTypes supplied
     *
     * @param permissionsTypes
     * @return Permissions object containing only the permissionsTypes supplied.
     */
    public Permissions createPermissions(List<PermissionsType> permissionsTypes){
        // Defaults are applied first so the kept types carry the license's values; types not in
        // the list are then dropped.
        Permissions permissions = new Permissions();
        enableDefaultPermissions(permissions, null);
        permissions.keepOnlyThesePermissions(permissionsTypes);
        permissions.resetIsModified();
        return permissions;
    }

    public void setPermissions(Permissions setThesePermissions, Permissions toThesePermissions) {
        // Licenses with target vendors replace the whole set at once, and other licenses copy
        // values type by type through the license check.
        if( license.supportsTargetVendors() ){
            setPermissionsSuper(setThesePermissions, toThesePermissions, null);
        }else{
            setPermissionsNormal(setThesePermissions, toThesePermissions, null);
        }
	}

    public void setPermissions(Permissions setThesePermissions, Permissions toThesePermissions, ProcessIdentity processIdentity) {
        if( license.supportsTargetVendors() ){
            setPermissionsSuper(setThesePermissions, toThesePermissions, processIdentity);
        }else{
            setPermissionsNormal(setThesePermissions, toThesePermissions, processIdentity);
        }
    }

    /**
     * Nothing changes when the target reports it cannot be modified, even though filtering would
     * run.
     */
    private void setPermissionsNormal(Permissions setThesePermissions, Permissions toThesePermissions, @Nullable ProcessIdentity processIdentity) {
		boolean canEdit = setThesePermissions.canModify();
        // With a process identity the source is first reduced to applicable types and
        // license-allowed values; without one it is used as given.
        Permissions filtered = (processIdentity!= null ? filterPermissionsBasedOnProcess(toThesePermissions, processIdentity ):toThesePermissions);
		if(canEdit) {
			PermissionsType[] permissionsTypes = filtered.getPermissionsTypes();
			for (PermissionsType permissionsType : permissionsTypes) {
				// Each value goes through setPermission, so a type the license does not permit
				// keeps its current value in the target.
				setPermission(permissionsType, setThesePermissions, filtered.getPermissionsValue(permissionsType));
			}
		}
	}

    private void setPermissionsSuper(Permissions setThesePermissions, Permissions toThesePermissions, @Nullable ProcessIdentity processIdentity) {
		boolean canEdit = setThesePermissions.canModify();
		if(canEdit) {
            Permissions filtered = (processIdentity!= null ? filterPermissionsBasedOnProcess(toThesePermissions, processIdentity ):toThesePermissions);
            // Here the filtered set replaces the target wholesale, with no per-type
            // canChangePermission check.
            setThesePermissions.replace(filtered);
		}
	}

	public void setPermission(PermissionsType permissionsType, Permissions permissions, boolean enable) {
		boolean canEdit = permissions.canModify();
		if(canEdit) {
			setPermissionInternal(permissionsType, permissions, enable);
		}
	}

	private void setPermissionInternal(PermissionsType permissionsType, Permissions permissions, boolean enable) {
		// A type the license does not permit is left untouched, whichever value was requested.
		if (canChangePermission(permissionsType)) {
			permissions.setPermissionsValue(permissionsType, enable);
		}
	}

	public boolean canChangePermission(PermissionsType permissionsType) {
        return license.isPermitted(permissionsType);
	}

	public void addAllowId(Key key, Id allowId) {
		// Every key edit below requires the license to be the key's author; otherwise the call
		// silently does nothing.
		if( canEditKey(key) )
			key.addAllowId(allowId);
	}

	public void setAllowId(Key key, Id allowId) {
		if( canEditKey(key) )
			key.setAllowId(allowId);
	}

	public void addOwnerId(Key key, Id ownerId) {
		// Without trust a license may add only its own id as owner, e.g. adding another id is
		// ignored unless isTrusted() is true.
		if( canEditKey(key) )
			if( (license.getPermissionsId().equals(ownerId)) || isTrusted() )
				key.addOwnerId(ownerId);
	}

	public void setOwnerId(Key key, Id ownerId) {
		if( canEditKey(key) )
			if( (license.getPermissionsId().equals(ownerId)) || isTrusted() )
				key.setOwnerId(ownerId);
	}

	public void setOwnerIds(Key key, Id[] ownerIds) {
		// Replacing the whole owner list always needs trust, even when the list holds only the
		// license's own id.
		if( canEditKey(key) && isTrusted() )
			key.setOwnerIds( ownerIds );
	}

	public void setNotes(Key key, String notes) {
		if( canEditKey(key) )
			key.setNotes(notes);
	}

	public void setExpiration(Key key, Calendar expiration)
	{
		if( canEditKey(key) )
        {
		    // The new date is set first and unExpire then runs, so a key already flagged as
		    // expired becomes usable with the new expiration.
		    key.setExpiration(expiration);
            key.unExpire();
        }
	}

	public void setSourceTypes(Key key, SourceType[]  fileTypes)
	{
		if( canEditKey(key) )
			key.setSourceTypes(fileTypes);
	}

	public void setKeyFiles(Key key, Key.KeyFile[] keyFiles)
	{
		if( canEditKey(key) )
			key.setKeyFiles(keyFiles);
	}

	public boolean canEditMarker(Marker marker) {
		return license.getPermissionsId().equals(marker.getAuthorId());
	}

	public boolean canEditKey(Key key) {
        return license.getPermissionsId().equals(key.getAuthorId());
	}

	public org.jdom.Element serializeOut(Marker marker) {
		return Serializer.outMarker(marker);
	}

	public void serializeOut(Marker marker, DataOutputterEx output) throws Exception
	{
		// Container layout: the marker's XML is stored ciphered as "marker.p", which the readers
		// below look for, and a readable summary goes in "permissions.txt".
		Element element = Serializer.outMarker(marker);

		// The XML is first rendered into memory so the bytes can be handed to cipherEntry in one
		// piece.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		saveXML(new Document(element), baos);
		output.cipherEntry("marker.p", baos.toByteArray());
		baos.close();

		String summaryString = marker.toSummaryString();
		output.writeEntry("permissions.txt", summaryString.getBytes());

	}

	private void saveXML(Document document, OutputStream outStream) throws JDOMException {
		try {
			XMLOutputter outputter = new XMLOutputter();
			Format format = outputter.getFormat();
			// Indents nested elements by three spaces.
			format.setIndent("   ");
			OutputStreamWriter writer = new OutputStreamWriter(outStream);
			outputter.output(document, writer);
		} catch (IOException e) {
			// I/O problems are rethrown as JDOMException, carrying only the message text.
			throw new JDOMException("generating XML failed: " + e.getMessage());
		}
	}

	public String getLicenseDisplayName() {
		return license.getPermissionsName();
	}

	public Marker getPermissionsMarkerFromFile(File file, ProcessIdentity processIdentity) throws Exception {
		// The source type is derived from the file itself and passed on to marker parsing.
		return getPermissionsMarkerFromFileInputStream(new FileInputStream(file), processIdentity, SourceType.getSourceType(file));
	}

	private Marker getPermissionsMarkerFromFileInputStream(InputStream inStream, ProcessIdentity processIdentity, SourceType sourceType) throws Exception
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream);
		ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

		SignedZipStreamInputterInteraction interaction = new BasicSignedZipStreamInputterInteraction();
		try {
		SecureSignedZipStreamDataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        // The signature is checked right after the inputter is built and before any entry is read;
        // an invalid signature throws instead of returning a marker.
        if( !interaction.isValid() )
            throw new Exception("ERROR: Couldn't extract Permissions Marker, the signature was invalid!");
		return getPermissionsMarkerFromDataInputter(dataInputter, processIdentity, sourceType);
		} finally {
			// Closing the zip stream in finally also closes the file stream beneath it, on success
			// or failure.
			zipInputStream.close();
		}
	}

	public Marker getPermissionsMarkerFromDataInputter(DataInputter dataInputter, ProcessIdentity processIdentity, SourceType sourceType) throws Exception
	{

		// The entry may be null when the container has no marker; getPermissionsMarkerFromEntry
		// handles that case.
		EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("marker.p");
        return getPermissionsMarkerFromEntry(dataInputter, entryInputStreamInfo, processIdentity, sourceType);
	}

	public Marker getPermissionsMarkerFromEntry(DataInputter dataInputter, EntryInputStreamInfo entryInputStreamInfo, ProcessIdentity processIdentity, SourceType sourceType) throws IOException, JDOMException {
        Marker marker = null;
        // No entry means no parsed marker, leading to the fallback below.
        if(entryInputStreamInfo != null){
            Document doc = XMLUtility.loadDocument(entryInputStreamInfo.inputStream);
            marker = Serializer.inMarker(doc.getRootElement(), sourceType);
        }
        // A generated marker is made only for a valid container; an invalid container without a
        // marker yields null.
        if (dataInputter.isValid() && marker == null) {  // valid but pre-permissions file  i.e. no permissions marker file.
            TemplateMarker templateMarker = createMarker(processIdentity);   // create a generic ("template") marker
            marker = templateMarker.getMarkerInstance(sourceType);
            // In multi-channel mode the generated marker's vendor is resolved from the container
            // contents.
            if(License.isMultiChannel())
                VendorIdResolver.resolve(dataInputter, sourceType, marker);
            // The flag lets callers tell a generated marker from one stored in the container.
            marker.setAutoGenerated();
        }
		return marker;
	}


	private void enableDefaultPermissions(Permissions permissions, @Nullable ProcessIdentity processIdentity) {
		// Only types the license lists are set, and only those applicable to the process identity,
		// which may be null.
		PermissionsType[] types = license.getPermissionsTypes();
		for( PermissionsType type : types){
            //when creating a new pcl set all permissions to the same value as the permission is allowed in the license.
            boolean isPermitted = license.isPermitted(type);
            if( type.isApplicable(processIdentity))
			    permissions.setPermissionsValue(type, isPermitted);
		}
	}


    private Permissions filterPermissionsBasedOnProcess( Permissions permissions, ProcessIdentity processIdentity) {
        // The result holds only types applicable to the process, e.g. a requested true on a type
        // the license forbids becomes false, while an inapplicable type is left out entirely.
        Permissions filtered = new Permissions();
            PermissionsType[] permissionsTypes = permissions.getPermissionsTypes();
            for (PermissionsType type : permissionsTypes) {
                //a permission stays enabled only if the license also allows it.
                boolean isPermitted = license.isPermitted(type);
                if( type.isApplicable(processIdentity)){
                    filtered.setPermissionsValue(type, isPermitted && permissions.getPermissionsValue(type) );
                }
           }
        return filtered;
    }


	public boolean isPermitted(PermissionsType permissionsType, File file, ProcessIdentity processIdentity)
	{
		try {
			FileInputStream instream = new FileInputStream(file);
			// A missing file gives false instead of an exception.
			return isPermitted(permissionsType, instream, processIdentity, SourceType.getSourceType(file) );
		} catch( FileNotFoundException e ) {
			return false;
		}
	}

	private boolean isPermitted(PermissionsType permissionsType, InputStream fileInputStream, ProcessIdentity processIdentity, SourceType sourceType)
	{
		try {
			// Any failure, including an invalid signature or an unreadable marker, gives false.
			Marker marker = getPermissionsMarkerFromFileInputStream(fileInputStream, processIdentity, sourceType);
			return isPermitted(permissionsType, marker);
		} catch( Exception e ) {
			return false;
		}
	}

	public String getMarkerAsEncryptedString(Marker marker)
	{
		// Uses the version-retaining serializer, and the XML string is then ciphered with a fixed
		// key.
		Element element = Serializer.outMarkerRetainingVersion(marker);
		XMLOutputter xmlOutputter = new XMLOutputter();
		String xmlString =  xmlOutputter.outputString(element);

		String cipheredText = null;
		try {
			cipheredText = CipherUtility.getCipheredText(xmlString, "MARKER_CIPHER_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cipheredText;
	}

	public String getForDownloadSummaryMarkerAsEncryptedString(ForDownloadSummaryMarker summaryMarker)
	{
		// Same path as getMarkerAsEncryptedString, but for a download summary, with the same null
		// result on failure.
		Element element = Serializer.outSummaryMarker(summaryMarker);
		XMLOutputter xmlOutputter = new XMLOutputter();
		String xmlString =  xmlOutputter.outputString(element);

		String cipheredText = null;
		try {
			cipheredText = CipherUtility.getCipheredText(xmlString, "MARKER_CIPHER_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cipheredText;
	}


    public Marker getMarkerFromEncryptedString(String string, SourceType sourceType){
        Marker marker = null;
		try {
			// A null or undecryptable string or unparsable XML leaves the marker null; the caller
			// decides on a fallback, as createMarker does.
			Document doc = decryptMarkerString(string);
			marker = Serializer.inMarker(doc.getRootElement(), sourceType);
		} catch (Exception e) { }
		// we do NOT return an auto-generated marker here.


		return marker;

    }

	public FromDeviceSummaryMarker getFromDeviceSummaryMarkerFromEncryptedString(String string)
	{
		FromDeviceSummaryMarker marker = null;
		try {
			// Any failure in decrypting or parsing yields null, the same as for single markers.
			Document doc = decryptMarkerString(string);

			marker = Serializer.inSummaryMarker(doc.getRootElement());
		} catch (Exception e) { }
		// we do NOT return an auto-generated marker here.


		return marker;
	}


	private Document decryptMarkerString(String encryptedMarker) throws Exception {
		// The string is turned back into cipher bytes, decrypted to XML text and then parsed.
		ByteArrayInputStream bais = new ByteArrayInputStream(UnicodeFormatter.convertStringToBytes(encryptedMarker));
		String xmlString = CipherUtility.getClearText(bais, "MARKER_CIPHER_KEY_PLACEHOLDER");
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The clear text is re-encoded with the platform default charset before parsing.
		bais = new ByteArrayInputStream(xmlString.getBytes());
		return builder.build(bais);
	}


	public void saveKey(Key key, File file) throws Exception {
		// A key written by another author is silently not saved.
		if( canEditKey(key) )
			saveKeyPrivate(key, file);
	}
	/**
	 * Package-private, this path skips the author check done by saveKey.
	 */
	void saveKeyPrivate(Key key, File file) throws Exception {
		// The extension is added when missing, e.g. "mykey" becomes "mykey.key"; "mykey.key" stays
		// the same.
		if( !file.getName().endsWith(".key") )
			file = new File( file.getAbsolutePath() + ".key" );
		Element keyElement = Serializer.outKey(key);
		XMLOutputter xmlOutputter = new XMLOutputter();
		String keyString = xmlOutputter.outputString(keyElement);
		DataOutputterEx outputter = getDataOutputter(file);
		// The key XML is ciphered as "key.p", which openKey reads; notes, when present, and the
		// summary are written as plain entries.
		outputter.cipherEntry("key.p", keyString.getBytes());
		String notes = key.getNotes();
		if( notes != null )
			outputter.writeEntry("notes.txt", notes.getBytes());
		String summaryString = key.toSummaryString();
		outputter.writeEntry("permissions.txt", summaryString.getBytes());
		outputter.close();
		// The modified flag is cleared and the file recorded only after close succeeds, so a
		// failed save leaves the key marked modified.
		key.resetIsModified();
		key.setFile(file);
	}

	public Key openKey(File keyFile) throws Exception {
		DataInputter dataInputter = getDataInputter(keyFile, new BasicSignedZipStreamInputterInteraction());
		EntryInputStreamInfo entry = dataInputter.getInputStream("key.p");
		SAXBuilder xmlBuilder = new SAXBuilder();
		// do not resolve external entities
		xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The key entry is parsed with external entities disabled, as in decryptMarkerString.
		Document xmlDocument = xmlBuilder.build(entry.inputStream);
		Element root = xmlDocument.getRootElement();
		// Only a root named permissions_key that deserializes to a non-null key is accepted;
		// everything else ends in the exception below.
		if( root.getName().equals( "permissions_key" ) ) {
			Key key = Serializer.inKey(root);
			if( key != null ) {
				key.resetIsModified();
				key.setFile(keyFile);
				return key;
			}
		}
		throw new Exception("Invalid permissions key file!");
	}
	/**
	 * Is the key allowed to open devices with this permissions instance?
	 * The answer is based on whether this permissions license supports any of the channels provided in this key.
	 *
	 * @param key  permissionsKey which contains the allowed channels we are interested in.
	 * @return  true if the key contains a channel id which this license supports.
	 */
	public boolean isAllowedKey(Key key) {
		// True when the key allows the product's own permissions id, or else when it allows any
		// channel the license supports.
		return key.isAllowedId(new PermissionsId(CJProduct.getPermissionsId())) || channelIsSupportedByKey(key);
	}

	private boolean channelIsSupportedByKey(Key key) {
		// Returns on the first supported channel the key allows; a license with no supported
		// channels gives false.
		for(VendorId vendorId : license.getSupportedChannels()) {
			if(key.isAllowedId(vendorId)) return true;
		}
		return false;
	}


	protected DataInputter getDataInputter(File file, SignedZipStreamInputterInteraction interaction) throws Exception {
		// The returned inputter wraps an open file stream through buffering and zip layers, with
		// the signature handling done by the given interaction.
		FileInputStream inputStream = new FileInputStream( file );
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
		return new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
	}

	protected DataOutputterEx getDataOutputter(File file) throws Exception {
		// Opening the file creates or truncates it before anything is written; entries are written
		// through the signed zip outputter.
		FileOutputStream outputStream = new FileOutputStream(file);
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
		ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
		return new SecureSignedZipStreamDataOutputter(zipOutputStream);
	}

    public LicenseInstance getLicense() {
        return license;
    }
}
