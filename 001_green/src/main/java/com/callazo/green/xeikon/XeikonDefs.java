package com.callazo.green.xeikon;

import java.io.InputStream;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Definitions of the graphic object types and of the microblock keyword layouts, read once from
 * the resource xeikondefs.xml beside this class.
 * <p/>
 * Objects are found by their picture number (binary side) or their picture name (XML side).
 * Microblocks are found by file type and symbol name; symbol names are matched in lower case.
 */
public class XeikonDefs
{
    private static final String DEFS_RESOURCE = "xeikondefs.xml";

    private static Map objectDefsByNumber;
    private static Map objectDefsByName;
    private static Map interopMbDefs;
    private static Map webctrlMbDefs;
    private static String loadError;

    /**
     * A load failure is not thrown from class initialisation. Its message is kept in loadError,
     * and every lookup then throws it through ensureLoaded.
     */
    static
    {
        // The maps exist even when loading fails part way. They may then hold some definitions,
        // but lookups are refused.
        objectDefsByNumber = new HashMap();
        objectDefsByName = new HashMap();
        interopMbDefs = new HashMap();
        webctrlMbDefs = new HashMap();
        try
        {
            // The resource is resolved relative to this class's package.
            InputStream input = XeikonDefs.class.getResourceAsStream(DEFS_RESOURCE);
            if (input == null)
                throw new JDOMException("can't find " + DEFS_RESOURCE);
            Document document = JDOMHelper.loadXML(input);
            input.close();
            load(document.getRootElement());
        }
        catch (Exception e)
        {
            loadError = "can't load definitions " + DEFS_RESOURCE + ": " + e.getMessage();
        }
    }

    private static void load(Element root) throws XeikonException
    {
        ListIterator objects = root.getChild("ObjectDefs").getChildren("ObjectDef").listIterator();
        while (objects.hasNext())
        {
            ObjectDef objectDef = new ObjectDef((Element)objects.next());
            // A number or name repeated in the file replaces the earlier definition.
            objectDefsByNumber.put(new Integer(objectDef.number), objectDef);
            objectDefsByName.put(objectDef.name, objectDef);
        }

        ListIterator groups = root.getChildren("MicroblockDefs").listIterator();
        while (groups.hasNext())
        {
            Element group = (Element)groups.next();
            // Only fileType "InterOp" selects the InterOp map; any other or missing fileType goes
            // to the WebCtrl map.
            Map mbDefs = "InterOp".equals(group.getAttributeValue("fileType")) ? interopMbDefs : webctrlMbDefs;
            ListIterator microblocks = group.getChildren("MicroblockDef").listIterator();
            while (microblocks.hasNext())
            {
                Element microblockEl = (Element)microblocks.next();
                // Names are stored in lower case and findMbDef lowercases its query, so "M$ADD"
                // finds "m$add". A missing name attribute throws here and is recorded as
                // loadError.
                mbDefs.put(microblockEl.getAttributeValue("name").toLowerCase(), new MicroblockDef(microblockEl));
            }
        }
    }

    /**
     * loadError is set only during class initialisation and never cleared, so after a failed load
     * every lookup fails while this class stays loaded.
     */
    private static void ensureLoaded() throws XeikonException
    {
        if (loadError != null)
            throw new XeikonException(loadError);
    }

    /**
     * @param picNo the object type number as stored in the binary file
     * @return the definition of that object type
     * @throws XeikonException if the number is not defined
     */
    public static ObjectDef findObjectDef(int picNo) throws XeikonException
    {
        ensureLoaded();
        ObjectDef objectDef = (ObjectDef)objectDefsByNumber.get(new Integer(picNo));
        if (objectDef == null)
            throw new XeikonException("Unknown object type number: " + picNo);
        return objectDef;
    }

    /**
     * @param picName the object type name as used for the XML element
     * @return the definition of that object type
     * @throws XeikonException if the name is not defined
     */
    public static ObjectDef findObjectDef(String picName) throws XeikonException
    {
        ensureLoaded();
        // The picture name is matched exactly, including case, unlike microblock names.
        ObjectDef objectDef = (ObjectDef)objectDefsByName.get(picName);
        if (objectDef == null)
            throw new XeikonException("Unknown object type: " + picName);
        return objectDef;
    }

    /**
     * @param fileType Xeikon.FILETYPE_INTEROP or Xeikon.FILETYPE_WEBCTRL
     * @param symbolName the microblock symbol name (for example m$add)
     * @return the keyword layout of that microblock
     * @throws XeikonException if the microblock is not defined for that file type
     */
    public static MicroblockDef findMbDef(int fileType, String symbolName) throws XeikonException
    {
        ensureLoaded();
        Map mbDefs;
        // Any fileType other than the two constants is rejected before the symbol is looked up.
        if (fileType == Xeikon.FILETYPE_INTEROP)
            mbDefs = interopMbDefs;
        else if (fileType == Xeikon.FILETYPE_WEBCTRL)
            mbDefs = webctrlMbDefs;
        else
            throw new XeikonException("internal error: fileType is not set correctly");

        MicroblockDef mbDef = (MicroblockDef)mbDefs.get(symbolName.toLowerCase());
        if (mbDef == null)
            throw new XeikonException("Unknown microblock: " + symbolName);
        return mbDef;
    }
}
