/*
 * Clones three default parameter nodes, specifyUser, user and password, from the email RA clone
 * template into each reporting action template whose reference name starts with "emailra" or
 * "alphapagerra", then commits the session. The three source nodes are looked up once before the
 * loop and reused for every matching template.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.List;

import org.xml.sax.Attributes;

public class UpgradeReportingActions implements UpgradeTask
{
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        UpgradeProgressReporter reporter = ctx.getReporter();

        reporter.reportMessage("Upgrading reporting actions...");

        //  Default user parameter nodes to clone into the existing reporting actions.
        CoreNode specifyUserNode = locationNode.getSession().getExpectedNode("#notificationclones/emailra/parameters/specifyUser");
        CoreNode userNode = locationNode.getSession().getExpectedNode("#notificationclones/emailra/parameters/user");
        CoreNode passwdNode = locationNode.getSession().getExpectedNode("#notificationclones/emailra/parameters/password");

        // Only the direct children of the templates node are examined; deeper nodes are not
        // searched.
        List raChildren = locationNode.getSession().getExpectedNode("#ratemplates").getChildren();

        //  For each child in the RA list, clone-in for all current reporting actions that start with "emailra" or
        //  "alphapagerra".
        for (int i=0; i<raChildren.size(); i++)
        {
            CoreNode anRAInstance = (CoreNode)raChildren.get(i);
            String refName = anRAInstance.getReferenceName();
            // The null test comes first so the string checks never run on a null name. Matching is
            // by prefix, so a name such as "emailra2" also gets the clones.
            if (refName != null &&
                !refName.equals("ratypes") &&
                (refName.startsWith("emailra") ||
                 refName.startsWith("alphapagerra")))
            {
                specifyUserNode.clone(anRAInstance);
                userNode.clone(anRAInstance);
                passwdNode.clone(anRAInstance);
            }
        }

        // The commit runs once after the loop, even when no template matched.
        locationNode.getSession().commit();
    }
}
