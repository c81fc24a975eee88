/*
 * Gives typed access to an object node whose identifier, name and description live in children
 * named object_identifier, object_name and description. Each child is looked up by name on every
 * call. A missing child is logged when general tracing is on and rethrown as
 * CoreMissingDataException. Name and description getters turn an unreadable value into an empty
 * string, while getObjectId throws. getBACnetURL joins the owning device's instance number with
 * the identifier's display string.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;

public class CoreObjectNode extends WeakNode
{
	private final static CJTrace trace = new CJTrace(CoreObjectNode.class);

	public CoreObjectNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	public String getRawObjectId()
	{
		// The stored text is returned unparsed and can be null when no identifier has been set.
		return getObjectIdNode().getValueString();
	}

	public boolean isPresetObjectId()
	{
		return getObjectIdNode().getIsValueUserPreset();
	}

	public CoreObjIdNode getObjectIdNode()
	{
		try
		{
			return (CoreObjIdNode)getChild("object_identifier");
		}
		catch (CoreNotFoundException e)
		{
			String msg = "Cannot find 'object_identifier' child for " + getFullPath();
			if (trace.general)
				trace.error(msg, e);
			throw new CoreMissingDataException(msg, e);
		}
	}

	public CoreStringNode getObjectNameNode()
	{
		try
		{
			return (CoreStringNode)getChild("object_name");
		}
		catch (CoreNotFoundException e)
		{
			String msg = "Cannot find 'object_name' child for " + getFullPath();
			if (trace.general)
				trace.error(msg, e);
			throw new CoreMissingDataException(msg, e);
		}
	}

	public CoreStringNode getDescriptionNode()
	{
		try
		{
			return (CoreStringNode)getChild("description");
		}
		catch (CoreNotFoundException e)
		{
			String msg = "Cannot find 'description' child for " + getFullPath();
			if (trace.general)
				trace.error(msg, e);
			throw new CoreMissingDataException(msg, e);
		}
	}

	public int getInstanceType()
	{
		return getObjectIdNode().getType();
	}

	public int getInstanceNumber()
	{
		return getObjectIdNode().getInstance();
	}

	public boolean setInstanceNumber(int val)
	{
		// Writing only on a change skips both the write and the cache-reset arrangement that
		// CoreObjIdNode.setValue makes.
		if (getInstanceNumber() != val)
		{
			try
			{
				getObjectIdNode().setInstance(val);
			}
			catch (CJDataValueException cve)
			{
				if (trace.general)
					trace.error("Data value error for parameter = " + val, cve);
				// false tells the caller the new instance was rejected; the previous value is left
				// in place.
				return false;
			}
		}
		return true;
	}

	public String getDescription()
	{
		try
		{
			return getDescriptionNode().getValue();
		}
		catch (CJDataValueException ex)
		{
			return "";
		}
	}

	public boolean setDescription(String description)
	{
		// getDescription maps an unreadable value to "", so setting "" on such a node writes
		// nothing; the method returns true on every path.
		if (!getDescription().equals(description))
			getDescriptionNode().setValue(description);
		return true;
	}

	public String getObjectName()
	{
		try
		{
			return getObjectNameNode().getValue();
		}
		catch (CJDataValueException ex)
		{
			return "";
		}
	}

	public void setObjectName(String newName)
	{
		// Unlike setDescription, this writes even when the name is unchanged.
		getObjectNameNode().setValue(newName);
	}

	public String getObjectId()
	{
		try
		{
			return BACnet.intToDisplayString(getObjectIdNode().getValue());
		}
		catch (CJDataValueException ex)
		{
			String msg = "Cannot get 'object_identifier' display string for " + getFullPath();
			if (trace.general)
				trace.error(msg, ex);
			throw new CoreMissingDataException(msg, ex);

		}
	}

	public String getBACnetURL()
	{
		String deviceId;
		try
		{
			deviceId = findMyDevice().getAttribute(INSTANCE_NUMBER);
		} catch (CoreNotFoundException e)
		{
			deviceId = "this";
		}
		return "bacnet://" + deviceId + "/" + getObjectId();
	}

}
