package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.impl.check.Check;
import com.callazo.green.extensionsupport.impl.check.CheckFactory;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Common part of the extensions: the description read through an InfoDataLoader, and the licence
 * state set by the requirement checks.
 */
public abstract class BaseExtensionImpl implements Extension {
    private static final String REQUIREMENTS = "requirements";

    private final String name;
    private final InfoDataLoader loader;
    /**
     * Null until getInfo first runs, and never null after it, because a failed load still leaves
     * an empty root.
     */
    private Element info;
    private String infoProblem;

    private String licenseId;
    private Properties licenseProperties;
    private String licenseProblem;

    protected BaseExtensionImpl(String name, InfoDataLoader loader) {
        this.name = name;
        this.loader = loader;
    }

    /**
     * Loaded on first use; a description that cannot be read counts as empty and the reason is
     * kept as a licence problem, so verifyLicenseRequirements refuses the extension.
     */
    protected synchronized Element getInfo() {
        if (info == null) {
            try {
                info = loader.load();
            } catch (Exception e) {
                // The error is kept rather than thrown, so version, vendor and the other getters
                // still answer, with null texts from the empty root.
                infoProblem = "Unreadable " + InfoDataLoader.INFO_FILE + " (" + e.getMessage() + ')';
                info = InfoDataLoader.emptyRoot();
            }
        }
        return info;
    }

    public File getSourceFile() {
        return loader.getSourceFile();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return getInfo().getChildTextTrim("version");
    }

    public String getDisplayName() {
        String displayName = getInfo().getChildTextTrim("display-name");
        // A missing or empty display-name falls back to the extension's name.
        return displayName == null || displayName.length() == 0 ? name : displayName;
    }

    public String getDescription() {
        return getInfo().getChildTextTrim("description");
    }

    public String getVendor() {
        return getInfo().getChildTextTrim("vendor");
    }

    public Element getElement(String elementName) {
        return getInfo().getChild(elementName);
    }

    /**
     * Runs every check named in the requirements element; the first failure's message becomes the
     * licence problem. An extension without requirements always passes. The replace flag is for
     * registrations kept by a licence, which this implementation has none of.
     */
    public synchronized void verifyLicenseRequirements(boolean replace) {
        // Loads the description first, so infoProblem is set before it is copied below.
        getInfo();
        // Resets the result on every run, so a later run that passes clears an earlier refusal.
        licenseProblem = infoProblem;
        if (licenseProblem != null)
            return;
        Element requirements = getElement(REQUIREMENTS);
        if (requirements == null)
            return;
        // Checks run in document order and stop at the first one that throws; its message becomes
        // the licence problem.
        for (Element requirement : (List<Element>) requirements.getChildren()) {
            Check check = CheckFactory.createCheck(requirement);
            try {
                check.performCheck(this);
            } catch (Exception e) {
                licenseProblem = e.getMessage();
                return;
            }
        }
    }

    /**
     * @return why the last verifyLicenseRequirements refused this extension, or null if it passed
     */
    public synchronized String getLicenseProblem() {
        return licenseProblem;
    }

    public Properties getLicenseProperties() {
        return licenseProperties;
    }

    public void setLicenseProperties(Properties licenseProperties) {
        this.licenseProperties = licenseProperties;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    /**
     * Ordered by type, then by name ignoring case.
     */
    public int compareTo(Extension other) {
        int byType = getType().compareTo(other.getType());
        if (byType != 0)
            return byType;
        int byName = getName().compareToIgnoreCase(other.getName());
        // Names that differ only in case fall back to the case-sensitive order, so only equal
        // extensions compare as 0 and a TreeSet keeps both "Foo" and "foo".
        return byName != 0 ? byName : getName().compareTo(other.getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Extension))
            return false;
        Extension other = (Extension) obj;
        return getType() == other.getType() && getName().equals(other.getName());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, type and name, so equal extensions hash alike.
        return getType().hashCode() * 31 + getName().hashCode();
    }

    @Override
    public String toString() {
        return getType() + " " + getName();
    }
}
