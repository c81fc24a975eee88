package com.callazo.green.core.pagebuilders;

/**
 * A JspActionInfo is used to provide display information about a file, including its uiTypes, ActionCategory and Action.
 */
public class JspActionInfo extends ActionInfo{


	/**
	 * Constructs an ActionInfo
	 * @param action - the action as a string
	 * @param actionCategory	- the actionCategory as a string
	 * @param actionInstance - the instance as a string
	 * @param facet - the facet as a string
	 * @param fileValue - the file path (relative to the project home dir)
	 * @param isDisabled - a flag indicating if the action should be disabled or not
	 * @param uitype - the uiType as a string
	 */
	public JspActionInfo(String action, String actionCategory, String actionInstance, String facet, String fileValue, boolean isDisabled, String uitype){
        super();

		setAction(action);
		setActionCategory(actionCategory);
		setActionInstance(actionInstance);
		setFacet(facet);
		setBaseUrl(fileValue);
		setDisabled(isDisabled);
		// Sets the base URL a second time with the same value; harmless.
		setBaseUrl(fileValue);
		addUiType(uitype);
	}

    JspActionInfo() {
        super();
    }

    /* (non-Javadoc)
		 * @see com.callazo.green.core.pagebuilders.ActionInfo#canEditActionCategory()
		 */
    @Override
    public boolean canEditActionCategory() {
        // Category is editable only when the inherited canEdit flag is set.
        return true & canEdit;
    }

}
