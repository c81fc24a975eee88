/*
 * Holds the settings of one report layout element in three linked forms: a SAX attribute list with
 * plain attributes and a generated style attribute, a set of CSS style entries, and an expanded
 * set that combines both. Plain setters go through stuffAttribute, which writes the attribute list
 * and the expanded set. Style setters go through stuffStyle, which writes both property sets and
 * then rebuilds the style attribute from the CSS entries. Building from SAX attributes works the
 * other way: the style string is parsed into CSS entries, and the other attributes are copied into
 * the expanded set. Border getters read the CSS set, while size, span and column getters read the
 * expanded set.
 */
package com.callazo.green.report.layout.attributes;

import com.callazo.green.report.layout.util.CssStyleParser;

import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ReportAttributes {

	// We keep an Attributes to know the HTML attributes, and we keep a property list to record style sheet properties.
	private AttributesImpl attributes = null;
	/**
	 * Attributes and style entries can share a key, such as width; whichever was written last is
	 * the one kept here.
	 */
	private Properties expandedProperties = new Properties(); // To keep NAME=VALUE expanded from the cssStyleProperties and the Attributes
	/**
	 * Only this set feeds the generated style string and the border getters.
	 */
	private Properties cssStyleProperties = new Properties(); // To keep the properties normally contained in a CSS style sheet.

	// **************************** Attribute and other constants *******************************
	// Various attributes that belong to the root HTML element. 
	public static final String ATTR_ID = "id";
	public static final String ATTR_STYLE = "style";
	public static final String ATTR_BORDER_COLOR = "border-color";
	public static final String ATTR_BORDER_STYLE = "border-style";
	public static final String ATTR_TABLE_COLUMNS = "columns";
	/**
	 * Alignment is stored as the plain align and valign attributes, never inside the style string.
	 */
	public static final String ATTR_HORIZ_ALIGNMENT = "align";
	public static final String ATTR_VERT_ALIGNMENT = "valign";
	public static final String ATTR_CELL_PADDING = "cell-padding";
	public static final String ATTR_TABLE_CELL_SPACING = "cellspacing";
	public static final String ATTR_TABLE_CELL_PADDING = "cellpadding";
	public static final String ATTR_INDENT = "indent";
	public static final String ATTR_ISCHECK = "ischeck";
	public static final String ATTR_COLSPAN = "colspan";
	public static final String ATTR_ROWSPAN = "rowspan";
	public static final String ATTR_BACKGROUND_COLOR = "background-color";
	public static final String ATTR_HEIGHT = "height";
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_TABLE_LAYOUT = "table-layout";
	public static final String ATTR_BORDER_TOP_WIDTH = "border-top-width";
	public static final String ATTR_BORDER_BOTTOM_WIDTH = "border-bottom-width";
	public static final String ATTR_BORDER_LEFT_WIDTH = "border-left-width";
	public static final String ATTR_BORDER_RIGHT_WIDTH = "border-right-width";
	public static final String ATTR_BORDER_TOP_COLOR = "border-top-color";
	public static final String ATTR_BORDER_BOTTOM_COLOR = "border-bottom-color";
	public static final String ATTR_BORDER_LEFT_COLOR = "border-left-color";
	public static final String ATTR_BORDER_RIGHT_COLOR = "border-right-color";
	public static final String ATTR_BORDER_TOP_STYLE = "border-top-style";
	public static final String ATTR_BORDER_BOTTOM_STYLE = "border-bottom-style";
	public static final String ATTR_BORDER_LEFT_STYLE = "border-left-style";
	public static final String ATTR_BORDER_RIGHT_STYLE = "border-right-style";
	public static final String ATTR_FONT_COLOR = "color";
	public static final String ATTR_FONT_FAMILY = "font-family";
	public static final String ATTR_FONT_WEIGHT = "font-weight";
	public static final String ATTR_FONT_STYLE = "font-style";
	public static final String ATTR_FONT_SIZE = "font-size";
	public static final String ATTR_PADDING_TOP = "padding-top";
	public static final String ATTR_PADDING_BOTTOM = "padding-bottom";
	public static final String ATTR_PADDING_LEFT = "padding-left";
	public static final String ATTR_PADDING_RIGHT = "padding-right";
	public static final String ATTR_MARGIN_TOP = "margin-top";
	public static final String ATTR_MARGIN_BOTTOM = "margin-bottom";
	public static final String ATTR_MARGIN_LEFT = "margin-left";
	public static final String ATTR_MARGIN_RIGHT = "margin-right";
	public static final String ATTR_CLASS = "class";
	public static final String ATTR_SRC = "src";

	// Various textual constants
	public static final int CELL_TOP=1;
	/**
	 * Side codes 1 to 4 pick an edge in the per-side methods. Other values are ignored by the
	 * setters and give an empty string from the color and style getters, but getBorderWidth and
	 * setMarginStyle throw on them.
	 */
	public static final int CELL_BOTTOM=2;
	public static final int CELL_LEFT=3;
	public static final int CELL_RIGHT=4;
	
	public static final String BLACK = "#000000";
	public static final String RED = "#FF0000";
	public static final String GREEN = "#00FF00";
	public static final String BLUE = "#0000FF";
	public static final String GREYMEDIUM = "#808080";
	
	public static final String COURIER = "Courier";
	public static final String HELVETICA = "Helvetica";
	public static final String TIMES_ROMAN = "Times-Roman";
	public static final String VERDANA = "Verdana";
	
	public static final String NORMAL = "normal";
	public static final String ITALIC = "italic";
	public static final String BOLD = "bold";
	public static final String UNDERLINE = "underline";
	public static final String LINETHROUGH = "line-through";
	
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_MIDDLE = "middle";
	public static final String ALIGN_BOTTOM = "bottom";
	
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_CENTER = "center";
	
	public static final String LAYOUT_FIXED = "fixed";
	
	public static final String BORDER_NONE = "none";
	public static final String BORDER_SOLID = "solid";
	public static final String BORDER_LEFT = "left";
	public static final String BORDER_RIGHT = "right";
	public static final String BORDER_TOP = "top";
	public static final String BORDER_BOTTOM = "bottom";
	
	// Various default values
	private static final int DEFAULT_BORDER_WIDTH = 0;
	private static final String DEFAULT_BORDER_COLOR = BLACK;
	
	// Names of parameters in a <page> element
	public static final String PAGE_FORMAT = "format";
	public static final String PAGE_WIDTH = "width";
	public static final String PAGE_HEIGHT = "height";
	public static final String PAGE_ORIENT = "orientation";
	public static final String PAGE_TOPMARGIN = "topMargin";
	public static final String PAGE_BOTTOMARGIN = "bottomMargin";
	public static final String PAGE_LEFTMARGIN = "leftMargin";
	public static final String PAGE_RIGHTMARGIN = "rightMargin";
	public static final String PAGE_UNITS = "units";
	
	// Names of parameters in a <font> element
	public static final String FONT_ISDEFAULT = "isDefault";
	public static final String FONT_ISEMBEWDDED = "embedded";
	
	// For now, the default font
	public static final String DEFFONT_NAME = "defaultFont";
	
	/**
	 * All callers share this instance, so a setter called on it changes it for every one of them;
	 * because it uses the default constructor, it carries class defaultFont.
	 */
	public static final ReportAttributes emptyAttributes = new ReportAttributes();
	public static final AttributesImpl emptyAttributesImpl = new AttributesImpl();

	
	// Constructors
	public ReportAttributes() {
		attributes   = new AttributesImpl();
		// Every default-built instance, including each subclass, starts tagged with class
		// defaultFont.
		setClass(DEFFONT_NAME);
	}


	/**
	 * The style attribute goes into both property sets, and every other attribute goes only into
	 * the expanded set. Because that copy runs second, a plain attribute replaces a style entry of
	 * the same name there. No defaultFont class is added.
	 */
	public ReportAttributes(Attributes attributes) {
		this.attributes = new AttributesImpl( attributes );
		
		// First, we unpack the style attribute in its proper components
		parseStyleStringIntoProps(attributes.getValue(ATTR_STYLE));
		
		// Then, we unpack all other attributes
		unpackAllAttributesExceptStyleIntoProps(attributes);
	}


	/**
	 * A null id is skipped by stuffAttribute, which leaves class defaultFont as the only
	 * attribute.
	 */
	public ReportAttributes( String id ) {
		this();
		setId(id);
	}
	
	/**
	 * The source's getAttributes first rebuilds its style attribute from its CSS entries, and this
	 * copy then parses that string back into its own property sets.
	 */
	public ReportAttributes( ReportAttributes srcAttributes ) {
		this( srcAttributes.getAttributes() );
	}


	/**
	 * Takes a snapshot keyed by qualified name; the style entry is whatever getAttributes last
	 * built, and later changes don't reach the returned object.
	 */
	public Properties getAttributesAsProperties() {
		Properties properties = new Properties();
		for(int i=0; i<attributes.getLength(); i++) {
			properties.setProperty( attributes.getQName(i), attributes.getValue(i));
		}
		return properties;
	}

	/**
	 * Replaces the attribute list, then merges the new style and attributes into the property sets
	 * without clearing them, so entries set earlier stay visible to the getters.
	 */
	public void setAtributes( Attributes attributes ) {
		this.attributes.setAttributes(attributes);
		
		// First, we unpack the style attribute in its proper components
		parseStyleStringIntoProps(attributes.getValue(ATTR_STYLE));
		
		// Then, we unpack all other attributes
		unpackAllAttributesExceptStyleIntoProps(attributes);
	}
	
	/**
	 * Returns the live set; writing to it does not touch the attribute list or the style string.
	 */
	public Properties getExpandedProperties()	{
		return expandedProperties;
	}
	
	public void setId(String id) {
		stuffAttribute( ATTR_ID, id );
	}
	
	public void setClass(String className) {
		stuffAttribute( ATTR_CLASS, className );
	}
	
	public void setWidth(String width) {
		stuffAttribute( ATTR_WIDTH, width);
	}
	
	public void setHeight(String height) {
		stuffAttribute( ATTR_HEIGHT, height );
	}
	
	public void setBorderWidth(int borderWidth) {
		setBorderWidth(CELL_TOP, borderWidth);
		setBorderWidth(CELL_BOTTOM, borderWidth);
		setBorderWidth(CELL_LEFT, borderWidth);
		setBorderWidth(CELL_RIGHT, borderWidth);
	}
	
	public void setBorderColor(String borderColor) {
		setBorderColor(CELL_TOP, borderColor);
		setBorderColor(CELL_BOTTOM, borderColor);
		setBorderColor(CELL_LEFT, borderColor);
		setBorderColor(CELL_RIGHT, borderColor);
	}
	
	public void setBorderColor(int side, String borderColor) {
		switch (side) {
		case CELL_TOP:		stuffStyle(ATTR_BORDER_TOP_COLOR, borderColor); break;
		case CELL_BOTTOM:	stuffStyle(ATTR_BORDER_BOTTOM_COLOR, borderColor); break;
		case CELL_LEFT:		stuffStyle(ATTR_BORDER_LEFT_COLOR, borderColor); break;
		case CELL_RIGHT:	stuffStyle(ATTR_BORDER_RIGHT_COLOR, borderColor); break;
		}
	}

	/**
	 * Returns null when that side has no color, and an empty string for an unknown side. There is
	 * no fallback to a general border color.
	 */
	public String getBorderColor(int side) {
		String color = "";
		switch (side) {
		case CELL_TOP:		color = cssStyleProperties.getProperty(ATTR_BORDER_TOP_COLOR); break;
		case CELL_BOTTOM:	color = cssStyleProperties.getProperty(ATTR_BORDER_BOTTOM_COLOR); break;
		case CELL_LEFT:		color = cssStyleProperties.getProperty(ATTR_BORDER_LEFT_COLOR); break;
		case CELL_RIGHT:	color = cssStyleProperties.getProperty(ATTR_BORDER_RIGHT_COLOR); break;
		}
		return color;
	}

	/**
	 * The general style is the fallback that getBorderStyle uses for any side without its own
	 * entry.
	 */
	public void setBorderStyle(String borderStyle) {
		stuffStyle(ATTR_BORDER_STYLE, borderStyle);
	}

	public void setBorderStyle(int side, String borderStyle) {
		switch (side) {
		case CELL_TOP:		stuffStyle(ATTR_BORDER_TOP_STYLE, borderStyle); break;
		case CELL_BOTTOM:	stuffStyle(ATTR_BORDER_BOTTOM_STYLE, borderStyle); break;
		case CELL_LEFT:		stuffStyle(ATTR_BORDER_LEFT_STYLE, borderStyle); break;
		case CELL_RIGHT:	stuffStyle(ATTR_BORDER_RIGHT_STYLE, borderStyle); break;
		}
	}

	/**
	 * After setBorderStyle("solid") alone, CELL_TOP gives "solid"; after a further
	 * setBorderStyle(CELL_TOP, "none") it gives "none". Returns null when neither key is set.
	 */
	public String getBorderStyle(int side) {
		String style = "";
		String defaultStyle = cssStyleProperties.getProperty(ATTR_BORDER_STYLE);
		switch (side) {
		case CELL_TOP:		style = cssStyleProperties.getProperty(ATTR_BORDER_TOP_STYLE, defaultStyle); break;
		case CELL_BOTTOM:	style = cssStyleProperties.getProperty(ATTR_BORDER_BOTTOM_STYLE, defaultStyle); break;
		case CELL_LEFT:		style = cssStyleProperties.getProperty(ATTR_BORDER_LEFT_STYLE, defaultStyle); break;
		case CELL_RIGHT:	style = cssStyleProperties.getProperty(ATTR_BORDER_RIGHT_STYLE, defaultStyle); break;
		default:			style = "";
		}
		return style;
	}

	public void setBackgroundColor(String backgroundColor) {
		stuffStyle(ATTR_BACKGROUND_COLOR, backgroundColor);
	}

	public void setFontColor(String fontColor) {
		stuffStyle(ATTR_FONT_COLOR, fontColor);
	}
	
	public void setFontFamily(String fontFamily) {
		stuffStyle(ATTR_FONT_FAMILY, fontFamily);
	}
	
	public void setFontWeight(String fontWeight) {
		stuffStyle(ATTR_FONT_WEIGHT, fontWeight);
	}
	
	/**
	 * Sizes are stored in points, so 8 becomes "8pt".
	 */
	public void setFontSize(int fontSize) {
		stuffStyle(ATTR_FONT_SIZE, fontSize+"pt");
	}

	public void setFontStyle(String fontStyle) {
		stuffStyle(ATTR_FONT_STYLE, fontStyle);
	}

	/**
	 * The indent setters write CSS padding, not the indent attribute that setIndent writes.
	 */
	public void setIndentLeft(String indentLeft) {
		stuffStyle(ATTR_PADDING_LEFT, indentLeft);
	}

	public void setIndentRight(String indentRight) {
		stuffStyle(ATTR_PADDING_RIGHT, indentRight);
	}

	public void setIndentTop(String indentTop) {
		stuffStyle(ATTR_PADDING_TOP, indentTop);
	}

	public void setIndentBottom(String indentBottom) {
		stuffStyle(ATTR_PADDING_BOTTOM, indentBottom);
	}

	/**
	 * Stores the bare number with no unit (1 becomes "1"), which is the form getBorderWidth can
	 * parse back.
	 */
	public void setBorderWidth(int side, int borderWidth) {
		switch (side) {
		case CELL_TOP:		stuffStyle(ATTR_BORDER_TOP_WIDTH, ""+borderWidth); break;
		case CELL_BOTTOM:	stuffStyle(ATTR_BORDER_BOTTOM_WIDTH, ""+borderWidth); break;
		case CELL_LEFT:		stuffStyle(ATTR_BORDER_LEFT_WIDTH, ""+borderWidth); break;
		case CELL_RIGHT:	stuffStyle(ATTR_BORDER_RIGHT_WIDTH, ""+borderWidth); break;
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the side has no width (null), the side
	 * code is unknown (""), or the value carries a unit, such as "1px" from a parsed style string.
	 */
	public int getBorderWidth(int side) {
		String width = "";
		switch (side) {
		case CELL_TOP:		width = cssStyleProperties.getProperty(ATTR_BORDER_TOP_WIDTH); break;
		case CELL_BOTTOM:	width = cssStyleProperties.getProperty(ATTR_BORDER_BOTTOM_WIDTH); break;
		case CELL_LEFT:		width = cssStyleProperties.getProperty(ATTR_BORDER_LEFT_WIDTH); break;
		case CELL_RIGHT:	width = cssStyleProperties.getProperty(ATTR_BORDER_RIGHT_WIDTH); break;
		}
		return Integer.parseInt(width);
	}

	/**
	 * Puts width into the style string, whereas setWidth sets the width attribute; both write the
	 * width key that getWidth reads.
	 */
	public void setWidthStyle(String widthSpecifier) {
		stuffStyle(ATTR_WIDTH, widthSpecifier);
	}

	public void setHeightStyle(String heightSpecifier) {
		stuffStyle(ATTR_HEIGHT, heightSpecifier);
	}

	public void setMarginStyle(int direction, String width) {
		switch (direction) {
		case CELL_TOP:		stuffStyle(ATTR_MARGIN_TOP, width); break;
		case CELL_BOTTOM:	stuffStyle(ATTR_MARGIN_BOTTOM, width); break;
		case CELL_LEFT:		stuffStyle(ATTR_MARGIN_LEFT, width); break;
		case CELL_RIGHT:	stuffStyle(ATTR_MARGIN_RIGHT, width); break;
		default: throw new IllegalArgumentException("Invalid value for direction:" + direction);
		}
	}

	public void setTableLayout (String layoutSpecifier) {
		stuffStyle( ATTR_TABLE_LAYOUT, layoutSpecifier);
	}
	
	public void setColumns(int columns) {
		stuffAttribute( ATTR_TABLE_COLUMNS, ""+columns );
	}

	/**
	 * Throws NumberFormatException when no columns value has been set.
	 */
	public int getColumns() {
		return new Integer (expandedProperties.getProperty( ATTR_TABLE_COLUMNS ));
	}
	
	public String getWidth() {
		return expandedProperties.getProperty( ATTR_WIDTH );
	}

	public String getHeight() {
		return expandedProperties.getProperty( ATTR_HEIGHT );
	}

	public void setTableCellSpacing( int tableCellSpacing ) {
		stuffAttribute( ATTR_TABLE_CELL_SPACING, ""+tableCellSpacing );
	}
	
	public void setTableCellPadding( int tableCellPadding ) {
		stuffAttribute( ATTR_TABLE_CELL_PADDING, ""+tableCellPadding );
	}
	
	public void setIndent( int indent ) {
		stuffAttribute( ATTR_INDENT, ""+indent );
	}
	
	public void setColspan( int colspan ) {
		stuffAttribute( ATTR_COLSPAN, ""+colspan );
	}

	/**
	 * Falls back to 1 when colspan is absent or not an integer, so "3" gives 3 and "x" gives 1.
	 */
	public int getColspan( ) {
		String spanString = (String) expandedProperties.get( ATTR_COLSPAN );
		if (spanString == null)
		    return 1;
		try	{
			return Integer.parseInt( spanString );
		}
		catch (NumberFormatException ex) {
			 return 1;
        }
	}

	public void setRowspan( int rowspan ) {
		stuffAttribute( ATTR_ROWSPAN, ""+rowspan );
	}

	/**
	 * Uses the same fallback to 1 as getColspan.
	 */
	public int getRowspan( ) {
		String spanString = (String) expandedProperties.get( ATTR_ROWSPAN );
		if (spanString == null)
		    return 1;
		try	{
			return Integer.parseInt( spanString );
		}
		catch (NumberFormatException ex) {
			 return 1;
        }
	}
	
	public void setVerticalAlignment( String alignment ) {
		stuffAttribute( ATTR_VERT_ALIGNMENT, alignment );
	}
	
	public void setHorizontalAlignment( String alignment ) {
		stuffAttribute( ATTR_HORIZ_ALIGNMENT, alignment );
	}
	
	public void setSrc( String srcUrl ) {
		stuffAttribute( ATTR_SRC, srcUrl );
	}

	/**
	 * A null value is skipped entirely, which keeps any earlier value of that name.
	 */
	public void stuffAttribute(String attrName, String attrValue) {
		if (attrValue != null) {
			expandedProperties.setProperty(attrName, attrValue);
			addAttribute(attrName, attrValue);
		}
	}

	/**
	 * Appends each CSS entry as name:value; in Properties enumeration order, which is not
	 * insertion order. For example, font-size 8 and color black give
	 * "font-size:8pt;color:#000000;" in either order.
	 */
	private String getStyleString() {
		StringBuffer styleString = new StringBuffer();
		
		Enumeration en = cssStyleProperties.propertyNames();
		while( en.hasMoreElements() ) {
			String attr = (String) en.nextElement();
			String val = cssStyleProperties.getProperty(attr);
			styleString.append(attr+":"+val+";");
		}
		return styleString.toString();
	}
	
	/**
	 * Calling getAttributes rebuilds the style attribute right away. Both sets are
	 * Hashtable-based, so a null value throws NullPointerException rather than being skipped as in
	 * stuffAttribute.
	 */
	public void stuffStyle(String styleName, String styleValue) {
		expandedProperties.put(styleName, styleValue);
		cssStyleProperties.put(styleName, styleValue);
		getAttributes();
	}

	/**
	 * Returns the internal list itself, so callers see later changes. Every style entry is removed
	 * first, in case there are several, and when no CSS entries exist the list ends up with no
	 * style attribute.
	 */
	public AttributesImpl getAttributes() {
		String styleString = getStyleString();
		
		// Remove all style elements
		while (attributes.getIndex(ATTR_STYLE) >= 0) {
			attributes.removeAttribute(attributes.getIndex(ATTR_STYLE));
		}
		
		// Add the style
		if (styleString.length() > 0) {
			addAttribute(ATTR_STYLE, styleString);
		}
		
		return attributes;
	}
	
	/**
	 * Checks only the attribute list, so a style entry such as font-size is not found by name
	 * because it lives inside the style attribute.
	 */
	public boolean hasAttribute(String attrName) {
		return attributes.getIndex(attrName) >= 0;
	}

	/**
	 * Removing the first entry of that name before appending (with an empty namespace URI and
	 * type) makes a repeated set replace the value instead of duplicating it.
	 */
	private void addAttribute(String attrName, String attrValue) {
		int index = attributes.getIndex(attrName);
		if (index > -1) {
			attributes.removeAttribute(index);
		}
		attributes.addAttribute("", attrName, attrName, "", attrValue);
	}
	
	/**
	 * The parser is passed straight to putAll, so each parsed entry overwrites a same-named entry
	 * in both sets.
	 */
	private void parseStyleStringIntoProps (String styleStr) {
		if (styleStr != null) {
			CssStyleParser parser = new CssStyleParser(styleStr);
			expandedProperties.putAll(parser);
			cssStyleProperties.putAll(parser);
		}
	}
	
	private void parseStyleStringIntoNameAndProps(String fullStyleString) {
	}

	/**
	 * The CSS set is left untouched, so these values never appear in the generated style string.
	 */
	private void unpackAllAttributesExceptStyleIntoProps(Attributes attrs) {
		for (int i=0; i<attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(ATTR_STYLE)) continue;
			expandedProperties.put( attrs.getQName(i), attrs.getValue(i) );
		}
	}

	public void setBorder(int widthLeft, String colorLeft, int widthRight, String colorright,
			int widthTop, String colorTop, int widthBottom, String colorBottom) {
	}

	/**
	 * An unknown side changes nothing.
	 */
	public void setBorder(int side, int borderWidth, String borderColor) {
		setBorderWidth(side, borderWidth);
		setBorderColor(side, borderColor);
		setBorderStyle(side, ReportAttributes.BORDER_SOLID);
	}
	
	/**
	 * Width is always copied, so this throws NumberFormatException when the source has no plain
	 * integer width on that side. Color and style are copied only when present, and the style may
	 * come from the source's general border-style through the getBorderStyle fallback.
	 */
	public void copyBorder(int side, ReportAttributes sourceAttributes) {
		setBorderWidth(side, sourceAttributes.getBorderWidth(side));
		String borderColor = sourceAttributes.getBorderColor(side);
		if (borderColor != null) {
			setBorderColor(side, borderColor);
		}
		String borderStyle = sourceAttributes.getBorderStyle(side);
		if (borderStyle != null) {
			setBorderStyle(side, borderStyle);
		}
	}

	/**
	 * If one side fails, the sides copied before it keep their new values.
	 */
	public void copyBorder(ReportAttributes sourceAttributes) {
		copyBorder(ReportAttributes.CELL_LEFT, sourceAttributes);
		copyBorder(ReportAttributes.CELL_TOP, sourceAttributes);
		copyBorder(ReportAttributes.CELL_RIGHT, sourceAttributes);
		copyBorder(ReportAttributes.CELL_BOTTOM, sourceAttributes);
	}

}
