/*
 * Header-cell defaults: a solid black border on the left and bottom edges only, with content
 * centred horizontally and aligned to the bottom; readOnly is one shared instance.
 */
package com.callazo.green.report.layout.attributes;

public class DefaultHeaderCellAttributes extends ReportAttributes {

	public static DefaultHeaderCellAttributes readOnly = new DefaultHeaderCellAttributes();
	
	public DefaultHeaderCellAttributes() {
		setBorderStyle(BORDER_SOLID);
		setBorderColor(BLACK);
		setBorderWidth(CELL_LEFT, 1);
		setBorderWidth(CELL_RIGHT, 0);
		setBorderWidth(CELL_TOP, 0);
		setBorderWidth(CELL_BOTTOM, 1);
		setHorizontalAlignment(ALIGN_CENTER);
		setVerticalAlignment(ALIGN_BOTTOM);
	}
	
	
}
