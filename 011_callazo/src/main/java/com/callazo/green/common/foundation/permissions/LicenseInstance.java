/*
 * Loads the installed license's identity, default permissions and target vendors from CJProduct's
 * secured properties on first use, then answers permission and channel queries from them. The
 * identity and permission getters call initCheck first. initCheck runs init once CJProduct reports
 * it is initialized. init fills the id, trimmed owner name and vendor id, then the vendor list
 * from the decrypted "vendor.p" XML, then the permission set from the decrypted "default.p" XML.
 * Channel queries skip this state and read CJProduct's channel names on every call.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.XMLUtility;
import com.callazo.green.encryptpermissions.CipherUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class LicenseInstance
{
    private PermissionsId permissionsId;
    private String permissionsName;
    private VendorId vendorId;
    private Permissions permissions;

    PermissionsId getPermissionsId()
    {
        initCheck();
        return permissionsId;
    }

    String getPermissionsName()
    {
        initCheck();
        return permissionsName;
    }

    public VendorId getVendorId()
    {
        initCheck();
        return vendorId;
    }

    public Permissions getPermissions()
    {
        initCheck();
        // Hands out the result of permissions.copy() rather than the field that isPermitted and
        // getPermissionsTypes read.
        return permissions.copy();
    }

    public boolean isPermitted(PermissionsType permissionsType)
    {
        initCheck();
        return permissions.getPermissionsValue(permissionsType);
    }

    public PermissionsType[] getPermissionsTypes()
    {
        initCheck();
        return permissions.getPermissionsTypes();
    }

    public boolean hasLicensePermissions()
    {
        initCheck();
        return permissions.size() > 0;
    }

    /**
     * Set true only as the last step of init, so an exception in an earlier step leaves it false
     * and the next checked getter runs the whole load again.
     */
    protected boolean isInited = false;

    private void initCheck()
    {
        // When not yet loaded, loads now if CJProduct is initialized and otherwise throws a
        // RuntimeException rather than answering from empty fields.
        if (!isInited)
           if(CJProduct.isInited())
               init();
           else
               throw  new RuntimeException("Licensing has not been intialized!");
    }

    /**
     * Replaced only when the decrypted vendor XML has a "vendors" root; the two readers below skip
     * initCheck, so before init has run they see this empty list.
     */
    private List<VendorPermissions> targetVendorsWithPermissions = new ArrayList<VendorPermissions>();

    List<VendorPermissions> getTargetVendorsWithPermissions()
    {
        return targetVendorsWithPermissions;
    }


    public boolean supportsTargetVendors()
    {
        return targetVendorsWithPermissions.size() > 0;
    }

    private void init()
    {
        if (!isInited)
        {
            String licenseLicenseIdString = CJProduct.getSecuredProperty("license.permissions.id");
            permissionsId = licenseLicenseIdString != null ? new PermissionsId(licenseLicenseIdString) : null;
            permissionsName = CJProduct.getSecuredProperty("license.owner.name");
            // A blank name such as "   " trims to "" and becomes null, so callers get either null
            // or non-blank text.
            if (permissionsName != null)
            {
                permissionsName = permissionsName.trim();
                permissionsName = permissionsName.isEmpty() ? null : permissionsName;
            }
            String vendorKeyString = CJProduct.getSecuredProperty("product.vendor.key");
            vendorId = vendorKeyString != null ? new VendorId(vendorKeyString) : null;

            initTargetVendorsIfAny();

            permissions = new Permissions();

            initializeDefaultPermissions();

            isInited = true;
        }
    }

    private void initializeDefaultPermissions()
    {
        String encryptedPermissions = CJProduct.getSecuredProperty("default.p");
        String defaultPermissionsString;

        try
        {
            // A decryption failure aborts init with a RuntimeException, leaving isInited false.
            defaultPermissionsString = CipherUtility.getClearText(encryptedPermissions, "CIPHER_KEY_PLACEHOLDER");
        }
        catch(Exception e)
        {
            throw  new RuntimeException("Couldn't get default permissions!");
        }

        // With null clear text, or a root not named "permissions", the set stays empty and
        // hasLicensePermissions returns false; parse errors are printed and leave the set as it
        // stands.
        if (defaultPermissionsString != null)
        {
            try
            {
                Element root = XMLUtility.loadDocumentFromXMLString(defaultPermissionsString).getRootElement();
                if (root.getName().equals("permissions"))
                {
                    Serializer.inPermissions(root, permissions);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    private void initTargetVendorsIfAny()
    {
        String encryptedVendorPermissions = CJProduct.getSecuredProperty("vendor.p");
        String vendorPermissions = null;

        // A null or empty property skips decryption, and decryption errors are ignored; either way
        // vendorPermissions stays null and the list keeps its current value.
        if (encryptedVendorPermissions != null && !    "".equals(encryptedVendorPermissions))
        {
            try
            {
                vendorPermissions = CipherUtility.getClearText(encryptedVendorPermissions, "CIPHER_KEY_PLACEHOLDER");
            }
            catch(Exception ignore){}

        }

        if (vendorPermissions != null)
        {
            try
            {
                Element root = XMLUtility.loadDocumentFromXMLString(vendorPermissions).getRootElement();
                if (root.getName().equals("vendors"))
                {
                    targetVendorsWithPermissions = Serializer.inVendorPermissions(root);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public boolean  channelIsSupported(Id id)
    {
        // Returns true on the first configured channel whose VendorId equals id; an empty channel
        // list gives false.
        List<VendorId> channels = getSupportedChannels();
        for (VendorId vendorId : channels)
        {
            if (vendorId.equals(id))
                return true;
        }
        return false;
    }
    public boolean supportsChannels()
    {
      return !   getSupportedChannels().isEmpty();

    }
    public List<VendorId> getSupportedChannels()
    {
        List<String> vendors = CJProduct.getSupportedChannels();
        List<VendorId> vendorIds = new ArrayList<VendorId>();
        for(String vendor: vendors)
            vendorIds.add(new VendorId(vendor));
            
        return vendorIds;

    }
    /**
     * True only with two or more channel names configured.
     */
    public boolean isMultiChannel() {  return CJProduct.getSupportedChannels().size() > 1;}

     public boolean isSuperSet() {

        List<String> supportedChannels = CJProduct.getSupportedChannels();

        // Both names must be present and extra channels do not matter: ["alc","carrier","x"] gives
        // true, ["alc"] gives false.
        return supportedChannels.contains(VendorIdentifier.alc.name()) && supportedChannels.contains(VendorIdentifier.carrier.name());
    }


}
