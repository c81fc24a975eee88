/*
 * For every type-105 child of the location node, sets the edit privilege of its enable_timesync
 * and timezone children to FUNC_ENGINEER_SYSTEM, and sets the timezone's VALUE_POST_WRITE
 * attribute to null.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class UpgradeSites implements UpgradeTask {
    private static final CJTrace trace =  new CJTrace(UpgradeSites.class);

	public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        ctx.getReporter().reportMessage("Upgrading sites...");
        String msg = "Error upgrading sites: ";

        List sites = locationNode.getChildrenByType((short) 105);
        Iterator it = sites.iterator();
        
        while (it.hasNext())
        {
        	CoreNode site = (CoreNode)it.next();
        	// The first site that lacks either child, or rejects a value, is logged and ends the
        	// task. Sites earlier in the list keep their edits, and later ones are left unchanged.
        	try {
				site.getChild("enable_timesync").setIntAttribute(CoreNode.PRIV_EDIT, PrivilegeSet.FUNC_ENGINEER_SYSTEM);
	        	CoreNode timezone = site.getChild("timezone");
				timezone.setIntAttribute(CoreNode.PRIV_EDIT, PrivilegeSet.FUNC_ENGINEER_SYSTEM);
				timezone.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, null);
			} catch (CoreNotFoundException e) {
				if (trace.general) trace.error(msg, e);
				ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
				return;
			} catch (CJDataValueException e) {
				if (trace.general) trace.error(msg, e);
				ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
				return;
			}
        }
	}

}
