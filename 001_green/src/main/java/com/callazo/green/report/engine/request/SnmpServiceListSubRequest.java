/*
 * Writes an "snmp-service-list" wrapper under a parameter node, holding one "list-item" for each
 * enabled service child; the three get methods read the network_address, community_name and
 * comment child values of each service as strings.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.List;

class SnmpServiceListSubRequest extends SubRequest
{
	public SnmpServiceListSubRequest(Request parent)
	{
		super(parent);
		// The created fields are not stored, because this class never sets their values itself.
		createField("network-address", STRING, EvaluationCost.LOW);
		createField("community-name", STRING, EvaluationCost.LOW);
		createField("comment", STRING, EvaluationCost.LOW);
	}
	
	public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
	{
		CoreNode paramNode = (CoreNode)targetObject;
		// Without a service1 child nothing is written, not even an empty wrapper.
		if (paramNode.hasChild("service1"))
		{
			//noinspection unchecked
			List services = CoreNode.sort(paramNode.getChildrenByType((short) 4));
			// Items written before endDeferredItem are nested inside this wrapper.
			Context.DeferredWriteData deferred = context.writeDeferredItem(null, "snmp-service-list", null);
			for(Object serviceObj : services)
			{
				CoreNode serviceNode = (CoreNode)serviceObj;
				// Disabled services are skipped; the location stays the same for every item and
				// the service node is passed as the target.
				boolean enabled = serviceNode.getChild("enable").getBooleanAttribute(CoreNode.VALUE);
				if (enabled)
					testAndOutput(context, "list-item", location, serviceNode);
			}
			context.endDeferredItem(deferred);
		}
	}

	protected Class getTargetObjectClass()
	{
		return CoreNode.class;
	}

	public String getNetworkAddress(CoreNode serviceNode) throws Exception
	{
		return serviceNode.getChild("network_address").getValueString();
	}

	public String getCommunityName(CoreNode serviceNode) throws Exception
	{
		return serviceNode.getChild("community_name").getValueString();
	}

	public String getComment(CoreNode serviceNode) throws Exception
	{
		return serviceNode.getChild("comment").getValueString();
	}
}
