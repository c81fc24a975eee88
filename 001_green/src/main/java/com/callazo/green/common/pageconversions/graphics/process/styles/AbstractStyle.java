/*
 * Holds one style's name, a write-once output id that marks the style as used, and a table mapping
 * another style's id to the id of their combined style. Subclasses reach their output properties
 * through getOutputPropertyMap, which doStylesUnusedPartsMatch uses to compare two styles. In that
 * comparison, properties whose names are keys of StylePropertyHandler.cssHandlerMap are left out.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AbstractStyle implements GenericStyle, Serializable
{
    protected final String name;
    private final Map combos;
    /**
     * Stays null until setOutputId succeeds, so a null value means the style has not been used.
     */
    private String outputId;
    
    AbstractStyle( String name )
    {
        this.name = name;
        combos = new HashMap();
    }
    
    public String getName()
    {
        return this.name;
    }

    /**
     * The first valid id wins and later calls are silently ignored, but a null or empty argument
     * always throws, even after an id is set.
     */
    public void setOutputId( String outputId )
    {
        if ( outputId == null )
        {
            throw new NullPointerException( "outputId cannot be null" );
        }
        
        if ( "".equals( outputId ) )
        {
            throw new IllegalArgumentException( "outputId cannot be empty" );
        }
        
        if ( this.outputId == null )
        {
            this.outputId = outputId;
        }
    }

    public boolean isStyleUsed()
    {
        return (outputId != null );
    }

    public String getOutputId()
    {
        return this.outputId;
    }

    /**
     * Each original style id can be paired only once; a second pairing throws instead of replacing
     * the first.
     */
    public void setComboStyle( String origStyleId, String newId )
    {
        if ( combos.containsKey(origStyleId) )
        {
            throw new IllegalArgumentException( "Combo of " + name + " and " + origStyleId + " already exists" );
        }
        
        combos.put( origStyleId, newId );
    }

    public String getComboStyle(String origStyleId)
    {
        return (String)this.combos.get( origStyleId );
    }

    public void compareToBase( GenericStyle style )
    {
        return;
    }
    
    /**
     * Gives true when every property present in both maps and not handled through cssHandlerMap
     * has equal values; properties found only in style are ignored, and an empty map gives true.
     */
    protected boolean doStylesUnusedPartsMatch( AbstractStyle style, AbstractStyle baseStyle )
    {
    	if ( style == null || baseStyle == null )
    	{
    		throw new IllegalArgumentException( "Must use two valid Styles" );
    	}
    	
    	Map currentOutputMap = style.getOutputPropertyMap();
    	Iterator iterator = currentOutputMap.keySet().iterator();
    	
    	while ( iterator.hasNext() )
    	{
    		String propertyName = (String)iterator.next();
    		Map baseOutputMap = baseStyle.getOutputPropertyMap();
    		
    		if ( !(StylePropertyHandler.cssHandlerMap.containsKey( propertyName ) ) && baseOutputMap.containsKey( propertyName ) )
    		{
    			if ( !(currentOutputMap.get( propertyName ).equals( baseOutputMap.get( propertyName ) ) ) )
    			{
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
}
