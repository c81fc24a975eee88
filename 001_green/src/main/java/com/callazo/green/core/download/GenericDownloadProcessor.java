/*
 * Base download processor that decides which of memory, parameter, schedule and BBMD downloads a
 * reference node asks for. It runs those steps against a device over a connection and records
 * attempts and successes in a shared Results. downloadItem calls prepareForDownload, then the
 * steps, and always calls finishDownload at the end. Subclasses fill in the memory, parameter and
 * BBMD hooks, while schedules are resolved here through managers keyed by category. After each
 * step succeeds, the matching task flags are cleared on the reference node and on related task and
 * failure entries.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleException;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class GenericDownloadProcessor implements DownloadProcessor {
    private static final CJTrace trace = new CJTrace(GenericDownloadProcessor.class);

    List categories;        // List of ScheduleCategory's
    Map scheduleManagers;   // Map of ScheduleCategory's maping to ScheduleResolutionManager's
    CJService downloadService;
    CoreDataSession session;
    /**
     * Set at the start of each downloadItem call and used by the hooks and the schedule managers
     * during that call; the same applies to results.
     */
    Connection connection;
    Results results;

     public GenericDownloadProcessor(CJService service, CoreDataSession session, List scheduleCategories, Map scheduleManagers) {
                this.categories = scheduleCategories;
                this.scheduleManagers = scheduleManagers;
                this.downloadService = service;
                this.session = session;
    }

    /**
     * Throws DownloadIllegalOperationException before any work when a non-hardware node asks for
     * memory, schedules or BBMD. Any CJException from a step is wrapped in DownloadTaskException,
     * and flags cleared by steps that already finished stay cleared.
     */
    public void downloadItem(Connection conn, CoreNode node, CoreNode refNode, Results results)
            throws DownloadTaskException, DownloadIllegalOperationException {
        connection = conn;
        this.results = results;
        boolean doMemory;
        boolean doParameters;
        boolean doSchedules;
        boolean doBBMD;

        // flagResult is derived from the reference node and the request flags. Bits 4, 2, 1 and 8
        // select memory, parameters, schedules and BBMD. For example, a flagResult with only bit 4
        // set also turns on parameters and schedules below, so one call counts a memory, a
        // parameter and a schedule attempt.
        int flagResult = DownloadServiceUtility.getNodeToDo(refNode, results.requestFlags);
        Results.NodeResults nr = results.createNodeResults(node, flagResult);

        doMemory = DownloadServiceUtility.hasTaskFlag(flagResult, 4);
        doParameters = DownloadServiceUtility.hasTaskFlag(flagResult, 2);
        doSchedules = DownloadServiceUtility.hasTaskFlag(flagResult, 1);
        doBBMD = DownloadServiceUtility.hasTaskFlag(flagResult, 8);

        // 4096 is the hardware device category
        if ((doMemory || doBBMD || doSchedules) && !node.isInCategory(4096)) {
            throw new DownloadIllegalOperationException(node.getFullPath() + " must be a hardware device in order to download for memory, schedules or BBMD.");
        }

        // a memory download includes parameters and schedules
        if (doMemory) {
            doParameters = true;
            doSchedules = true;
        }

        try {
            prepareForDownload(node, doMemory);
            if (doMemory) {
                logLatestTrends(node);
                // Memory also counts as a parameter attempt. The success counters rise only after
                // downloadMemory returns without throwing.
                results.numberOfMemoryAttempts += 1;
                results.numberOfParameterAttempts += 1;
                downloadMemory(node, nr);
                // Clears the memory and parameter flags on the reference node. The schedule flag
                // stays set until the schedule step below clears it.
                DownloadServiceUtility.clearTaskFlags(refNode, true, true, false, false);
                results.numberOfMemoryDownloads += 1;
                results.numberOfParameterDownloads += 1;
            }
            // When only parameters are asked for, they are first uploaded with commit through
            // ParameterUpload before downloadParameters runs. On a hardware device this is done
            // per equipment; otherwise it is done on the node itself.
            if (!doMemory && doParameters) {
                results.numberOfParameterAttempts += 1;
                if (node.isInCategory(4096)) {
                    List eqList = ((CoreHWDevice) node).getEquipment();
                    Iterator iter = eqList.iterator();
                    while (iter.hasNext()) {
                        ParameterUpload.uploadParametersWithCommit((CoreEquipmentNode) iter.next(), false, true, null);
                    }
                }
                else { // this is modifying. had to be a hwdevice for memory download
                    ParameterUpload.uploadParametersWithCommit(node, false, true, null);
                }
                downloadParameters(node, nr);
                DownloadServiceUtility.clearTaskFlags(refNode, false, true, false, false);
                results.numberOfParameterDownloads += 1;
            }

            //Is there a reason here to synchronize on the device parent??
            DeviceEquipmentStatusList.remove(node.getDbidObject());

            if (doSchedules) {
                results.numberOfScheduleAttempts += 1;
                downloadSchedules(node, nr);
                DownloadServiceUtility.clearTaskFlags(refNode, false, false, true, false);
                results.numberOfScheduleDownloads += 1;
            }
            if (doBBMD) {
                results.numberOfBBMDAttempts += 1;
                downloadBBMDs(node, nr);
                DownloadServiceUtility.clearTaskFlags(refNode, false, false, false, true);
                results.numberOfBBMDDownloads += 1;
            }

            // After a memory or parameter download on a hardware device, this block clears flags
            // on task and failure entries. The entries cleared are those targeting each child's
            // TARGET attribute or the driver's path. Entries that are not found are skipped by
            // clearTaskIfNeeded.
            if ((doMemory || doParameters) && node.isInCategory(4096)) {
                List children = node.getChildrenByType((short) 2);
                CoreDataSession session = node.getSession();
                CoreNode taskParent = DownloadServiceUtility.getTasksBase(session);
                CoreNode failureParent = DownloadServiceUtility.getFailuresBase(session);

                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    CoreNode childNode = (CoreNode) iter.next();
                    String linkTarget = childNode.getAttribute(CoreNode.TARGET);
                    clearTaskIfNeeded(taskParent, linkTarget, doParameters, doSchedules, doBBMD);
                    clearTaskIfNeeded(failureParent, linkTarget, doParameters, doSchedules, doBBMD);
                }
                clearTaskIfNeeded(taskParent, node.findMyDriver().getFullPath(), doParameters, doSchedules, doBBMD);
                clearTaskIfNeeded(failureParent, node.findMyDriver().getFullPath(), doParameters, doSchedules, doBBMD);
            }

            // If the node has a failure entry, the flags of every step selected for this call are
            // cleared on it.
            CoreNode newRefnode = DownloadServiceUtility.getFailureNode(node, false);
            if (newRefnode != null) {
                DownloadServiceUtility.clearTaskFlags(newRefnode, doMemory, doParameters, doSchedules, doBBMD);
            }

            // The node results join the shared Results only when every selected step succeeded.
            results.addTaskResultNode(nr);
        } catch (CJException e) {
            if (trace.general)
                trace.error("Download failed for node " + node.getFullPath(), e);

            throw new DownloadTaskException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike.
            finishDownload(node);
        }
    }

    /**
     * Before a memory download, uploads historical trends for each equipment of a hardware device,
     * unless the memorydownload.get.trends property is false. If one equipment fails, the failure
     * is logged, the connection's dead list is cleared, and the loop moves on to the next
     * equipment.
     */
    private void logLatestTrends(CoreNode node) {
        DownloadService downloadService = (DownloadService)Core.findService("DownloadService");
        boolean getTrends = Core.getBooleanProperty("memorydownload.get.trends", true);
        
        if(getTrends == false)
            return;
        
        if (node.isInCategory(4096)) {
            List eqList = ((CoreHWDevice) node).getEquipment();
            Iterator it = eqList.iterator();
            while (it.hasNext()) {
                CoreNode eqNode = (CoreNode)it.next();
                try {
                    if(downloadService != null)
                        downloadService.setStatus("Uploading historical trend for \"" + eqNode.getDisplayPath() + "\"");
                    TrendHistorianService.logTrendsForEquipment(eqNode);
                } catch (TrendHistorianServiceException e) {
                    // log comm failure but continue with process
                    CJProduct.logFault("Cannot log latest trends for equipment \""+eqNode+"\". Reason: "+e.getMessage(), e);
                    CommUtility.clearDeadList(connection.getClientService());
                }

            }
        }
    }

    /**
     * Default preparation only clears the connection's dead list, so the connection must already
     * be set, as downloadItem does first. Subclasses may override it.
     */
    void prepareForDownload(CoreNode node, boolean doMemory) throws CJException {
        CommUtility.clearDeadList(connection.getClientService());
    }

    /**
     * Hook called from the finally block of downloadItem; empty by default.
     */
    void finishDownload(CoreNode node) {
    }

    /**
     * Clears the given parameter, schedule and BBMD flags, never memory, on the child of task
     * whose TARGET equals linkTarget. A missing child is ignored.
     */
    private void clearTaskIfNeeded(CoreNode task, String linkTarget, boolean par, boolean sched, boolean bbmd) {
        try {
            CoreNode checkNode = task.getChildByAttribute(CoreNodeConstants.TARGET, linkTarget);
            DownloadServiceUtility.clearTaskFlags(checkNode, false, par, sched, bbmd, true, true);
        } catch (CoreNotFoundException e) {
            // don't care;
        }
    }

    // deviceparent
    protected void removeFromBusy(CoreNode device) throws CoreNotFoundException {
    }

    /**
     * The memory, parameter and BBMD hooks are empty here, and returning normally counts as a
     * success in downloadItem's counters.
     */
    protected void downloadMemory(CoreNode node, Results.NodeResults nr) throws CJException {
    }

    protected void downloadParameters(CoreNode node, Results.NodeResults nr) throws CJException {
    }

    protected void downloadBBMDs(CoreNode node, Results.NodeResults nr) throws CJException {
    }

    /**
     * With no schedule managers, this step only traces and returns. Otherwise each schedulable
     * point of the device is matched to a category from categories and passed to that category's
     * ScheduleResolutionManager over the current connection. Points with no matching category are
     * skipped.
     */
    protected void downloadSchedules(CoreNode devicenode, Results.NodeResults nr) throws CJException {        
        if (scheduleManagers == null){
            if (trace.general) trace.info("Download Factory didn't create any schedule manager for this device (" 
                                          + devicenode + ") no schedule download will occur. ");
        } else {
            downloadService.setStatus("Downloading Schedules to \"" + nr.getDisplayPath() + "\"");

            List pointList = ScheduleUtility.getSchedulablePointList(devicenode);
            Iterator iter2 = pointList.iterator();
            
            while (iter2.hasNext()) {
                CoreNode node = (CoreNode) iter2.next();

                if (trace.detail) trace.info("Checking schedulable status for point " + node.getReferenceName());                
                try{
                    ScheduleCategory category = ScheduleUtility.getScheduleCategoryMatch(node, categories);
                    if (category == null) {
                        // not schedulable, don't do anything.
                        if (trace.detail) trace.info("This point is not schedulable " + node.getReferenceName());
                    } else {
                        if (trace.detail) trace.info("Downloading schedule for point " + node.getReferenceName());
                        
                        ScheduleResolutionManager mgr = (ScheduleResolutionManager)scheduleManagers.get(category);
                        // A matched category that has no manager is an error, and it stops the
                        // whole schedule download for the device.
                        if(mgr == null)
                            throw new CJException("Schedule category " + category.getReferenceName() + " not supported for \"" + nr.getDisplayPath() + "\"");
                        
                        mgr.resolveAndApplySchedules(connection, node);
                        
                        if (trace.detail) trace.info("Downloading schedule complete for point " + node.getReferenceName());
                    }
                } catch (CommException e) {
                    pointList.clear();
                    pointList = null;
                    e.prependToMessage("Failed to download schedules to \"" + nr.getDisplayPath() + "\".  ");
                    throw e;
                } catch(ScheduleException e) {
                    pointList.clear();
                    pointList = null;
                    // An incomplete-schedule error is reported as some schedules failing; any
                    // other schedule error is reported as the whole download failing.
                    if(e.getErrorNumber() == ErrorNumber.DOWNLOAD_SCHEDULE_INCOMPLETE)
                        e.prependToMessage("Failed to download some schedules to \"" + nr.getDisplayPath() + "\".  ");
                    else
                        e.prependToMessage("Failed to download schedules to \"" + nr.getDisplayPath() + "\".  ");
                    throw e;
                } catch(CJException e) {
                    pointList.clear();
                    pointList = null;
                    e.prependToMessage("Failed to download schedules to \"" + nr.getDisplayPath() + "\".  ");
                    throw e;
                }
            }
            downloadService.setStatus("Completed Download Schedules to \"" + nr.getDisplayPath() + "\"");
            pointList.clear();
            pointList = null;
        }
    }
}
