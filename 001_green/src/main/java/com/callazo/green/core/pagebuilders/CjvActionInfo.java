/*
 * Holds the metadata of one .cjv view file as an ActionInfo and builds URIs to the files generated
 * from it. Fields are filled one XML element at a time through setInfo, with a per-field default
 * when an attribute is absent. Adding the "lvl5" ui type switches the instance from CJV_LEGACY to
 * CJV_CURRENT, and that choice changes later defaults and which attribute names the instance.
 * getRelativeUri(Operator, String) builds candidate paths under the system directory's "generated"
 * folder, asks fileInfoOwner to refresh and regenerate when the view cache reports missing output,
 * then returns the operator-locale file, else the system-locale file, else the first generated
 * file.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class CjvActionInfo extends ActionInfo {
    public static final String EXTENSION = ".cjv";
    public static final String FILE_START = "view_";
    /**
     * Version markers kept in versionId; only addUiType, the copy constructor and setVersionId
     * move an instance to CJV_CURRENT, and no code here moves it back except setVersionId.
     */
    public static final int CJV_LEGACY = 0;
    public static final int CJV_CURRENT = 1;


    private static final String TYPE = "type";
    private static final String XML_LANG = "xml:lang";

    private static final String DEFAULT_NAME = "default-name";
    private static final String ACTION = "action";
    private static final String ACTION_CATEGORY = "action-category";
    private static final String INSTANCE = "instance";
    private static final String FACET = "facet";
    private static final String DEFAULT_LANGUAGE = "default-language";
    private static final String UI_TARGET = "ui-target";
    private static final String SUPPORTED_LOCALE = "supported-locale";

    private static final ArrayList baseSupportedLocales = new ArrayList();

    static {
        baseSupportedLocales.add("en");
    }

    static final String VERSION_FILE_NAME = ".version";

    protected File viewFile;
    protected String defaultLanguage;
    protected List supportedLocales = new ArrayList(5);
    protected String defaultInstanceName;
    /**
     * Directory part of the base url without a leading slash; stays null until setBaseUrl sees a
     * slash, and getBaseExtension turns null into an empty string.
     */
    private String baseExtension = null;
    private int versionId = CJV_LEGACY;
    /**
     * Modification time of the view file at the last forced regeneration; starting at 0 means the
     * first check against an existing file differs and triggers regeneration.
     */
    private long lastViewModifiedTimeProcessed = 0;
    private boolean valid = false;
    private boolean inVersionMismatch;
    private boolean signedCorrectly = false;
    private String viewType = null;
    private Boolean locked = null;
    private CjvVersionMismatchInfo cjvVersionMismatchInfo;
    /**
     * Constructs an empty instance
     */
    public CjvActionInfo() {
        super();
    }

    /**
     * Shallow clone.
     *
     * @param inf the instance to copy
     */
    public CjvActionInfo(CjvActionInfo inf) {
        // Plain field copy: supportedLocales below is the same List object, so a locale added
        // through either instance is seen by both.
        baseUrl = inf.baseUrl;
        baseExtension = inf.baseExtension;
        viewFile = inf.viewFile;
        action = inf.action;
        actionCategory = inf.actionCategory;
        displayName = inf.displayName;
        defaultInstanceName = inf.defaultInstanceName;
        facet = inf.facet;
        defaultLanguage = inf.defaultLanguage;
        actionInstance = inf.actionInstance;
        disabled = inf.disabled;
        hidden = inf.hidden;
        versionId = inf.versionId;
        supportedLocales = inf.supportedLocales;
        setSignedCorrectly(inf.signedCorrectly);
        viewType = inf.viewType;
        locked = inf.locked;
        setInVersionMismatch(inf.isInVersionMismatch());
        cjvVersionMismatchInfo = inf.cjvVersionMismatchInfo;

         //add each info type, to ensure CJV_CURRENT detection
        for (Iterator iter = inf.getUiTypes().iterator(); iter.hasNext();) {
           String s = (String)iter.next();
           if((versionId < CJV_CURRENT) && "lvl5".equalsIgnoreCase(s)){
               versionId = CJV_CURRENT;
           }
            addUiType (s);
        }

        // A new instance starts with valid false, so copying only true gives the same result as
        // copying the flag.
        if (inf.isValid()) {
            setValid(true);
        }
    }

    @Override
    public boolean canEditActionCategory() {
        // Always true ANDed with canEdit, so the result equals canEdit.
        boolean retVal = true;
        retVal = retVal & canEdit;
        return retVal;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isSignedCorrectly() {
        return signedCorrectly;
    }

    public void setSignedCorrectly(boolean signedCorrectly) {
        this.signedCorrectly = signedCorrectly;
    }

    public void setViewType(final String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public List getSupportedLocales() {
        return supportedLocales;
    }

    public void setSupportedLocales(List locales) {
        this.supportedLocales = locales;
    }

    public boolean isLocaleSupported(String locale) {
        // Exact, case-sensitive match through String.equals, so "en" and "EN" count as different
        // locales.
        return supportedLocales.contains(locale);
    }

    public void addLocaleSupport(String locale) {
        if (!isLocaleSupported(locale)) {
            supportedLocales.add(locale);
        }
    }

    /**
     * Adds the given info type if it is not there already.
     *
     * @param uiType the info type to add
     */
    @Override
    public void addUiType(String uiType) {
        // The "lvl5" test ignores case but the duplicate test below does not, so "LVL5" and "lvl5"
        // can both be stored. When the inherited list is empty, getUiTypes first installs its
        // default: a legacy instance adding "sms" ends with ["wap", "sms"].
        if("lvl5".equalsIgnoreCase(uiType)){
            versionId = CJV_CURRENT;
        }
        if (!getUiTypes().contains(uiType)) {
            getUiTypes().add(uiType);
        }
    }

    public String getDefaultInstanceName() {
        return defaultInstanceName;
    }
    public void setDefaultInstanceName(String defaultInstanceName) {
        this.defaultInstanceName = defaultInstanceName;
    }

    /**
     * returns the display name of the view, if that is not set, the defaultInstanceName is returned,
     * if that is not set, then a name is constructed from the file name
     *
     * @return the display name of the view
     */
    @Override
    public String getDisplayName() {
        // Falls back from the inherited name, to the default instance name, to the view file's
        // name without extension with its first letter capitalised, so "main.cjv" gives "Main". A
        // file name with no dot, or a dot at position 0, throws a StringIndexOutOfBoundsException.
        String result = super.getDisplayName();

        if (result == null || result.length() == 0) {
            result = getDefaultInstanceName();
        }
        if (result == null || result.length() == 0) {
            //parse out a name from the base file name
            StringBuffer fileName = new StringBuffer(getViewFile().getName().substring(0, getViewFile().getName().lastIndexOf(".")));
            //replace first char with cap
            fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));
            result = fileName.toString();
        }
        return result;
    }

    /**
     * Returns the action instance name. If it is not set, then it is built from the last directory of the
     * base url, or else from the viewFile's name without its extension.
     *
     * @return the action instance name.
     */
    @Override
    public String getActionInstance() {
        // With baseUrl "views/shop/main.cjv" the path before the last slash is "views/shop" and
        // its last segment "shop" is passed to fixUpReferenceName; "/main.cjv" yields an empty
        // segment. Without a slash the view file name minus extension is used, so viewFile must be
        // set.
        if (super.getActionInstance() == null) {
            if (baseUrl != null && baseUrl.indexOf("/") > -1) {
                String path = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                if (path.indexOf("/") > -1) {
                    path = path.substring(path.lastIndexOf("/") + 1);
                }
                return ActionInfo.fixUpReferenceName(path);
            } else {
                return ActionInfo.fixUpReferenceName(viewFile.getName().substring(0, viewFile.getName().lastIndexOf(".")));
            }
        } else {
            return super.getActionInstance();
        }
    }

    public File getViewFile() {
        return viewFile;
    }

    public void setViewFile(File file) {
        viewFile = file;
    }

    /**
     * Returns the list of uitypes supported by this entity. If none are set, it defaults to wap,
     * or to lvl5 for current version views.
     *
     * @return a List of Strings. Each String will be a "known" uiType.
     */
    public List getUiTypes() {
        // The default list is stored through setUiTypes, so later addUiType calls extend it; which
        // default is chosen depends on versionId at the first call on an empty list.
        List uiTypes = super.getUiTypes();
        if (uiTypes != null && !uiTypes.isEmpty()) {
            return uiTypes;
        } else {
            //default to wap, or lvl5 for current version views
            ArrayList altTypes = new ArrayList();
            altTypes.add((versionId == CJV_CURRENT) ? "lvl5" : "wap");
            setUiTypes(altTypes);
            return altTypes;
        }
    }

    private String getBaseExtension(){
        if(baseExtension == null){
            return "";
        }

        return baseExtension;
    }

    void setVersionId(int version){
       this.versionId = version;
    }

    int getVersionId () {
        return versionId;
    }

    public void setBaseUrl(File file) {
        setBaseUrl(PlatformUtility.makePortablePath(file));
    }

    /**
     * Reads the value back through getBaseUrl after the superclass stores it.
     * "/views/shop/main.cjv" gives baseExtension "views/shop"; "/main.cjv" returns early and a url
     * without a slash leaves baseExtension unchanged.
     */
    public void setBaseUrl(String fileValue) {
        super.setBaseUrl(fileValue);
        String cjvName = getBaseUrl();
        if (cjvName.indexOf("/") > -1) {
            String extension = cjvName.substring(0, cjvName.lastIndexOf("/"));
            if(extension.startsWith("/")){
               if(extension.equals("/")){
                  return;
               }
               extension = extension.substring(1);
            }
            baseExtension = extension;
        }
    }

    /**
     * fieldName is the element name; unknown names are ignored. The instance element reads "type"
     * for current views and "default-name" for legacy ones, so a ui-target of "lvl5" must be
     * applied before the instance element for the current attribute to be used.
     */
    public void setInfo(String fieldName, Element infNode) {
        Attr attr = null;
        if (ACTION.equals(fieldName)) {
            attr = infNode.getAttributeNode(TYPE);
            setAction(attr == null ? "graphics" : attr.getValue());
        } else if (ACTION_CATEGORY.equals(fieldName)) {
            Attr typeAttr = infNode.getAttributeNode(TYPE);
            setActionCategory(typeAttr == null ? "default" : typeAttr.getValue());
        } else if (INSTANCE.equals(fieldName)) {
            attr = infNode.getAttributeNode((versionId == CJV_CURRENT) ? TYPE: DEFAULT_NAME);
            setDefaultInstanceName(attr == null ? "" : attr.getValue());
        } else if (FACET.equals(fieldName)) {
            attr = infNode.getAttributeNode(TYPE);
            setFacet(attr == null ? "view" : attr.getValue());
        } else if (DEFAULT_LANGUAGE.equals(fieldName)) {
            attr = infNode.getAttributeNode(XML_LANG);
            setDefaultLanguage(attr == null ? "en" : attr.getValue());
        } else if (UI_TARGET.equals(fieldName)) {
            attr = infNode.getAttributeNode(TYPE);
            addUiType(attr == null ? ((versionId == CJV_CURRENT) ? "lvl5" : "wap"): attr.getValue());
        } else if (SUPPORTED_LOCALE.equals(fieldName)) {
            // Reads "lang", not the "xml:lang" attribute used by default-language; a missing
            // attribute adds "en".
            if (infNode.hasAttribute("lang")) {
                addLocaleSupport(infNode.getAttributeNode("lang").getValue());
            } else {
                addLocaleSupport("en");
            }
        }

    }

    public String getRelativeUri(String uiType, String lang) {
        // File.length() is 0 for a missing or empty file, so either case is rejected, as is a
        // blank language. With system directory "sys", relative view name "a/b", no base
        // extension, uiType "lvl5" and lang "fr", the result is
        // "/sys/generated/a/b/lvl5/view_fr.jsp"; for "wap" the last part is always "source.cjv".
        if ((!isValid())||(getViewFile() == null) || (getViewFile().length() == 0) || (lang == null || lang.trim().length() == 0)) {
            throw new CJRuntimeException("Missing required information to generate relative uri");
        } else if (!getUiTypes().contains(uiType)) {
            throw new CJRuntimeException("UI " + uiType + " not supported by the cjv in " + getViewFile());
        }
        return  "/" + Core.getSystemDirectory().getName() +
                "/generated" +
                "/" +
                replaceFileSeperator(ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(getViewFile())) +
                ((getBaseExtension().equals(""))?"": "/" + getBaseExtension()) +
                "/" +
                uiType +
                "/" +
                ((uiType.equals("wap")) ? "source.cjv" : FILE_START + lang + ".jsp");
    }

    /**
     * Converts the platform separator to '/' so the relative view name can be used inside a URI; a
     * path without it is returned unchanged.
     */
    private String replaceFileSeperator(String filePath){
         if (filePath.indexOf(File.separatorChar) == -1){
             return filePath;
         }
        StringBuffer result = new StringBuffer();
        for (int i = 0 ; i < filePath.length(); i++){
           if(filePath.charAt(i)== File.separatorChar){
               result.append("/");
           } else {
               result.append(filePath.charAt(i));
           }
        }
        return result.toString();
    }

    public String getRelativeUri(Operator oper, String uiType) {


        String result = "";
        String  operLang = oper.getUserLocale().toString();//we need to always point to a file
        String systemLang = LanguageManager.getSystemLocale().toString();

        String operRelativeUri = getRelativeUri(uiType, operLang);

        if ("wap".equals(uiType)) {
            //wap currently is always in the source file
            if(!ViewInfoCache.verifyFilesGenerated(Arrays.asList(new Object[]{this}))){

                // A CJException from regeneration is discarded and the portable servlet URI is
                // still returned.
                try {
                    fileInfoOwner.refresh();
                    fileInfoOwner.generateDisplay();
                } catch (CJException e) {
                }
            }
            return "/_common/servlet/portable?display="+operRelativeUri;
        } else {

            String systemLangRelativeUri = getRelativeUri(uiType, systemLang);
            File operRelativeUriFile = new File(CJProduct.webrootDir, operRelativeUri);
            File sysLangRelativeUriFile = new File(CJProduct.webrootDir, systemLangRelativeUri);
            File[] children = null;
            File firstGeneratedChild= null;
            // Both candidate files differ only in the language part of the file name, so this one
            // directory holds all generated JSPs for the ui type.
            File directory = sysLangRelativeUriFile.getParentFile();

            children = FileHelper.findFileArray(directory, "view_*.*jsp", false);
            try {
                //check to see if the file was created by the correct version of ViewBuilder and regenerate if not
                verifyGeneratedLvl5FilesUpdated (directory, children);
            } catch (CJException e) {
                // Reached when refresh or regeneration inside the check throws; the error page
                // replaces the view.
                return  "/_common/lvl5/pageloaderror.jsp?message1="+"File_created_by_incorrect_version_of_ViewBuilder";
            }

            //always refresh the children, these files may have changed
            children = FileHelper.findFileArray(directory, "view_*.*jsp", false);

            if ((children == null) || (children.length == 0)) {
                throw new CJRuntimeException("Missing generated files after reload");
            } else {
                firstGeneratedChild = children[0];
                if (operRelativeUriFile.exists()) {
                    result = operRelativeUri;
                } else if (sysLangRelativeUriFile.exists()) {
                    result = systemLangRelativeUri;
                } else {
                     // Used only when neither locale file exists; a relative portable path is
                     // prefixed with the system directory name so the result always starts with
                     // "/".
                     result = PlatformUtility.makePortablePath(firstGeneratedChild);
                    if(!result.startsWith("/")){
                        result = "/"+Core.getSystemDirectory().getName()+"/"+result;
                    }
                }

            }
            return result;
        }
    }

    public boolean checkActionInfoExistence(String uiType, String lang) {

       // Both parameters are ignored; only the existence of the owning file info's file is
       // checked.
       return getFileInfo().getFile().exists();
    }

    private void verifyGeneratedLvl5FilesUpdated(File directory, File[] generatedFiles) throws CJException {
        // Regenerates only when the view cache reports missing output and the view file changed
        // since the last processed time. Generated JSPs and the .version file are deleted first,
        // then fileInfoOwner refreshes and regenerates. The time is recorded only after both
        // succeed, so a CJException leaves it unchanged and the next call retries.
        File versionFile = new File(directory, VERSION_FILE_NAME);
        if (!ViewInfoCache.verifyFilesGenerated(Arrays.asList(new Object[]{this}))){
           // check for updated version files
           if (lastViewModifiedTimeProcessed != viewFile.lastModified()) {
                //force refresh
                for(int i= 0; generatedFiles != null && i < generatedFiles.length; i++){
                   generatedFiles[i].delete();
               }
               if(versionFile.exists()){
                   versionFile.delete();
               }

               fileInfoOwner.refresh();
               fileInfoOwner.generateDisplay();
               lastViewModifiedTimeProcessed = viewFile.lastModified();
           }
        }
    }

    @Override
    public boolean hasVersionMismatch() {
        return inVersionMismatch;
    }

    public boolean isInVersionMismatch() {
        // Alias of hasVersionMismatch; the copy constructor reads the flag through it.
        return hasVersionMismatch();
    }

    public void setInVersionMismatch(boolean inVersionMismatch) {
        this.inVersionMismatch = inVersionMismatch;
    }

    @Override
    public boolean showVersionMismatchError() {
        // Without mismatch details no error is shown, even if inVersionMismatch was set directly.
        if(cjvVersionMismatchInfo == null){
            return false;
        }
        return cjvVersionMismatchInfo.showMismatchError();
    }

    public void setVersionMismatchInfo(CjvVersionMismatchInfo cjvVersionMismatchInfo) {
        // A null argument is ignored, so this method never clears a mismatch; only
        // setInVersionMismatch(false) resets the flag, and it leaves the stored details in place.
        if (cjvVersionMismatchInfo!=null){
            inVersionMismatch = true;
            this.cjvVersionMismatchInfo = cjvVersionMismatchInfo;
        }
    }

    public CjvVersionMismatchInfo getVersionMismatchInfo(){
         return cjvVersionMismatchInfo;
    }
}
