package com.callazo.green.virtualbacview.userinterface;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;

import java.awt.Window;

/**
 * Displays an about dialog for Virtual BACview application.  This
 * adapts the commmon about dialog to Virtual BACview specific info.
 */
public class AboutDialog extends CJAboutDialog {
	public AboutDialog(Window parent, Tab... extraTabs) {
		super(parent, extraTabs);
	}

	protected String getTitleString() {
		// This string is not translated.
		return "Virtual BACview";	//I18N invariant name
	}


	protected CJLogo.LogoId getLogoId() {
		// Supplies the product logo to the shared about dialog.
		return CJLogo.VIRTUALBACVIEW_LOGO;
	}
}
