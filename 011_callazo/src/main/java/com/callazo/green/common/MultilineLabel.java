package com.callazo.green.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * <B>Multiline JLabel Class</B><P>
 * This class takes a base JLabel and sets it to act as a multilinelabel.<P>
 * It does this by adding the appropriate html tags to cause handle
 * line breaks and preserve the resultant display. There are a variety
 * of getHTMLFormattedString() functions in this class that can be used
 * on any string to set that string to be display "multiline-like" when
 * placed in any JLabel.<P>
 * <p/>
 * As Multiline label properly displays new lines and tabs it is recommened that all
 * JLabels that might have more than one line be set to be MultilineLabels as problems can
 * arise on the UI.<P>
 */
public class MultilineLabel extends JLabel
{
	private String origText;
	
	/**
	 * creates a new MultilineLabel with "";
	 */
	public MultilineLabel()
	{
		super();
	}
	
	/**
	 * creates a new MultilineLabel with the parameter aString as the text.
	 * @param aString
	 */
	public MultilineLabel(String aString)
	{
		this(aString, false);
	}

	public MultilineLabel(String aString, boolean isCenterAligned)
	{
		super();

		setCenterAligned(isCenterAligned);
		setText(aString);
	}
	
	public static String getHTMLFormattedString(String aString, Font aFont, boolean isBold, boolean isBlackText) 
	{
		return getHTMLFormattedString(aString, aFont, isBold, isBlackText, false);
	}


	//Takes a string and does the appropriate HTML tagging to display the string using a
	// a JLabel the same way it would be produced in the MultilineLabel
	public static String getHTMLFormattedString(String aString, Font aFont, boolean isBold, boolean isBlackText, boolean isCentered) 
	{
		String taggedText = "";
		String beginHTMLTag = "<HTML>";
		String closeHTMLTag = "</HTML>";

		// Newlines become HTML breaks because a JLabel shows HTML text on several lines.
		aString = aString.replaceAll("\n", "<BR>");
		// A tab becomes five spaces, the last being an ordinary one so that the line can still
		// wrap there. The text is not HTML-escaped, so '<' or '&' in it is read as markup.
		aString = aString.replaceAll("\t", "&nbsp&nbsp&nbsp&nbsp&nbsp ");

		// The label's font is written into a CSS rule, because HTML rendering otherwise uses its
		// own default font.
		int fontSize = aFont.getSize();
		String fontName = aFont.getFontName();
		String textColor = (isBlackText) ? "; color: black" : "";
		String fontBold = (isBold) ? "bold" : "";

		String beginStyleTag = "<DIV STYLE=\"font: "+fontBold+" "+fontSize+"pt "+fontName+textColor+((isCentered) ? "; text-align:center" : "")+"\">";
		String endStyleTag = "</DIV>";
		
		taggedText = beginHTMLTag + beginStyleTag + aString + endStyleTag + closeHTMLTag;
		
		return taggedText;
	}

	public static String getHTMLFormattedString(String aString, Font aFont, boolean isBold, Color aColor) 
	{
		return getHTMLFormattedString(aString, aFont, isBold, aColor, false);
	}

	//Takes a string and does the appropriate HTML tagging to display the string using a
	// a JLabel the same way it would be produced in the MultilineLabel
	public static String getHTMLFormattedString(String aString, Font aFont, boolean isBold, Color aColor, boolean isCentered) 
	{
		// A null color falls back to the look-and-feel label foreground, so a color is always
		// emitted.
		if (aColor == null)
			aColor = UIManager.getColor("Label.foreground");
		
		String taggedText = "";
		String beginHTMLTag = "<HTML>";
		String closeHTMLTag = "</HTML>";
		
		aString = aString.replaceAll("\n", "<BR>");
		aString = aString.replaceAll("\t", "&nbsp&nbsp&nbsp&nbsp&nbsp ");
		
		int fontSize = aFont.getSize();
		String fontName = aFont.getFontName();
		String textColor = "; color: rgb( "+aColor.getRed()+","+aColor.getGreen()+","+aColor.getBlue()+" )";
		String fontBold = (isBold) ? "bold" : "";
		
		String beginStyleTag = "<DIV STYLE=\"font: "+fontBold+" "+fontSize+"pt "+fontName+textColor+((isCentered) ? "; text-align:center" : "")+"\">";
		String endStyleTag = "</DIV>";
		
		taggedText = beginHTMLTag + beginStyleTag + aString + endStyleTag + closeHTMLTag;
		
		return taggedText;
	}
	
	//sets the text, optionally switching the foreground to black first.
	public void setText(String aText, boolean useBlackText) 
	{
		if (useBlackText)
			setForeground(Color.black);

		setText(aText);
	}

	/** 
	 * Sets the new text preserving any line breaks and setting the resultant
	 * string to be viewed properly using a normal JLabel
	 * @param aText
	 */
	//call the super class setText using the correct HTML tags.
	@Override
	public void setText(String aText)
	{
		// Null is stored as an empty string, so origText is never null once setText has run.
		if (aText == null)
			aText = "";
		
		// The unformatted text is kept so it can be rebuilt whenever the font, color or alignment
		// changes.
		origText = aText;

		Font font = getFont();
		if (font == null)
			font = UIManager.getFont("Label.font");

		// call the super class method
		String taggedText = getHTMLFormattedString(aText, font, font.isBold(), getForeground(), isCenterAligned);
		super.setText(taggedText);
	}
	
	@Override
	public void setForeground(Color fg)
	{
		Color oldFg = getForeground();
		super.setForeground(fg);
		
		// re-render the text only when the color actually changed
		if ((origText != null) && ((oldFg == null) ? (fg != null) : !oldFg.equals(fg)))
			setText(origText);
	}
	
	@Override
	public void setFont(Font f)
	{
		super.setFont(f);
		// Rebuilds the text using the new font; a null origText is formatted as an empty string.
		setText(origText);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The color is changed explicitly because the HTML carries its own color, which would
		// otherwise hide the disabled look.
		setForeground(UIManager.getColor((enabled ? "Label.foreground" : "Label.disabledForeground")));
	}
	
	/**
	 * 
	 * @return the original text set.
	 */
	public String getOrigText()
	{
		return origText;
	}

	private boolean isCenterAligned = false;
	private static final String CENTER_ALIGN_STYLE_TAG = "; text-align:center";


	/**
	 * Takes effect only at the next setText, font change or color change.
	 */
	public void setCenterAligned(boolean isCenterAligned)
	{
		this.isCenterAligned = isCenterAligned;
	}
}
