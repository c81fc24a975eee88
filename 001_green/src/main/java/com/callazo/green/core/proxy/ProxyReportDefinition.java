/*
 * Snapshots a report definition under /defs/reports, keeping its reference name, display names and
 * three optional ~meta-inf values (file name, adhoc flag, create flag), and recreates it on paste.
 * copy also registers the snapshot with the context as a REPORT component under its reference
 * name. paste replaces an existing definition of the same name and keeps its sort position, but
 * leaves a system report untouched. Each meta-inf value is read and written on its own, so a
 * missing child skips only that value. Equality and hashing use the reference name alone.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.IOException;

import org.jdom.Element;

public class ProxyReportDefinition extends ProxyObject
{

    private String referenceName;

    protected DisplayNames dispNames;

    private String fileName;

    private boolean isAdhoc;

    private boolean isCreated;

    @Override
    public int getTreeType()
    {
        return 0;
    }    

    @Override
    protected void copy(final CopyContextImpl context, final CoreNode target) throws CopyException
    {
        referenceName = target.getReferenceName();

        context.insertComponent(ComponentType.REPORT, referenceName, this);

        dispNames = DisplayNames.copy(context, target);

        try
        {
            // If ~meta-inf is absent, all three values keep their field defaults: fileName null,
            // isAdhoc false, isCreated false.
            CoreNode metaInf = target.getChild("~meta-inf");

            CoreNode fileChild;
            try
            {
                fileChild = metaInf.getChild("file_name");
                fileName = fileChild.getValueString();
            } catch(CJException e) {
                // optional
            }

            try
            {
                fileChild = metaInf.getChild("adhoc");
                isAdhoc = ((CoreBooleanNode) fileChild).getValue();
            } catch(CJException e) {
                // optional
            }

            try
            {
                fileChild = metaInf.getChild("create");
                isCreated = ((CoreBooleanNode)fileChild).getValue();
            } catch(CJException e) {
                //optional
            }
        }
        catch (CoreNotFoundException e)
        {
            // optional
        }
    }

    /**
     * When the existing definition is a system report, the method returns early. No new node,
     * display names or meta-inf values are written.
     */
    @Override
    protected void paste(final PasteContextImpl context, CoreNode parent) throws PasteException
    {
        parent = parent.getSession().getExpectedNode("/defs/reports");

        int oldSort = -1;
        if(parent.hasChild(referenceName))
        {
            try
            {
                CoreNode old = parent.getChild(referenceName);
                if(isSystemReport(old))
                    return;
                else
                {
                    oldSort = old.getSort();
                    old.delete();
                }
            }
            catch(CoreDatabaseException e)
            {
                throw new PasteException(e.getMessage(), e);
            }
        }

        CoreNode target;
        try
        {
            // createDefinition builds the node from the session; parse and I/O failures become a
            // PasteException.
            target = CoreReportNode.createDefinition(referenceName, parent.getSession());
        }
        catch(CoreXmlParsingException e)
        {
            throw new PasteException(e.getMessage(), e);
        }
        catch(IOException e)
        {
            throw new PasteException(e.getMessage(), e);
        }
        if(oldSort!=-1)
            target.setSort(oldSort);

        dispNames.paste(context, target);

        try
        {
            // Values are copied only into meta-inf children that the new definition actually has;
            // absent ones are skipped without notice.
            CoreNode metaInf = target.getChild("~meta-inf");
            CoreNode fileChild;
            try
            {
                fileChild = metaInf.getChild("file_name");
                fileChild.setValueString(fileName);
            }
            catch(CJException e)
            {
                // optional
            }

            try
            {
                fileChild = metaInf.getChild("adhoc");
                ((CoreBooleanNode)fileChild).setValue(isAdhoc);
            }
            catch(CJException e)
            {
                // optional
            }

            try
            {
                fileChild = metaInf.getChild("create");
                ((CoreBooleanNode)fileChild).setValue(isCreated);
            }
            catch(CJException e)
            {
                //optional
            }
        }
        catch (CoreNotFoundException e)
        {
            // optional
        }
    }

    static final String[] xmlElementNames = new String[] {"REPORT-DEFINITION"};
    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    protected void toXmlElement(final Element elem)
    {
        super.toXmlElement(elem);
        elem.setAttribute("name", referenceName);

        dispNames.toXmlElement(elem);

        JDomHelper.addChildWithText(elem, "FILE", fileName);
        JDomHelper.addChildWithText(elem, "IS-ADHOC", String.valueOf(isAdhoc));
        JDomHelper.addChildWithText(elem, "IS-CREATED", String.valueOf(isCreated));
    }

    @Override
    protected void fromXmlElement(final Element elem) throws XMLInputException
    {
        super.fromXmlElement(elem);

        referenceName = elem.getAttributeValue("name");
        dispNames = DisplayNames.fromXmlElement(elem);

        // JDOM returns null when FILE is absent, so fileName stays null in that case.
        fileName = elem.getChildTextTrim("FILE");

        isAdhoc = Boolean.valueOf(elem.getChildTextTrim("IS-ADHOC")); // does not require null check as Boolean.valueOf is permissive.
        isCreated = Boolean.valueOf(elem.getChildTextTrim("IS-CREATED")); // does not require null check as Boolean.valueOf is permissive.
    }

    /**
     * Two snapshots are equal when their reference names match, with null equal to null; hashCode
     * agrees, returning 0 for a null name.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if(!(obj instanceof ProxyReportDefinition))
            return false;
        ProxyReportDefinition prd = (ProxyReportDefinition)obj;
        return (referenceName==null ? prd.referenceName==null : referenceName.equals(prd.referenceName));
    }

    @Override
    public int hashCode()
    {
        return referenceName==null ? 0 : referenceName.hashCode();
    }

    /**
     * Returns true for mount points, or when meta-inf/features/system_report is a true boolean.
     * Any exception, such as a missing child or a node of another type, yields false, so paste
     * treats the definition as ordinary and replaces it.
     */
    public static boolean isSystemReport(CoreNode reportDef)
    {
        try
        {
            if(reportDef.getIsMountPoint())
                return true;
            CoreNode sysReport = reportDef.getChild("~meta-inf").getChild("features").getChild("system_report");
            return ((CoreBooleanNode)sysReport).getValue();
        }
        catch(Exception e)
        {
            return false;
        }
    }

}
