/*
 * Maps each SAL to its id, display name, database name, vendor, license id, file-name assembler
 * and internal flag, and resolves an id or database name back to a constant. Every list and lookup
 * starts from getAll, which drops UNKNOWN, so UNKNOWN only comes back as the not-found result.
 * getAllVisible chooses the internal, external or full list from the setting read from
 * ResourceLord, and the internal and external lists split getAll on the isInternal flag.
 */
package com.callazo.salamander.foundation.types;

import com.callazo.salamander.common.ResourceLord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * The SALs offered by Salamander, plus UNKNOWN for ids or database names that match none of them.
 */
public enum Sal {

    /**
     * Each constant builds its own SalFileNameAssembler, so two constants given the same prefix
     * and application name still hold separate assemblers.
     */
    IVU_DISCOVERY(Vendor.Carrier, "697675", "i-Vu Discovery", new SalFileNameAssembler(SalFileConstants.IVU_SAL_PREFIX, "discovery"), "ivu_discovery", SalFileConstants.LICENSE_ID_CARRIER_CCN, true),
    IVU_APPLICATIONBUILDER(Vendor.Carrier, "636C6B", "i-Vu ApplicationBuilder", new SalFileNameAssembler(SalFileConstants.IVU_SAL_PREFIX, "applicationbuilder"), "ivu_applicationbuilder", SalFileConstants.LICENSE_ID_CARRIER_CUSTOM, true),
    AHU_BUILDER(Vendor.Carrier, "616EE2", "AHU Builder", new SalFileNameAssembler("ahub", ""), "ahu_builder", SalFileConstants.LICENSE_ID_CARRIER_CUSTOM, true),
    UNIVERSAL_CONTROLLER(Vendor.Carrier, "697563", "Universal Controller", new SalFileNameAssembler(SalFileConstants.IVU_SAL_PREFIX, "universal-controller"), "universal_controller", SalFileConstants.LICENSE_ID_CARRIER_CUSTOM, true),
    UPC_OPEN(Vendor.Carrier, "A75F21", "UPC Open", new SalFileNameAssembler(SalFileConstants.IVU_SAL_PREFIX, "upc-open"), "upc_open", SalFileConstants.LICENSE_ID_CARRIER_CUSTOM, true),
    CARRIER_OPEN_NA_FACTORY(Vendor.Carrier, "697662", "Carrier Open - North America (Factory)", new SalFileNameAssembler(SalFileConstants.IVU_SAL_PREFIX, "factory"), "carrier_open_na_factory", SalFileConstants.LICENSE_ID_CARRIER_BACNET, true),
    DEVELOPMENT_AND_TESTING(Vendor.Carrier, "M5M4VL", "Development and Testing", new SalFileNameAssembler(SalFileConstants.IVU_SAL_PREFIX, "factory"), "hrdc_na_factory", SalFileConstants.LICENSE_ID_CARRIER_BACNET, true),
    PLANT_SYSTEM_MANAGER(Vendor.Advante3ch, "F3EEA1", "Plant System Manager", new SalFileNameAssembler("psm", ""), "psm", SalFileConstants.LICENSE_ID_PSM, true),
    AUTOMATED_LOGIC(Vendor.ALC, "616C63", "Automated Logic", new SalFileNameAssembler(SalFileConstants.LICENSE_ID_ALC, ""), "automated_logic", SalFileConstants.LICENSE_ID_ALC, true),
    AUTOMATED_LOGIC_FDD(Vendor.ALC, "B325EE", "Automated Logic - FDD", new SalFileNameAssembler(SalFileConstants.LICENSE_ID_ALC, "fdd"), "automated_logic_fdd", SalFileConstants.LICENSE_ID_ALC, true),
    NSA_CENTURY_LINK(Vendor.ALC, "3D23E1", "NSA CenturyLink", new SalFileNameAssembler("nsa", "ctl"), "nsa_centurylink", SalFileConstants.LICENSE_ID_ALC, true),
    NSA_T_MOBILE(Vendor.ALC, "42BB97", "NSA T-Mobile", new SalFileNameAssembler("nsa", "t_mobile"), "nsa_t_mobile", SalFileConstants.LICENSE_ID_ALC, true),

    /**
     * From here to UNKNOWN each constant passes false for isInternal, so getAllExternal returns
     * these five and getAllInternal returns the twelve above.
     */
    ADDISON(Vendor.ALC, "144E3B", "OEM - Addison", new SalFileNameAssembler("addison", ""), "oem_addison", SalFileConstants.LICENSE_ID_ALC, false),
    MUNTERS_TX(Vendor.ALC, "37KM13", "OEM - Munters TX", new SalFileNameAssembler("munters-tx", ""), "oem_munters_tx", SalFileConstants.LICENSE_ID_ALC, false),
    REZNOR(Vendor.ALC, "8D34R2", "OEM - Reznor", new SalFileNameAssembler("reznor", ""), "oem_reznor", SalFileConstants.LICENSE_ID_ALC, false),

    OEM_DEMO(Vendor.ALC, "DK4GF1", "OEM - Demo Database", new SalFileNameAssembler("oem-demo", ""), "oem_demo", SalFileConstants.LICENSE_ID_ALC, false),
    OEM_TEST(Vendor.ALC, "AB3461", "OEM - Test Database", new SalFileNameAssembler("oem-test", ""), "oem_test", SalFileConstants.LICENSE_ID_ALC, false),

    /**
     * Its assembler is null, so getNameAssembler on UNKNOWN returns null.
     */
    UNKNOWN(Vendor.UNKNOWN, "", "Unknown", null, "", "", false);

    private String id;
    private String displayName;
    private SalFileNameAssembler nameAssembler;
    private String databaseName;
    // Licensing
    private Vendor vendor;
    /**
     * Several constants share one license id, so it cannot tell SALs apart.
     */
    private String license_id;
    private boolean isInternal;


    private Sal(Vendor vendor, String id, String displayName,
                SalFileNameAssembler nameAssembler, String databaseName, String license_id, boolean isInternal) {
        this.vendor = vendor;
        this.id = id;
        this.displayName = displayName;
        this.databaseName = databaseName;
        this.license_id = license_id;
        this.nameAssembler = nameAssembler;
        this.isInternal = isInternal;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SalFileNameAssembler getNameAssembler() {
        // Returns the constant's own mutable assembler, so setters called on it stay in effect for
        // every later caller of this constant.
        return this.nameAssembler;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getLicenseId() {
        return license_id;
    }

    public boolean isInternal() {
        return isInternal;
    }

    /**
     * Compares the id's of the two SALs, ignoring case.
     */
    public boolean isEqual(Sal comparableSal) {
        // Uses the same case-insensitive id rule as getSalFromId.
        return getId().equalsIgnoreCase(comparableSal.getId());
    }

    public static List<Sal> getAll() {

        // Ensure that unknown is not returned.
        Sal[] all = (Sal[]) ArrayUtils.removeElement(Sal.values(), UNKNOWN);
        // Arrays.asList gives a fixed-size list, so add or remove on the result throws
        // UnsupportedOperationException; the internal and external filters copy into a new
        // ArrayList instead.
        return Arrays.asList(all);
    }

    public static List<Sal> getAllInternal() {
        List<Sal> salList = getAll();
        List<Sal> internalSals = new ArrayList<Sal>();
        for (Sal sal : salList) {
            if (sal.isInternal) {
                internalSals.add(sal);
            }
        }
        return internalSals;
    }

    public static List<Sal> getAllExternal() {
        List<Sal> salList = getAll();
        List<Sal> externalSals = new ArrayList<Sal>();
        for (Sal sal : salList) {
            if (!sal.isInternal) {
                externalSals.add(sal);
            }
        }
        return externalSals;
    }

    public static List<Sal> getAllVisible() {
        SalTypeToLoad typeToLoad = ResourceLord.getSalTypesToLoad();
        // The setting is read on each call, not cached here; both all and default return getAll,
        // so any other value shows every SAL.
        switch (typeToLoad) {
            case internal:
                return getAllInternal();
            case external:
                return getAllExternal();
            case all:
            default:
                return getAll();
        }
    }

    public static Sal getSalFromId(String id) {
        // UNKNOWN is also the loop's not-found marker: the while stops once sal changes, so the
        // first match in declaration order wins, and a null or unmatched id returns UNKNOWN.
        // Example: "ab3461" matches OEM_TEST's "AB3461" ignoring case.
        Sal sal = UNKNOWN;
        if (id != null) {
            Iterator<Sal> iterator = getAll().iterator();
            while (iterator.hasNext() && sal == UNKNOWN) {
                Sal mySal = iterator.next();
                if (id.equalsIgnoreCase(mySal.getId())) {
                    sal = mySal;
                }
            }
        }
        return sal;
    }

    public static Sal getSalFromDBName(String databaseName) {
        // Same search keyed on database name, e.g. "HRDC_NA_FACTORY" finds
        // DEVELOPMENT_AND_TESTING; databaseName is dereferenced directly, so it must not be null.
        Sal sal = UNKNOWN;
        Iterator<Sal> iterator = getAll().iterator();
        while (iterator.hasNext() && sal == UNKNOWN) {
            Sal mySal = iterator.next();
            if (databaseName.equalsIgnoreCase(mySal.getDatabaseName())) {
                sal = mySal;
            }
        }
        return sal;
    }

    /**
     * Every SAL except REZNOR supports internationalization.
     */
    public static boolean supportsInternationalization(Sal sal) {
        // UNKNOWN and every other constant reach default and report true.
        switch (sal) {
            case REZNOR:
                return false;
            default:
                return true;
        }
    }

}
