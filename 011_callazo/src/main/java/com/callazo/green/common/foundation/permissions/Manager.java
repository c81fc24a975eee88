/*
 * Exposes the permissions API as static methods that forward their arguments unchanged to one
 * shared ManagerInstance held in a static field. The field is set when the class is first
 * initialized, from the LicenseInstance that License.getLicenseInstance returns, and forceReload
 * can swap it later. Each forwarding method reads the field at call time, so after a reload calls
 * go to the new instance. References obtained earlier from getManagerInstance still point at the
 * old one. The methods cover permission checks, marker creation, key building and editing, XML and
 * encrypted conversion, and file and signed zip I/O.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;
import org.jdom.JDOMException;

public class Manager
{
    /**
     * Assigned only inside forceReload, which the static block also uses.
     */
    private static ManagerInstance managerInstance;
    static
    {
       // Runs once when the class is initialized; an exception from License.getLicenseInstance or
       // the ManagerInstance constructor here surfaces as ExceptionInInitializerError, and later
       // uses of the class then fail with NoClassDefFoundError.
       managerInstance = forceReload(License.getLicenseInstance()) ;
    }

    //------ Checking for Permitted
    public static boolean  isPermitted(PermissionsType permissionsType, Marker marker)
    {
        // Java picks among these isPermitted overloads at compile time from the declared argument
        // types, so the static type of the marker variable decides which instance check runs.
        return managerInstance.isPermitted(permissionsType,marker);
    }
    public static boolean isPermitted(PermissionsType permissionsType, FromDeviceSummaryMarker deviceSummaryMarker, ForDownloadSummaryMarker downloadSummaryMarker)
    {
        return managerInstance.isPermitted(permissionsType, deviceSummaryMarker, downloadSummaryMarker);
    }
    public static boolean isPermitted(PermissionsType permissionsType, ForDownloadSummaryMarker downloadSummaryMarker)
    {

        return managerInstance.isPermitted(permissionsType, downloadSummaryMarker);
    }
    public static boolean isPermitted(PermissionsType permissionsType, FromDeviceSummaryMarker deviceSummaryMarker)
    {
        return managerInstance.isPermitted(permissionsType, deviceSummaryMarker);
    }

    //------- Creating Markers

    public static ForDownloadSummaryMarker createForDownloadSummaryMarker(List<ProtectedResource> resources, VendorId driverVendorId) throws PermissionsException
    {
        // May throw PermissionsException; the single-resource createMarker below declares no
        // checked exception.
        return managerInstance.createForDownloadSummaryMarker(resources, driverVendorId);
    }
    public static FromDeviceSummaryMarker createFromDeviceSummaryMarker(VendorId driverVendorId) throws PermissionsException
    {
        return managerInstance.createFromDeviceSummaryMarker(driverVendorId);
    }

    public static  Marker createMarker(final ProtectedResource resource, VendorId driverVendorId)
    {
        return managerInstance.createMarker(resource, driverVendorId);
    }

    public static  TemplateMarker createMarker(ProcessIdentity processIdentity)
    {
        return managerInstance.createMarker(processIdentity);
    }
    /**
     * Passes the author's permissions id, name, UUID and vendor explicitly, where the one-argument
     * overload passes only the process identity.
     */
    public static  TemplateMarker createMarker(ProcessIdentity processIdentity, PermissionsId authorPermissionsId, String authorName, UUID authorUUID, VendorId authorVendorId)
    {
        return managerInstance.createMarker(processIdentity, authorPermissionsId, authorName, authorUUID, authorVendorId);
    }

    //--- Checking Special Conditions

    public static   boolean isTrusted()
    {
        return managerInstance.isTrusted();
    }

    public static boolean isOwner(final Marker marker)
    {
        return managerInstance.isOwner(marker);
    }

    public static boolean isVendorIdMember(VendorId vendorId)
    {
        return managerInstance.isVendorIdMember(vendorId);
    }

    //--- Dealing with multi-vendor licensing
    public static void setTargetVendorId(TemplateMarker marker, VendorId vendorIdFromDriver)
    {
          managerInstance.setTargetVendorId(marker, vendorIdFromDriver);
    }
    public static void setTargetAuthorId(TemplateMarker marker, PermissionsId permissionsId)
    {
          managerInstance.setTargetAuthorId(marker, permissionsId);
    }
    /**
     * The three overloads take the driver as a parsed root element, an XML string or a file; none
     * declares a checked exception, so the instance methods cannot pass checked parse or I/O
     * exceptions up through here.
     */
    public static  VendorId   getVendorKeyFromDriver(org.jdom.Element driverDocumentRoot)
    {
        return managerInstance.getVendorKeyFromDriver(driverDocumentRoot);
    }
    public static  VendorId   getVendorKeyFromDriver(String sourceXML)
    {
        return managerInstance.getVendorKeyFromDriver(sourceXML);
    }
    public static  VendorId   getVendorKeyFromDriver(File driverFile)
    {
        return managerInstance.getVendorKeyFromDriver(driverFile);
    }
    /**
     * Returns the instance's list as is; this layer makes no copy.
     */
    public static  List<VendorPermissions> getTargetVendors()
    {
        return managerInstance.getTargetVendors();
    }


    //---- Creating Keys and Permissions

    public static Key createKey()
    {
        return managerInstance.createKey();
    }

    public static  Permissions createPermissions()
    {
        return     managerInstance.createPermissions();

    }
    public static  Permissions createPermissions(List<PermissionsType> permissionsTypeList)
    {
        return     managerInstance.createPermissions(permissionsTypeList);

    }
    public static void setPermissions(Permissions srcPermissions, Permissions toThesePermissions)
    {
          managerInstance.setPermissions(srcPermissions, toThesePermissions);
    }
    public static void setPermissions(Permissions srcPermissions, Permissions toThesePermissions, ProcessIdentity processIdentity)
    {
        managerInstance.setPermissions(srcPermissions, toThesePermissions, processIdentity);
    }

    /**
     * Sets one type to the permits flag, where setPermissions takes a whole source set.
     */
    public static void setPermission(PermissionsType permissionsType, Permissions toThesePermissions, boolean permits)
    {
        managerInstance.setPermission(permissionsType, toThesePermissions, permits);
    }

    public static boolean canChangePermission(PermissionsType permissionsType)
    {
        return managerInstance.canChangePermission(permissionsType);
    }

    //--- Adding Right to Keys


    public static void addAllowId(Key key, Id allowId)
    {
        managerInstance.addAllowId(key, allowId);
    }


    public static void setAllowId(Key key, Id keyId)
    {
        managerInstance.setAllowId(key, keyId);
    }

    //-- Same for owners

    public static void addOwnerId(Key key, Id powerUserId)
    {
        managerInstance.addOwnerId(key, powerUserId);
    }


    public static void setOwnerId(Key key, Id powerUserId)
    {
        managerInstance.setOwnerId(key, powerUserId);
    }

    /**
     * Takes an array of ids in one call, where setOwnerId and addOwnerId take a single id.
     */
    public static void setOwnerIds(Key key, Id[] powerUserIds)
    {
        managerInstance.setOwnerIds(key, powerUserIds);
    }



    //--- Setting various other values on the key.
        //notes
    public static  void setNotes(Key key, String notes)
    {
        managerInstance.setNotes(key, notes);
    }
        //expiration
    public static  void setExpiration(Key key, Calendar expirationDate)
    {
        managerInstance.setExpiration(key, expirationDate);
    }
        //filetypes
    public static void setSourceTypes(Key key, SourceType[] sourcetypes)
    {
        managerInstance.setSourceTypes(key, sourcetypes);
    }
        //files
    public static void setKeyFiles(Key key, Key.KeyFile[] keyfiles)
    {
        managerInstance.setKeyFiles(key, keyfiles);
    }

    //----  Editable Canning

    public static  boolean canEditMarker(final Marker marker)
    {
        return managerInstance.canEditMarker(marker);
    }


    public static  boolean canEditKey(final Key keyInstance)
    {
        return managerInstance.canEditKey(keyInstance);
    }

    //---- XML /Encrypted Conversions

    public static Element serializeOut(Marker marker)
    {
        return managerInstance.serializeOut(marker);
    }

    /**
     * Unlike the Element-returning overload, this declares throws Exception, so writing through a
     * DataOutputterEx can fail with any checked exception.
     */
    public static void serializeOut(Marker marker, DataOutputterEx dataOutputter) throws Exception 
    {
         managerInstance.serializeOut(marker, dataOutputter );
    }



    //--- Package Information/Permissions File

    public static String getLicenseDisplayName()
    {
        return managerInstance.getLicenseDisplayName();
    }



    /**
     * May throw any exception; the entry-based variant narrows this to IOException and
     * JDOMException.
     */
    public static  Marker getPermissionsMarkerFromFile(File file, ProcessIdentity processIdentity) throws Exception
    {
        return managerInstance.getPermissionsMarkerFromFile(file, processIdentity);
    }

    public static  Marker getPermissionsMarkerFromDataInputter(final DataInputter dataInputter, ProcessIdentity processIdentity, SourceType sourceType) throws Exception
    {
        return managerInstance.getPermissionsMarkerFromDataInputter(dataInputter, processIdentity, sourceType);
    }

    public static  Marker getPermissionsMarkerFromEntry(final DataInputter dataInputter, final EntryInputStreamInfo entryInfo,ProcessIdentity processIdentity, SourceType sourceType) throws IOException, JDOMException
    {
        return managerInstance.getPermissionsMarkerFromEntry(dataInputter, entryInfo, processIdentity, sourceType);
    }

      public static boolean isPermitted(PermissionsType permissionsType, File file, ProcessIdentity processIdentity)
      {
          // Declares no checked exception although reading a marker from a file does, so the
          // instance version must deal with such failures itself and still return a boolean.
          return     managerInstance.isPermitted(permissionsType, file, processIdentity);

      }

    //----  Encrypted Conversions

    public static String  getMarkerAsEncryptedString(final Marker marker)
    {
        return managerInstance.getMarkerAsEncryptedString(marker);
    }

    public static String  getForDownloadSummaryMarkerAsEncryptedString(final ForDownloadSummaryMarker summaryMarker)
    {
        return managerInstance.getForDownloadSummaryMarkerAsEncryptedString(summaryMarker);
    }

    /**
     * Declares no checked exception, so the instance method cannot throw a checked exception for a
     * bad encrypted string.
     */
    public static Marker getMarkerFromEncryptedString(String encryptedString, SourceType sourceType) 
    {return managerInstance.getMarkerFromEncryptedString(encryptedString, sourceType);}

    public static FromDeviceSummaryMarker getFromDeviceSummaryMarkerFromEncryptedString(String encryptedString)  
    {return managerInstance.getFromDeviceSummaryMarkerFromEncryptedString(encryptedString);}



    //---- File IO (Loading and Saving)


    public static void saveKey(Key key, File file) throws Exception
    {
        managerInstance.saveKey(key, file);
    }

    /**
     * Package-private, so only classes in this package can call it, unlike the public saveKey.
     */
    static void saveKeyPrivate(Key key, File file) throws Exception
    {
        managerInstance.saveKeyPrivate(key, file);
    }

    public static Key openKey(File file) throws Exception 
    {
        return     managerInstance.openKey(file);
    }

    public static boolean isAllowedKey(Key key)
    {  return managerInstance.isAllowedKey(key);
    }


    //--- Signed Zip I/O

    protected static DataInputter getDataInputter(File file, SignedZipStreamInputterInteraction interaction) throws Exception 
    {
        return managerInstance.getDataInputter(file, interaction  );
    }

    protected static DataOutputterEx getDataOutputter(File file) throws Exception
    {
        return managerInstance.getDataOutputter(file);
    }


    public static ManagerInstance getManagerInstance()
    {
        return managerInstance;
    }


    // Replaces the shared instance with one built from the given license
    public static ManagerInstance forceReload(LicenseInstance licInstance)
    {
        // The static block calls this same method, so the startup instance and any later
        // replacement are built the same way; the new instance is stored before it is returned.
        managerInstance  = new ManagerInstance(licInstance);
        return managerInstance;
    }

}
