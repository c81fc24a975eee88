/*
 * Checks a legacy equipment or driver archive for repeated reference names. builtinMain opens the
 * zip file under the system directory and parses its XML entry. It then walks the fixed element
 * path legacy_fb, data, pgrp. For the parameters and status spaces, and for ospace in equipment
 * files only, verifySpace collects elements that share a reference-name. displayList prints those
 * elements with their nested children. Every exit, including missing arguments and errors, returns
 * EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.tools.XmlDataExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class Equipverify
extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.description = "Verifies Integrity for Legacy Equipment files by checking for duplicate mbcodes.";
		info.usage = "equipverify <name>  ............ Opens the specified .equipment and verifies integrity\r\n"+
		             "equipverify <name> d .............. Opens the specified .driver and verifies integrity\r\n";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	@Override
	public int builtinMain()
	{
		try
		{
			// The first argument is the base name without extension; the extension and entry name
			// are added in getStreamOutOfFile.
			String fileName = nextStringArg(null);
			if (fileName==null)
			{
				stderr.println("Must supply an equipment name");
				return CoreProcess.EXEC_OK;
			}
			// Only "d", in any case, selects a driver file; anything else, or nothing, means
			// equipment.
			boolean driver = nextStringArg("").equalsIgnoreCase("d");
            InputStream inStream = null;
            try
            {
                // A missing file, from openFile, and a zip that fails to open both arrive as
                // IOException and are reported the same way.
                inStream = getStreamOutOfFile(fileName,driver);
            }
            catch (IOException e)
            {
                if (driver)
                {
                    stderr.println("Driver File "+fileName+" not found. ");
                }
                else
                {
                    stderr.println("Equipment File "+fileName+" not found. ");
                }
                return CoreProcess.EXEC_OK;
            }
            Document doc = XmlDataExtractor.loadDocument(inStream);

            Element parent = doc.getRootElement();
            // The path starts at the root. findRefChild matches on the reference-name attribute,
            // while findChildByTag matches the element name "pgrp". A missing step throws
            // CJException, which is printed as "Error:".
            Element lfb = findRefChild(parent, "legacy_fb");
            Element data = findRefChild(lfb,"data");
            Element pgrp = findChildByTag(data,"pgrp");
            List parList = verifySpace("parameters",pgrp);
            displayList("Parameters", parList);
            List statList = verifySpace("status",pgrp);
            displayList("Status", statList);
            // The ospace ("Logic") space is checked only for equipment files.
            if (!driver)
            {
				List ospaceList = verifySpace("ospace",pgrp);
				displayList("Logic", ospaceList);
            }
            stdout.println("Done");
		}
		catch (Exception e)
		{
			stderr.println("Error: "+e);
		}

		return CoreProcess.EXEC_OK;
	}

    /**
     * Duplicates are found with a TreeMap keyed by reference-name, where put returns the earlier
     * element stored under the same key. For example, with three children named "A", the list
     * becomes second, first, third, second. Each child must carry a reference-name attribute.
     */
    private List verifySpace(String space, Element parent)
        throws CJException
    {
        Element parentSpace = findRefChild(parent, space);
        List dupList = new ArrayList();
        TreeMap tmap = new TreeMap();
        List children = parentSpace.getChildren();
        for (Iterator iter = children.iterator();
             iter.hasNext();
            )
        {
            Element child = (Element) iter.next();
            Attribute refName = child.getAttribute("reference-name");
            String mbcode = refName.getValue();
            Object result = tmap.put(mbcode, child);
            if (result!=null)
            {
                dupList.add(child);
                dupList.add(result);
            }
        }
        return dupList;
    }

    /**
     * The heading is printed only when duplicates exist, and each entry is shown with one tab of
     * indent.
     */
    private void displayList(String space, List dupList)
    {
        if (dupList.size()>0)
        {
            stdout.println("Duplicates found in "+space+" space");
        }
        for (Iterator iter = dupList.iterator();
             iter.hasNext();
            )
        {
            Element e = (Element) iter.next();
            displayElement(e, "\t");
        }
    }

    private void displayElements(List children, String indent)
    {
        for (Iterator iter = children.iterator();
             iter.hasNext();
            )
        {
            Element child = (Element) iter.next();
            displayElement(child, indent);
        }
    }

    /**
     * A "seq" element prints as an mbcode heading, and its children always print at two tabs,
     * whatever the indent. Other elements print the indent, the reference name, an optional
     * "=value", and a type label derived from the tag. Their children are then shown one tab
     * deeper.
     */
    private void displayElement(Element e, String indent)
    {
        String tag = e.getName();
        String refName = e.getAttribute("reference-name").getValue();
        if (tag.equals("seq"))
        {
            stdout.println("\tmbcode " + refName);
            displayElements(e.getChildren(), "\t\t");
        }
        else
        {
            StringBuffer buf = new StringBuffer();
            buf.append(indent);
            buf.append(refName);
            Attribute value = e.getAttribute("value");
            if (value != null)
            {
                buf.append("=");
                buf.append(value.getValue());
            }
            buf.append("\t");
            try
            {
                short val = NodeType.toNodeType(tag);
                short dataType = DataType.getDataType(val);
                // Two data-type codes get no label, numeric types print ANALOG, and the rest print
                // DIGITAL. A tag NodeType cannot map prints UNKNOWN TYPE.
                if (dataType == 8
                    || DataType.getDataType(val) == 7)
                {
                    buf.append("");
                }
                else if (DataType.isNumericDataType(dataType))
                {
                    buf.append("ANALOG");
                }
                else
                {
                    buf.append("DIGITAL");
                }
            }
            catch (NodeType.NodeTypeException ex)
            {
                buf.append("UNKNOWN TYPE");
            }
            stdout.println(buf.toString());
            displayElements(e.getChildren(), indent+"\t");
        }
    }

    /**
     * Returns the first child with that element name, or throws CJException if there is none.
     */
    private Element findChildByTag(Element parent, String tag)
        throws CJException
    {
        List list = parent.getChildren();
        for (int i=0; i<list.size(); i++)
        {
            Element element = (Element) list.get(i);
            String tagName = element.getName();
            if (tag.equals(tagName))
            {
                return element;
            }
        }
        throw new CJException("Child with tag=\""+tag+"\" not found for parent="+parent);
    }

    private Element findRefChild(Element parent, String value)
        throws CJException
    {
        return findChildByAttribute(parent,"reference-name",value);
    }

    /**
     * Returns the first child whose attribute equals value. Children without the attribute are
     * skipped, and CJException is thrown when none match.
     */
    private Element findChildByAttribute(Element parent, String key, String value)
        throws CJException
    {
        List list = parent.getChildren();
        for (int i=0; i<list.size(); i++)
        {
            Element element = (Element) list.get(i);
            Attribute attr = element.getAttribute(key);
            String testValue = attr==null?null:attr.getValue();
            if (testValue!=null && testValue.equals(value))
            {
                return element;
            }
        }
        throw new CJException("Child with attribute=\""+value+"\" kry=\""+key+"\" not found for parent="+parent);
    }

    /**
     * Resolves path and file name under the system directory; for example "drivers" and "X.driver"
     * become <system directory>/drivers/X.driver.
     */
    private File openFile(String path, String fileName) throws FileNotFoundException
	{
		File file = null;
		String pathFileName= path+ File.separator + fileName;
		file = new File( Core.getSystemDirectory(), pathFileName);
		if( !file.exists())
		{
			throw new FileNotFoundException( "Can't find " + pathFileName + " in directory " + Core.getSystemDirectory());
		}

		return file;
	}

    /**
     * For example, "pump" as equipment opens programs/pump.equipment and reads its entry pump.xml.
     * Driver names use drivers/ and the .driver extension.
     */
    private InputStream getStreamOutOfFile(String fileName, boolean driver)
        throws IOException
    {
        File file;
        if (driver)
        {
            file = openFile("drivers", fileName+".driver");
        }
        else
        {
            file = openFile("programs", fileName+".equipment");
        }
        ZipFile zf = new ZipFile(file);
        ZipEntry ze = zf.getEntry(fileName+".xml");
        InputStream inStream = zf.getInputStream(ze);
        return inStream;
    }

}
