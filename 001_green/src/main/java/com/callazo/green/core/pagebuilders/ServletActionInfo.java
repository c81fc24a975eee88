/*
 * An ActionInfo whose relative URI is its base URL, the same for every ui type and language, or ""
 * when none is set. Its action category is editable exactly when canEdit is set.
 */
package com.callazo.green.core.pagebuilders;

public class ServletActionInfo extends ActionInfo {
    public ServletActionInfo(String action, String actionCategory, String actionInstance, String facet, String fileValue, boolean isDisabled, String uitype) {
        setAction(action);
        setActionCategory(actionCategory);
        setActionInstance(actionInstance);
        setFacet(facet);
        setBaseUrl(fileValue);
        setDisabled(isDisabled);
        setBaseUrl(fileValue);
        addUiType(uitype);
    }
    
    public ServletActionInfo() {}

    @Override
    public boolean canEditActionCategory() {
        return true & canEdit;
    }

    @Override
    public String getRelativeUri(String uiType, String lang) {
        if(baseUrl == null)
            return "";
        else return baseUrl;
    }
}
