/*
 * Loads a system fragment from a zip library, lets values in its XML be edited through XPath
 * fields described by a CSV file, and then pastes it into the database. importClipping must run
 * first, because it sets the library, entry, paste rules, paste context and fragment document that
 * every later method reads. loadCsvData fills the row lists, and buildFieldMap turns par rows into
 * the ordered xpathFieldList. extractInputValues and getUseValue then write and read values by
 * index. applyClipping runs last and commits the edited fragment. Paste conflicts and problems are
 * printed through InjectorUI, not thrown.
 */
package com.callazo.green.injector;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.IntermediatePasteContext;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.XMLInputException;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryExtractionException;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ClippingHelper
{
    ZipLibrary                    zipLib;
    IntermediatePasteContext      pasteContext;
    Document                      fragmentDoc;
    ZipLibrary.Entry              entry;
    PasteRules                    rules;
    /**
     * Each element is the String array of one par row, always exactly six fields.
     */
    List                          csvParData         = new ArrayList();
    List                          csvStatData        = new ArrayList();
    /**
     * buildFieldMap copies driver and equip rows here.
     */
    List                          csvEditData        = new ArrayList();     // parameters user can edit
    List                          preserveObjectIds  = new ArrayList();     // ids to preserve
    boolean                       preserveAllObjectIds = false;             // preserve ALL ids
    /**
     * Set only by an unitary_object_names CSV row; stays true when no such row is read.
     */
    boolean                       unitaryObjectNames = true;
    /**
     * One XPath per par row that produced a path, in row order. Rows rejected by buildFieldMap add
     * nothing, so index i here can differ from index i in csvParData.
     */
    List                          xpathFieldList     = new ArrayList();



    public void importClipping(String name) throws LibraryInvalidException
    {
        zipLib     = new ZipLibrary(name, Library.SYSFRAG_TYPE, Library.READ_MODE);
        // Fragments listed by this entry are the ones finishImportClipping pastes.
        entry      = zipLib.selectEntry("sysfrag");

        rules      = new PasteRules();
        rules.addRule(PasteRules.EVENT_CATEGORIES);
        rules.addRule(PasteRules.CONNECTION_ADDIFNEW);
        rules.addRule(PasteRules.SCHEDULE_CATEGORIES);
        rules.addRule(PasteRules.SCHEDCAT_ADDIFNEW);
        rules.addRule(PasteRules.SOURCETREE_ADDIFNEW);

        // Listener only prints conflicts and problems, so they never stop the paste.
        ProxyConflict conflict = new ProxyConflict() {
            public void conflictFound(ProxyConflictConstant code, CoreNode node,
                                      String oldValue, String newValue)
            {
                InjectorUI.outputText("CONFLICT: " + code + " " + node.getFullPath() + "  old value='" + oldValue + "'  new value='" + newValue + "'");
            }

            public void problemFound(ProxyConflictConstant code, CoreNode node, String message)
            {
                InjectorUI.outputText("PROBLEM: " + code + " " + node.getFullPath() + " " + message);
            }
        };
        pasteContext = ProxyManager.createIntermediatePasteContext(zipLib, rules, conflict, null);
        // This is the document that setValueUsingPath edits before applyClipping.
        fragmentDoc = pasteContext.extractDoc();
    }

    /**
     * Depends on entry, rules and pasteContext from importClipping, so calling it first fails.
     */
    public void applyClipping() throws CoreDatabaseException, CoreExpressionException, PasteException, XMLInputException, LibraryExtractionException
    {
        finishImportClipping(entry, rules);
    }


    /**
     * values are matched to xpathFieldList by position and must not be longer than it. Null
     * values, or values that are empty after trimming, leave the fragment unchanged.
     */
    public void extractInputValues(java.util.List values)
    {
        for (int i = 0; i < values.size(); i++)
        {
            String xpath = (String) xpathFieldList.get(i);
            String value = (String) values.get(i);
            if (value != null)
            {
                value = value.trim();
            }
            if (value != null && value.length() > 0)
            {
                setValueUsingPath(xpath, value);
            }
        }
    }

    private void finishImportClipping(ZipLibrary.Entry entry, PasteRules rules) throws XMLInputException, CoreDatabaseException, PasteException, CoreExpressionException, LibraryExtractionException
    {
        // The edited document is handed back to the paste context here, after any XPath edits and
        // before proxies are looked up.
        pasteContext.extractHandleFromDoc(fragmentDoc);

        CoreDataSession session = null;
        try
        {
            // The session is closed in the finally block on every path, but it is committed only
            // after every fragment has been placed.
            session = CoreDataSession.open(5);

            Iterator                   fragIter = entry.getFragments().iterator();

            while (fragIter.hasNext())
            {
                ZipLibrary.FragmentInfo fragmentInfo = (ZipLibrary.FragmentInfo) fragIter.next();

                ProxyObject               po   = pasteContext.getProxyHandle().findProxyWithId(fragmentInfo.id);

                // A fragment id with no matching proxy aborts the whole paste before anything is
                // committed.
                if (po == null)
                {
                    throw new PasteException("Invalid clipping: missing fragment with id " + fragmentInfo.id + " in structure.");
                }

                // __ Determine the location of paste-in of the top level object
                CoreNode destNode   = session.getRoot().evalToNode(fragmentInfo.path);

                // __ Apply the paste-in rules
                rules.addTopLevelProxy( po, destNode );
            }

            // Components are extracted after all top-level proxies are registered and before the
            // objects are created.
            zipLib.extractComponents(zipLib.extractAndReconcileComponents());

            ProxyManager.create(pasteContext, session);
            session.commit();
            zipLib.close();
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }


    /**
     * set the input field using xpath.
     *
     * @param xpathExpression  xpath expression
     * @param value  the value to set
     *
     * @return boolean true only if the xpath is complete and accurate
     */
    public boolean setValueUsingPath(String xpathExpression, String value)
    {
        try
        {
            // Only an element match is written, and setText replaces its whole content. An
            // attribute, a text match or no match is reported as an invalid xpath. A malformed
            // expression prints its stack trace and returns false.
            XPath   xpath  = XPath.newInstance(xpathExpression);
            Object  result = xpath.selectSingleNode(fragmentDoc.getRootElement());

            if (result instanceof Element)
            {
                Element elem = (Element)result;
                elem.setText(value);
                return true;
            }
            InjectorUI.outputText("Invalid xpath: \"" + xpathExpression + "\"");
            return false;
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns null when nothing matches, when the match is not an element, or when the expression
     * is malformed.
     */
    public String getValueUsingPath(String xpathExpression)
    {
        try
        {
            XPath   xpath  = XPath.newInstance(xpathExpression);
            Object  result = xpath.selectSingleNode(fragmentDoc.getRootElement());

            if (!(result instanceof Element))
            {
                return null;
            }
            Element elem = (Element)result;
            return elem.getText();
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The row type is read from the second field and the expression from the third. xpath rows use
     * the expression as is. driver rows and equip rows become OVERRIDE paths under the driver or
     * equipment parameters. Unknown types are reported and skipped.
     */
    public void buildFieldMap()
    {
        for(int i=0; i<csvParData.size(); i++)
        {
            String[]      parts = (String[])csvParData.get(i);
            String        type  = parts[1];
            String        path  = null;

            if (type.equalsIgnoreCase("xpath"))
            {
                path = parts[2];
            }
            else if (type.equalsIgnoreCase("driver"))
            {
                csvEditData.add(parts);
                path = ensureOverride("//MPX-DRIVER[@reference-name='driver']/MPX-DRIVER-PARAMETERS", parts[2]);
            }
            else if (type.equalsIgnoreCase("equip"))
            {
                csvEditData.add(parts);
                String fullExpr = parts[2];
                int    sepPos   = fullExpr.indexOf('/');
                // The expression splits at its first slash, so "AHU1/temp.sp" gives ref "AHU1" and
                // expr "temp.sp". A slash at position 0, a missing slash or a trailing slash, as
                // in "/x", "x" or "AHU1/", is rejected.
                if (sepPos > 0 && sepPos + 1 < fullExpr.length())
                {
                    String ref  = fullExpr.substring(0, sepPos);
                    String expr = fullExpr.substring(sepPos + 1);
                    path = ensureOverride("//MPX-EQUIPMENT[@reference-name='" + ref + "']/MPX-EQUIPMENT-PARAMETERS", expr);
                }
                else
                {
                    InjectorUI.outputText("Invalid \"equip\" CSV entry, expression=\"" + fullExpr + "\"");
                }
            }
            else
            {
                InjectorUI.outputText("Invalid CSV entry of type \"" + type + "\"");
            }
            if (path != null)
            {
                xpathFieldList.add(path);
            }
        }
    }

    private String ensureOverride(String baseXpath, String expr)
    {
        String    ovrPath  = "OVERRIDE[@expression='" + expr + "']";
        String    fullPath = baseXpath+"/"+ovrPath;

        try
        {
            // Evaluated against the whole document; the override lookup below is then relative to
            // the base element found here.
            Object  baseElem = XPath.selectSingleNode(fragmentDoc, baseXpath);

            if (baseElem instanceof Element)
            {
                Object result = XPath.selectSingleNode(baseElem, ovrPath);

                if (!(result instanceof Element))
                {
                    Element   e = new Element("OVERRIDE");
                    e.setAttribute("expression", expr);
                    e.setText("");

                    Element parent = (Element)baseElem;
                    parent.addContent(e);
                }
            }
        }
        catch (JDOMException e)
        {
            InjectorUI.outputText("Cannot find element:"+baseXpath);
        }

        return fullPath;
    }

    /**
     * the format of the csv file
     * par,user_variable_name,xpath_path,label,default value,true/false
     * stat,red_var_name,user_expression_defining formula
     *
     * @param reader CSV file (input stream)
     * @throws IOException
     */
    public void loadCsvData(Reader reader) throws IOException
    {
        String        line;
        String[]      parts;

        BufferedReader csvReader = new BufferedReader(reader);

        while ((line = csvReader.readLine()) != null)
        {
            if (line.startsWith("#"))
            {
                continue;
            }

            // skip empty trailing fields
            line = line.replaceAll(",+$", "");

            parts = line.split(",");
            if (parts.length == 0) continue;

            if ("par".equalsIgnoreCase(parts[0]))
            {
                if (parts.length == 6)
                {
                    csvParData.add(parts);
                }
                else
                {
                    InjectorUI.outputText("expected 6 parts (par,key,path,label,default,flag) in CSV file: " + line);
                }
            }
            else if ("stat".equalsIgnoreCase(parts[0]))
            {
                if (parts.length == 3)
                {
                    csvStatData.add(parts);
                }
                else
                {
                    InjectorUI.outputText("expected 3 parts (stat,label,expression) in CSV file: " + line);
                }
            }
            else if ("save".equalsIgnoreCase(parts[0]))
            {
                // Each save row adds its second field; repeated ids are added again.
                preserveObjectIds.add(parts[1]);
            }
            else if ("saveall".equalsIgnoreCase(parts[0]))
            {
                preserveAllObjectIds = true;
            }
            else if ("unitary_object_names".equalsIgnoreCase(parts[0]))
            {
                if (parts.length == 2)
                {
                    // Any text other than "true", in any case, gives false.
                    unitaryObjectNames = Boolean.parseBoolean(parts[1]);
                }
                else
                {
                    InjectorUI.outputText("expected 2 parts (unitary_object_names,true/false) in CSV file: " + line);
                }
            }
            else
            {
                InjectorUI.outputText("Invalid line in CSV file: "+line);
            }
        }
        // Closing the BufferedReader also closes the Reader passed in.
        csvReader.close();
    }


    /**
     * Reads the current text of field i from the fragment, or returns null when its path has no
     * stored entry or does not resolve to an element.
     */
    public String getUseValue(int i)
    {
        String      xpathAttr = (String)xpathFieldList.get(i);

        if (xpathAttr == null)
        {
            return null;
        }
        return getValueUsingPath(xpathAttr);
    }
}
