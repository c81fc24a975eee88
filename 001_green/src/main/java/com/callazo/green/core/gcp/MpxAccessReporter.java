/*
 * Walks an equipment's instance properties through GcpWalker and sorts downloaded or uploaded
 * nodes into text lines by access type, plus lists for top-level microblocks and invalid entries.
 * reportAccess resets all fields before handing itself to the walker, and gcpNodeCallback relies
 * on that state, so it is meant to run only inside that synchronized call.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 *
 * Diagnostic method for reporting access for an equipment node
 *
 **************************************************************************/
public class MpxAccessReporter implements GcpWalker.NodeCallback
{
  private CoreNode cpd;
  private ArrayList pars;
  private ArrayList stat;
  private ArrayList ospc;
  private ArrayList ispc;
  private ArrayList other;
  private ArrayList mbs;
  private ArrayList invalid;
  /**
   * Padded offset text of the latest node of each type, "n/a" until one is seen; all four are
   * joined into every microblock summary line.
   */
  private String lastParsOffset;
  private String lastStatOffset;
  private String lastOspcOffset;
  private String lastIspcOffset;
  /**
   * Path prefix length cut from each node path, plus one for the separator, e.g. "/e" and
   * "/e/m1/x" give "m1/x".
   */
  private int initialPathLength;


  /****************************************************************
   * Report the access for an equipment in a collection of summary lists
   ****************************************************************/
  public synchronized List[] reportAccess(CoreNode equipment) throws CJException
  {
    pars = new ArrayList();
    stat = new ArrayList();
    ospc = new ArrayList();
    ispc = new ArrayList();
    other = new ArrayList();
    mbs = new ArrayList();
    invalid = new ArrayList();
    lastParsOffset = "n/a";
    lastStatOffset = "n/a";
    lastOspcOffset = "n/a";
    lastIspcOffset = "n/a";
    initialPathLength = 0;
    try
    {
      cpd = equipment.getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION);
      initialPathLength = equipment.getFullPath().length();
      GcpWalker.walkInstanceProperties(equipment, this);
      // Callers index by this order, which puts ispc after mbs rather than following the field
      // order.
      return new List[] { pars, stat, ospc, other, mbs, ispc, invalid };
    }
    catch(Exception e)
    {
      throw new CJException("reportAccess():"+e.getMessage());
    }
  }

/**
 * GCP walker callback during reportaccess
 */
  public void gcpNodeCallback(CoreNode node)
  {
    String relativePath = node.getFullPath().substring(initialPathLength+1);
    if(!(node.getIsDownloaded() || node.getIsUploaded())) return;
    try
    {
      AccessSpecifier access = node.getAccess();
      String accessType = access.getType();
      String offsetString = "     ";
      if(access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_SUB)
        offsetString = ""+access.getOffset();
      // Right-aligns the offset in five columns and adds a space, e.g. 12 becomes three blanks,
      // "12", then a blank; sub-method nodes stay blank, and six or more characters make substring
      // throw, sending the node to the invalid list.
      offsetString = "     ".substring(offsetString.length()) + offsetString + " ";
      if(accessType.equals("par"))
      {
        lastParsOffset = offsetString;
        pars.add(offsetString+" "+relativePath);
      }
      else if(accessType.equals("stat"))
      {
        lastStatOffset = offsetString;
        stat.add(offsetString+" "+relativePath);
      }
      else if(accessType.equals("ospc"))
      {
        lastOspcOffset = offsetString;
        ospc.add(offsetString+" "+relativePath);
      }
      else if(accessType.equals("ispc"))
      {
        lastIspcOffset = offsetString;
        ispc.add(offsetString+" "+relativePath);
      }
      else if(accessType.equals("prop") || accessType.equals("obj"))
      {
        other.add(relativePath+" -- "+node.getAccessString());
      }
      // An unresolved "?" method also lists the node as invalid, even if it was added to a type
      // list above.
      if(access.getMethod().equals("?"))
        invalid.add(relativePath+" -- "+access.toString());
      // No slash means a direct child of the equipment, summarized as a microblock with the
      // offsets last recorded for all four spaces.
      if(relativePath.indexOf('/') == -1)
      {
        String mbName = "none";
        try
        {
          mbName = cpd.getChild("blocks").getChild(relativePath).getCoreNodeAttribute(CoreNode.DEFINITION).getChild("exec").getValueString();
        }
        catch(Exception e) { }
        mbs.add(lastParsOffset+lastStatOffset+lastOspcOffset+lastIspcOffset+relativePath+" ("+mbName+") ");
      }
    }
    catch(Exception e)
    {
      invalid.add(relativePath+" -- "+node.getAccessString()+" Reason="+e.getMessage());
    }
  }

}
