/*
 * Read-only description of text appearance: foreground and background colors, font and size,
 * underline, bold and italic flags, and a numeric style value.
 */
package com.callazo.green.common.foundation;

import java.awt.Color;
import java.awt.Font;

public interface Style { 
	public Color getForegroundColor(); 
	public Color getBackgroundColor();
	public Font getFont();
	public int getFontSize();
	public boolean isUnderlined();
	public int getStyle();
	public boolean isBold();
	public boolean isItalic();	
}
