package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Audit message tied to an output element by id; it prefixes the text with that element's location
 * on the screen when the location can be worked out.
 */
class OutputAuditMessage
	extends AuditMessage
{
	/**
	 * id is the database id of the output object that caused the message
	 */
	private String id;

	/**
	 * Constructor
	 * @param level the message level
	 * @param id the id of the output element
	 * @param messageKey the message key
	 * @param messageParams the message parameters
	 */
	OutputAuditMessage(int level, String id, String messageKey, Object[] messageParams)
	{
		super(level, messageKey, messageParams);

		// A null id is rejected because it is later built into an XPath expression.
		if(id == null)
		{
			throw new IllegalArgumentException("id cannot be null");
		}
		this.id = id;
	}

	/**
	 * given a PropertyResource and a ProcessMemory, retrieve and format the message for the operator
	 * @param info the property resource
	 * @param memory the processmemory  
	 * @return the formatted message
	 */
	String retrieveMessageForOperator(PropertyResource info, ProcessMemory memory)
	{
		String sourceDesc = null;
		String primaryMessage = super.retrieveMessageForOperator(info, memory);

		// retrieve the element that contains this message
		// Note: this assumes the message's id is that given to the enclosing output element
		// (not necessarily the command-level element) 
		Element screen = memory.getScreenElement();
		try
		{
			// The id is placed inside single quotes, so an id containing a quote makes the
			// expression invalid and a JDOMException leaves the plain message.
			Element outputElement = (Element)XPath.selectSingleNode(screen, "descendant::*[@id='" + id + "']");
			if(outputElement != null)
			{
				// retrieve elementType in string form to prepend to the message
				String elementType = info.lookup("graphics_conversion_" + outputElement.getName());

				// set sourceDesc based on type of enclosing element;  if it is an
				// element that we haven't accounted for then just leave the default message
				Element parentElement = (Element)outputElement.getParent();
				String parentElementName = parentElement.getName();
				// Only region, cell and flow-layout parents yield a location; any other parent
				// leaves sourceDesc null and the message unprefixed.
				if(parentElementName.equals("region"))
				{
					sourceDesc = retrieveRegionLocationInfo(info, parentElement, elementType);
				}
				else if(parentElementName.equals("cell"))
				{
					sourceDesc = retrieveCellLocationInfo(info, parentElement, elementType);
				}
				else if(parentElementName.equals("flow-layout"))
				{
					sourceDesc = retrieveFlowLocationInfo(info, parentElement, elementType);
				}
			}
		}
		catch(JDOMException e)
		{
			// leave sourceDesc as null and we revert to primaryMessage
		}

		// if we have an enclosing element message, build the output message
		return (sourceDesc != null ? sourceDesc + " : " : "") + primaryMessage;
	}

	/**
	 * retrieve and format a region location message
	 * @param info the property resource
	 * @param region the region element with location info
	 * @param elementType the element type as a string
	 * @return the formatted message
	 */
	private String retrieveRegionLocationInfo(PropertyResource info, Element region, String elementType)
	{
		String xPosition = region.getAttributeValue("x-position");
		String yPosition = region.getAttributeValue("y-position");
		return(info.lookup("graphics_conversion_region_location_info",
		                    new Object[]{
			                    elementType,
			                    xPosition,
			                    yPosition
		                    }));
	}

	/**
	 * retrieve and format a flow location message
	 * @param info the property resource
	 * @param flowContainer the flow-layout element with location info
	 * @param elementType the element type as a string
	 * @return the formatted message
	 */
	private String retrieveFlowLocationInfo(PropertyResource info, Element flowContainer, String elementType)
	{
		// if the enclosing flow is in a cell, get cell's location message
		Element flowParent = (Element)flowContainer.getParent();
		String flowParentName = flowParent.getName();
		if(flowParentName.equals("cell"))
		{
			return(retrieveCellLocationInfo(info, flowParent, elementType));
		}

		// if the enclosing flow is not in a cell, get the enclosing region and use its location
		try
		{
			// This assumes some ancestor region exists; if none does, regionAncestor is null and
			// the next line throws.
			Element regionAncestor = (Element)XPath.selectSingleNode(flowContainer, "ancestor::*[local-name()='region']");
			String xPosition = regionAncestor.getAttributeValue("x-position");
			String yPosition = regionAncestor.getAttributeValue("y-position");
			return(info.lookup("graphics_conversion_flow_location_info",
			                    new Object[]{
				                    elementType,
				                    xPosition,
				                    yPosition
			                    }));
		}
		catch(JDOMException e)
		{
			return null;
		}
	}

	/**
	 * retrieve and format a cell location message
	 * @param info the property resource
	 * @param cell the cell element with location info
	 * @param elementType the element type as a string
	 * @return the formatted message
	 */
	private String retrieveCellLocationInfo(PropertyResource info, Element cell, String elementType)
	{
		// get the row, the table, and the region (which contains the table)
		Element rowParent = (Element)cell.getParent();
		// The cell is assumed to sit in row, table and region in that exact order; any other
		// nesting gives wrong positions or a ClassCastException.
		Element tableAncestor = (Element)rowParent.getParent();
		Element regionAncestor = (Element)tableAncestor.getParent();

		// build the location message
		String xPosition = regionAncestor.getAttributeValue("x-position");
		String yPosition = regionAncestor.getAttributeValue("y-position");
		// Positions are one-based and count every content node, not just elements, so whitespace
		// text between cells or rows shifts the numbers.
		String columnPosition = String.valueOf(rowParent.indexOf(cell) + 1);
		String rowPosition = String.valueOf(tableAncestor.indexOf(rowParent) + 1);
		return(info.lookup("graphics_conversion_cell_location_info",
		                    new Object[]{
			                    elementType,
			                    xPosition,
			                    yPosition,
			                    rowPosition,
			                    columnPosition
		                    }));
	}
}
