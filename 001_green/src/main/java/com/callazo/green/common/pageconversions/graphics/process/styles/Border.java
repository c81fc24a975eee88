/*
 * Turns one CSS border property into a width, a colour and a shown flag, picking the parse rule
 * from the property name's suffix. The constructor runs the parse once, and the getters then only
 * read the results. Named widths map to fixed numbers, and other widths go through
 * StyleUtilities.convertUnits. Colours go through StyleUtilities.findColorValue, and any token it
 * rejects with a RuntimeException is skipped or defaulted.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

class Border
{
    /**
     * The full property name, such as a "-width" or "-color" variant or the bare shorthand; its
     * suffix selects the branch in parseStyleValue.
     */
    private String type;
    /**
     * Stays 0 unless a width is parsed, and the shorthand branch resets it to 0 on a token it does
     * not expect.
     */
    private int width;
    /**
     * Stays null unless a colour token is parsed.
     */
    private String color;
    /**
     * Starts true and is only ever turned off, by the collapse or spacing types, a style list with
     * no displayed style, or "none" in the shorthand.
     */
    private boolean shown = true;
    
    // These are borderish properties, but their values are not parsed and a border of either type is never shown
    private static final String TYPE_COLLAPSE = "border-collapse";
    private static final String TYPE_SPACING = "border-spacing";
    
    private static final String THIN = "thin";
    private static final String MEDIUM = "medium";
    private static final String THICK =  "thick";
    
    /**
     * Keyword widths, matched case-sensitively: thin is 2, medium is 4 and thick is 6.
     */
    private static final Map NAMED_WIDTHS;
    
    private static final String NONE = "none";
    
    /**
     * Border styles that make a border visible; any other style keyword, such as "none" or
     * "hidden", counts as not shown.
     */
    private static final List DISPLAY_BORDER_STYLES;
    static
    {
        Object[] tempArray = { "dashed", "dotted", "solid", "double", "groove", "ridge", "inset", "outset" };
        DISPLAY_BORDER_STYLES = Collections.unmodifiableList( Arrays.asList(tempArray) );
        
        HashMap tempMap = new HashMap();
        
        tempMap.put( THIN, new Integer(2) );
        tempMap.put( MEDIUM, new Integer(4) );
        tempMap.put( THICK, new Integer(6) );
        
        NAMED_WIDTHS = Collections.unmodifiableMap( tempMap );
    }
    
    /**
     * For collapse and spacing the value string is never read, so it may be null there; for other
     * types a null value throws when it is tokenized.
     */
    public Border( String type, String styleString )
    {
        this.type = type;
        
        if ( TYPE_COLLAPSE.equals(type) || TYPE_SPACING.equals(type) )
        {
            this.shown = false;
        }
        else
        {
            parseStyleValue( styleString );
        }
    }
    
    /**
     * Splits the value on spaces only, so tokens keep any commas or other punctuation.
     */
    private void parseStyleValue(String styleString)
    {
        StringTokenizer tokens = new StringTokenizer( styleString, " ");
        
        if ( type.endsWith("-width" ) )
        {
            // Takes the largest width among the tokens and skips the ones it cannot read; for
            // example "thin thick" gives max(2, 6) = 6, and no readable token gives 0.
            int statedWidth = 0;
            
            while ( tokens.hasMoreTokens() )
            {
                try
                {
                    int currentWidth = this.retrieveWidthComponent( tokens.nextToken() );
    
                    if ( statedWidth < currentWidth )
                    {
                        statedWidth = currentWidth;
                    }
                }
                catch ( RuntimeException re ) {}
            }
    
            this.width = statedWidth;
        }
        else if ( type.endsWith( "-color" ) )
        {
            // Stops at the first token that findColorValue accepts, and leaves the colour null
            // when none is accepted.
            String statedColor = null;
            
            while ( statedColor == null && tokens.hasMoreTokens() )
            {
                try
                {
                    statedColor = StyleUtilities.findColorValue( tokens.nextToken() );
                }
                catch ( RuntimeException re ) {}
            }
            
            this.color = statedColor;
        }
        else if ( type.endsWith( "-style" ) )
        {
            // Any one listed style among the tokens keeps the border shown; for example "none
            // dotted" stays shown.
            boolean isShown = false;
            while ( tokens.hasMoreTokens() )
            {
                isShown |= DISPLAY_BORDER_STYLES.contains( tokens.nextToken() );
            }
            
            if ( !isShown )
            {
                shown = false;
            }
        }
        else
        {
            // Shorthand state machine: state 0 expects a width or a style, state 1 a style, state
            // 2 colours, and -1 means an unexpected token, which ends the loop. For example "thick
            // solid red" sets width 6, moves to state 2 at "solid", then sets the colour from
            // "red".
            int counter = 0;
            
            while ( counter >= 0 && tokens.hasMoreTokens() )
            {
                String part = tokens.nextToken();
                
                switch ( counter )
                {
                    case 0:
                        try
                        {
                            // The width is assigned only when parsing succeeds, so a failed token
                            // leaves the previous width in place.
                            width = this.retrieveWidthComponent( part );
                            counter = 1;
                        }
                        catch ( RuntimeException re )
                        {
                            if ( DISPLAY_BORDER_STYLES.contains( part ) )
                            {
                                counter = 2;
                            }
                            else if ( NONE.equals( part ) )
                            {
                                // "none" hides the border but keeps the state at 0, so a later
                                // width or style token is still read.
                                shown = false;
                            }
                            else
                            {
                                counter = -1;
                            }
                            break;
                        }
                        break;
                    case 1:
                        // A width with no style after it, as in "thick red", ends in -1, which
                        // also throws away the width already read.
                        if ( DISPLAY_BORDER_STYLES.contains( part ) )
                        {
                            counter = 2;
                        }
                        else if ( NONE.equals( part ) )
                        {
                            shown = false;
                        }
                        else
                        {
                            counter = -1;
                        }
                        break;
                    case 2:
                        try
                        {
                            // State 2 never changes, so each later token overwrites the colour,
                            // and an unreadable one falls back to BORDER_DEFAULT_COLOR rather than
                            // ending the parse.
                            color = StyleUtilities.findColorValue( part );
                        }
                        catch ( RuntimeException re )
                        {
                            color = StyleUtilities.BORDER_DEFAULT_COLOR;
                        }
                        break;
                    default:
                        counter = -1;
                }
            }
            // An unexpected token clears the width and colour but leaves the shown flag as it was.
            if ( counter == -1 )
            {
                width = 0;
                color = null;
            }
        }
    }

    /**
     * Keywords are checked first; any exception from convertUnits passes to the caller, where
     * parseStyleValue catches it as a RuntimeException.
     */
    private int retrieveWidthComponent(String part)
    {
        if ( ! NAMED_WIDTHS.containsKey( part ) )
        {
            return StyleUtilities.convertUnits(part);
        }
        
        return ((Integer)NAMED_WIDTHS.get( part ) ).intValue();
    }
    
    public String getType()
    {
        return type;
    }

    public int getWidth()
    {
        return width;
    }

    public String getColor()
    {
        return color;
    }

    public boolean isShown()
    {
        return shown;
    }
}
