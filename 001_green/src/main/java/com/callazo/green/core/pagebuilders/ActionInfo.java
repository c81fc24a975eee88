package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ths abstract class stores the basic information associated with a uitarget-actioncategory-
 * action-xxx.jsp file.  This file may represent an action or a component or aspect of a class
 * derived from the extending class ActionInfo.
 */
public abstract class ActionInfo{
    /**
     * The file this action came from; it is set by ActionSetFileInfo when the action is added.
     */
    protected ActionSetFileInfo fileInfoOwner;
    protected String action;
    protected String actionCategory;
    protected String displayName;
    protected String actionInstance;
    protected String facet;
    protected String baseUrl;

    /**
     * Holds the ui target names; toString and equals depend on their order.
     */
    private List uiTypes = new ArrayList(5);
    protected boolean disabled = false;
    protected boolean hidden = false;
    protected boolean canEdit = true;

    /**
     * Method getFileInfo.
     * @return ActionSetFileInfo
     */
    public ActionSetFileInfo getFileInfo(){
        return fileInfoOwner;
    }

    /**
     * Method setFileInfo.
     * @param owner ActionSetFileInfo to set
     */
    public void setFileInfo(ActionSetFileInfo owner){
        fileInfoOwner = owner;
    }

    /**
     * Method getDisplayName.
     * @return String
     */
    public String getDisplayName(){
        return displayName;
    }

    /**
     * Method setDisplayName.
     * @param displayName String to set
     */
    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    /**
     * Method canEditDisplayName.
     * @return boolean
     */
    public boolean canEditDisplayName(){
        // The result is simply canEdit; "true &" adds nothing.
        return true & canEdit;
    }
    /**
     * Method canEditActionInstance.
     * @return boolean
     */
    public boolean canEditActionInstance(){
        return true & canEdit;
    }


    /**
     * Method getBaseUrl.
     * @return String
     */
    public String getBaseUrl(){
        return baseUrl;
    }
    /**
     * Method setBaseUrl.
     * @param file the resource file
     */
    public void setBaseUrl(File file){
        // Stored in portable form; getRelativeUri turns it back into a URL.
        baseUrl = PlatformUtility.makePortablePath(file);
    }

    /**
     * Method setBaseUrl.
     * @param fileValue the url of the resource
     */
    public void setBaseUrl(String fileValue){
        baseUrl = fileValue;
    }

    /**
     * Method canEditBaseUrl.
     * @return boolean
     */
    public boolean canEditBaseUrl(){
        return false;
    }

    /**
     * Method getAction.
     * @return String
     */
    public String getAction(){
        return action;
    }

    /**
     * Method setAction.
     * @param action String to set
     */
    public void setAction(String action){
        // Action, category, instance and facet are all lowercased, so comparing them is
        // case-insensitive with respect to input, while null is kept.
        if(action != null){
            this.action = action.toLowerCase();
        }else{
            this.action = null;
        }
    }

    /**
     * Method canEditAction.
     * @return boolean
     */
    public boolean canEditAction(){
        return false;
    }


    /**
     * Method getActionCategory.
     * @return String
     */
    public String getActionCategory(){
        return actionCategory;
    }

    /**
     * Method setActionCategory.
     * @param actionCategory String to set
     */
    public void setActionCategory(String actionCategory){
        if(actionCategory != null){
            this.actionCategory = actionCategory.toLowerCase();
        }else{
            this.actionCategory = null;
        }
    }

    /**
     * Method canEditActionCategory.
     * @return boolean
     */
    public boolean canEditActionCategory(){
        return false;
    }


    /**
     * Method getActionInstance.
     * @return String
     */
    public String getActionInstance(){
        return actionInstance;
    }

    /**
     * Method setActionInstance.
     * @param actionInstance String to set
     */
    public void setActionInstance(String actionInstance){
        if(actionInstance != null){
            this.actionInstance = actionInstance.toLowerCase();
        }else{
            this.actionInstance = null;
        }
    }

    /**
     *  Return the facet that this item represents.
     */
    public String getFacet(){
        return facet;
    }

    /**
     * <P>
     * Description: setFacet sets the facet that this item represents, lowercased.
     * </P>
     * @param facet the facet name
     */
    public void setFacet(String facet){
        if(facet != null){
            this.facet = facet.toLowerCase();
        }else{
            this.facet = null;
        }
    }

    /**
     * <P>
     * Description: canEditFacet indicates whether or not the associated
     * facet can be edited.
     * </P>
     * @return boolean indicating whether or not the data can be edited
     */
    public boolean canEditFacet(){
        return false;
    }


    /**
     * Method getUiTypes.
     * @return List
     */
    public List getUiTypes(){
        return uiTypes;
    }

    /**
     * Method setUiTypes.
     * @param uiTypes List to set
     */
    public void setUiTypes(List uiTypes){
        // The list given is stored as it is, and a later addUiType changes the caller's list.
        this.uiTypes = uiTypes;
    }

    /**
     * Method canEditUiTypes.
     * @return boolean
     */
    public boolean canEditUiTypes(){
        return false;
    }

    /**
     * Method hasUiType.
     * @param type
     * @return boolean
     */
    public boolean hasUiType(String type){
        Iterator iterator = uiTypes.iterator();
        while(iterator.hasNext()){
            String s = (String)iterator.next();
            if(s.equals(type)){
                return true;
            }
        }
        return false;
    }

    /**
     * Method addUiType.
     * @param uiType String to add
     */
    public void addUiType(String uiType){
        uiTypes.add(uiType);
    }

    /**
     * Method isDisabled.
     * @return boolean
     */
    public boolean isDisabled(){
        return disabled;
    }

    /**
     * Method setDisabled.
     * @param disabled boolean to set
     */
    public void setDisabled(boolean disabled){
        this.disabled = disabled;
    }

    /**
     * Method isHidden.
     * @return boolean
     */
    public boolean isHidden(){
        return hidden;
    }

    /**
     * Method setHidden.
     * @param hidden boolean to set
     */
    public void setHidden(boolean hidden){
        this.hidden = hidden;
    }

    /**
     * Method getRelativeUri
     * @return String representing the relative uri.
     */
    public String getRelativeUri(String uiType, String lang){
        // Without a base URL the result is "".
        if(baseUrl == null) return "";
        else{
            // The lang argument plays no part in building the URL.
            return URLUtilities.buildJSPURL(PlatformUtility.getUrlFromPortablePath(baseUrl), uiType);
        }
    }

    public String getRelativeUri(Operator oper, String uiType){
        return getRelativeUri(uiType, oper.getUserLocale().toString());

    }

    /**
     *
     * @return boolean True if the jsp file exists, false if the file does not exist or the information for
     * creating a relative path doesn't exist.
     */
    public boolean checkActionInfoExistence(String uiType, String lang){
        return baseUrl != null && new File(CJProduct.webrootDir, getRelativeUri(uiType, lang)).exists();
    }

    /**
     *
     * @return boolean True if the jsp file exists, false if the file does not exist or the information for
     * creating a relative path doesn't exist.
     */
    public boolean checkActionInfoExistence(Operator oper, String uiType){
        return checkActionInfoExistence(uiType, oper.getUserLocale().toString());
    }


    public void setCanEdit(boolean canEdit){
        this.canEdit = canEdit;
    }

    /**
     * @return String
     */
    public String toString(){
        String uitypeString = "";
        Iterator iterator = uiTypes.iterator();
        while(iterator.hasNext()){
            uitypeString += ((String)iterator.next()) + ",";
        }

        // The label "isDisabled=" here prints the hidden flag.
        return getClass().getName() + ": " + uitypeString + getAction() + "." + getActionCategory() + "." +
                getActionInstance() + "(" + getDisplayName() + ")." + getFacet() + "." + getBaseUrl() +
                " disabled=" + isDisabled() + " isDisabled=" + isHidden();
    }

    /**
     * Method equals
     *@return boolean
     *@see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj){
        if(obj instanceof ActionInfo){
            ActionInfo ai =(ActionInfo) obj;
            // The base URL, action, category, instance and facet may each be null; null equals only null.
            if(ai!=null && (getBaseUrl() == null ? ai.getBaseUrl() == null : getBaseUrl().equals(ai.getBaseUrl()))
                    && (getAction() == null ? ai.getAction() == null : getAction().equals(ai.getAction()))
                    && (getActionCategory() == null ? ai.getActionCategory() == null : getActionCategory().equals(ai.getActionCategory()))
                    && (getActionInstance() == null ? ai.getActionInstance() == null : getActionInstance().equals(ai.getActionInstance()))
                    && (getFacet() == null ? ai.getFacet() == null : getFacet().equals(ai.getFacet()))
                    && getUiTypes().equals(ai.getUiTypes()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to defaultName when the cleaned name has only underscores or is empty; for
     * example "!!" becomes "__" and then defaultName is returned.
     */
    public static String fixUpReferenceName(String makeMeARefName,String defaultName){
        String preliminaryName = fixUpReferenceName(makeMeARefName);
        int len = preliminaryName.length();
        int count = 0;
        for(int i=0; i<len && count<40;i++){
            if(preliminaryName.charAt(i)!='_'){
                return preliminaryName;
            }
        }
        return defaultName;
    }

    /**
     * fixUpReferenceName conforms a string to the rules established for Reference names.
     * Uppercase is converted to lowercase, spaces are converted to underscores
     * numbers at the beginning of a string get a leading underscore, and all other non
     * alphanumeric characters are converted to underscores.  Uppercase and lowercase ASCII
     * is accepted.  No other locales are allowed.  The result holds at most 40 characters.
     * @param makeMeARefName a String input.
     * @return a String name satisfying the reference name requirements.
     */
    public static String fixUpReferenceName(String makeMeARefName){
        StringBuffer buffer = new StringBuffer();
        int len = makeMeARefName.length();
        int count = 0;
        // Once 40 characters are emitted the rest is dropped; a digit first costs two, so "9ab"
        // becomes "_9ab".
        for(int i=0; i<len && count<40;i++){
            char character = makeMeARefName.charAt(i);
            if((character >= 'a' && character <= 'z') || character == '_'){
                buffer.append(character);
                count++;
            }else if(character >= 'A' && character <= 'Z'){
                buffer.append(Character.toLowerCase(character));
                count++;
            }else if(character == ' '){
                buffer.append("_");
                count++;
            }else if(Character.isDigit(character)){
                if(count == 0){
                    buffer.append("_");
                    count++;
                }
                buffer.append(character);
                count++;
            }else{
                buffer.append("_");
                count++;
            }
        }
        return buffer.toString().toLowerCase();
    }

    public boolean hasVersionMismatch() {
        return false;
    }

    public boolean showVersionMismatchError() {
        return false;
    }

}
