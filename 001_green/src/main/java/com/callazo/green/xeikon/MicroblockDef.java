/*
 * Builds a microblock definition from a JDOM element: reads the size attribute, keeps a KeywordDef
 * for each KeywordDef child whose name attribute is not empty, and parses the Defaults text into a
 * byte array.
 */
package com.callazo.green.xeikon;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class MicroblockDef
{
    public int size;
    public List keywordDefs;
    private byte[] defaultValues;


    public MicroblockDef(Element microblockEl) throws XeikonException
    {
        int memSize = Integer.parseInt(microblockEl.getAttributeValue("size"));

        // The public size is 7 less than the attribute, while defaultValues keeps all memSize
        // bytes, so a size of 20 gives size 13 and 20 default bytes.
        size= memSize - 7;

        keywordDefs = new ArrayList();

        ListIterator keylocs= microblockEl.getChildren("KeywordDef").listIterator();

        while (keylocs.hasNext())
        {
            Element keywordLocEl= (Element) keylocs.next();
            if (0 == keywordLocEl.getAttributeValue("name").length()) continue;
            keywordDefs.add(new KeywordDef(keywordLocEl));
        }

        defaultValues= new byte[memSize];
        // With three characters read per byte, memSize 20 needs at least 59 characters of Defaults
        // text.
        String defaults= microblockEl.getChild("Defaults").getText();

        // defaults are two hex digits per byte, each followed by a separator character
        for (int i=0; i<memSize; i++)
            defaultValues[i]=(byte)Integer.parseInt(defaults.substring(i*3,i*3+2),16);
    }

    public byte[] getDefaultValues()
    {
        return defaultValues;
    }

}
