/*
 * Runs device downloads and blocks the calling thread until each one finishes. downloadOnStartup
 * starts a background thread that opens a session and, on CVU products, brings the integrator
 * driver up to date. That thread also moves failures to the task list, waits for connections to
 * leave CONNECTING and confirms the firmware is running before calling downloadMarked. Each
 * download method hands callback and rule to DownloadService, then waits on waitForCompleteMonitor
 * until the inner callback sets finishedDownloading or 30 minutes pass.
 */
package com.callazo.green.core.tools;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.ccn.CvuUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.util.Iterator;

/**
 * This class contains methods to perform download service operations. These
 * are mostly intended to be used internally but has some facilities to be used for testing.
 */
public class AutoDownloadTool
 {
   /**
    * Its serviceCompleted is the only code that sets finishedDownloading and wakes the thread
    * blocked in a download method.
    */
   private DownloadCompleteCallback callback = new DownloadCompleteCallback();
   /**
    * Built once with all four flags true and passed to every DownloadService call this instance
    * makes.
    */
   private String rule = DownloadServiceUtility.buildTaskString(true, true, true, true);

   /**
    * 30 * 60 * 1000 = 1,800,000 ms; every download wait throws after this long without completion.
    */
   private static final int WAIT_TIMEOUT = 30 * 60 * 1000;
   /**
    * Waiters and the callback both synchronize on this object, so the flag check and the wait
    * cannot miss a notify that lands between them.
    */
   private final Object waitForCompleteMonitor = new Object();
   private boolean finishedDownloading = false;

// time allowed for the connections to finish starting up (2.5 minutes).
  private static final int CONNECTION_WAIT_TIMEOUT = 150000;

  /**
   * Returns at once when the product does no auto-download; otherwise the work runs on its own
   * thread so the caller is not blocked.
   */
  public static void downloadOnStartup()
  {
     if (!CoreProduct.doesAutoDownload())
         return;

     Thread downloadThread = new Thread("Auto-Download Thread") {
       public void run()
       {
         CoreDataSession session = null;
         try
         {
            // This session is used only for the driver, failure and firmware steps; downloadMarked
            // opens its own session.
            session = CoreDataSession.open(5);

            if (CJProduct.isProductCvu())
               keepIvuExpressDriverUpToDate(session);

            // Runs before downloadMarked, so the marked download starts after failures are moved
            // to the task list.
            DownloadServiceUtility.moveAllFailuresToTaskList(session);

            // wait for all the connections to wake up
            Iterator connections = ConnectionManager.getConnectionsIterator();
            // A single timer is shared by all connections, so 150 s is the total budget; after it
            // expires, later connections are not waited on.
            CJTimer waitTimer = new CJTimer(CONNECTION_WAIT_TIMEOUT);
            while (connections.hasNext())
             {
               Connection connection = (Connection)connections.next();
               // Loops because waitForStateChange can return while the state is still CONNECTING;
               // the remaining time is narrowed to int.
               while (connection.getState() == Connection.CONNECTING && !waitTimer.expired())
                  connection.waitForStateChange(Connection.CONNECTING, (int) waitTimer.remaining());
             }

            // inform user if all connections failed to awake in time.
            if (waitTimer.expired())
               CJProduct.logFault("Connections did not finish starting up in the expected amount of time (2.5 minutes). Continuing with automatic download anyway.");

            // Runs after the connection wait, since it connects to the integrator itself.
            if (CJProduct.isProductCvu())
               confirmFirmwareRunning(session);

            // A new tool per run means finishedDownloading starts false.
            AutoDownloadTool tool = new AutoDownloadTool();
            tool.downloadMarked();
         }
         catch (CJException e)
         {
            // Only CJException is caught here; the session is still closed in finally.
            CJProduct.logFault("Unexpected Exception: ", e);
         }
         finally
         {
           if (session != null)
              session.close();
         }
       }
      };
    downloadThread.start();
  }

  /**
   * Compares the current driver definition name with the integrator's latest one; only when they
   * differ is the definition changed and committed, otherwise nothing is written.
   */
  public static void keepIvuExpressDriverUpToDate(CoreDataSession session) throws CJException  {
    CoreBACnetHWDevice integrator = CvuUtility.getIntegrator(session);
    String newDriverName = integrator.getLatestDriverDefinition();
    CoreEquipmentNode driver=integrator.getDriver();
    String curDriverName = driver.getDefinitionName();
    if (!curDriverName.equals(newDriverName)) {
        driver.changeDefinition(newDriverName, null, true);
        session.commit();
    }
  }

  /**
   * Ensure that the MPX Device is up and running our firmware executable.
   * If no operational status is received in time, the integrator is marked for a memory download.
   */
  public static void confirmFirmwareRunning(CoreDataSession session) throws CJException
  {
    CoreBACnetHWDevice integrator = CvuUtility.getIntegrator(session);
    ConnectionSession cs = ConnectionManager.connectTo(integrator);
    MpxDeviceUtilities utils = new MpxDeviceUtilities(cs.getConnection());
    // -1 means no status received; it stays -1 when the executable is missing because the poll
    // loop is skipped.
    int status = -1;
    // A poll timeout of -1 falls back to 90000 ms, that is 90 seconds.
    int timeout = MpxDeviceUtilities.getWarmstartPollTimeout(integrator);
    if (timeout == -1)
       timeout = 90000;
    CJTimer pollTimer = new CJTimer(timeout);
    File firmwareExecutable = utils.getEmbeddedIntegratorExecutable(integrator);
    if (firmwareExecutable == null)
       throw new CJException("AutoDownloadTool cannot determine firmware executable file");
    // A missing executable skips polling and goes straight to the memory-download mark with the
    // "does not exist" message.
    if (firmwareExecutable.exists())
     {
       while (!pollTimer.expired())
        {
          CommUtility.clearDeadList(cs.getConnection().getClientService());                                //clear the client device cache so an address change is detected.

          try
           {
             status = utils.checkSystemStatus(integrator, false);
             // Any status other than -1 or 64 stops polling; 64 keeps polling until the timer
             // expires.
             if (status != -1 && status != 64)
               break;
           }
          catch (CJException e)
           {
             // Unable to get status from MPX device.  May not be ready yet.
           }

          try
           {
             // Two seconds between polls, so a 90 s timeout allows at most about 45 status checks.
             Thread.sleep(2000);
           }
          catch (InterruptedException e)
           {
             // The AutoDownloadTool thread was interrupted.  Ignore this.
             CJProduct.logFault("AutoDownloadTool thread interrupted. Ignoring...", e);
           }
        }
     }
    // Only statuses 0 and 1 count as running. If status is still 64 when a 90 s timer expires, the
    // integrator is marked with the elapsed seconds logged; a 0 reply ends with no mark.
    if (status != 0 && status != 1)
    {
      if (status == -1 && !firmwareExecutable.exists())
        CJProduct.logFault("Downloading firmware because firmware executable does not exist");
      else if (status == -1)
        CJProduct.logFault("Downloading firmware because we did not receive system status after "+timeout/1000+" seconds");
      else
        CJProduct.logFault("Downloading firmware because we received a system status of '"+BACnet.deviceStatusIntToString(status)+"' after "+(timeout-pollTimer.remaining())/1000+" seconds");
      integrator.markForMemoryDownload();
      // Commit persists the memory-download mark so the later marked download picks it up.
      session.commit();
    }
 }

  /**
   * Same marked download as at startup, but on the calling thread and without the driver,
   * connection or firmware steps.
   */
  public static void downloadForUnitTest()
   {
     AutoDownloadTool tool = new AutoDownloadTool();
     tool.downloadMarked();
   }

  /**
   * Downloads the whole network tree rather than only marked items, and blocks until done or timed
   * out.
   */
  public static void downloadForFWTest() {
    System.out.println("*** STARTING DOWNLOAD FOR FIRMWARE TESTING ***");
    AutoDownloadTool tool = new AutoDownloadTool();
    tool.downloadAll();
    System.out.println("*** DOWNLOAD COMPLETE ***");
  }
  
  public void downloadMarked()
   {
     CoreDataSession session = null;
     try
      {
        session = CoreDataSession.open();
        // Marked tasks are started from the network tree root.
        CoreNode node = session.getExpectedNode("/trees/network");

        DownloadService.startDownloadTasks(callback, rule, node, null);

        synchronized (waitForCompleteMonitor)
         {
           CJTimer waitTimer = new CJTimer(WAIT_TIMEOUT);

           // Loops because waitUntilExpired can return before the flag is set; the flag is
           // rechecked each time.
           while (!finishedDownloading)
            {
              waitTimer.waitUntilExpired(waitForCompleteMonitor);
              if (waitTimer.expired())
                throw new Exception("Download did not complete in the expected time (30 minutes)");
            }
         }
      }
     catch (CoreDatabaseException e)
      {
        String msg = "Could not open session. Database may not be opened.";
        CJProduct.logFault(msg, e);
      }
     catch (CJException e)
      {
        String msg = "Failed to download marked.";
        CJProduct.logFault(msg, e);
      }
     catch (Exception e)
      {
        String msg = "Download failed to complete.";
        CJProduct.logFault(msg, e);
      }
     finally
      {
        if (session != null)
          session.close();
      }
   }

  /**
   * Only session-open failures are handled here; download errors are logged inside
   * downloadSelected(CoreNode).
   */
  public void downloadSelected(String path)
   {
     CoreDataSession session = null;
     try
      {
        session = CoreDataSession.open();
        CoreNode node = session.getExpectedNode(path);
        // The session stays open for the whole blocking download and is closed afterward.
        downloadSelected(node);
      }
     catch (CoreDatabaseException e)
      {
        String msg = "Could not open session. Database may not be opened.";
        CJProduct.logFault(msg, e);
      }
     finally
      {
        if (session != null)
          session.close();
      }
   }
  
  public void downloadSelected(CoreNode node)
   {
     try
      {
        // Download errors and the 30-minute timeout are logged below with the node's string form
        // rather than thrown.
        DownloadService.startDownloadThisNode(node, rule, callback, true, true);
        synchronized (waitForCompleteMonitor)
         {
           CJTimer waitTimer = new CJTimer(WAIT_TIMEOUT);
           while (!finishedDownloading)
            {
              waitTimer.waitUntilExpired(waitForCompleteMonitor);
              if (waitTimer.expired())
                throw new Exception("Download did not complete in the expected time (30 minutes)");
            }
         }
      }
     catch (CJException e)
      {
        String msg = "Cannot download selected node: " + node.toString();
        CJProduct.logFault(msg, e);
      }
     catch (Exception e)
      {
        String msg = "Download of selected node, " + node.toString() + ", failed to complete.";
        CJProduct.logFault(msg, e);
      }
   }

  public void downloadAll()
   {
     CoreDataSession session = null;
     try
      {
        session = CoreDataSession.open();
        CoreNode node = session.getExpectedNode("/trees/network");
        // Unlike downloadMarked, this starts from the network root with startDownloadFromHere
        // instead of startDownloadTasks.
        DownloadService.startDownloadFromHere(callback, rule, node);

        synchronized (waitForCompleteMonitor)
         {
           CJTimer waitTimer = new CJTimer(WAIT_TIMEOUT);
           while (!finishedDownloading)
            {
              waitTimer.waitUntilExpired(waitForCompleteMonitor);
              if (waitTimer.expired())
                throw new Exception("Download did not complete in the expected time (30 minutes)");
            }
         }
      }
     catch (CoreDatabaseException e)
      {
        String msg = "Could not open session. Database may not be opened.";
        CJProduct.logFault(msg, e);
      }
     catch (CJException e)
      {
        String msg = "Download failed.";
        CJProduct.logFault(msg, e);
      }
     catch (Exception e)
      {
        String msg = "Download failed to complete.";
        CJProduct.logFault(msg, e);
      }
     finally
      {
        if (session != null)
          session.close();
      }
   }

  /**
   * Does anything only when the first argument is "webserver", in any case: it starts core,
   * downloads marked items, then shuts down.
   */
  public static void main(String[] args)
   {
     // Start core if webserver argument passed
     AutoDownloadTool tool = new AutoDownloadTool();
     // A missing or different first argument makes main return without starting core or
     // downloading.
     if (args.length > 0 && args[0].equalsIgnoreCase("webserver"))
      {
        Core.start(args, null);
        tool.downloadMarked();
        Core.shutdown(Core.SHUTDOWN_NORMAL_NOW);
      }
   }

  /**
   * Non-static inner class so it can reach the enclosing tool's monitor and flag.
   */
  private class DownloadCompleteCallback implements CJServiceCallback
   {
     public void serviceCompleted(CJServiceRequest originalRequest)
      {
        synchronized (waitForCompleteMonitor)
         {
           finishedDownloading = true;
           // notify wakes one waiter, and the flag is set under the lock before it so the waiter's
           // loop sees true.
           waitForCompleteMonitor.notify();
         }
      }
   }
}
