package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.SecurityUtility;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

/*
 This class cleans up the user roles so that local and system domain privileges are not mixed.
 It only runs when security domains are enabled.

 This will :
   - remove from each user role any system domain privilege if it is marked as a local domain role.
   - remove from each user role any local domain privilege if it is marked as a system domain role,
     except for the "administrator" role, which keeps its local domain privileges.
 */
public class FixRolesBeta2 implements Processor {

  /**
   * Runs once per roles container; every child is treated as a role that has a "domain_role"
   * boolean child and a "privilegelist" child.
   */
  public void execute(CoreNode node) {

    try {
      // With security domains off, roles are left untouched, since the local and system split does
      // not apply.
      final boolean domainsEnabled = ((CoreBooleanNode)node.evalToNode("/trees/config/system/uisettings/enablesecuritydomains")).getValue();
      if (!domainsEnabled)
        return;

      final List roles = node.getChildren();
      final CoreDataSession session = node.getSession();
      // Key lists are fetched once per call, before the loop; true selects local domain privileges
      // and false selects system ones.
      final List localPrivsKeys = SecurityUtility.getListOfPrivilegeKeys(session, true);
      final List systemPrivsKeys = SecurityUtility.getListOfPrivilegeKeys(session, false);
      for (Iterator rolesIter = roles.iterator(); rolesIter.hasNext();) {
        CoreNode role = (CoreNode) rolesIter.next();
        String refName = role.getReferenceName();
        final boolean isLocal = ((CoreBooleanNode)role.getChild("domain_role")).getValue();
        final List myPrivs = role.getChild("privilegelist").getChildren();
        for (Iterator privsIter = myPrivs.iterator(); privsIter.hasNext();) {
          CoreNode priv = (CoreNode) privsIter.next();
          // The key is boxed so that List.contains can compare it against the Integer keys in the
          // privilege key lists.
          final Integer privKey = new Integer(priv.getIntAttribute(CoreNode.KEY));
          if (isLocal && systemPrivsKeys.contains(privKey)) {
            priv.delete();
          } else if (!isLocal && localPrivsKeys.contains(privKey)) {
            // System domain role should not have local domain privilege EXCEPT for Administrator role
            if (!refName.equalsIgnoreCase("administrator"))
              priv.delete();
          }
        }
      }
    } catch (CJException e) {
      throw new UpgradeFailedException("Failed to fix up privilege sets with mixed privileges. Reason: " +
                                        e.getMessage(), e);
    }
  }
}
