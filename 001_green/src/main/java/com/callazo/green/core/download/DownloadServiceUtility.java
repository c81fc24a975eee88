/*
 * Keeps two lists of download entries, the tasks list and the failures list, under fixed paths in
 * the config tree. Each entry is a reference node whose TARGET points at a device, equipment or
 * driver node and whose TASK string records the work to be done. The string and an int bit mask
 * are two forms of the same flags, and the helpers convert between them. Marking creates or merges
 * entries and records a status per node, failures can be moved back onto the tasks list, a tree
 * walker marks whole subtrees, and a scan deletes corrupt entries. The two list base nodes are
 * cached in static fields and shared by every caller.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DownloadServiceUtility
{
    private static final CJTrace trace = new CJTrace(DownloadServiceUtility.class);

  /**
   * The task flags are single bits (schedules 1, parameters 2, memory 4, BBMD 8, upload 16,
   * version 32), so they can be combined with OR and tested with hasTaskFlag(int, int).
   */
  public static final int DO_MEMORY = 1 << 2;

  public static final int DO_PARAMETERS = 1 << 1;

  public static final int DO_SCHEDULES = 1 << 0;

  public static final int DO_BBMD = 1 << 3;

  public static final int DO_UPLOAD = 1 << 4;

  public static final int DO_VERSION = 1 << 5;

  /**
   * Path of the tasks list; each child of this node is one pending download entry.
   */
  public static final String tasksBase = "/trees/config/download/tasks";

  // Cached root-session node so the tasks and failures lists don't have to be looked up every time
  private static CoreNode rootSessionTasksBase = null;

  /**
   * Resolves the tasks list node in the caller's session. The node is looked up by path only when
   * the cache is empty or the cached root-session node's session is no longer healthy; the dbid of
   * that cached node is then used to fetch the same node from the given session.
   */
  public static CoreNode getTasksBase(CoreDataSession session)
  {
    if (rootSessionTasksBase == null ||
        !rootSessionTasksBase.getSession().isHealthy())
    {
      rootSessionTasksBase = CoreDataSession.getRootSession().getExpectedNode(tasksBase);
    }
    return session.getExpectedNode(rootSessionTasksBase.getDbidObject().longValue());
  }

  public static final String failuresBase = "/trees/config/download/failures";

  /**
   * Cache for the failures list, kept in the same way as rootSessionTasksBase.
   */
  private static CoreNode rootSessionFailuresBase = null;

  /**
   * Works like getTasksBase, but for the failures list path.
   */
  public static CoreNode getFailuresBase(CoreDataSession session)
  {
    if (rootSessionFailuresBase == null ||
        !rootSessionFailuresBase.getSession().isHealthy())
    {
      rootSessionFailuresBase = CoreDataSession.getRootSession().getExpectedNode(failuresBase);
    }

    return session.getExpectedNode(rootSessionFailuresBase.getDbidObject().longValue());
  }

  /**
   * Builds a six-character TASK string. The first part encodes memory as "MP--S", which already
   * contains the parameters and schedules letters; otherwise only the first true one of
   * parameters, upload and version is written. For example, parameters with schedules gives
   * "-P--S-", and memory with BBMD gives "MP--SB".
   */
  public static String buildTaskString(boolean doMemory, boolean doParameters, boolean doSchedules, boolean doBBMD, boolean doUpload, boolean doVersion)
  {
    StringBuffer tasks = new StringBuffer();
    if (doMemory)
      tasks.append("MP--S");
    else if (doParameters)
      tasks.append("-P--");
    else if (doUpload)
      tasks.append("--U-");
    else if (doVersion)
      tasks.append("---V");
    else
      tasks.append("----");

    // A memory download already includes schedules
    if (!doMemory)
    {
      if (doSchedules == true)
      {
        tasks.append("S");
      }
      else
      {
        tasks.append("-");
      }
    }

    if (doBBMD == true)
    {
      tasks.append("B");
    }
    else
    {
      tasks.append("-");
    }
    return tasks.toString();
  }

  /**
   * Collects entries to remove: any entry whose TASK is null or holds only dashes, and any entry
   * with a real task whose TARGET reference cannot be resolved.
   */
  public static List findBadTasks(CoreNode listBase)
  {
    List results = new ArrayList();
    List tasks = listBase.getChildren();
    Iterator iterator = tasks.iterator();
    while(iterator.hasNext())
    {
      CoreNode entry = (CoreNode)iterator.next();
      String task = entry.getAttribute(CoreNode.TASK);
      // The regex accepts only strings made of dashes, so an entry such as "------" is treated as
      // carrying no work.
      if (task != null && !task.matches("^-*$"))
      {
        try
        {
          entry.getCoreNodeAttribute(CoreNode.TARGET);
        }
        catch (CoreNotFoundException e)
        {
          results.add(entry);
        }
      }
      else
      {
        results.add(entry);
      }
    }
    return results;
  }

  /**
   * Deletes the corrupt entries from both lists in one session and commits once. A database error
   * is logged as a fault, and the session is closed in every case.
   */
  public static void scanAndFixBadTasks()
  {
    CoreDataSession session = null;
    try
    {
      session = CoreDataSession.open(5);

      List badTasks = findBadTasks(getTasksBase(session));
      List badFailures = findBadTasks(getFailuresBase(session));

      logBadList(badTasks);
      logBadList(badFailures);

      // The deletions made in logBadList become permanent only with this commit.
      session.commit();
    }
    catch (CoreDatabaseException e)
    {
      CJProduct.logFault("Failed to scan download lists", e);
    }
    finally
    {
      if (session != null)
        session.close();
    }
  }

  private static void logBadList(List badTasks) throws CoreDatabaseException
  {
    Iterator iterator;
    CoreNode badItem;
    iterator = badTasks.iterator();
    while (iterator.hasNext())
    {
      badItem = (CoreNode)iterator.next();
      // The message is built before the delete, so it is read from the node while the node still
      // exists.
      String details = "Corrupt data on download list deleted (Please Report to Tech Support): " + badItem.getReferenceName() + " TASK="
                + badItem.getAttribute(CoreNode.TASK) + " TARGET=" + badItem.getAttribute(CoreNode.TARGET);
      details += "    [ " + badItem.toStringVerbose() + " ] ";
      badItem.delete();
      ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, details);
    }
  }

  public static String buildTaskString(boolean doMemory, boolean doParameters, boolean doSchedules, boolean doBBMD)
  {
    return buildTaskString(doMemory, doParameters, doSchedules, doBBMD, false, false);
  }

  /**
   * Decodes a bit mask into booleans, for example 15 gives memory, parameters, schedules and BBMD,
   * and builds the matching string.
   */
  public static String buildTaskString(int taskFlags)
  {
    boolean doMemory = hasTaskFlag(taskFlags, DO_MEMORY);

    boolean doParameters = hasTaskFlag(taskFlags, DO_PARAMETERS);
    boolean doSchedules = hasTaskFlag(taskFlags, DO_SCHEDULES);

    boolean doBBMD = hasTaskFlag(taskFlags, DO_BBMD);

    boolean doVersion = hasTaskFlag(taskFlags, DO_VERSION);
    boolean doUpload = hasTaskFlag(taskFlags, DO_UPLOAD);

    return buildTaskString(doMemory, doParameters, doSchedules, doBBMD, doUpload, doVersion);
  }

  /**
   * Tests for one flag by looking for its letter in the string. Only the six single-bit flags map
   * to a letter; any other value keeps the lower-case 'a', which buildTaskString never writes. The
   * letters are upper-case, so callers must pass upper-case strings.
   */
  public static boolean hasTaskFlag(String s, int flag)
  {
    int tmpChar = (int)'a';
    if (flag == DO_MEMORY)
    {
      tmpChar = (int)'M';
    }
    else if (flag == DO_PARAMETERS)
    {
      tmpChar = (int)'P';
    }
    else if (flag == DO_SCHEDULES)
    {
      tmpChar = (int)'S';
    }
    else if (flag == DO_BBMD)
    {
      tmpChar = (int)'B';
    }
    else if (flag == DO_VERSION)
    {
        tmpChar = (int)'V';
    }
    else if (flag == DO_UPLOAD)
    {
      tmpChar = (int)'U';
    }

    return s.indexOf(tmpChar) >= 0;
  }

  /**
   * Reads the node's TASK with "" as the default, so a node without the attribute reports no flags
   * instead of passing null.
   */
  public static boolean hasTaskFlag(CoreNode refNode, int flag)
  {
    return hasTaskFlag(refNode.getAttribute(CoreNode.TASK, ""), flag);
  }

  /**
   * True only when every bit of flag is set in flagResult.
   */
  public static boolean hasTaskFlag(int flagResult, int flag)
  {
    return (flagResult & flag) == flag;
  }

  /**
   * Converts a TASK string back into a mask, for example "MP--SB" gives 4|2|1|8 = 15.
   */
  public static int createTaskFromString(final String s)
  {
    int taskToDo = 0;
    taskToDo |= hasTaskFlag(s, DO_MEMORY) ? DO_MEMORY : 0;
    taskToDo |= hasTaskFlag(s, DO_PARAMETERS) ? DO_PARAMETERS : 0;
    taskToDo |= hasTaskFlag(s, DO_UPLOAD) ? DO_UPLOAD : 0;
    taskToDo |= hasTaskFlag(s, DO_VERSION) ? DO_VERSION : 0;
    taskToDo |= hasTaskFlag(s, DO_SCHEDULES) ? DO_SCHEDULES : 0;
    taskToDo |= hasTaskFlag(s, DO_BBMD) ? DO_BBMD : 0;
    return taskToDo;
  }

  /**
   * Returns the part of the entry's flags that the request can carry out. An entry holding memory
   * gives nothing unless the request includes memory, and BBMD is kept whenever both sides have
   * it. For example, entry "MP--SB" (15) with request 2|8 gives 0, and then BBMD restores it to 8.
   */
  public static int getNodeToDo(CoreNode child, int taskToDo)
  {
    int nodeToDo = 0;
    nodeToDo |= hasTaskFlag(child, DO_MEMORY) ? DO_MEMORY : 0;
    nodeToDo |= hasTaskFlag(child, DO_PARAMETERS) ? DO_PARAMETERS : 0;
    nodeToDo |= hasTaskFlag(child, DO_UPLOAD) ? DO_UPLOAD : 0;
    nodeToDo |= hasTaskFlag(child, DO_VERSION) ? DO_VERSION : 0;
    nodeToDo |= hasTaskFlag(child, DO_SCHEDULES) ? DO_SCHEDULES : 0;
    nodeToDo |= hasTaskFlag(child, DO_BBMD) ? DO_BBMD : 0;

    int flagResult = 0;

    if ((nodeToDo & DO_MEMORY) == DO_MEMORY && (taskToDo & DO_MEMORY) != DO_MEMORY)
    {
      flagResult = 0;
    }
    else
    {
      flagResult = nodeToDo & taskToDo;
    }

    // In the other branch BBMD is already part of the intersection, so this only changes the
    // result when the memory rule set it to 0.
    if ((taskToDo & DO_BBMD) == DO_BBMD && (nodeToDo & DO_BBMD) == DO_BBMD)
    {
      flagResult |= DO_BBMD;
    }
    return flagResult;
  }

  /**
   * Overwrites TASK with the given flags. A rejected value is logged to the session and not
   * raised.
   */
  private static void setTaskFlags(CoreNode refNode, boolean doMemory, boolean doParameters, boolean doSchedules, boolean doBBMD, boolean doUpload, boolean doVersion)
  {
    try
    {
      refNode.setAttribute(CoreNode.TASK, buildTaskString(doMemory, doParameters, doSchedules, doBBMD, doUpload, doVersion));
    }
    catch (CJDataValueException ex)
    {
      refNode.getSession().logError(ErrorNumber.UNKNOWN, "DownloadServiceUtility: Cannot set TASK attribute for " + refNode.getFullPath());
    }
  }

  public static boolean clearTaskFlags(CoreNode refNode, boolean clearMemory, boolean clearParameters, boolean clearSchedules, boolean clearBBMD)
  {
    return clearTaskFlags(refNode, clearMemory, clearParameters, clearSchedules, clearBBMD, false, false);
  }

  /**
   * Removes flags from an entry and deletes the entry once no flag remains. Returns true when the
   * entry is gone or already marked for delete, and false when it stays, including after a logged
   * write failure.
   */
  public static boolean clearTaskFlags(CoreNode refNode, boolean clearMemory, boolean clearParameters, boolean clearSchedules, boolean clearBBMD,
                                       boolean clearUpload, boolean clearVersion)
  {
    if (refNode.getMarkedForDelete())
      return true;

    String task = refNode.getAttribute(CoreNode.TASK);
    boolean hasMemory = hasTaskFlag(task, DO_MEMORY);
    boolean hasParameters = hasTaskFlag(task, DO_PARAMETERS);
    boolean hasUpload = hasTaskFlag(task, DO_UPLOAD);
    boolean hasVersion = hasTaskFlag(task, DO_VERSION);
    boolean hasSchedules = hasTaskFlag(task, DO_SCHEDULES);
    boolean hasBBMD = hasTaskFlag(task, DO_BBMD);

    // While memory stays on the entry, the parameters, schedules, upload and version flags are
    // kept, because the memory form of the string carries P and S anyway. BBMD is cleared
    // independently below. For example, clearing only parameters on "MP--SB" writes back "MP--SB".
    if (!hasMemory || clearMemory)
    {
      if (clearMemory)
        hasMemory = false;
      if (clearParameters)
        hasParameters = false;
      if (clearUpload)
      	hasUpload = false;
      if (clearVersion)
        hasVersion = false;
      if (clearSchedules)
        hasSchedules = false;
    }
    if (hasBBMD && clearBBMD)
    {
      hasBBMD = false;
    }

    try
    {
      // For example, clearing parameters, schedules and BBMD on "-P--SB" leaves every flag false,
      // so the entry is deleted instead of being rewritten as dashes.
      if (hasMemory || hasParameters || hasSchedules || hasBBMD || hasUpload || hasVersion)
        refNode.setAttribute(CoreNode.TASK, buildTaskString(hasMemory, hasParameters, hasSchedules, hasBBMD, hasUpload, hasVersion));
      else
      {
        refNode.delete();
        return true;
      }
    }
    catch (CJException ex)
    {
      refNode.getSession().logError(ErrorNumber.UNKNOWN, "DownloadServiceUtility: Cannot set TASK attribute for " + refNode.getFullPath());
    }

    return false;
  }

  /**
   * Finds the tasks entry for the target, creating it when makeIfNeeded is set; returns null when
   * none exists and none is made.
   */
  public static CoreNode getTaskNode(CoreNode target, boolean makeIfNeeded) throws DownloadIllegalOperationException
  {
    return getNodeForTree(getTasksBase(target.getSession()), target, makeIfNeeded);
  }

  public static CoreNode getFailureNode(CoreNode target, boolean makeIfNeeded) throws DownloadIllegalOperationException
  {
    return getNodeForTree(getFailuresBase(target.getSession()), target, makeIfNeeded);
  }

  /**
   * Entries are matched to a target by the target's full path held in TARGET. New entries are
   * named with a unique "task" prefix on either list, and ON_TARGET_DELETE is set to "delete" on
   * them.
   */
  private static CoreNode getNodeForTree(CoreNode treeBase, CoreNode target, boolean makeIfNeeded) throws DownloadIllegalOperationException
  {
    String fullPath = target.getFullPath();

    // Only hardware devices, equipment and drivers can be downloaded
    if (!target.isInCategory(4096)
        && !target.isInCategory(8192)
        && !target.isInCategory(1048576)
        && target.getNodeType() != 68)
    {
      throw new DownloadIllegalOperationException(fullPath + " is not a hardware device or equipment or driver - cannot use in download");
    }

    CoreNode child = null;
    try
    {
      // Looks up the entry by the string value of TARGET compared with the full path, so a target
      // that is renamed or moved no longer matches an existing entry.
      child = treeBase.getChildByAttribute(CoreNode.TARGET, fullPath);
      if (trace.detail)
        trace.info("Found existing task item for " + fullPath);
    }
    catch (CoreNotFoundException ex)
    {
      if (makeIfNeeded)
      {
        if (trace.detail)
          trace.info("Did not find existing task item for " + fullPath + ", making new one");
        child = treeBase.createChild((short) 3, treeBase.makeUniqueRefName("task"));
        try
        {
          child.setAttribute(CoreNode.ON_TARGET_DELETE, "delete");
        }
        catch (CJDataValueException e)
        {
          if (trace.general)
            trace.error("Error setting ON_TARGET_DELETE attribute on :" + child.getFullPath(), e);
        }
        // TARGET is set after ON_TARGET_DELETE; a failure to set ON_TARGET_DELETE is only traced,
        // and the entry is still bound to its target.
        child.setCoreNodeAttribute(CoreNode.TARGET, target);
      }
      else
      {
        if (trace.detail)
          trace.info("Did not find existing task item for " + fullPath);
      }
    }

    return child;
  }

  /**
   * Moves an entry to the failures list without merging; moveTaskToFailuresWithCheck is the form
   * that keeps a single failure per target.
   */
  public static void moveTaskToFailures(CoreNode refNode)
  {
    CoreNode failureBase = getFailuresBase(refNode.getSession());

    // The unique name is taken from the failures list before the entry is moved there. If
    // setParent fails, the new name stays on the entry and the error is only logged.
    refNode.setReferenceName(failureBase.makeUniqueRefName("failure"));
    try
    {
      refNode.setParent(failureBase);
    }
    catch (CoreIllegalOperationException ex)
    {
      String msg = "Cannot move task to failure list: " + ex.getMessage();
      if (trace.general)
        trace.error(msg, ex);
      refNode.getSession().logError(ErrorNumber.UNKNOWN, msg);
    }
  }

// Merges the flags of an existing failure entry for the same target into the task
// and deletes that entry before moving the task to the failures list.
  private static void moveTaskToFailuresWithCheck(CoreNode taskNode)
  {
    CoreNode failNode = null;
    try {
      // Any CJException from resolving the target or looking up its failure entry leaves failNode
      // null, and the task is then moved without merging.
      failNode = getFailureNode( taskNode.getCoreNodeAttribute(CoreNode.TARGET), false );
    } catch( CJException e ) {}

    if (failNode != null )
    {
      boolean doMemory = hasTaskFlag(taskNode, DO_MEMORY)
          || hasTaskFlag(failNode, DO_MEMORY);
      boolean doParameters = hasTaskFlag(taskNode, DO_PARAMETERS)
          || hasTaskFlag(failNode, DO_PARAMETERS);
      boolean doSchedules = hasTaskFlag(taskNode, DO_SCHEDULES)
          || hasTaskFlag(failNode, DO_SCHEDULES);
      boolean doBBMD = hasTaskFlag(taskNode, DO_BBMD)
          || hasTaskFlag(failNode, DO_BBMD);
      boolean doUpload = hasTaskFlag(taskNode, DO_UPLOAD)
          || hasTaskFlag(failNode, DO_UPLOAD);
      boolean doVersion = hasTaskFlag(taskNode, DO_VERSION)
          || hasTaskFlag(failNode, DO_VERSION);

      // Merged flags pass through buildTaskString, so the precedence of memory over parameters,
      // upload and version applies to the combined result.
      setTaskFlags(taskNode, doMemory, doParameters, doSchedules, doBBMD, doUpload, doVersion);

      try {
        failNode.delete();
      } catch( CoreDatabaseException e ) {
        if( trace.general ) {
          trace.error( "Could not delete the old tasks failNode. " + failNode, e );
        }
      }
    }
    moveTaskToFailures( taskNode );
  }

  /**
   * Upper-cases flags (null is not accepted) before parsing. It redirects to the owning device for
   * memory, schedules or BBMD work, and otherwise to the owning equipment unless the node is
   * already in category 4096. It drops the flags that the node kind cannot take, then marks the
   * node in a new session that it commits itself. The audit comment is written only after that
   * commit. A lookup or database failure becomes a DownloadIllegalOperationException.
   */
  public static void markForDownload(CoreNode node, boolean augment, boolean audit, String flags) throws DownloadIllegalOperationException
  {
    /*
     * Marks a device or equipment for download, optionally writing an audit comment.
     * The marking runs in its own transaction.
     */
    flags = flags.toUpperCase();
    boolean doMemory = hasTaskFlag(flags, DO_MEMORY);
    boolean doParameters = hasTaskFlag(flags, DO_PARAMETERS);
    boolean doUpload = hasTaskFlag(flags, DO_UPLOAD);
    boolean doVersion = hasTaskFlag(flags, DO_VERSION);
    boolean doSchedules = hasTaskFlag(flags, DO_SCHEDULES);
    boolean doBBMD = hasTaskFlag(flags, DO_BBMD);

    try
    {
      // Check to see if we have a device or a piece of equipment and correct as necessary
      if (doMemory || doSchedules || doBBMD)
      {
        node = node.findMyDevice();
      }
      else if (!node.isInCategory(4096))
      // If a device is passed anyway, use it
      {
        node = node.findMyEquipment();
      }

      if (node instanceof CoreHWDevice)
      {
        // When every flag is cleared here, the inner markForDownload returns before it creates any
        // entry.
        if ( node.isInCategory( 134217728 ) )
        {
          // Network device: turn off all options.
          doBBMD = doSchedules = doVersion = doUpload = doParameters = doMemory = false;
        }
        else if (((CoreHWDevice)node).isModeledDevice())
        {
          // Modeled device: only schedules and BBMD remain.
          doVersion = doUpload = doParameters = doMemory = false;
        }
        // Otherwise everything is OK.
      }
      else if (node instanceof CoreEquipmentNode)
      {
        if (((CoreEquipmentNode)node).isModeled())
        {
          doVersion = doUpload = doParameters = doMemory = false;
        }
      }

      CoreDataSession session = null;
      try
      {
        // The entry is written in this new session, not in the caller's, so the caller's own
        // transaction neither includes nor rolls back the mark.
        session = CoreDataSession.open(node.getSession().getUserSession(), 5);
        CoreNode node1 = session.getCorrespondingCoreNode(node);
        markForDownload(node1, augment, doMemory, doParameters, doSchedules, doBBMD, doUpload, doVersion);
        session.commit();
        // The audit comment names the node from the new session but uses the operator of the
        // original node's session.
        if (audit)
        {
          AuditLog.logComment(node.getSession().getOperator(),
                            	node1,
                              "Marked for " + flags + " download through console command", "");
        }
      }
      finally
      {
        if (session != null)
        {
          session.close();
        }
      }
    }
    catch (CoreNotFoundException e)
    {
      throw new DownloadIllegalOperationException("Device or equipment not found for " + node + ". Reason: " + e.getMessage());
    }
    catch (CoreDatabaseException ex)
    {
      throw new DownloadIllegalOperationException("Could not mark " + node + " for download. Reason: " + ex.getMessage());
    }

  }

  /**
   * Both shorter overloads pass false for the flags they leave out.
   */
  public static void markForDownload(CoreNode node, boolean augment, boolean doMemory, boolean doParameters, boolean doSchedules)
                                                                      throws DownloadIllegalOperationException
  {
    markForDownload(node, augment, doMemory, doParameters, doSchedules, false);
  }

  public static void markForDownload(CoreNode node, boolean augment, boolean doMemory, boolean doParameters, boolean doSchedules, boolean doBBMD)
                                                                      throws DownloadIllegalOperationException
  {
    markForDownload(node, augment, doMemory, doParameters, doSchedules, doBBMD, false, false);
  }

  /**
   * Writes flags for a node that is already resolved, in that node's session, and commits nothing.
   * Memory needs category 4096, and the node must be in one of the three categories or have node
   * type 68. When no flag is set, it returns before any entry is created.
   */
  public static void markForDownload(CoreNode node, boolean augment, boolean doMemory, boolean doParameters, boolean doSchedules, boolean doBBMD,
                                     boolean doUpload, boolean doVersion) throws DownloadIllegalOperationException
  {
    // Memory downloads are only allowed on hardware devices
    if (doMemory && !(node.isInCategory(4096)))
    {
      throw new DownloadIllegalOperationException("Cannot mark equipment for memory download. Node: "+node);
    }

    if (!(node.isInCategory(4096)) && !(node.isInCategory(8192))
                               && !(node.isInCategory(1048576)) && node.getNodeType() != 68)
    {
      throw new DownloadIllegalOperationException("Cannot mark node " + node + " for download.  Must be a device, equipment or driver.");
    }

    if (!doMemory && !doParameters && !doSchedules && !doBBMD && !doUpload && !doVersion)
    {
      return;
    }

    CoreNode refNode = getTaskNode(node, true);

    // With augment, the entry's existing flags are kept and the new ones are added, for example
    // "-P----" plus schedules gives "-P--S-"; without augment the entry is replaced by exactly the
    // given flags.
    if (augment == true)
    {
      String task = refNode.getAttribute(CoreNode.TASK, "");

      doMemory |= hasTaskFlag(task, DO_MEMORY);
      doParameters |= hasTaskFlag(task, DO_PARAMETERS);
      doUpload |= hasTaskFlag(task, DO_UPLOAD);
      doVersion |= hasTaskFlag(task, DO_VERSION);
      doSchedules |= hasTaskFlag(task, DO_SCHEDULES);
      doBBMD |= hasTaskFlag(task, DO_BBMD);
    }

    setTaskFlags(refNode, doMemory, doParameters, doSchedules, doBBMD, doUpload, doVersion);

    // The status is stored by the node's dbid and is built from every flag except BBMD.
    DeviceEquipmentStatus status = DeviceEquipmentStatus.getStatus(doMemory, doParameters, doUpload, doVersion, doSchedules);
    DeviceEquipmentStatusList.put(node.getDbidObject(), status);
  }
  
  /**
   * Returns the tasks entry of the device that owns the node's equipment, or that device's
   * failures entry when it has no tasks entry. It returns null when there is no equipment, when
   * neither list holds the device, or when a lookup error has been traced.
   */
  public static CoreNode findMyDeviceOnEitherList(CoreNode node)
  {
    CoreNode taskNode = null;
    try {
      CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();
      if (eqNode != null) 
      {
	      CoreNode myDevice = eqNode.findMyDevice();
	      
	      CoreNode deviceTaskNode = getTaskNode(myDevice, false);
	      if ( deviceTaskNode != null )
	      {
	        taskNode = deviceTaskNode;
	      } 
	      else 
	      {
	        CoreNode devFailureNode = getFailureNode(myDevice, false); 
	        if ( devFailureNode != null ) taskNode = devFailureNode;
	      }
      }
    } catch (CoreNotFoundException ce) {
      String msg = "isMyDeviceOnEitherList: Node " + node.toString() + " not found: ";
      if (trace.general)
        trace.error(msg, ce);
    } catch (DownloadIllegalOperationException de) {
      if (trace.general)
        trace.error("isMyDeviceOnEitherList: Illegal operation error:", de);
    }
    
    return taskNode;
  }
  
  /**
   * Walks a subtree and marks each matching node through the audited markForDownload, collecting
   * the entry found for each marked node in markedItems.
   */
  private static class DownloadWalker extends TreeWalker
  {
    String flags = "";
    boolean devicesOnly = false;
    int nodeType = -1;
    List markedItems = new ArrayList();

    public DownloadWalker(String flags, int type)
    {
      this.flags = flags;
      this.nodeType = type;
      // Memory or schedules work turns the walk to devices (category 4096); otherwise it marks
      // equipment (category 8192). The test uses upper-case letters, so lower-case flags do not
      // select devices.
      if (hasTaskFlag(flags, DO_MEMORY) || hasTaskFlag(flags, DO_SCHEDULES))
        devicesOnly = true;
    }

    public DownloadWalker(String flags)
    {
      this(flags, -1);
    }

    /**
     * A node of the explicit nodeType is marked first, whatever its category. The other two
     * branches apply only when that test fails.
     */
    @Override
    protected void process(CoreNode node) throws Exception
    {
      if (nodeType != -1 && node.getNodeType() == nodeType)
      {
        DownloadServiceUtility.markForDownload(node, true, true, flags);
        // getTaskNode is called without creating, so if markForDownload redirected to another node
        // and no entry targets this node's path, null is added as is.
        CoreNode refNode = DownloadServiceUtility.getTaskNode(node, false);
        markedItems.add(refNode);
      }
      else if (devicesOnly && node.isInCategory(4096))
      {
        DownloadServiceUtility.markForDownload(node, true, true, flags);
        CoreNode refNode = DownloadServiceUtility.getTaskNode(node, false);
        markedItems.add(refNode);
      }
      else if (!devicesOnly && node.isInCategory(8192))
      {
        DownloadServiceUtility.markForDownload(node, true, true, flags);
        CoreNode refNode = DownloadServiceUtility.getTaskNode(node, false);
        markedItems.add(refNode);
      }

      if (node.isInCategory(8192) ||
      		node.isInCategory( 134217728 ) )
      {
        // Do not descend below equipment or network devices
      }
      else
      {
        walkChildrenList(node.getChildren());
      }
    }
  }

  /**
   * Deletes every entry on the tasks list in the given session and does not commit; the caller
   * decides whether the deletions are kept.
   */
  public static void clearDownloadTasks(CoreDataSession session)
  {
    try
    {
      CoreNode tasksParent = getTasksBase(session);
      List children = tasksParent.getChildren();
      for (Iterator iter = children.iterator(); iter.hasNext();)
      {
        CoreNode child = (CoreNode) iter.next();
        child.delete();
      }
      children.clear();
      children = null;
    }
    catch (CJException e)
    {
      if (trace.general)
        trace.error("Invalid operator.", e);
    }
  }
  
  /**
   * Clears the failures list as a single audit transaction. Auditing on the session is switched
   * off while entries are deleted, and each entry's path and target display name are added as a
   * detail instead.
   */
  public static void clearFailures( CoreDataSession session )
  {
    UserSession userSession = session.getUserSession();
    AuditLog auditLog = AuditLog.beginTransaction(userSession.getOperator(),
                                                userSession.getCurrentLocation(),
                                                  "Cleared Failures List", "");
    // The previous audit setting is saved so it can be restored after the loop; a database error
    // ends the loop early, but the setting is still restored and the audit log closed.
    boolean auditEnabled = session.isAuditEnabled();
    session.setAuditEnabled(false);
    try
    {
      CoreNode failedParent = getFailuresBase(session);
      List children = failedParent.getChildren();
      for (Iterator iter = children.iterator(); iter.hasNext();)
      {
        CoreNode child = (CoreNode) iter.next();
        try
        {
          // An entry whose target cannot be resolved gets no detail line but is still deleted
          // below.
          auditLog.addDetail(child.getFullPath() + " \"" + child.getCoreNodeAttribute(CoreNode.TARGET).getDisplayName() + "\" removed");
        }
        catch (CoreNotFoundException e)
        {
          if (trace.general)
            trace.error("Reference node " + child.getFullPath() + " doesn't have valid target: " + e.getMessage());
        }
        child.delete();
      }
      children.clear();
      children = null;
    }
    catch (CoreDatabaseException e)
    {
      if (trace.general)
        trace.error("Failed to delete item from the list of failures", e);
    }
    session.setAuditEnabled(auditEnabled);
    auditLog.close();
  }
 
  /**
   * Acts only when the node's parent is named "tasks". In that case it merges the node with any
   * existing failure for the same target, moves it, and commits the node's session.
   */
  public static void markForFailure(CoreNode node)
  {
    if (node.getParent().getReferenceName().equals("tasks"))
    {
      moveTaskToFailuresWithCheck(node);
      node.getSession().commit();
    }
  }
  
  /**
   * Not-found and database errors on delete are traced and swallowed, so callers carry on as if
   * the node were gone.
   */
  public static void deleteNode(CoreNode node)
  {
    try 
    {
      node.delete();
    } 
    catch (CoreNotFoundException e) 
    {
      if (trace.general)
        trace.error("deleteNodeFromReference: CoreNotFoundException caught and ignored.", e);
    } 
    catch (CoreDatabaseException e) 
    {
      if (trace.general)
        trace.error("deleteNodeFromReference: CoreDatabaseException caught and ignored.", e);
    }
  }
  
  /**
   * Records a failed result for an entry and removes it. The flags are computed from the entry's
   * TASK before deleteNode runs, because the node is deleted at the end.
   */
  public static void logBadReferenceNode(int errorNumber, CoreNode refNode, Results results, String msg)
  {
    if (trace.general)
      trace.error(msg);
    int flags = DownloadServiceUtility.getNodeToDo(refNode, results.requestFlags);
    Results.NodeResults nr = results.createNodeResults(refNode, flags);
    nr.resultFailure = new CJException(msg);
    results.addTaskResultNode(nr);
    refNode.getSession().logError(errorNumber, msg);
    DownloadServiceUtility.deleteNode(refNode);
  }
  
  /**
   * Decides whether an entry should be run for the request mask. The request must share work with
   * the entry (getNodeToDo above zero). Equipment and drivers are then skipped when their device's
   * own tasks entry has memory or parameters. For example, equipment "-P--S-" with request 2
   * returns false when its device's entry is "MP--S-".
   */
  public static boolean verifyTaskAbility(final CoreNode taskNode, final int taskToDo)
  {
    if (taskNode == null)
  	  return false;
  
    int nodeTask = DownloadServiceUtility.getNodeToDo(taskNode, taskToDo);
    if (nodeTask == 0)
    {
      return false;
    }
	else
    {
      try
      {
        CoreNode node = taskNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
        if (!node.isInCategory(8192) &&
     	      !node.isInCategory(1048576))
        {
          // Only equipment and drivers need to be checked against their device.
          return true;
        }
    	  
    	  else
        {
          CoreNode device = node.findMyDevice();
          CoreNode dtask = null;
          dtask = getTaskNode(device, false);
          if (dtask == null)
          {
            // The device has no task of its own
            return true;
          }
          else if (DownloadServiceUtility.hasTaskFlag(dtask, DO_MEMORY) || DownloadServiceUtility.hasTaskFlag(dtask, DO_PARAMETERS))
          {
            // The device's own memory or parameter download takes precedence
            return false;
          }
          return true;
        }
      }
      catch (CJException e)
      {
        // CoreNotFoundException also ends up here.
        return false;
      }
    }
  }

  /**
   * Re-marks the target of every failure entry with that entry's full TASK string, replacing any
   * existing tasks entry for the target (augment off) without an audit comment. The failure
   * entries themselves are not removed here.
   */
  public static void moveAllFailuresToTaskList(CoreDataSession session)
  {
    boolean isAuditEnabled = session.isAuditEnabled();
    session.setAuditEnabled(false);

    CoreNode failuresBase = getFailuresBase(session);
    List failureChildren = failuresBase.getChildren();
    for (Object aFailureChildren : failureChildren)
    {
      CoreNode failureChild = (CoreNode) aFailureChildren;
      String taskFlag = failureChild.getAttribute(CoreNode.TASK);
      moveFailureToTaskList(failureChild, taskFlag);
    }
    session.setAuditEnabled(isAuditEnabled);
  }
  
  /**
   * Requeues only the failures whose work is schedules without memory or parameters, and requests
   * schedules alone for them.
   */
  public static void moveScheduleFailuresToTaskList(CoreDataSession session)
  {
    boolean isAuditEnabled = session.isAuditEnabled();
    session.setAuditEnabled(false);

    CoreNode failuresBase = getFailuresBase(session);
    List failureChildren = failuresBase.getChildren();
    // Evaluates to "----S-", so any BBMD, upload or version flag on the failure is not requested
    // again.
    String schedTaskString = DownloadServiceUtility.buildTaskString(false, false, true, false);

    for (Iterator iter = failureChildren.iterator(); iter.hasNext();)
    {
      CoreNode failureChild = (CoreNode) iter.next();
      boolean doMemory = DownloadServiceUtility.hasTaskFlag(failureChild, DownloadServiceUtility.DO_MEMORY);
      boolean doParameters = DownloadServiceUtility.hasTaskFlag(failureChild, DownloadServiceUtility.DO_PARAMETERS);
      boolean doSchedules = DownloadServiceUtility.hasTaskFlag(failureChild, DownloadServiceUtility.DO_SCHEDULES);
      if (doSchedules && !doMemory && !doParameters)
      {
        moveFailureToTaskList( failureChild, schedTaskString );
      }
    }
    session.setAuditEnabled(isAuditEnabled);
  }

  /**
   * Silently skips a failure whose target cannot be resolved; a marking error is logged as a fault
   * and not raised.
   */
  private static void moveFailureToTaskList( CoreNode failureChild, String taskFlags )
  {
    CoreNode failNode = null;
    try {
      failNode = failureChild.getCoreNodeAttribute( CoreNode.TARGET );
    } catch( CJException e ) {}

    if( failNode != null ) try {
        markForDownload( failNode, false, false, taskFlags );
      } catch( DownloadIllegalOperationException e ) {
        CJProduct.logFault( "Can not mark the failure as a new task: ", e );
      }
  }

  /**
   * Marks, without augmenting parameters alone, and only within the NET tree: nodes of type 253
   * and equipment nodes. "P" contains neither M nor S, so devices are not selected. Outside that
   * tree an empty list is returned.
   */
  public static List markAllDriversFromHere(CoreNode node)
  throws DownloadServiceException
  {
    try
    {
      if (node.isInTree(TreeType.NET))
      {
        DownloadWalker myWalker = new DownloadWalker("P", 253);
        myWalker.start(node);
        return myWalker.markedItems;
      }
      return new ArrayList();
    }
    catch (TreeWalkerException e)
    {
      throw new DownloadServiceException("Could not mark nodes for download. " + e.getMessage());
    }
  }

  /**
   * Same walk for any flags, allowed in the NET or GEO tree, with no node type filter; other trees
   * give an empty list.
   */
  public static List markAllFromHere(CoreNode node, String flags)
  throws DownloadServiceException
  {
    try
    {
      if (node.isInTree(TreeType.NET) || node.isInTree(TreeType.GEO))
      {
        DownloadWalker myWalker = new DownloadWalker(flags);
        myWalker.start(node);
        return myWalker.markedItems;
      }
      return new ArrayList();
    }
    catch (TreeWalkerException e)
    {
      throw new DownloadServiceException("Could not mark nodes for download. " + e.getMessage());
    }
  }

  /**
   * Hands the entries to DownloadService with a callback bound to the user session. It returns
   * true once startDownloadTasks returns without throwing, and false after a CJServiceException
   * has been traced.
   */
  public static boolean doDownloadServiceRequest(UserSession userSession, String downloadRule, CoreNode confineToLocation, List taskNodes)
  {
    if (trace.verbose)
    {
      trace.info("Before call to download service, rule=" + downloadRule);
    }
    DownloadServiceCallback callback = new DownloadServiceCallback(userSession);
    try
    {
      if (trace.verbose)
      {
        trace.info("Before call to download tasks service request");
      }
      DownloadService.startDownloadTasks(callback, downloadRule, confineToLocation, taskNodes);
      return true;
    }
    catch (CJServiceException e)
    {
      if (trace.general)
        trace.error("Download failed: ", e);
      return false;
    }
  }


}
