/*
 * Looks up the node named by the clonesrc attribute, takes its promote_instances and
 * show_single_instances children, and calls clone on both with each child category of the location
 * node.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Iterator;

import org.xml.sax.Attributes;

public class UpgradeUICategories implements UpgradeTask {
	public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
    	CoreNode cloneSrc = locationNode.getSession().getExpectedNode(attrs.getValue("clonesrc"));
    	CoreNode newNode1 = cloneSrc.getExpectedChild("promote_instances");
    	CoreNode newNode2 = cloneSrc.getExpectedChild("show_single_instances");

    	// The two source nodes are resolved once, before the loop, and reused for every category.
    	Iterator it = locationNode.getChildren().iterator();
    	while (it.hasNext())
    	{
    		CoreNode category = (CoreNode) it.next();
    		newNode1.clone(category);
    		newNode2.clone(category);
    	}
	}
}
