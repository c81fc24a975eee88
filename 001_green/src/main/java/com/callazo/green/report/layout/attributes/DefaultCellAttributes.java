/*
 * Body-cell defaults: a solid black border on the left and top edges only, with content aligned
 * left and top; readOnly is one shared instance.
 */
package com.callazo.green.report.layout.attributes;

public class DefaultCellAttributes extends ReportAttributes {

	public static DefaultCellAttributes readOnly = new DefaultCellAttributes();
	
	public DefaultCellAttributes() {
		setBorderStyle(BORDER_SOLID);
		setBorderColor(BLACK);
		setBorderWidth(CELL_LEFT, 1);
		setBorderWidth(CELL_RIGHT, 0);
		setBorderWidth(CELL_TOP, 1);
		setBorderWidth(CELL_BOTTOM, 0);
		setHorizontalAlignment(ALIGN_LEFT);
		setVerticalAlignment(ALIGN_TOP);
	}

}
