package com.callazo.green.report.layout.attributes;

/** Cell font settings with a bold weight, for header cells */
public class DefaultHeaderFontAttributes extends DefaultCellFontAttributes {

	public DefaultHeaderFontAttributes() {
		// Only the weight differs; every other font setting comes from the superclass constructor.
		setFontWeight(ReportAttributes.BOLD);
	}

}
