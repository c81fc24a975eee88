/*
 * Reads localized text from named property bundles by forwarding every call to an implementation
 * obtained from ApplicationContextFactory. Each public constructor fetches its own per-instance
 * delegate, choosing the bean name propertyResource2, 3 or 4 by how many arguments it was given,
 * and the instance methods pass straight through to that delegate. The static helpers instead use
 * one shared instance, resolved lazily under the name propertyResource, and call its protected
 * hooks. Here those hooks do nothing or return null unless a subclass overrides them.
 */
package com.callazo.green.common;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class PropertyResource
{
	public static final String MAIN = "main";
    /**
     * SYSTEM holds the same string as MAIN, so either constant can be passed where the other is
     * expected.
     */
    public static final String STATICTEXT = "StaticText", SYSTEM ="main";
    public static final String TIMEZONE = "TimeZone";
    public static final String LINUXTIMEZONE = "LinuxTimeZone";
    public static final String BUTTONTEXT = "ButtonText";
    public static final String HOVERTEXT = "HoverText";
    public static final String SMALLTEXT = "SmallText";
    public static final String DIALOG = "DialogText";
    public static final String MESSAGE_LANGUAGE = "MessageLanguageResource";
    public static final String DATABASE = "database";
    public static final String CORE = "core";
    public static final String NETWORK_MESSAGES = "network-messages";

    /**
     * Set by each public constructor and never reassigned afterwards; an instance built through
     * the protected constructor keeps it null, so such a subclass must override every instance
     * method it expects callers to use.
     */
    private PropertyResource delegate = null;

    /**
     * Lazily resolved shared instance used by the static helpers.
     */
    private static AtomicReference<PropertyResource> delegateRef = new AtomicReference<PropertyResource>();

    /**
     * Concurrent first calls may each fetch a bean, but compareAndSet keeps only the first one
     * stored, and that one is returned to all callers.
     */
    private static PropertyResource ensureDelegate()
    {
        PropertyResource delegate = delegateRef.get();
        if (delegate != null)
        {
            return delegate;
        }

        delegateRef.compareAndSet(null,
                                  ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource"));
        return delegateRef.get();
    }

    protected PropertyResource()
    {
        // Default constructor used for delegates
    }

    /**
     *  Create a new PropertyResource for the given locale and properties file name,
     *  backed by a delegate from the application context.
     */

    public PropertyResource ( Locale currentLocale, String  propertyFilename) {
        // The locale and file name are handed to getBean as arguments, and this per-instance
        // delegate is resolved independently of the shared one in delegateRef.
        this.delegate = ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource2", currentLocale,
                propertyFilename);
    }    // PropertyResource

    /**
     *  Create a new PropertyResource for the given locale and properties file name,
     *  loading through the given class loader.
     */

    public PropertyResource ( Locale currentLocale, String  propertyFilename, PropertyClassLoader loader) {
        this.delegate = ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource3", currentLocale,
                propertyFilename, loader);
    }    // PropertyResource

    public PropertyResource (Locale currentLocale, String propertyFilename, PropertyClassLoader loader, boolean removeBeforeGet)
    {
        // removeBeforeGet is only forwarded to the propertyResource4 bean; this class does not
        // inspect it.
        this.delegate = ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource4", currentLocale,
                propertyFilename, loader, removeBeforeGet);
    }

    private void getBundle(boolean removeBeforeGet) {
        delegate.getBundle(removeBeforeGet);
    }    //  getBundle

    public boolean  hasKey ( String  key) {
        return delegate.hasKey(key);
    }

    public String  lookup ( String  key) {
        return delegate.lookup(key);
    }    // lookup

    public String  lookup ( String  key, Object param) {
        return delegate.lookup(key, param);
    }    // lookup

    //  Accommodate multiple parameters, to be substituted within the
    //  string.

    public String  lookup ( String  key, Object[] params) {
        return delegate.lookup(key, params);
    }    // lookup

    public boolean  isDefault ( ) {
        return delegate.isDefault();
    }    // isDefault

    public String getName() {
        return delegate.getName();
    } 

    public String  getCountry ( ) {
        return delegate.getCountry();
    }    // getCountry

    public String  getLanguage ( ) {
        return delegate.getLanguage();
    }    // getLanguage

    public Locale  getLocale ( ) {
        return delegate.getLocale();
    }    // getLocale

    public Enumeration getKeys() {
        return delegate.getKeys();
    }    // getKeys

    public Enumeration getKeysByOrderInFile ( ) {
        return delegate.getKeysByOrderInFile();
    }    //  getKeysByOrderInFile

    public boolean hasBundle() {
        return delegate.hasBundle();
    }

    /**
     * Both clear operations act through the shared static instance; the base hooks below are
     * empty, so they have an effect only when the resolved bean overrides them.
     */
    public static void clearAllBundles() {
        ensureDelegate().clearAllBundles_();
    }

    public static void clearBundle(String bundleName) {
        ensureDelegate().clearBundle_(bundleName);
    }

    protected void clearAllBundles_() {

    }

    protected void clearBundle_(String bundleName) {

    }

    /**
     * Takes the locale explicitly and uses the shared instance, so it works without constructing a
     * PropertyResource; the base hook returns null, so any real result comes from an overriding
     * bean.
     */
    public static String lookupSmallText(Locale locale, String key) {
        return ensureDelegate().lookupSmallText_(locale, key);
    }

    protected String lookupSmallText_(Locale locale, String key) {
        return null;
    }
}
