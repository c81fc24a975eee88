/*
 * Sets black, normal-weight, normal-style 8pt text, with 5px left and right padding, 2px top
 * padding and no bottom padding.
 */
package com.callazo.green.report.layout.attributes;

/** Shared style settings for HeaderCell and DataCell */
public class DefaultCellFontAttributes extends ReportAttributes {

	public DefaultCellFontAttributes() {
		setFontColor(BLACK);
		setFontWeight(NORMAL);
		setFontSize(8);
		setFontStyle(NORMAL);
		setIndentLeft("5px");
		setIndentRight("5px");
		setIndentTop("2px");
		setIndentBottom("0px");
	}

}
