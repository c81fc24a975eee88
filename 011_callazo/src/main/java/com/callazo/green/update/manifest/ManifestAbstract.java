/*
 * Base for update manifests held as a JDOM document whose root element is UPDATE-INFO and carries
 * a version attribute. Each property is a child element: single values go through getText and
 * setText, and repeated values go through getList and setList. A new manifest gets a version 2
 * root, while a parsed document is attached through the constructor or init and then checked by
 * validate, which ManifestFactory calls right after init. Dates use the MM/dd/yyyy pattern.
 * isBuildSupported and isDistInstallPairSupported are what Updater uses to filter pending updates.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.information.UpdateInfoFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ManifestAbstract implements Manifest {

    @NotNull
    protected Document doc;
    protected UpdateInfoFile updateInfoFile;

    protected static final String ROOT_ELEMENT_TAG = "UPDATE-INFO";
    protected static final String VERSION_ATTR = "version";
    protected static final String TYPE_TAG = "TYPE";
    protected static final String CREATED_DATE_TAG = "CREATED-DATE";
    protected static final String NOTES_TAG = "NOTES";
    protected static final String FILENAME_TAG = "FILE-NAME";
    protected static final String BUILD_SUPPORTED_TAG = "BUILD-SUPPORTED";
    protected static final String DIST_INSTALL_SUPPORTED_TAG = "DIST-INSTALL-SUPPORTED";
    protected static final String OBSOLETES_UPDATE_TAG = "OBSOLETES-UPDATE";


    /**
     * Month/day/year, for example "03/15/2010". The format is shared by every instance and by
     * validate, getCreatedDate and setCreatedDate.
     */
    private static final SimpleDateFormat createdDateFormat = new SimpleDateFormat("MM/dd/yyyy");

    public ManifestAbstract() {
        // Version 2 is the highest version validate accepts.
        this(new Document());
        doc.setRootElement(createRootElement(2));
    }

    public ManifestAbstract(@NotNull Document doc) {
        this.doc = doc;
        updateInfoFile = UpdateInfoFile.getInstance();
    }

    public void init(@NotNull Document doc){
        // Only the document is replaced; updateInfoFile keeps its constructor value.
        this.doc = doc;
    }

    private static Element createRootElement(int version) {
        Element rootElement = new Element(ROOT_ELEMENT_TAG);
        rootElement.setAttribute(VERSION_ATTR, String.valueOf(version));
        return rootElement;
    }

    protected void validate() throws ManifestException {
        // check the version
        int version = getVersion();
        if (version <= 0) {
            throw new ManifestException("Invalid version");
        }
        if (version > 2) {
            throw new ManifestException("Version not supported");
        }

        // These checks are for presence only: an empty element yields "" rather than null and
        // passes.
        if (getText(DIST_INSTALL_SUPPORTED_TAG) == null) {
            throw new ManifestException("Supported Dist/Install Pairs missing");
        }
        if (getText(BUILD_SUPPORTED_TAG) == null) {
            throw new ManifestException("Supported Builds missing");
        }

        String dateString = getText(CREATED_DATE_TAG);
        if (dateString == null) {
            throw new ManifestException("Created Date missing");
        }

        try {
            // The parsed date is discarded; the call only proves that the text can be parsed.
            createdDateFormat.parse(dateString);
        }
        catch (ParseException e) {
            throw new ManifestException("Invalid format for Created Date", e);
        }

    }

    @NotNull
    protected Element root() {
        return doc.getRootElement();
    }

    @NotNull
    public UpdateType getType() {
        String typeText = getText(TYPE_TAG, "");
        // A missing TYPE gives "", and valueOf then throws IllegalArgumentException, as it does
        // for any name that isn't an exact enum constant.
        return UpdateType.valueOf(typeText);
    }

    public void setType(@NotNull UpdateType updateType) {
        setText(TYPE_TAG, updateType.toString());
    }

    public int getVersion() {
        // A missing attribute gives null, which parseInt rejects with NumberFormatException, so
        // the result is -1.
        String versionStr = root().getAttributeValue(VERSION_ATTR);
        try {
            return Integer.parseInt(versionStr);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    @NotNull
    public Date getCreatedDate() {
        try {
            String date = getText(CREATED_DATE_TAG, "");
            return createdDateFormat.parse(date);
        } catch (ParseException e) {
            // A missing or malformed date becomes the epoch, so such updates sort first in
            // Updater.
            return new Date(0);
        }
    }

    public void setCreatedDate(@NotNull Date date) {
        setText(CREATED_DATE_TAG, createdDateFormat.format(date));
    }

    @NotNull
    public String getNotes() {
        return getText(NOTES_TAG, "Update notes missing.");
    }

    public void setNotes(@NotNull String notes){
        setText(NOTES_TAG, notes);
    }

    @NotNull
    public String getFileName() {
        return getText(FILENAME_TAG, "Update file name missing");
    }

    public void setFileName(@NotNull String fileName){
        setText(FILENAME_TAG, fileName);
    }

    @NotNull
    public List<String> getBuildsSupported() {
        return getList(BUILD_SUPPORTED_TAG);
    }

    public void setBuildsSupported(@NotNull List<String> builds) {
        setList(BUILD_SUPPORTED_TAG, builds);
    }

    /**
     * whether builds ending in asterisk (*) match if their expanded name starts with the same thing
     * @param build build number to check
     * @return true if any of the supported builds match the argument
     */
    public boolean isBuildSupported(@NotNull String build) {
        for (String supportedBuild : getBuildsSupported()) {
            // For example, "5.2*" matches "5.2.1" and "5.20". An entry without the asterisk must
            // equal the build exactly.
            if (supportedBuild.endsWith("*")) {
                if (build.startsWith(supportedBuild.substring(0, supportedBuild.length() -1))) {
                    return true;
                }
            }
            else if (build.equals(supportedBuild)){
                return true;
            }
        }
        return false;
    }

    @NotNull
    public List<String> getDistInstallPairsSupported() {
        return getList(DIST_INSTALL_SUPPORTED_TAG);
    }

    public boolean isDistInstallPairSupported(String pair) {
        for (String nextSupportedPair : getDistInstallPairsSupported()) {
            // The comparison is exact and case-sensitive, and a null pair never matches.
            if (nextSupportedPair.equals(pair)) {
                return true;
            }
        }
        return false;
    }

    public void setDistInstallPairsSupported(@NotNull List<String> pairs) {
        setList(DIST_INSTALL_SUPPORTED_TAG, pairs);
    }

    @NotNull
    public List<String> getObsoleteUpdateDescriptions() {
        return getList(OBSOLETES_UPDATE_TAG);
    }

    public void setObsoleteUpdateDescriptions(@NotNull List<String> descriptions) {
        setList(OBSOLETES_UPDATE_TAG, descriptions);
    }

    @Nullable
    protected String getText(@NotNull String tag){
        // Returns the trimmed text of the first child with this tag, or null when there is none.
        return root().getChildTextTrim(tag);
    }

    @NotNull
    protected String getText(@NotNull String tag, @NotNull String defaultValue){
        String text = getText(tag);
        return text == null ? defaultValue : text;
    }

    protected void setText(@NotNull String tag, @NotNull String text){
        JDomHelper.replaceChildWithText(root(), tag, text);
    }

    @NotNull
    private List<String> getList(@NotNull String tag){
        // Returns one trimmed string per matching child in document order, or an empty list when
        // none exist.
        List<Element> elements = root().getChildren(tag);
        List<String> results = new ArrayList<String>(elements.size());
        for (Element element : elements) {
            results.add(element.getTextTrim());
        }
        return results;
    }

    protected void setList(@NotNull String tag, @NotNull List<String> list){
        // Old entries are removed first so that the given list replaces them instead of adding to
        // them.
        root().removeChildren(tag);
        for (String item : list) {
            JDomHelper.addChildWithText(root(), tag, item);
        }
    }

    public String toString() {
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(doc);
    }
}
