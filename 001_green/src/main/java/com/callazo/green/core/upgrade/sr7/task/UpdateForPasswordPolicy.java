/*
 * Prepares operator nodes of type 16 for the password policy. The current password is recorded as
 * the first previous password, and the change date is stamped as now. A missing "password",
 * "password_changed_date" or "previous_passwords" child aborts the upgrade.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * Controls adding existing password to the list of previous passwords and setting the password change date to now.
 */
public class UpdateForPasswordPolicy implements Task
{
    public boolean isMatch(final CoreNode node)
    {
        return node.getNodeType() == 16;
    }

    public void execute(final CoreNode coreNode)
    {
        try
        {
            // The password is read before anything is changed, so a missing password child stops
            // the task before any other child is modified.
            String password = coreNode.getChild("password").getValueString();

            CoreNode changedDate = coreNode.getChild("password_changed_date");
            // The date is stored as whole seconds cast to int. For example, 5,999 ms becomes 5.
            changedDate.setIntAttribute(CoreNode.VALUE, (int)(CJIO.currentTimeMillis()/1000));

            CoreNode prevPasswords = coreNode.getChild("previous_passwords");
            CoreNode prevPasswordNode = prevPasswords.createNewChild();
            // The raw setter stores the existing password value as it is in the new history entry.
            prevPasswordNode.setRawValueString(password);
        }
        catch (CoreNotFoundException e)
        {
            throw new UpgradeFailedException("Operator object not in valid state: "+e.getMessage(), e);
        }
    }
}
