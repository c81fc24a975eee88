package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * The <code>FontFamilyHandler</code> extracts only the first family name, stripping any surrounding quotes,
 * and sets it as the <code>font-family</code> attribute of the output style.
 */
class FontFamilyHandler implements CSSPropertyHandler
{
    public void handle( Element cjvStyle, String propertyValue )
    {
        // Only the text before the first comma is used, so fallback families are dropped.
        StringTokenizer familyTokenizer = new StringTokenizer( propertyValue, "," );
        
        // An empty value or one made only of commas sets no attribute at all.
        if ( familyTokenizer.countTokens() > 0 )
        {
            String cjvFontFamily = familyTokenizer.nextToken().trim();
            
            // Quotes are stripped independently at each end, so a mismatched or one-sided quote is
            // still removed.
            if ( cjvFontFamily.startsWith("\"") || cjvFontFamily.startsWith("'") )
            {
                cjvFontFamily = cjvFontFamily.substring(1);
            }
            
            if ( cjvFontFamily.endsWith("\"") || cjvFontFamily.endsWith("'") )
            {
                cjvFontFamily = cjvFontFamily.substring( 0, cjvFontFamily.length() - 1 );
            }
            
            cjvStyle.setAttribute( "font-family", cjvFontFamily );
        }
    }
}
