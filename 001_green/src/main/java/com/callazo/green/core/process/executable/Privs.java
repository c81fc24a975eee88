/*
 * Shows privilege information for the privs command: with "node" it prints the view and edit
 * privilege levels the current node requires, and otherwise it prints the operator's privilege set
 * for a location.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Privs
extends CoreBuiltinBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_NORMAL;
          info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
          info.description = "Shows this operators privileges at current location.";
          info.usage       = "privs [default] .................. shows privileges for this operator\r\n"
                           + "privs node ................ shows privilege required for current node\r\n";
  }

public int builtinMain()
{
String  option;
PrivilegeSet privset;
int viewPriv;
String viewPrivName;
int editPriv;
String editPrivName;

  privset = null;
  option = nextStringArg("");
  
  if (option.equals("node")) 
  { 
    // Each required level is printed as its number followed by its display name, edit first.
    viewPriv = currentNode.getPrivilegeRequired(CoreNode.PRIV_VIEW);
    viewPrivName = PrivilegeSet.getPrivilegeDisplayName(viewPriv);
    editPriv = currentNode.getPrivilegeRequired(CoreNode.PRIV_EDIT);
    editPrivName = PrivilegeSet.getPrivilegeDisplayName(editPriv);
    stdout.println("Edit Privilege required="+editPriv+":"+editPrivName);
    stdout.println("View Privilege required="+viewPriv+":"+viewPrivName);
    return CoreProcess.EXEC_OK;
    
  }
  else if (option.equals("default"))
    privset = getOperator().getLocationPrivilegeSet(getCurrentNode().getSession().getRoot());
  else 
    privset = getOperator().getLocationPrivilegeSet(getCurrentNode());

  // The set is printed only when the lookup returns one.
  if (privset != null)
    stdout.println("Privileges: " + privset.toString());

  return CoreProcess.EXEC_OK;
}

}
