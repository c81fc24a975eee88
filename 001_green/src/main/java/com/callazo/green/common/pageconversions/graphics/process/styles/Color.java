/*
 * Keeps a fixed table of named colours, each pairing a lower-case name with a six-digit hex RGB
 * string. Every constant registers itself in the INDEX map when the class initializes, which is
 * what lets lookup find a colour by name without regard to case. getRGBFromColorValue is a
 * separate static helper that checks a raw hex value and writes it, padded to six digits, into a
 * caller-supplied buffer. No other instances can be made, because the constructor is private, so
 * the constants below are the whole set.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.HashMap;
import java.util.Map;

class Color
{
    /**
     * Must be declared before the constants: static fields initialize in source order, and each
     * constant's constructor writes into this map, so moving it below them would throw a
     * NullPointerException during class initialization. A capacity of 160 at load factor 0.9 gives
     * a resize threshold of 144, which is above the number of constants declared here, so the map
     * is filled without rehashing.
     */
    private static final Map INDEX = new HashMap( 160, .9f );
    
    public static final Color AliceBlue = new Color( "aliceblue", "F0F8FF" );
    public static final Color AntiqueWhite = new Color( "antiquewhite", "FAEBD7" );
    /**
     * Aqua and Cyan hold the same RGB string under different names, so both keys resolve, to two
     * distinct Color objects with equal values; Fuchsia and Magenta work the same way.
     */
    public static final Color Aqua = new Color( "aqua", "00FFFF" );
    public static final Color AquaMarine = new Color( "aquamarine", "7FFFD4" );
    public static final Color Azure = new Color( "azure", "F0FFFF" );
    public static final Color Beige = new Color( "beige", "F5F5DC" );
    public static final Color Bisque = new Color( "bisque", "FFE4C4" );
    public static final Color Black = new Color( "black", "000000" );
    public static final Color BlanchedAlmond = new Color( "blanchedalmond", "FFEBCD" );
    public static final Color Blue = new Color( "blue", "0000FF" );
    public static final Color BlueViolet = new Color( "blueviolet", "8A2BE2" );
    public static final Color Brown = new Color( "brown", "A52A2A" );
    public static final Color BurlyWood = new Color( "burlywood", "DEB887" );
    public static final Color CadetBlue = new Color( "cadetblue", "5F9EA0" );
    public static final Color Chartreuse = new Color( "chartreuse", "7FFF00" );
    public static final Color Chocolate = new Color( "chocolate", "D2691E" );
    public static final Color Coral = new Color( "coral", "FF7F50" );
    public static final Color CornflowerBlue = new Color( "cornflowerblue", "6495ED" );
    public static final Color Cornsilk = new Color( "cornsilk", "FFF8DC" );
    public static final Color Crimson = new Color( "crimson", "DC143C" );
    public static final Color Cyan = new Color( "cyan", "00FFFF" );
    public static final Color DarkBlue = new Color( "darkblue", "00008B" );
    public static final Color DarkCyan = new Color( "darkcyan", "008B8B" );
    public static final Color DarkGoldenRod = new Color( "darkgoldenrod", "B8860B" );
    public static final Color DarkGray = new Color( "darkgray", "A9A9A9" );
    public static final Color DarkGreen = new Color( "darkgreen", "006400" );
    public static final Color DarkKhaki = new Color( "darkkhaki", "BDB76B" );
    public static final Color DarkMagenta = new Color( "darkmagenta", "8B008B" );
    public static final Color DarkOliveGreen = new Color( "darkolivegreen", "556B2F" );
    /**
     * The field's capitalization has no effect, because the constructor lowercases the name before
     * indexing, so lookup("DarkOrange") finds this entry.
     */
    public static final Color Darkorange = new Color( "darkorange", "FF8C00" );
    public static final Color DarkOrchid = new Color( "darkorchid", "9932CC" );
    public static final Color DarkRed = new Color( "darkred", "8B0000" );
    public static final Color DarkSalmon = new Color( "darksalmon", "E9967A" );
    public static final Color DarkSeaGreen = new Color( "darkseagreen", "8FBC8F" );
    public static final Color DarkSlateBlue = new Color( "darkslateblue", "483D8B" );
    public static final Color DarkSlateGray = new Color( "darkslategray", "2F4F4F" );
    public static final Color DarkTurquoise = new Color( "darkturquoise", "00CED1" );
    public static final Color DarkViolet = new Color( "darkviolet", "9400D3" );
    public static final Color DeepPink = new Color( "deeppink", "FF1493" );
    public static final Color DeepSkyBlue = new Color( "deepskyblue", "00BFFF" );
    public static final Color DimGray = new Color( "dimgray", "696969" );
    public static final Color DodgerBlue = new Color( "dodgerblue", "1E90FF" );
    public static final Color Feldspar = new Color( "feldspar", "D19275" );
    public static final Color FireBrick = new Color( "firebrick", "B22222" );
    public static final Color FloralWhite = new Color( "floralwhite", "FFFAF0" );
    public static final Color ForestGreen = new Color( "forestgreen", "228B22" );
    public static final Color Fuchsia = new Color( "fuchsia", "FF00FF" );
    public static final Color Gainsboro = new Color( "gainsboro", "DCDCDC" );
    public static final Color GhostWhite = new Color( "ghostwhite", "F8F8FF" );
    public static final Color Gold = new Color( "gold", "FFD700" );
    public static final Color GoldenRod = new Color( "goldenrod", "DAA520" );
    public static final Color Gray = new Color( "gray", "808080" );
    public static final Color Green = new Color( "green", "008000" );
    public static final Color GreenYellow = new Color( "greenyellow", "ADFF2F" );
    public static final Color HoneyDew = new Color( "honeydew", "F0FFF0" );
    public static final Color HotPink = new Color( "hotpink", "FF69B4" );
    public static final Color IndianRed = new Color( "indianred", "CD5C5C" );
    public static final Color Indigo = new Color( "indigo", "4B0082" );
    public static final Color Ivory = new Color( "ivory", "FFFFF0" );
    public static final Color Khaki = new Color( "khaki", "F0E68C" );
    public static final Color Lavender = new Color( "lavender", "E6E6FA" );
    public static final Color LavenderBlush = new Color( "lavenderblush", "FFF0F5" );
    public static final Color LawnGreen = new Color( "lawngreen", "7CFC00" );
    public static final Color LemonChiffon = new Color( "lemonchiffon", "FFFACD" );
    public static final Color LightBlue = new Color( "lightblue", "ADD8E6" );
    public static final Color LightCoral = new Color( "lightcoral", "F08080" );
    public static final Color LightCyan = new Color( "lightcyan", "E0FFFF" );
    public static final Color LightGoldenRodYellow = new Color( "lightgoldenrodyellow", "FAFAD2" );
    /**
     * Only the spelling given here is indexed, so lookup("lightgray") returns null while
     * lookup("lightgrey") finds this colour.
     */
    public static final Color LightGrey = new Color( "lightgrey", "D3D3D3" );
    public static final Color LightGreen = new Color( "lightgreen", "90EE90" );    
    public static final Color LightPink = new Color( "lightpink", "FFB6C1" );
    public static final Color LightSalmon = new Color( "lightsalmon", "FFA07A" );
    public static final Color LightSeaGreen = new Color( "lightseagreen", "20B2AA" );
    public static final Color LightSkyBlue = new Color( "lightskyblue", "87CEFA" );
    public static final Color LightSlateBlue = new Color( "lightslateblue", "8470FF" );
    public static final Color LightSlateGray = new Color( "lightslategray", "778899" );
    public static final Color LightSteelBlue = new Color( "lightsteelblue", "B0C4DE" );
    public static final Color LightYellow = new Color( "lightyellow", "FFFFE0" );
    public static final Color Lime = new Color( "lime", "00FF00" );
    public static final Color LimeGreen = new Color( "limegreen", "32CD32" );
    public static final Color Linen = new Color( "linen", "FAF0E6" );
    public static final Color Magenta = new Color( "magenta", "FF00FF" );
    public static final Color Maroon = new Color( "maroon", "800000" );
    public static final Color MediumAquaMarine = new Color( "mediumaquamarine", "66CDAA" );
    public static final Color MediumBlue = new Color( "mediumblue", "0000CD" );
    public static final Color MediumOrchid = new Color( "mediumorchid", "BA55D3" );
    public static final Color MediumPurple = new Color( "mediumpurple", "9370D8" );
    public static final Color MediumSeaGreen = new Color( "mediumseagreen", "3CB371" );
    public static final Color MediumSlateBlue = new Color( "mediumslateblue", "7B68EE" );
    public static final Color MediumSpringGreen = new Color( "mediumspringgreen", "00FA9A" );
    public static final Color MediumTurquoise = new Color( "mediumturquoise", "48D1CC" );
    public static final Color MediumVioletRed = new Color( "mediumvioletred", "C71585" );
    public static final Color MidnightBlue = new Color( "midnightblue", "191970" );
    public static final Color MintCream = new Color( "mintcream", "F5FFFA" );
    public static final Color MistyRose = new Color( "mistyrose", "FFE4E1" );
    public static final Color Moccasin = new Color( "moccasin", "FFE4B5" );
    public static final Color NavajoWhite = new Color( "navajowhite", "FFDEAD" );
    public static final Color Navy = new Color( "navy", "000080" );
    public static final Color OldLace = new Color( "oldlace", "FDF5E6" );
    public static final Color Olive = new Color( "olive", "808000" );
    public static final Color OliveDrab = new Color( "olivedrab", "6B8E23" );
    public static final Color Orange = new Color( "orange", "FFA500" );
    public static final Color OrangeRed = new Color( "orangered", "FF4500" );
    public static final Color Orchid = new Color( "orchid", "DA70D6" );
    public static final Color PaleGoldenRod = new Color( "palegoldenrod", "EEE8AA" );
    public static final Color PaleGreen = new Color( "palegreen", "98FB98" );
    public static final Color PaleTurquoise = new Color( "paleturquoise", "AFEEEE" );
    public static final Color PaleVioletRed = new Color( "palevioletred", "D87093" );
    public static final Color PapayaWhip = new Color( "papayawhip", "FFEFD5" );
    public static final Color PeachPuff = new Color( "peachpuff", "FFDAB9" );
    public static final Color Peru = new Color( "peru", "CD853F" );
    public static final Color Pink = new Color( "pink", "FFC0CB" );
    public static final Color Plum = new Color( "plum", "DDA0DD" );
    public static final Color PowderBlue = new Color( "powderblue", "B0E0E6" );
    public static final Color Purple = new Color( "purple", "800080" );
    public static final Color Red = new Color( "red", "FF0000" );
    public static final Color RosyBrown = new Color( "rosybrown", "BC8F8F" );
    public static final Color RoyalBlue = new Color( "royalblue", "4169E1" );
    public static final Color SaddleBrown = new Color( "saddlebrown", "8B4513" );
    public static final Color Salmon = new Color( "salmon", "FA8072" );
    public static final Color SandyBrown = new Color( "sandybrown", "F4A460" );
    public static final Color SeaGreen = new Color( "seagreen", "2E8B57" );
    public static final Color SeaShell = new Color( "seashell", "FFF5EE" );
    public static final Color Sienna = new Color( "sienna", "A0522D" );
    public static final Color Silver = new Color( "silver", "C0C0C0" );
    public static final Color SkyBlue = new Color( "skyblue", "87CEEB" );
    public static final Color SlateBlue = new Color( "slateblue", "6A5ACD" );
    public static final Color SlateGray = new Color( "slategray", "708090" );
    public static final Color Snow = new Color( "snow", "FFFAFA" );
    public static final Color SpringGreen = new Color( "springgreen", "00FF7F" );
    public static final Color SteelBlue = new Color( "steelblue", "4682B4" );
    public static final Color Tan = new Color( "tan", "D2B48C" );
    public static final Color Teal = new Color( "teal", "008080" );
    public static final Color Thistle = new Color( "thistle", "D8BFD8" );
    public static final Color Tomato = new Color( "tomato", "FF6347" );
    public static final Color Turquoise = new Color( "turquoise", "40E0D0" );
    public static final Color Violet = new Color( "violet", "EE82EE" );
    public static final Color VioletRed = new Color( "violetred", "D02090" );
    public static final Color Wheat = new Color( "wheat", "F5DEB3" );
    public static final Color White = new Color( "white", "FFFFFF" );
    public static final Color WhiteSmoke = new Color( "whitesmoke", "F5F5F5" );
    public static final Color Yellow = new Color( "yellow", "FFFF00" );
    public static final Color YellowGreen = new Color( "yellowgreen", "9ACD32" );

    /**
     * Always lower case, because the constructor lowercases it before storing it or using it as
     * the INDEX key.
     */
    private final String name;
    /**
     * Kept exactly as written in the table, so getRGB returns these upper-case hex digits
     * unchanged.
     */
    private final String value;
    
    private Color( String name, String value )
    {
        this.name = name.toLowerCase();
        this.value = value;
        
        // Registration happens as a side effect of construction; if two constants shared a name,
        // the later one would replace the earlier in INDEX.
        INDEX.put( this.name, this );
    }
    
    /**
     * Lowercases the argument to match the stored keys, so "Red", "RED" and "red" all find the
     * same constant. An unknown name returns null, and a null name throws from toLowerCase.
     */
    public static Color lookup( String name )
    {
        return ( (Color)INDEX.get( name.toLowerCase() ) );
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public String getRGB()
    {
        return this.value;
    }
    
    public String toString()
    {
        // For example, the Red constant prints as "Color [ 'red' ]:FF0000".
        return new StringBuffer( "Color [ '" ).append( name ).append( "' ]:" ).append( value ).toString();
    }
    
    /**
     * Appends a six-character form of colorValue to rgbValue, adding leading zeros when it is
     * shorter; for example "abc" appends "000" and then "abc", giving "000abc". The buffer is
     * appended to, not cleared, so the caller controls what comes before.
     */
    static void getRGBFromColorValue( String colorValue, StringBuffer rgbValue )
    {
        int length = colorValue.length();
        
        // More than six characters is rejected before anything is written to the buffer.
        if ( length > 6 )
        {
            throw new IllegalArgumentException( new StringBuffer( "Color value " ).append( colorValue ).append( " is too long." ).toString() );
        }
        else if ( length < 6 )
        {
            // The padding is written before any character is checked, so if a bad character is
            // found later, the buffer already holds the zeros and any digits accepted so far.
            for ( int i = 0; i < (6 - length); i++ )
            {
                rgbValue.append( "0" );
            }
        }
        
        for ( int j = 0; j < colorValue.length(); j++ )
        {
            char nextChar = colorValue.charAt(j);
            
            // Only digits and lower-case a to f pass, so an upper-case hex letter such as 'A', or
            // a leading '#', throws. An empty string passes this loop untouched and yields
            // "000000".
            if ( (nextChar >= 'a' && nextChar <= 'f') || (nextChar >= '0' && nextChar <= '9') )
            {
                rgbValue.append( nextChar );
            }
            else
            {
                throw new IllegalArgumentException( new StringBuffer( "Color value " ).append( colorValue ).append( " contains unknown character " ).append( nextChar ).toString() );
            }
        }
    }
}
