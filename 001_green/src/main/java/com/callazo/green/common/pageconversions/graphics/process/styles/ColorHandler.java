package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.Element;

/**
 * The <code>ColorHandler</code> converts a CSS2 <code>color</code> style property value and sets the result
 * as the <code>color</code> attribute of the output style.
 */
class ColorHandler implements CSSPropertyHandler
{
    public void handle( Element cjvStyle, String propertyValue )
    {
        // Any exception from color resolution propagates and leaves the attribute unset.
        String cjvColor = StyleUtilities.findColorValue( propertyValue );
        
        cjvStyle.setAttribute( "color", cjvColor );
    }
}
