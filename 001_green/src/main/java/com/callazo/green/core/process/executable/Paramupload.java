/*
 * Uploads parameters from field equipment into the database for the paramupload command, starting
 * at the current node and walking the tree below it. UploadWalker decides for each node whether it
 * is equipment to upload or a container whose children are walked, and hands equipment to
 * uploadEquipment. The option flags read in builtinMain are instance fields, so the walker and
 * uploadEquipment see the same settings for the whole walk.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.ArrayList;

public class Paramupload
extends CoreBuiltinBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_NORMAL;
          info.helpType    = CoreProcInfo.HELPTYPE_COMMON;
          info.userPriv    = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
          info.description = "Initiate a parameter upload from the field for all equipment here and below.";
          info.usage       = "paramupload [-onlyUD] [-details]: uploads parameters from the field.\r\n"
                           + "   *** Use of -details lists the field/database differences but does not commit to db.";
  }

private class UploadWalker
  extends TreeWalker
{
protected void process(CoreNode node) throws Exception
{
  try
  {
    // Nodes of these two types are replaced by the node their TARGET attribute points at, so the
    // category and tree tests below apply to that target.
    if (node.getNodeType() == 2 ||
        node.getNodeType() == 71)
    {
      node = node.getCoreNodeAttribute(CoreNode.TARGET);
    }
  
    // equipment-level nodes are uploaded, anything else is walked further down
    if ( node.isInCategory(8192) ||
         node.isInCategory(64) ||
         node.isInCategory(1048576)
       )
    {
    CoreNode    eqNode;
    FieldStatus status;

      // Field status is checked here before uploading, and again inside uploadEquipment.
      eqNode = node.findMyEquipment(); // back up the tree if we're on a UD point
      status = eqNode.getFieldStatus();
      if ( status == FieldStatus.GOOD || // equipment, online
           status == FieldStatus.PARAMETER_MISMATCH ) // equip, param mismatch
      {
        uploadEquipment(eqNode);
      }
      else
      {
        stdout.println("Cannot upload parameters for " + eqNode + ", " + status);
      }
    }
    else
    {
      // Only NET and GEO tree nodes are descended into, each through its own child category; a
      // node in neither tree ends the walk along that branch.
      if ( node.isInTree(TreeType.NET) )
      {
        walkChildrenList(node.getChildrenByCategory(32));
      }
      else if ( node.isInTree(TreeType.GEO) )
      {
        walkChildrenList(node.getChildrenByCategory(16));
      }
    }
  }
  catch (CJException e)
  {
    // A CJException for one node is printed and not rethrown, so it does not propagate out of
    // process.
    stderr.println(e.toString());
  }
  
}
} // subclass UploadWalker

private boolean force      = false;
private boolean onlyUD     = false;
private boolean details    = false;

public int builtinMain()
{
TreeWalker walker;

  // -force is accepted only for developer users; for anyone else the command exits with 1 before
  // any walk starts.
  force = nextStringArgIs("-force");
  if (force)
  {
    if (!CoreProduct.isDeveloper(getUser()))
    {
      stdout.println("Use of the -force option requires a developer license");
      return 1;
    }
  }
  
onlyUD    = nextStringArgIs("-onlyUD");
  details   = nextStringArgIs("-details");

  walker = new UploadWalker();
  try
  {
    // A TreeWalkerException from start is printed to stderr, and the command still returns
    // EXEC_OK.
    walker.start(getCurrentNode());
  }
  catch (TreeWalkerException e)
  {
    stderr.println(e.toString());
  }

  return CoreProcess.EXEC_OK;
}

private void uploadEquipment(CoreNode eqNode) 
{
  try
  {
  // Check the control program version to determine if a memory download is needed.
  //
    if (((CoreEquipmentNode) eqNode).areParametersInSync(eqNode) > 1)
    {
    String msg;
    CoreHWDevice device;

      msg = "Control Program " + eqNode.toString() + " version in device does not match version in database, marking for memory download.";
      stdout.println(msg);
      device = (CoreHWDevice) eqNode.findMyDevice();
      ParameterUpload.markForMemoryDownload(device, msg);
      return;
    }
      
    FieldStatus status;
      
    status = eqNode.getFieldStatus();
    if ( status == FieldStatus.GOOD || // equipment, online
         status == FieldStatus.PARAMETER_MISMATCH ) // equip, param mismatch
    {

      // With -details the field and database differences are only listed through getDetailsList;
      // uploadParametersWithCommit is not called, so nothing is committed.
      if ( details )
      {
      ArrayList detailsList;
      
        stdout.println("Uploading parameter differences for " + eqNode.toString() + "");
        detailsList = ParameterUpload.getDetailsList(eqNode, force, onlyUD, null);
        for (int i = 0; i < detailsList.size(); i++)
        {
          stdout.println(""+detailsList.get(i));
        }
      }    
      else
      {
        stdout.println("Uploading parameters for " + eqNode.toString() + "");
        ParameterUpload.uploadParametersWithCommit(eqNode, force, onlyUD, null);
        stdout.println("Parameter upload complete.");
      }
    }
    else
    {
      // Any status other than GOOD or PARAMETER_MISMATCH gives this message.
      stdout.println("Cannot upload parameters for " + eqNode + ", the device is marked for download.");
    }
  }
  catch (CJException cje)
  {
    stderr.println("Cannot upload parameters for " + eqNode.toString() + ". " + cje.getMessage());
  }
}

}
