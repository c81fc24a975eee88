/*
 * Turns stylesheet text into Style and MultipartStyle objects and into property maps.
 * retrieveDisplayStyles reads a file whole, drops the first "@media print" block and unwraps the
 * first "@media screen" block. handleRules then strips comments, splits the text into selector and
 * body pairs, and passes each pair to storeRule. storeRule files control selectors as parts of a
 * MultipartStyle keyed by selector base, and other selectors as Style objects, starting from
 * baseStorage entries when given. The public static methods delegate to one private instance that
 * holds no fields.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StyleUtilities
{
	/**
	 * Slot positions in the two-element array returned by findBorderValues.
	 */
	public static final int BORDER_WIDTH_INDEX = 0;
	public static final int BORDER_COLOR_INDEX = 1;
	/**
	 * Used when a shown border has no color; built as "#" followed by Color.White.getRGB().
	 */
	public static final String BORDER_DEFAULT_COLOR = new StringBuffer("#").append(Color.White.getRGB()).toString();
	/**
	 * Written into both result slots when border properties exist but none is shown, or the widest
	 * width is 0.
	 */
	public static final String BORDER_REMOVE = "remove";
	
	/**
	 * A selector containing any of these anywhere is a control rule; they are lowercase because
	 * handleRules lowercases selectors before matching.
	 */
	static final String[] WIDGETPARTS = {"-WidgetTextInput".toLowerCase(), "-WidgetTextDisplay".toLowerCase(), 
		"-WidgetLightDropList".toLowerCase(), "-WidgetImageButton".toLowerCase(), "-WidgetTextButton".toLowerCase(), 
		"-WidgetDropList".toLowerCase(), "-WidgetTextToggle".toLowerCase(), "-WidgetBitStr".toLowerCase(), 
		"-WidgetTextArea".toLowerCase(), "-WidgetDisplayTable".toLowerCase()};
	/**
	 * A selector starting with any of these is a control rule; the constants below pick entries by
	 * position, so reordering this array changes them.
	 */
	static final String[] CONTROLSTARTS = {".ControlCharStr-".toLowerCase(), ".ControlNumberEdit-".toLowerCase(), 
		".ControlOctetStr-".toLowerCase(), ".ControlImageButton-".toLowerCase(), ".ControlTextButton-".toLowerCase(), 
		".ControlDropList-".toLowerCase(), ".ControlLightDropList-".toLowerCase(), ".ControlDateInput-".toLowerCase(), 
		".ControlTimeInput-".toLowerCase(), ".ControlMinSecInput-".toLowerCase(), ".ControlBacnetOID-".toLowerCase(), 
		".ControlBitStr-".toLowerCase(), ".ControlSlider-".toLowerCase(), ".ControlSetPoint-".toLowerCase(), 
		".ControlTextArea-".toLowerCase(), ".ControlTable-".toLowerCase(), ".ControlColorPicker-".toLowerCase(), 
		".ControlWeekNDay-".toLowerCase(), ".ControlTextToggle-".toLowerCase(), ".WidgetDisplayTable-".toLowerCase(),
		".WidgetBandsBar-".toLowerCase(), ".WidgetDisplayBar-".toLowerCase(), ".WidgetDisplayScheduleDate-".toLowerCase(), 
		".WidgetDisplaySchedule-".toLowerCase(), ".ControlSetPointVert-".toLowerCase(), ".ControlSetPointEff-".toLowerCase(), 
		".WidgetTextArea-".toLowerCase()};
	static final String CHARSTR = CONTROLSTARTS[0];
	static final String NUMBER = CONTROLSTARTS[1];
	static final String OCTETSTR = CONTROLSTARTS[2];
	static final String IMAGE_BUTTON = CONTROLSTARTS[3];
	static final String TEXT_BUTTON = CONTROLSTARTS[4];
	static final String DROPLIST = CONTROLSTARTS[6];
	static final String DATE = CONTROLSTARTS[7];
	static final String TIME = CONTROLSTARTS[8];
	static final String DURATION = CONTROLSTARTS[9];
	static final String BACNETOID = CONTROLSTARTS[10];
	static final String BITSTR = CONTROLSTARTS[11];
	static final String SLIDER = CONTROLSTARTS[12];
	static final String SETPOINT = CONTROLSTARTS[13];
	static final String TEXTAREA = CONTROLSTARTS[14];
	static final String TABLE = CONTROLSTARTS[15];
	static final String COLORPICKER = CONTROLSTARTS[16];
	static final String WEEKNDAY = CONTROLSTARTS[17];
	static final String TEXTTOGGLE = CONTROLSTARTS[18];
	
	static final String IMAGEAREALABEL = ".WidgetImageAreaLabel-".toLowerCase();
	
	private static final StyleUtilities instance = new StyleUtilities();
	
	private StyleUtilities()
	{
		
	}
	
	public static Map parsePropertyString(String propertyString)
	{
		return instance.makeStylePropertyMap(propertyString);
	}
	
	public static int convertUnits(String units)
	{
		return convertUnits(units, null);
	}
	
	public static int convertUnits(String units, String parentValue)
	{
		return instance.unitSizeConversion(units, parentValue);
	}
	
	public static String removeComments(String style)
	{
		return instance.stripComments(style);
	}
	
	public static String findColorValue(String propertyValue)
	{
		return instance.determineColorValue(propertyValue);
	}
	
	public static String[] findBorderValues(String style)
	{
		return instance.determineBorderInformation(style);
	}
	
	static StringBuffer extractDisplayStyles(File input)
	{
		return instance.retrieveDisplayStyles(input);
	}
	
	static void storeRules(String input, Map ruleStorage, Map baseStorage)
	{
		instance.handleRules(input, ruleStorage, baseStorage);
	}

	private Map makeStylePropertyMap(String propertyString)
	{
	    // Null gives an empty map here, since stripComments would throw on null.
	    if(propertyString==null) return new HashMap();

		propertyString = stripComments(propertyString);
		StringTokenizer tokenizer = new StringTokenizer(propertyString, ";");
		
		// Capacity covers the token count plus two at the default 0.75 load factor, e.g. 4 tokens
		// gives ceil(4*6/3) = 8.
		HashMap results = new HashMap( (int) Math.ceil(4.0*(tokenizer.countTokens()+2)/3.0) );
		while(tokenizer.hasMoreTokens())
		{
			// Declarations with no colon or with several are dropped, e.g. "a:b:c" splits into 3
			// parts; a repeated name keeps its last value.
			String[] propertyKeyValue = tokenizer.nextToken().split(":");
			
			if(propertyKeyValue.length != 2){
			    continue;
			}
			results.put(propertyKeyValue[0].trim(), propertyKeyValue[1].trim());
		}

		return results;

	}
	
	private String stripComments(String style)
	{
		int firstCommentBeginIndex = style.indexOf("/*");
		if(firstCommentBeginIndex == -1)
		{
			return style;
		}
		else 
		{
			StringBuffer resultingStyle = new StringBuffer(style.substring(0, firstCommentBeginIndex));
			int afterFirstCommentCloseIndex = style.indexOf("*/", firstCommentBeginIndex + 2) + 2;
			if(afterFirstCommentCloseIndex < style.length()) resultingStyle.append(stripComments(style.substring(afterFirstCommentCloseIndex)));
		
			return resultingStyle.toString();
		}
	}
	
	private String determineColorValue(String propertyValue)
	{
		if(propertyValue == null)
		{
			throw new NullPointerException("determineColorValue requires non null value");
		}

		// Lowercasing lets Color.lookup match names in any case; the final result is uppercased.
		propertyValue = propertyValue.toLowerCase();
		StringBuffer rgbColorValue = new StringBuffer("#");
	
		if(propertyValue.startsWith("#"))
		{
			// The '#' is dropped before parsing because the buffer already starts with one.
			Color.getRGBFromColorValue(propertyValue.substring(1), rgbColorValue);
		}
		else
		{
			Color color = Color.lookup(propertyValue);
		
			if(color == null)
			{
				// A value that is neither "#"-prefixed nor a known name is still parsed as a raw
				// color value.
				Color.getRGBFromColorValue(propertyValue, rgbColorValue);
			}
			else
			{
				rgbColorValue.append(color.getRGB());
			}
		}
	
		return rgbColorValue.toString().toUpperCase();
	}
	
	/**
	 * Text before the first dash, e.g. ".controlslider-track" gives ".controlslider"; only control
	 * rule names reach here, and each matching marker contains a dash.
	 */
	private String getRuleBase(String ruleName)
	{
		int firstDashIndex = ruleName.indexOf("-");
		return ruleName.substring(0, firstDashIndex).toLowerCase();
	}
	
	/**
	 * Text after the first dash, e.g. ".controlslider-track" gives "track".
	 */
	private String getRuleExtension(String ruleName)
	{
		int firstDashIndex = ruleName.indexOf("-");
		return ruleName.substring(firstDashIndex+1).toLowerCase();
	}
	
	private StringBuffer retrieveDisplayStyles(File styleSheet)
	{
		FileReader reader = null;
		StringBuffer content = new StringBuffer();
		int next;
		try
		{
			reader = new FileReader(styleSheet);
			// Reads one char at a time; an IOException becomes IllegalArgumentException and the
			// reader is closed in finally either way.
			while( ( next = reader.read() ) != - 1 )
			{
				content.append( (char) next);
			}
		}
		catch( IOException ioe )
		{
			throw new IllegalArgumentException( "invalid argument" );		
		}
		finally
		{
			if( reader != null )
			{
				try
				{
					reader.close();
				}
				catch( IOException ignore )
				{
				}
			}		
		}
		
		int mediaStart;
		// The whole first print block, header through matching close brace, is deleted.
		if ((mediaStart = content.indexOf("@media print")) > -1)
		{
			int[] endpoints = findBeginEndPointsForMedia(mediaStart, content);
			content.replace(mediaStart, (endpoints[1]<content.length()-1)?endpoints[1]+1:content.length() , "");
		}
		if ((mediaStart = content.indexOf("@media screen")) > -1)
		{
			int[] endpoints = findBeginEndPointsForMedia(mediaStart, content);
			// The closing brace is removed before the header, so mediaStart and endpoints[0] still
			// point at the right characters for the second replace.
			content.replace(endpoints[1], (endpoints[1]<content.length()-1)?endpoints[1]+1:content.length(), "");
			content.replace(mediaStart, endpoints[0]+1, "");
		}
		return content;
	}
	
	/**
	 * Counts nested braces from the first "{" after start and returns that index and its matching
	 * "}"; unbalanced braces run past the end and charAt throws.
	 */
	private int[] findBeginEndPointsForMedia(int start, StringBuffer content)
	{
		int printOpenBrace = content.indexOf("{", start);
		int matches = 1;
		int index = printOpenBrace;
		while (matches > 0)
		{
			index++;
			if (content.charAt(index) == '{')
			{
				matches++;
			}
			else if (content.charAt(index) == '}')
			{
				matches--;
			}
		}
		
		return new int[] {printOpenBrace, index};
	}
	
	private void handleRules(String input, Map ruleStorage, Map baseStorage)
	{
		String styleContent = removeComments(input);
		// Splitting on "}" leaves "selector { body" pieces; text after the last brace becomes one
		// more piece.
		StringTokenizer braceCloseTokenizer = new StringTokenizer(styleContent, "}");
		
		int lineCount = braceCloseTokenizer.countTokens();
		if(lineCount > 0)
		{
			String[] lines = new String[lineCount];
			int index = 0;
			while(braceCloseTokenizer.hasMoreTokens())
			{
				lines[index] = braceCloseTokenizer.nextToken();
				index++;
			}
		
			for(int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				StringTokenizer braceOpenTokenizer = new StringTokenizer(line, "{");
				// Only pieces with exactly one "{" and a non-empty body are stored, so "a{}" and
				// trailing whitespace are skipped.
				if(braceOpenTokenizer.countTokens() == 2)
				{
					storeRule(braceOpenTokenizer.nextToken().trim().toLowerCase(), braceOpenTokenizer.nextToken(), ruleStorage, baseStorage);
				}
			}
		}
	}
	
	private void storeRule(String ruleName, String propertyString, Map ruleStorage, Map baseStorage)
	{
		Map propertiesMap = parsePropertyString(propertyString);
		// Control rules gather parts under a shared base: an existing entry is reused, else one is
		// built from the baseStorage entry, else a new one; the part is named by the extension.
		if(isControlRule(ruleName))
		{
			String ruleBase = getRuleBase(ruleName);
			String ruleExtension = getRuleExtension(ruleName);
			
			MultipartStyle style;
			if(ruleStorage.containsKey(ruleBase))
			{
				style = (MultipartStyle) ruleStorage.get(ruleBase);
			}
			else if(baseStorage != null && baseStorage.containsKey(ruleBase))
			{
				style = new MultipartStyle((MultipartStyle)baseStorage.get(ruleBase));
				ruleStorage.put(ruleBase, style);
			}
			else
			{
				style = new MultipartStyle(ruleBase);
				ruleStorage.put(ruleBase, style);
			}
			style.addPart(ruleExtension, propertiesMap);
		}
		else
		{
			// "-base" selectors merge into the plain selector, e.g. ".foo-base" into ".foo";
			// "-focus" selectors and those with a colon are not stored.
			if(ruleName.indexOf(":") > -1) return;// Ignore pseudo class rules 
			String alteredRuleName;
			if (ruleName.indexOf("-") > -1)
			{
				if (ruleName.endsWith("-base"))
				{
					alteredRuleName = ruleName.substring(0, ruleName.indexOf("-base"));
				}
				else if (ruleName.endsWith("-focus"))
				{
					return;//ignore focus styles
				}
				else
				{
					alteredRuleName = ruleName;
				}
			}
			else
			{
				alteredRuleName = ruleName;
			}
			// Later rules for the same selector add to the stored property map, with later values
			// replacing earlier ones.
			if(ruleStorage.containsKey(alteredRuleName))
			{
				Style style = (Style) ruleStorage.get(alteredRuleName);
				style.getOutputPropertyMap().putAll(propertiesMap);
			}
			else if(baseStorage != null && baseStorage.containsKey(alteredRuleName))
			{
				// The first time a selector also found in baseStorage appears, a Style built from
				// the base entry is stored and receives this rule's properties.
				Style baseCopy = new Style((Style)baseStorage.get(alteredRuleName));
				ruleStorage.put(alteredRuleName, baseCopy);
				baseCopy.getOutputPropertyMap().putAll(propertiesMap);
			}
			else
			{
				ruleStorage.put(alteredRuleName, new Style(alteredRuleName, propertiesMap));
			}
		}
	}
	
	private int unitSizeConversion(String unitSizeQty, String parentValue)
	{
		return new Size().unitSizeConversion(unitSizeQty, parentValue);
	}
	
	/**
	 * Substring markers are tested before prefix markers and each loop stops on the first match,
	 * e.g. "#x-widgettextinput" matches by substring and ".controlslider-thumb" by prefix.
	 */
	private boolean isControlRule(String ruleName)
	{
		boolean result = false;
		
		for(int widgetPartIndex = 0; !result && widgetPartIndex < WIDGETPARTS.length; widgetPartIndex++)
		{
			String widgetpart = WIDGETPARTS[widgetPartIndex];
			if(ruleName.indexOf(widgetpart) > -1)
			{
				result = true;
			}
		}
		
		for(int controlStartIndex = 0; !result && controlStartIndex < CONTROLSTARTS.length; controlStartIndex++)
		{
			String controlstart = CONTROLSTARTS[controlStartIndex];
			if(ruleName.startsWith(controlstart))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Only property names starting with "border" count; with none, both slots stay null.
	 */
	private String[] determineBorderInformation(String style)
	{
		String[] result = new String[2];
		Map styleProperties = makeStylePropertyMap(style);
		List borders = new ArrayList();
		Iterator iterator = styleProperties.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String propertyName = (String)entry.getKey();
			if(propertyName.startsWith("border"))
			{
				borders.add(new Border(propertyName, (String)entry.getValue()));
			}
		}
		
		if(!borders.isEmpty())
		{
			int width = 0;
			String color = null;
			boolean isShown = false;
			iterator = borders.iterator();
			// A border shows if any Border reports shown, the width is the largest found, and the
			// color comes from the first non-null one in HashMap iteration order.
			while(iterator.hasNext())
			{
				Border border = (Border)iterator.next();
				isShown |= border.isShown();
				if(width < border.getWidth())
				{
					width = border.getWidth();
				}
				if(color == null)
				{
					color = border.getColor();
				}
			}
			
			// E.g. widths 0 and 2 with one shown border give "2" plus its color, or
			// BORDER_DEFAULT_COLOR if none gave a color.
			isShown &= width > 0;
			result[BORDER_WIDTH_INDEX] = isShown?String.valueOf(width):BORDER_REMOVE;
			result[BORDER_COLOR_INDEX] = isShown?color==null?BORDER_DEFAULT_COLOR:color:BORDER_REMOVE;
		}
		return result;
	}
}
