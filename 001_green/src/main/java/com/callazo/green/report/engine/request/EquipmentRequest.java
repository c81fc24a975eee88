/*
 * Produces "equipment" report records for the equipment nodes found under a starting location. The
 * constructor registers each report field with its type and evaluation cost. doOutput walks the
 * tree, filters the equipment nodes and passes each one to checkAndOutput, which sets the shared
 * noCommStatus before calling testAndOutput. Most fields have a getter named after them, for
 * example "checkout-time" and getCheckoutTime. The three fields created with the extra true
 * argument also have a makeFresh method that returns a refreshed node, and the matching getter
 * receives it as comResponseNode. makeFreshColor, makeFreshColorNumber and getColor read the
 * noCommStatus value left by the most recent checkAndOutput call.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class EquipmentRequest extends Request
{
/**
 * Fields are grouped by cost. LOW fields come straight from the equipment node, MEDIUM fields read
 * children of the node's "program/~checkout" child, and HIGH fields depend on a node refreshed
 * through a makeFresh method.
 */
public EquipmentRequest()
    {
    createField("reference-name",  STRING,   EvaluationCost.LOW);
    createField("display-name",    I18N_STRING,   EvaluationCost.LOW);
    createField("display-path",    I18N_STRING,   EvaluationCost.LOW);
    createField("program-number",  INT,      EvaluationCost.LOW);
    createField("definition",      STRING,   EvaluationCost.LOW);
    createField("notation",        STRING,   EvaluationCost.LOW);
    createField("is-driver",      BOOLEAN,   EvaluationCost.LOW);
    
    createField("checkout-status",   STRING,   EvaluationCost.MEDIUM);
    createField("checkout-operator", I18N_STRING,   EvaluationCost.MEDIUM);
    createField("checkout-time",     DATETIME, EvaluationCost.MEDIUM);
    createField("checkout-notation", STRING,   EvaluationCost.MEDIUM);

    // Only these HIGH-cost fields pass the fourth argument true, and each of them has a makeFresh
    // method paired with its getter.
    createField("color",         STRING, EvaluationCost.HIGH, true);
    createField("color-number",  STRING, EvaluationCost.HIGH, true);
    createField("prime-variable",STRING, EvaluationCost.HIGH, true);
}

/**
 * Rebuilt on every doOutput call from the session operator's locale; checkAndOutput uses it to
 * turn a device field status into a message.
 */
private PropertyResource infoResources;
/**
 * Null when the current equipment's device can be read; otherwise the localized message for that
 * device's field status. checkAndOutput overwrites it for every equipment, so it reflects only the
 * last equipment checked.
 */
private String noCommStatus = null;

public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception
    {
    infoResources = new PropertyResource(location.getSession().getOperator().getUserLocale(), "MessageLanguageResource");

    // process runs for each visited node. The walk descends only into lists passed to
    // walkChildrenList, and the equipment branch passes none, so the walk stops at equipment
    // nodes.
    TreeWalker walker = new TreeWalker(true)
    {
    protected void process(CoreNode location) throws Exception
        {
            // equipment nodes
            if (location.isInCategory(2105344))
            {
                CoreEquipmentNode eq = (CoreEquipmentNode) location;
                // Equipment reached directly in the walk must be attached, and must be neither
                // phantom nor discovered.
                if (eq.isAttached() && !eq.isPhantom() && !eq.isDiscovered())
                    EquipmentRequest.this.checkAndOutput(context, eq);
            }
            // hardware devices
            else if (location.isInCategory(4096))
            {
                // Run through all equipment of the device
                List eqForDevice = ((CoreHWDevice)location).getEquipment();
                for (Iterator iterator = eqForDevice.iterator(); iterator.hasNext();)
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode) iterator.next();
                    // Equipment listed by a device is checked only for phantom and discovered
                    // status, without the isAttached test used above.
                    if (!eq.isPhantom() && !eq.isDiscovered())
                        EquipmentRequest.this.checkAndOutput(context, eq);
                }
        
                // After the device's own equipment is written, the walk continues into the
                // device's children of this category, in the order CoreNode.sort gives.
                List children = CoreNode.sort(location.getChildrenByCategory(32768));
                walkChildrenList(children);
            }
            else
            {
                // Any other node is passed through, and the walk continues into its sorted
                // children of the given categories.
                List children = CoreNode.sort(location.getChildrenByCategory(6, true));
                walkChildrenList(children);
            }
        }
    };
    walker.start(location);
    }

private void checkAndOutput(Context context, CoreEquipmentNode eq) throws Exception
    {
    CoreHWDevice device = (CoreHWDevice) eq.findMyDevice();
    // The device counts as accessible when it is in service and DeviceEquipmentStatusList reports
    // that its field can be read.
    boolean isAccessible = !device.isOutOfService() && DeviceEquipmentStatusList.canReadFromField(device.getDbidObject());
    if (isAccessible) noCommStatus = null;
    else
        {
        FieldStatus fieldStatus = device.getFieldStatus();
        // The message key is built from the status integer; for example, status 3 gives the key
        // "i3s".
        noCommStatus = infoResources.lookup("i" + fieldStatus.getInteger() + "s");
        }

    // The equipment is passed as both the location and the target object, under the item name
    // "equipment".
    testAndOutput(context, "equipment", eq, eq);
    }

protected Class getTargetObjectClass()
    {
    return CoreEquipmentNode.class;
    }

protected Class getComResponseClass()
    {
    return CoreNode.class;
    }

/**
 * value holds the display path from the no-argument call, and testValue holds the path in the
 * system locale.
 */
public I18NField.Values getDisplayPath(CoreEquipmentNode eqNode)
	{
	I18NField.Values holder = new I18NField.Values();
	holder.value = eqNode.getDisplayPath();
	holder.testValue = eqNode.getDisplayPath(LanguageManager.getSystemLocale());
	return holder;
	}

public String getReferenceName(CoreEquipmentNode eqNode)
	{
	return eqNode.getReferenceName();
	}

public I18NField.Values getDisplayName(CoreEquipmentNode eqNode)
	{
	I18NField.Values holder = new I18NField.Values();
	holder.value = eqNode.getDisplayName();
	holder.testValue = eqNode.getDisplayName(LanguageManager.getSystemLocale());
	return holder;
	}

public String getProgramNumber(CoreEquipmentNode eqNode)
	{
	// The field is declared INT, but the number is returned as its decimal string.
	return String.valueOf(eqNode.getProgramNumber());
	}

/**
 * Returns null without refreshing when the device is unreachable, so that getColor falls back to
 * noCommStatus. A CJException while finding or refreshing the color node also yields null.
 */
public CoreNode makeFreshColor(CoreEquipmentNode eqNode)
    {
    if (noCommStatus != null) return null;
    try
        {
        CoreNode colorCoreNode = eqNode.findMyColor();
        colorCoreNode.makeFresh(MakeFreshConstants.DEFAULT);
        return colorCoreNode;
        }
    catch (CJException e) { return null; }
    }

public String getColor(CoreEquipmentNode eqNode, CoreNode comResponseNode)
    {
    // A null response means no refreshed node, and in that case the no-communication message, or
    // null, is reported.
    if (comResponseNode != null)
        return comResponseNode.getDisplayValueString();
    return noCommStatus;
    }

public CoreNode makeFreshColorNumber(CoreEquipmentNode eqNode)
    {
    if (noCommStatus != null)
        return null;
    // Refreshes the same color node as makeFreshColor; getColorNumber then reads its value string
    // rather than its display string.
    return makeFreshColor(eqNode);
    }

public String getColorNumber(CoreEquipmentNode eqNode, CoreNode comResponseNode)
    {
    if (comResponseNode != null)
        return comResponseNode.getValueString();
    // Without a refreshed node, the fixed string "15" is reported, including when noCommStatus is
    // set.
    return "15";
    }

/**
 * Unlike the color methods, this does not check noCommStatus. Only CoreNotFoundException is caught
 * and turned into null; other CJExceptions propagate to the caller.
 */
public CoreNode makeFreshPrimeVariable(CoreEquipmentNode eqNode) throws CJException
    {
    try
        {
				CoreNode primeVariableNode = eqNode.findMyPrime();
				// For equipment in this category, cache access is switched on in the session's
				// field data session before the refresh.
				if ( eqNode.isInCategory(524288) )
                {
                eqNode.getSession().getFieldDataSession().useCacheAccess(true);
                }
				primeVariableNode.makeFresh(MakeFreshConstants.DEFAULT);
				return primeVariableNode;
        }
    catch (CoreNotFoundException e) { return null; }
    }

public String getPrimeVariable(CoreEquipmentNode eqNode, CoreNode comResponseNode)
    {
    if (comResponseNode == null) return null;
    return comResponseNode.getDisplayValueString();
    }

public String getDefinition(CoreEquipmentNode eqNode)
    {
    String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
    // Keeps the text after the last '/'; for example, "/a/b/pump" gives "pump". A value with no
    // '/' is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
    return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
    }

public String getNotation(CoreEquipmentNode eqNode)
	{
	String notation = null;
	// Returns null when the equipment has no notations attribute.
	if (eqNode.hasAttribute(CoreNode.NOTATIONS))
		{
		notation = eqNode.getAttribute(CoreNode.NOTATIONS);
		}
	return notation;
	}

/**
 * Check if the equipment is a driver
 * @param eqNode The equipment to check
 * @return True if the equipment is a driver
 */
public Boolean getIsDriver(CoreEquipmentNode eqNode)
    {
    if (eqNode.isInCategory(1048576))
        return Boolean.TRUE;
    else
        return Boolean.FALSE;
    }

/**
 * Reads "program/~checkout/done"; the result is null when the program node has no "~checkout"
 * child.
 */
public String getCheckoutStatus(CoreEquipmentNode eqNode) throws CoreNotFoundException
    {
    CoreNode pNode = eqNode.getChild("program");
    CoreNode cNode = null;
    CoreNode sNode = null;
    if (pNode.hasChild("~checkout"))
	    {
    	cNode = pNode.getChild("~checkout");
    	sNode = cNode.getChild("done");
    	return sNode.getValueString();
	    }
    else
	    {
    	return null;
	    }
    }

public I18NField.Values getCheckoutOperator(CoreEquipmentNode eqNode) throws CJException
    {
    CoreNode pNode = eqNode.getChild("program");
    if (pNode.hasChild("~checkout"))
	    {
	    // The "operator" child holds a key. A null key gives null; otherwise the key is resolved
	    // to an operator node, whose display names fill the holder as in getDisplayName.
	    CoreNode oNode = pNode.getChild("~checkout").getChild("operator");
	    String key = oNode.getValueString();
	    if (key == null) return null;
	
	    CoreNode opNode = Operator.getOperatorNode(eqNode.getSession(), key);
	    I18NField.Values holder = new I18NField.Values();
	    holder.value = opNode.getDisplayName(); 
	    holder.testValue = opNode.getDisplayName(LanguageManager.getSystemLocale());
	    return holder;
	    }
    else
	    {
	    return null;
	    }
    }

public String getCheckoutNotation(CoreEquipmentNode eqNode) throws CJException
	{
	CoreNode pNode = eqNode.getChild("program");
	if (pNode.hasChild("~checkout"))
		{
		CoreNode noteNode = pNode.getChild("~checkout").getChild("notation");
		return noteNode.getValueString();
		}
	else
		{
		return null;
		}
	}

public Date getCheckoutTime(CoreEquipmentNode eqNode) throws CJException
    {
    CoreNode pNode = eqNode.getChild("program");
    CoreNode cNode = null;
    CoreDateNode dateNode = null;
    CoreTimeNode timeNode = null;
    if (pNode.hasChild("~checkout"))
	    {
	    cNode = pNode.getChild("~checkout");
	    dateNode = (CoreDateNode) cNode.getChild("date");
	    timeNode = (CoreTimeNode) cNode.getChild("time");
	
	    try
		    {
		    CJDateContent dateVal = dateNode.getValue();
		    CJTimeContent timeVal = timeNode.getValue();
		    // CJDateContent months are passed as month - 1 because GregorianCalendar months start
		    // at 0; for example, month 3 becomes index 2 (March). The calendar uses the default
		    // time zone.
		    Calendar startDateTimeCal = new GregorianCalendar(dateVal.year, dateVal.month - 1, dateVal.day, timeVal.hour, timeVal.minute, timeVal.second);
		
		    return startDateTimeCal.getTime();
		    }
	    catch (CJDataValueException e)
		    {
		    return null;
		    }
	    }
    else
	    {
	    return null;
	    }
    }
}
