package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.AccessTypeSpecifier;
import com.callazo.green.core.access.BACnetFileMethod;
import com.callazo.green.core.access.BACnetMethod;
import com.callazo.green.core.access.SubMethod;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockOrderHelper;

import java.util.StringTokenizer;

/**************************************************************************
 *
 * Perform various specific computations of object file access offsets
 * by analyzing the GCP data set for an equipment node
 *
 **************************************************************************/
public class MpxAccessComputer implements GcpWalker.NodeCallback
{
  /**
   * One trace instance shared by every computer; the detail, verbose and general flags gate the
   * messages below.
   */
  private static final CJTrace trace = new CJTrace(MpxAccessComputer.class);
  /**
   * The per-walk offset counters are instance state, which is why updateAccess is synchronized.
   */
  private int parOffset;
  private int statOffset;
  private int ospcOffset;
  private int baseOffset;
  private int coreOffset;
  /**
   * One-based position of the next input within the current block; reset when the walk enters a
   * new block.
   */
  private int inputNumber;
  private boolean aligned;
  private CoreNode gcpBlocksNode;

  /***********************************************************************
   * Compute access for an equipment based on a given MicoblockOrderHelper
   * Store the results in the uc tree and the file sizes on the equipment
   ***********************************************************************/
  public synchronized void updateAccess(CoreNode equipment, MicroblockOrderHelper mbOrderHelper) throws CJException
  {
    if(trace.detail) trace.info("updating access for "+equipment);
    try
    {
      // Every counter restarts at zero so each equipment gets its own offsets starting at the
      // beginning of each file.
      parOffset = 0; statOffset = 0; ospcOffset = 0; baseOffset = 0; coreOffset = 0;
      aligned = true;
      gcpBlocksNode = mbOrderHelper.getGcpNode().getChild("blocks");
      // The walker calls gcpNodeCallback once per node in order, and each offset depends on the
      // nodes visited before it.
      GcpWalker.walkInstanceProperties(equipment, mbOrderHelper, this);
      // After the walk each counter holds the end of the last entry, which is the total file size.
      equipment.setAttribute(CoreNode.PARFILESIZE, Integer.toString(parOffset));         // Total file size
      equipment.setAttribute(CoreNode.STATFILESIZE, Integer.toString(statOffset));
      equipment.setAttribute(CoreNode.OSPCFILESIZE, Integer.toString(ospcOffset));
    }
    catch(Exception e)
    {
      // Any failure, including a CJException from the callback, is rewrapped with the equipment
      // path; only the message is kept.
      throw new CJException("computeOffsets() for "+equipment.getFullPath()+" : "+e.getMessage());
    }
  }

  /****************************************************
   * GcpWalker callback during computer updateAccess
   ****************************************************/
  public void gcpNodeCallback(CoreNode node) throws CJException
  {
    try
    {
      // 8388608 is the block device category
      if(node.getParent().isInCategory(8388608))
        inputNumber=1;

      // Nodes with no access attribute are skipped and do not move any offset.
      if(!node.hasAttribute(CoreNode.ACCESS)) return;
      AccessSpecifierImpl access = (AccessSpecifierImpl) node.getAccess();
      AccessTypeSpecifier origAccessType = access.getAccessTypeSpec();
      AccessMethodSpecifier origAccessMethod = access.getAccessMethodSpec();

      if(origAccessType == null)
      {
        if(trace.verbose) trace.error("Access specifier exists but not valid for "+node+": "+access);
        return;
      }
      // Nodes already using the sub method keep it and are not assigned an offset.
      if (origAccessMethod != null)
        if (origAccessMethod.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_SUB)
        {
          if (trace.verbose)  trace.info("Hey, we are sub already we have nothing to do for this node " + node);
          return;
        }

      if(origAccessType.isType(AccessType.ACCESS_TYPE_PAR))           // check for a parameter
      {
        AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_PAR, parOffset);
        access.updateMethod(method);
        // The next entry starts after this one's size and skip, for example offset 8 with size 4
        // and skip 0 gives 12.
        parOffset += access.getSize() + access.getSkip();
        // Padding is added only while aligned is true, and this class always sets it true.
        if(aligned) parOffset += access.getPad();
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_STAT))     // check for a status
      {
        AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_STAT, statOffset);
        access.updateMethod(method);
        statOffset += access.getSize() + access.getSkip();
        if(aligned) statOffset += access.getPad();
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_OSPC))     // check for output
      {
        AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_OSPC, ospcOffset);
        access.updateMethod(method);
        ospcOffset += access.getSize() + access.getSkip();
        if(aligned) ospcOffset += access.getPad();
       }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_ISPC))      // it's an input, get the index of the owner of the line and set the input chunk.
      {
        // Absent inputs are skipped without advancing inputNumber, so present inputs take the
        // positions in the block's inputs list in order.
        if(!node.getIsAbsent())
        {
          CoreNode blkDef = findBLKDefinitionFor(node);
          int index = findOSpaceIndex(blkDef, inputNumber);
          // Each ospace index maps to 4 bytes, so index 3 gives offset 12; an index of -1 gives
          // -4.
          AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_ISPC, index*4);
          access.updateMethod(method);
          inputNumber++;
        }
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_BASE))     // check for base
      {
        AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_BASE, baseOffset);
        access.updateMethod(method);
        baseOffset += access.getSize() + access.getSkip();
        if(aligned) baseOffset += access.getPad();
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_CORE))     // check for core
      {
        AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_CORE, coreOffset );
        access.updateMethod(method);
        coreOffset += access.getSize() + access.getSkip();
        if(aligned) coreOffset += access.getPad();
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_PROP))     // check for property
      {
        AccessMethodSpecifier method = new BACnetMethod(node, AccessMethod.ACCESS_METHOD_BPROP,AccessType.ACCESS_TYPE_PROP);
        access.updateMethod(method);
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_OBJ))     // check for object
      {
        AccessMethodSpecifier method = new BACnetMethod(node, AccessMethod.ACCESS_METHOD_BPROP,AccessType.ACCESS_TYPE_OBJ);
        access.updateMethod(method);
      }
      else if(origAccessType.isType(AccessType.ACCESS_TYPE_BIT))     // check for bitmap
      {
        // Bitmap entries get a sub method and no offset, so later nodes see them as already sub.
        AccessMethodSpecifier method = new SubMethod();
        access.updateMethod(method);
      }
    }
    catch(Exception e)
    {
      // Only the message of the cause is kept; the stack trace is dropped.
      throw new CJException("gcpNodeCallback() for "+node.getFullPath()+" : "+e.getMessage());
    }
  }

  /*****************************
   * Find the blkdefinition
   * @param node the node whose block definition is wanted
   * @return blkdefinition node
   * @throws CJException if can't find
   *****************************/
  public CoreNode findBLKDefinitionFor(CoreNode node) throws CJException
  {
    // Climbs until the parent is in the block device category; blockNode is then the direct child
    // of that parent.
    CoreNode blockNode = node;
    CoreNode blockParentNode = blockNode.getParent();
    while(true)
      if (blockParentNode.isInCategory(8388608))
        break;
      else
      {
        blockNode = blockParentNode;
        blockParentNode = blockParentNode.getParent();
        if(blockParentNode == null)
        {
          String message = "findBLKDefinitionFor(" + node+") can't find a parent of CAT_BLOCK_DEVICE!";
          if(trace.general) trace.error(message);
          throw new CJException(message);
        }
      }
    // Looks up the definition by reference name under the blocks node; the result may be null if
    // no child has that name.
    return gcpBlocksNode.getChild(blockNode.getReferenceName());
  }

  /************************************
   * Read the blkDefinition and return the
   * ospace index the Nth input is assigned to
   * @param blk           the blk node to attr inputs
   * @param input         the index of the nth input
   * @return the ospace index of that input, or -1 if it can't be found
   ************************************/
  public static int findOSpaceIndex(CoreNode blk, int input)
  {
    try
    {
      // The inputs value is a comma-separated list of ospace indexes, one per input in order.
      StringTokenizer tokens = new StringTokenizer(blk.getChild("inputs").getValueString(),",");
      String result = "-1";
      while(input-- > 0) result = tokens.nextToken();
      return Integer.parseInt(result);
    }
    catch(Exception e)
    {
      // A missing inputs child, too few tokens or a non-numeric token all give -1.
      return -1;
    }
  }

}
