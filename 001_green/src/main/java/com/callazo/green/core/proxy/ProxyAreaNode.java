/*
 * Proxy for a geographic-tree area node. Beyond the base node data, it carries schedule
 * references, an ignore-schedules-above flag, view files and default views through copy, paste and
 * XML.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyAreaNode extends ProxyBaseNode
{
	private List scheduleAssociations;
	private boolean ignoreSchedulesAbove;
	private List viewFiles;
	private List defaultViews;

    @Override
    public int getTreeType() {
        return TreeType.GEO;
    }

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
	{
		super.copyFrom(context, targetNode);
		// The ignore flag is read only when the copy context has the schedules rule; otherwise it
		// stays false, and applyValues then writes false to the pasted node.
		scheduleAssociations = ProxyScheduleGroup.getScheduleAssociations(context, this, targetNode);
		if (context.hasAssociationRule(CopyRules.SCHEDULES_RULE))
			ignoreSchedulesAbove = ScheduleUtility.isMarkedForIgnore(targetNode);
		viewFiles = ViewFile.copyList(context, this, targetNode);
		defaultViews = DefaultViewStruct.copyList(context, this, targetNode);
	}

	@Override
	protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
	{
		super.applyValues(context, targetNode);
		// Null after a copy or an XML read with no schedule references; in that case no
		// associations are applied.
		if (scheduleAssociations != null)
			ProxyScheduleGroup.applyScheduleAssociations(context, targetNode, scheduleAssociations);
		ScheduleUtility.setIgnoreTree(targetNode, ignoreSchedulesAbove);
		ViewFile.pasteList(context, targetNode, viewFiles);
		DefaultViewStruct.pasteList(context, targetNode, defaultViews);
	}

	protected String getCloneSource()
	{
		// Path of the template node that create clones for each pasted area.
		return "/defs/core/new_area";
	}

	static final String[] xmlElementNames = new String[]{"AREA"};

	public String getXmlElementName()
	{
		return xmlElementNames[0];
	}

	public void toXmlElement(Element baseElem, Element paramElem)
	{
		super.toXmlElement(baseElem, paramElem);
		if (scheduleAssociations != null)
		{
			Iterator it = scheduleAssociations.iterator();
			while (it.hasNext())
			{
				ProxyAssociation assoc = (ProxyAssociation) it.next();
				// Only the target of each association is written, so reading it back gives
				// associations whose type and source are null.
				JDomHelper.addChildWithText(paramElem, "SCHEDULE-REFERENCE", assoc.getTarget());
			}
		}
		if (ignoreSchedulesAbove)
			JDomHelper.addChild(paramElem, "IGNORE-SCHEDULES-ABOVE");
		ViewFile.toXmlElement(paramElem, viewFiles);
		DefaultViewStruct.toXmlElement(paramElem, defaultViews);
	}

	public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
	{
		super.fromXmlElement(baseElem, paramElem);
		if (paramElem != null)
		{
			// A missing parameters element leaves every area field at its default; an empty
			// reference list leaves scheduleAssociations null rather than empty.
			List schedAssocList = paramElem.getChildren("SCHEDULE-REFERENCE");
			if (!schedAssocList.isEmpty())
			{
				scheduleAssociations = new ArrayList(schedAssocList.size());
				Iterator it = schedAssocList.iterator();
				while (it.hasNext())
				{
					Element el = (Element) it.next();
					scheduleAssociations.add(new ProxyAssociation(el.getTextTrim()));
				}
			}
			// The flag is true when the element is present, whatever its content.
			ignoreSchedulesAbove = (paramElem.getChild("IGNORE-SCHEDULES-ABOVE") != null);
			viewFiles = ViewFile.fromXmlElement(paramElem);
			defaultViews = DefaultViewStruct.fromXmlElement(paramElem);
		}
	}
}
