/*
 * Answers questions about which product features are available. Most answers look for a substring
 * in a secured product property, some test a plain property or the storage type, and the rest are
 * fixed or follow from the product kind reported by CJProduct. Each check is a public static
 * no-argument method, so hasFeature can look one up by name through reflection and cache the
 * Method. Because matching uses indexOf, a property value is read as a loose list of tokens.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.ui.UserSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * CoreProduct wraps the CJProduct (secured) properties to tell which product features are available.
 *
 * Any code that needs to determine the product information should be added here.
 */
public class CoreProduct extends CJProduct
{
    /**
     * True when the secured value contains "yes" anywhere; a missing property reads as "" and
     * gives false.
     */
    public static boolean isProductToolsOnly()
    {
        return getSecuredProperty("product.config.toolsonly", "").indexOf("yes") != -1;
    }

    /**
     * Uses the plain, not the secured, property and needs an exact match ignoring case, so
     * "Server-Appliance" passes but "server-appliance-x" does not.
     */
    public static boolean isProductAppliance()
    {
        String productType = getProperty("product.type", "");
        return productType.equalsIgnoreCase("server-appliance");
    }

    /**
     * The default is "released", so a product with no status property counts as released.
     */
    public static boolean isReleased()
    {
        return getSecuredProperty("product.status", "released").indexOf("released") != -1;
    }

    /**
     * True for any non-empty reportingactions value, whatever tokens it holds.
     */
    public static boolean doesAnyRAs()
    {
        return getSecuredProperty("product.config.reportingactions", "").length() != 0;
    }

    /**
     * With reportingactions set to "email,print", this gives false while doesEmailRA and
     * doesPrintRA give true; the RA checks below differ only in the token they look for.
     */
    public static boolean doesFileWriteRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("filewrite") != -1;
    }

    public static boolean doesRunProgramRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("runprogram") != -1;
    }

    public static boolean doesEmailRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("email") != -1;
    }

    public static boolean doesPrintRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("print") != -1;
    }

    public static boolean doesSnmpRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("snmp") != -1;
    }

    public static boolean doesWritePropertyRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("writeproperty") != -1;
    }

    public static boolean doesAlphaPagerRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("alphapager") != -1;
    }

    public static boolean doesPopupRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("popup") != -1;
    }

    public static boolean doesPropServRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("propserv") != -1;
    }

    /**
     * Only the argument is lowercased, so the platforms property must be stored in lower case;
     * supportsOS("Linux") looks for "linux", and a property holding "linux64" would also match.
     */
    public static boolean supportsOS(String os)
    {
        return getSecuredProperty("product.config.platforms", "").indexOf(os.toLowerCase()) != -1;
    }

    /**
     * Same matching as supportsOS, applied to the dbtypes list.
     */
    public static boolean suppportsDB(String db)
    {
        return getSecuredProperty("product.config.dbtypes", "").indexOf(db.toLowerCase()) != -1;
    }

    public static boolean doesSecurityDomains()
    {
        return getSecuredProperty("product.config.features", "").indexOf("securitydomains") != -1;
    }

    public static boolean doesDatabaseAudit()
    {
        return getSecuredProperty("product.config.features", "").indexOf("databaseaudit") != -1;
    }

    public static boolean doesSoap()
    {
        return getSecuredProperty("product.config.features", "").indexOf("soap") != -1;
    }

    public static boolean doesDatabaseWriteRA()
    {
        return getSecuredProperty("product.config.reportingactions", "").indexOf("databasewrite") != -1;
    }

    public static boolean doesWAP()
    {
        return getSecuredProperty("product.config.features", "").indexOf("wap") != -1;
    }

    public static boolean doesAdvReporting()
    {
        return getSecuredProperty("product.config.features", "").indexOf("f1") != -1;
    }

    public static boolean doesAdvPassword()
    {
        return getSecuredProperty("product.config.features", "").indexOf("advpassword") != -1;
    }

    public static boolean doesScheduledActions()
    {
        return getSecuredProperty("product.config.features", "").indexOf("sched_actions") != -1;
    }

    public static boolean doesDelayedActions()
    {
        return getSecuredProperty("product.config.features", "").indexOf("delayed_actions") != -1;
    }

    /**
     * Fixed answer for every product kind, kept as a method so hasFeature can still query it by
     * name.
     */
    public static boolean doesHierSchedules()
    {
        return true;
    }

    /**
     * Depends on the product kind alone, not on any secured property.
     */
    public static boolean doesHierServers()
    {
        return isProductWebCTRL() || isProductSiteScan();
    }

    public static boolean doesSourceTrees()
    {
        return isProductWebCTRL() || isProductSiteScan();
    }

    public static boolean doesALCAirflowTool()
    {
        return isProductWebCTRL();
    }

    public static boolean doesALCPhysicalIO()
    {
        return isProductWebCTRL();
    }

    public static boolean doesALCLocks()
    {
        return isProductWebCTRL() || isProductSiteScan();
    }

    public static boolean doesAlarmStoreForward()
    {
        return isProductWebCTRL() || isProductSiteScan();
    }

    public static boolean doesAlarmPrefixDetail()
    {
        return isProductWebCTRL() || isProductSiteScan();
    }

    /**
     * The checks that negate isProductCvu are on for every product except that kind; the others
     * that return it directly are on only for it.
     */
    public static boolean doesModuleVisibleTrending()
    {
        return !isProductCvu();
    }

    public static boolean doesDemandControl()
    {
        return isProductWebCTRL() || isProductSiteScan();
    }

    /**
     * Exact, case-sensitive comparison with the storage type reported by CJProduct.
     */
    public static boolean usesFlashStorage()
    {
        return getEmbeddedStorageType().equals("flash");
    }

    public static boolean doesSystemSetupDialog()
    {
        return true;
    }

    public static boolean doesOptionsDialog()
    {
        return isProductCvu();
    }

    public static boolean doesGlobalModify()
    {
        return !isProductCvu();
    }

    public static boolean doesFindMicroblock()
    {
        return !isProductCvu();
    }

    public static boolean doesHaveVisibleDownloads()
    {
        return !isProductCvu();
    }

    public static boolean doesLimitAlarms()
    {
        return isProductCvu();
    }

    public static boolean doesCheckElements()
    {
        return !isProductCvu();
    }

    /**
     * Returns -1 when the secured property is missing; getMaxTrendDays and getMaxAuditDays use the
     * same default.
     */
    public static int getMaxAlarmsCount()
    {
        return getSecuredIntProperty("product.config.max.alarm.count", -1);
    }

    public static int getMaxTrendDays()
    {
        return getSecuredIntProperty("product.config.max.trend.days", -1);
    }

    public static int getMaxAuditDays()
    {
        return getSecuredIntProperty("product.config.max.audit.days", -1);
    }

    public static boolean doesSingleTree()
    {
        return isProductCvu();
    }

    public static boolean doesWelcomeScreen()
    {
        return isProductCvu();
    }

    public static boolean doesMultiplePrivilegeSets()
    {
        return !isProductCvu();
    }

    public static boolean doesMultipleScheduleCategories()
    {
        return !isProductCvu();
    }

    public static boolean doesDeleteControlDevice()
    {
        return isProductCvu();
    }

    public static boolean doesSingleViewAssignment()
    {
        return isProductCvu();
    }

    /**
     * Uses isEmbeddedCvu, which is a narrower test than the isProductCvu checks around it.
     */
    public static boolean doesExportCredentials()
    {
        return isEmbeddedCvu();
    }

    public static boolean doesInsertDBValues()
    {
        // Any non-empty storage type enables this, not only flash.
        return !getEmbeddedStorageType().equals("");
    }

    public static boolean doesAutoDownload()
    {
        return isProductCvu();
    }

    public static boolean doesSupportEquAddress()
    {
        return isProductCvu();
    }

    public static boolean doesSystemStartup()
    {
        return isProductCvu();
    }

    public static boolean doesSupportAuditLogConfig()
    {
        return !isProductCvu();
    }

    public static boolean doesShowLicenseInfo()
    {
        return !isProductCvu();
    }

    public static boolean doesLimitLogs()
    {
        return isProductCvu();
    }

    public static boolean doesSupportViewAssignment()
    {
        return true ;
    }

    public static boolean doesSupportLogicFileAssignment()
    {
        return !isProductCvu(); // logic file assignment
    }

    public static boolean doesSupportLogicFileUpDownload()
    {
        return !isProductCvu(); //logic file upload-download
    }

    public static boolean doesSupportLvl5ViewFileUpDownload()
    {
        return true;
    }

    public static boolean doesSupportWapViewFileUpDownload()
    {
        return !isProductCvu(); // WAP Type File Up/Download(s) does not exist in CVU
    }

    public static boolean doesSupportReferenceNameEditing()
    {
        return !isProductCvu();
    }

    public static boolean doesShowNextRefreshSubscription()
    {
        return !isProductCvu();
    }

    public static boolean doesShowTestOption()
    {
        return !isProductCvu();
    }

    public static boolean doesSupportAddEquipment()
    {
        return isProductCvu();
    }

    private CoreProduct()
    {
    }

    /**
     * Feature support
     */
    private static Map featureMap = new HashMap();

    /**
     * Get boolean description of product feature
     * @param name of feature. Features are defined as static methods of CoreProduct.
     * @return boolean indication of status of feature
     * @throws CJParameterException if feature is unknown
     */
    public static boolean hasFeature(String name) throws CJParameterException {
        // Each feature name is resolved through reflection once, then served from featureMap.
        Method method = (Method)featureMap.get(name);
        if (method == null) {
            try {
                // On the first request the public method is found and cached; a name with no
                // public no-argument method in this class or its public supertypes ends as a
                // CJParameterException.
                method = addFeature(name);
            } catch (NoSuchMethodException e) {
                throw new CJParameterException("Unknow feature requested, '"+name+"'");
            }
        }
        try {
            // The check is static, so the receiver is null, and the Boolean result is unboxed; for
            // example, hasFeature("doesSoap") runs doesSoap() and returns its answer.
            return (Boolean)method.invoke(null);
        } catch (IllegalAccessException e) {
            // Reflection failures are turned into CJParameterException, so callers handle a single
            // exception type.
            throw new CJParameterException("Bad feature requested (security problem), '"+name+"'");
        } catch (InvocationTargetException e) {
            throw new CJParameterException("Bad feature requested (wrong type), '"+name+"'");
        }

    }

    private static Method addFeature(String name) throws NoSuchMethodException {
        // getMethod sees only public methods, including those inherited from CJProduct, and a null
        // parameter array means no parameters.
        Method method = CoreProduct.class.getMethod(name, null);
        featureMap.put(name, method);
        return method;
    }


    /**
     * A null session falls back to the product-wide developer check, and a session that is no
     * longer valid is treated as not a developer.
     */
    public static boolean isDeveloper(UserSession us)
    {
        try {
            return (us != null) ? us.isDeveloper() : CJProduct.isDeveloper();
        }
        catch(CJInvalidSessionException e) {
            return false;
        }
    }
}
