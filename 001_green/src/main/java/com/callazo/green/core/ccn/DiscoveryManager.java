/*
 * Discovers a list of CCN devices using two threads. The calling thread runs the database and
 * field steps for each device in order, then hands the device through a bounded queue to a
 * CPUSteps worker, which runs logic generation and state resolution. Both threads add to one
 * shared step counter. A runtime failure in the worker is stored in its fields and rethrown by the
 * discovery loop before the next device. The context and the equipment builder delegate must be
 * set before discoverDevices runs, since the steps use them.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DiscoveryManager {
  /**
   * Message prefixes; each is followed by a device address or the operator's display name.
   */
  private static final String FAIL_MSG = "Failed to complete device scan at ";
  private static final String DISCOVERY_CANCELLED = "Discovery has been cancelled by operator ";
  private static final String COMM_FAIL_MSG = "Failed to communicate to device ";

  /**
   * Each step is one instance reused for every device, so a step object keeps no per-device state.
   */
  private final DiscoveryStep FIND_IN_DB = new FindInDatabase();
  private final DiscoveryStep FIND_IN_FIELD = new FindInField();
  private final DiscoveryStep EXAMINE_DEVICE_STATE = new ExamineDeviceState();
  private final DiscoveryStep CREATE_DEVICE = new CreateDevice();
  private final DiscoveryStep RESOLVE_DEVICE_STATE = new ResolveDeviceState();
  private final DiscoveryStep DISCOVER_TABLES = new DiscoverTables();
  private final DiscoveryStep GET_CCN_PROPERTIES_FROM_FIELD = new GetCcnPropertiesFromField();
  private final DiscoveryStep GENERATE_LOGIC = new GenerateLogic();
  private final DiscoveryStep CLEAN_UP = new CleanUp();
  private final DiscoveryStep AUTO_RESOLVE_DEVICE_TYPE_MISMATCH = new AutoResolveDeviceTypeMismatch();

  /**
   * The first list runs on the calling thread in insertion order; the second runs on the worker
   * thread for each queued device.
   */
  private List<DiscoveryStep> discoverySteps = new ArrayList<DiscoveryStep>();
  private List<DiscoveryStep> discoveryCpuSteps = new ArrayList<DiscoveryStep>();
  /**
   * Progress counter: it goes up once per step per device, including steps skipped because the bus
   * is skipped.
   */
  private int totalScanned = 0;
  private EquipmentBuilderDelegate ebDelegate;
  private UserSession userSession;
  private CvuDiscoveryContext context;

  /**
   * The queue is bounded at 50 devices: when the CPU thread falls 50 devices behind, the discovery
   * thread waits for room before queuing further devices.
   */
  private BlockingQueue<CcnDevice> deviceQ = new LinkedBlockingQueue<CcnDevice>(50);
  /**
   * The worker is started by discoverDevices; a Thread can be started only once, so
   * discoverDevices can run only once per DiscoveryManager.
   */
  private CPUSteps cpuThread = new CPUSteps();

  /**
   * The order matters: AUTO_RESOLVE reads the EXISTING state set by EXAMINE_DEVICE_STATE and may
   * reset it to NEW, which CREATE_DEVICE then acts on. With discoverTables the list has 7 field
   * steps, without it 5.
   */
  public DiscoveryManager(boolean discoverTables, UserSession userSession) {
    this.userSession = userSession;
    discoverySteps.add(FIND_IN_DB);
    discoverySteps.add(FIND_IN_FIELD);
    discoverySteps.add(EXAMINE_DEVICE_STATE);
    discoverySteps.add(AUTO_RESOLVE_DEVICE_TYPE_MISMATCH);
    if (discoverTables) discoverySteps.add(CREATE_DEVICE);
    discoverySteps.add(GET_CCN_PROPERTIES_FROM_FIELD);
    if (discoverTables) discoverySteps.add(DISCOVER_TABLES);

    discoveryCpuSteps.add(GENERATE_LOGIC);
    discoveryCpuSteps.add(RESOLVE_DEVICE_STATE);
  }

  public void setEquipmentBuilderDelegate(EquipmentBuilderDelegate ebDel){
    this.ebDelegate = ebDel;
  }

  public void setDiscoveryContext(CvuDiscoveryContext context){
    this.context = context;
  }

  /**
   * Steps counted per device, for example 7 field steps plus 2 worker steps gives 9 when tables
   * are discovered.
   */
  public int getNumberOfSteps(){
    return discoverySteps.size() + discoveryCpuSteps.size();
  }

  void discoverDevices(List<CcnDevice> devices, CcnIPConnection ccnIP) throws CJException {
    cpuThread.start();
    try {
      for (CcnDevice myDevice : devices) {
        // The attempt is recorded before the bus check, so devices on a skipped bus are still
        // reported as attempted and then skipped.
        context.attempt(myDevice.bus,myDevice.elem);

        if(context.skipEntireBus(myDevice.bus)){
          context.skippedDevice(myDevice.bus,myDevice.elem);
          continue;
        }

        // Cancellation and worker failure are checked once per device, before its steps. A
        // RuntimeException stored by the worker is rethrown here and leaves the method without
        // running finish or clean-up.
        context.checkCancelled();
        if (cpuThread.hasRuntimeException)
          throw cpuThread.exception;

        discoverDevice(myDevice, ccnIP);
      }
    } catch (CcnOperationCancelledException e) {
      // Cancellation from any field step ends the loop here; the worker is still drained and every
      // device still reaches clean-up below.
      context.observer.operationHasBeenCanceled();
      ebDelegate.operationHasBeenCanceled();
      context.traceDetail(DISCOVERY_CANCELLED + userSession.getOperator().getDisplayName());
      context.getAuditLog().addDetail(DISCOVERY_CANCELLED + userSession.getOperator().getDisplayName());
    }

    // finish must come before clean-up so the worker has finished every queued device before
    // CLEAN_UP may delete any of them.
    cpuThread.finish();    
    cleanUpNetworkTree(devices,ccnIP);
  }

  /**
   * Runs CLEAN_UP over every device in the list, including skipped and failed ones. It does not
   * add to the step counter.
   */
  private void cleanUpNetworkTree(List<CcnDevice> devices, CcnIPConnection ccnIP) throws CJException {
    for (CcnDevice myDevice : devices) {
      CLEAN_UP.perform(myDevice, ccnIP);
    }
  }

  /**
   * Each field step runs only while the device's bus is not skipped, but every step is counted
   * either way. stepsPerformed records how many steps ran, so the error handlers can pad the
   * counter for the rest.
   */
  private void discoverDevice(CcnDevice device, CcnIPConnection ccnIP) throws CcnOperationCancelledException {
    int stepsPerformed = 0;
    context.tracer.traceInfo("Discovering " + device.getAddress(), true);
    context.beginTimestamp("start_dev_discovery"," to discover device " + device.getAddress());
    try {
      for (DiscoveryStep step : discoverySteps) {
        if (!shouldSkipDevice(device)) {
          context.beginTimestamp(device.getAddress() + step.name," to " + step.name + " at address " + device.getAddress());
          step.perform(device, ccnIP);
          stepsPerformed = stepsPerformed + 1;

          // The device is queued just after its properties are read, so the worker may generate
          // logic for it while this thread goes on to DISCOVER_TABLES.
          if(step == GET_CCN_PROPERTIES_FROM_FIELD)
            enqueueForCpu(device);

          context.endTimestamp(device.getAddress() + step.name);
        }

        step.incrementTotalSteps();
      }

      // Covers a bus that was flagged for skipping while this device's steps were running.
      if (shouldSkipDevice(device))
        context.skippedDevice(device.bus,device.elem);

    } catch (SkipDeviceDiscoveryException e){
      // The step that threw and any later steps are not counted. If it threw before the properties
      // step, the device was never queued either, so the padding below covers the worker steps
      // too.
      context.skippedDevice(device.bus,device.elem);
      context.notifyUser("Skipping device " + device.getAddress(), null, false);
      incrementNumberOfSteps(getNumberOfSteps(), stepsPerformed);
    } catch (CcnOperationCancelledException e) {
      device.errorMsg = FAIL_MSG + device.getAddress();
      throw e;
    } catch (NoCommDeviceStateException e){
      String msg = COMM_FAIL_MSG + device.getAddress() + " " + e.getMessage();
      context.notifyUser(msg, null, false);
      context.failed(device.bus,device.elem,"Failed_to_complete_device_scan");
      device.errorMsg = msg;
      context.traceError(msg, e);
      // The session is reset after each failed device, so its state does not carry into the next
      // device.
      context.resetSession();
      incrementNumberOfSteps(getNumberOfSteps(), stepsPerformed);
    }
    catch (CJException e) {
      String msg = FAIL_MSG + device.getAddress() + ".  " + e.getMessage();
      context.failed(device.bus,device.elem,"Failed_to_complete_device_scan");
      context.traceError(msg, e);
      device.errorMsg = msg;
      userSession.notifyUserOfError(ErrorNumber.ERROR_DISCOVERING_DEVICE, msg, new Object[]{device.bus, device.elem});
      context.resetSession();
      incrementNumberOfSteps(getNumberOfSteps(), stepsPerformed);
    }

    context.endTimestamp("start_dev_discovery");
  }

  /**
   * Offers in 200 ms slices until there is room. It gives up without queuing if the worker has
   * stopped or failed, and on interrupt it restores the flag and does not queue the device.
   */
  private void enqueueForCpu(CcnDevice device) {
    try {
      while (cpuThread.isAlive() && !cpuThread.hasRuntimeException && !deviceQ.offer(device, 200, TimeUnit.MILLISECONDS)) {
        // wait for room while the CPU thread is still running
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  //since we are skipping all the steps at this point, we need to increase the number of steps
  private void incrementNumberOfSteps(int totalStepsPerDevice, int stepsPerformed) {
    int stepsLeft = totalStepsPerDevice-stepsPerformed;
     for(int i=0;i<stepsLeft;){
         CLEAN_UP.incrementTotalSteps();
         i++;
     }
  }

  private boolean shouldSkipDevice(CcnDevice device){
    return context.skipEntireBus(device.bus);
  }

  /**
   * Maps the two presence flags to a state: present in both is EXISTING, only in the database is
   * NO_COMM, only in the field is NEW, and in neither is NOT_FOUND.
   */
  private DeviceState checkDeviceExistence(CcnDevice device){
    if (device.inDB && device.inField) return CcnDevice.EXISTING;
    if (device.inDB && !device.inField) return CcnDevice.NO_COMM;
    if (!device.inDB && device.inField) return CcnDevice.NEW;
    return CcnDevice.NOT_FOUND;
  }

  /**
   * Builds a fresh device from the bean with the context's audit log and tracer, so
   * setDiscoveryContext must have been called first.
   */
  public void applyUserChanges(DiscoveredDevice bean) throws CJException{
    CcnDevice device = new CcnDevice(bean,context.getAuditLog(),context.tracer);
    device.applyUserChanges(bean,context);    
  }

  public int getNumberOfDevicesScanned(){
    return totalScanned;
  }

  private abstract class DiscoveryStep {
    /**
     * The name is part of the timestamp keys and messages built around each step run.
     */
    private final String name;

    DiscoveryStep(String name) {
      this.name = name;
    }

    public abstract void perform(CcnDevice device, CcnIPConnection ccnIP) throws CJException;

    /**
     * Every subclass adds to the same outer counter, whichever thread it runs on.
     */
    public void incrementTotalSteps(){
      totalScanned=totalScanned+1;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private class FindInDatabase extends DiscoveryStep{
    FindInDatabase() {
      super("Find Device In Database");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      try {
        device.findInDatabase(context.getSession());
      } catch (CoreNotFoundException e) {
        String msg = "Device " + device.getAddress() + " is not found in database";
        context.traceDetail(msg);
      }
    }
  }

  private class FindInField extends DiscoveryStep{
    FindInField() {
      super("Find Device In Field");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      try {
        device.findInField(context.helper);
      }
      catch(CJException e) {
        context.traceDetail("Read device table failed for " + device.getAddress(), e);
        // A read failure aborts the device as a gateway problem only when the connection is no
        // longer connected. Otherwise the device is marked failed and its remaining steps still
        // run.
        if (ccnIp.getState() != Connection.CONNECTED)
          throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_COMM_TO_GATEWAY, null, e, new String[]{ccnIp.getGatewayAddress()});
        else
          context.failed(device.bus, device.elem, null);        
      }
    }
  }

  private class ResolveDeviceState extends DiscoveryStep{
    ResolveDeviceState() {
      super("Resolve device state");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      // Runs on the worker thread, where processDevice passes a null connection.
      device.doWork(context,ebDelegate);

      if(shouldClearFlagNeedsDiscovery(device))
        device.resetNeedsDiscoveryFlag(context.getSession());
    }

    private boolean shouldClearFlagNeedsDiscovery(CcnDevice device){
      // The needs-discovery flag is cleared only for EXISTING or VERSION_MISMATCH devices.
      return device.state == CcnDevice.EXISTING || device.state ==CcnDevice.VERSION_MISMATCH;
    }
  }

  private class DiscoverTables extends DiscoveryStep{
    DiscoverTables() {
      super("Discover Tables");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      // NOT_FOUND and NO_COMM devices have no usable database record or field connection, so they
      // are skipped. Table errors below are reported but not rethrown, so the device's discovery
      // still completes.
      if (device.state == CcnDevice.NOT_FOUND || device.state==CcnDevice.NO_COMM) return;
      CoreHWDevice devNode = device.findInDatabase(context.getSession());
      try {
        DiscoveryObserver tableObserver = context.startTableDiscovery(device.getAddress());
        TableDiscovery discovery = new TableDiscovery(userSession, devNode.getPath());      
        discovery.discover(tableObserver);
      }
      catch (CJException e) {
        String msg = "Error discovering tables for device " + device.getAddress();
        context.notifyUser(msg + " : " + e.getMessage(), null,false);
        context.traceError(msg, e);
      }
    }
  }

  private class GetCcnPropertiesFromField extends DiscoveryStep{
    GetCcnPropertiesFromField() {
      super("Get device properties from the field");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException{
      // Properties are read only for devices seen in the field that must generate equipment;
      // GenerateLogic later applies the same test.
      if (device.inField && device.mustGenerateEquipment()){
        List props = ebDelegate.requestCcnProperties(device.modelInField);

        setModelName(device, props);
        device.setEBProperties(props);
        
        try{
          ebDelegate.getCcnPropertiesFromField(device);
        } catch (NoCommDeviceStateException e) {
            processNoCommException(e, device);
        }

        device.description = ebDelegate.getDeviceDescription(device.modelInField);
      }
    }

    /**
     * A communication loss is absorbed only when the device is in the database with at least one
     * equipment. Such a device is set to NO_COMM and discovery continues; any other device
     * rethrows to discoverDevice's communication handler.
     */
    private void processNoCommException(NoCommDeviceStateException e, CcnDevice device) throws NoCommDeviceStateException, CoreNotFoundException {
        if(device.inDB){
          if(device.getEquipments(context.getSession()).size() != 0){
          device.setState(CcnDevice.NO_COMM);
          context.notifyUser("Device at " + device.getAddress() + " had comm problem " + e.getMessage(), null, false);
          return;
        }
      }
      throw e;
    }

    private void setModelName(CcnDevice device, List props) {
      // Examples: a blank name becomes "?", and "Unknown" with field model 42 becomes "Unknown (
      // 42 ) ". ALC-type devices keep their existing model name.
      String modelName = ebDelegate.getModelName(props);
      if(modelName.trim().length()==0)
        modelName = "?";
      else if(modelName.equalsIgnoreCase("unknown"))
        modelName = modelName + " ( " + device.modelInField + " ) ";

      if(!device.isALCType)
        device.modelName = modelName;
    }
  }

  private class GenerateLogic extends DiscoveryStep{
    GenerateLogic() {
      super("Generate Logic through Equipment Builder");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      if (device.inField && device.mustGenerateEquipment()) {
        // An exception stored by the delegate is raised first, so processDevice reports the device
        // as failed instead of generating logic for it.
        if(ebDelegate.getStoredException() != null) throw ebDelegate.getStoredException();
        ebDelegate.generateLogic(device);
      }
    }
  }

  private class ExamineDeviceState extends DiscoveryStep{
    ExamineDeviceState() {
      super("Examine device state");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      DeviceState state = checkDeviceExistence(device);
      device.setState(state);
    }
  }

  private class CreateDevice extends DiscoveryStep{
    CreateDevice() {
      super("Create device in database");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      // Also creates devices that AUTO_RESOLVE reset to NEW after deleting them.
      if (device.getState() == CcnDevice.NEW)
        device.findOrCreate(context);
    }
  }

  private class CleanUp extends DiscoveryStep{
    CleanUp() {
      super("Clean up device if not used");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
      // Each deletion is committed right away, device by device.
      if (device.shouldBeCleanedUp(context.getSession())) {
        device.deleteDevice(context.getSession());
        context.getSession().commit();
      }
    }
  }

  private class AutoResolveDeviceTypeMismatch extends DiscoveryStep{

    AutoResolveDeviceTypeMismatch() {
      super("Detect and auto-resolve device type mismatch");
    }

    @Override
    public void perform(CcnDevice device, CcnIPConnection ccnIp) throws CJException {
        // Only EXISTING devices are checked. A device whose type changed and that has no
        // descendants is deleted and marked NEW, so CREATE_DEVICE rebuilds it when table discovery
        // is on.
        if (device.getState() != CcnDevice.EXISTING) return;

        if(device.hasDifferentType() && !device.hasDescendantDevices(context.getSession())){
          device.deleteDevice(context.getSession());
          context.getSession().commit();
          device.setState(CcnDevice.NEW);
        }
    }
  }


  /**
   * Polls in 200 ms slices so it notices isFinishing. It stops after a runtime failure, or once
   * finishing is set and the queue is empty.
   */
  private class CPUSteps extends Thread{
    private volatile boolean isFinishing = false;
    private volatile boolean hasRuntimeException = false;
    /**
     * Written before the volatile hasRuntimeException is set, so a thread that sees the flag as
     * true also sees this value.
     */
    RuntimeException exception=null;

    public void run(){
      while (!hasRuntimeException && (!isFinishing || !deviceQ.isEmpty())) {
        try {
          CcnDevice device = deviceQ.poll(200, TimeUnit.MILLISECONDS);

          if(device!=null)
            processDevice(device);

        } catch (InterruptedException e) {
          //ignored, loop will continue.
        } catch (CcnOperationCancelledException e) {
          context.observer.operationHasBeenCanceled();
          ebDelegate.operationHasBeenCanceled();
          // After cancellation the queue is emptied, so queued devices get no worker steps; the
          // loop keeps running until finish.
          deviceQ.clear();
          context.traceDetail(DISCOVERY_CANCELLED + userSession.getOperator().getDisplayName());
        }
      }
    }

    /**
     * Set the flag before joining so the run loop can exit. An interrupt while joining is ignored,
     * so this can return before the worker ends.
     */
    public void finish(){
      isFinishing=true;
      try {
        join();
      } catch (InterruptedException e) {
        //ignored
      }
    }

    private void processDevice(CcnDevice device) throws CcnOperationCancelledException {
      try{
        // A failing step stops the rest of this device's worker steps, and those steps are not
        // counted.
        for (DiscoveryStep step : discoveryCpuSteps) {
          context.beginTimestamp(device.getAddress() + step.name," to " + step.name + " at address " + device.getAddress());
          step.perform(device, null);
          context.endTimestamp(device.getAddress() + step.name);
          step.incrementTotalSteps();
        }
      }
      catch(CcnOperationCancelledException e){
        throw e;
      }
      catch (CJException e) {
        String msg;
        // A point-limit error gets its own failure reason and message; every other CJException is
        // reported as a failed scan.
        if (e.getErrorNumber() == ErrorNumber.POINT_LIMIT_EXCEEDED) {
          context.failed(device.bus,device.elem,"point_limit_exceeded");
          msg = "Failed to instantiate device at " + device.getAddress() + ": limit exceeded";
        } else  {
          context.failed(device.bus,device.elem,"Failed_to_complete_device_scan");
          msg = FAIL_MSG + device.getAddress() + ".  " + e.getMessage();
        }
        context.traceError(msg, e);
        device.errorMsg = msg;
        userSession.notifyUserOfError(ErrorNumber.ERROR_DISCOVERING_DEVICE, msg, new Object[]{device.bus, device.elem});
        context.resetSession();
      }
      catch (RuntimeException e){
        context.failed(device.bus,device.elem,"Failed_to_complete_device_scan");
        context.traceError("Runtime Exception in CPU Thread while processing device " + device.getAddress(), e);
        // Storing the exception and setting the flag ends the run loop, stops enqueueForCpu from
        // waiting, and makes discoverDevices rethrow it before the next device.
        exception = e;
        hasRuntimeException = true;

        String msg = FAIL_MSG + device.getAddress() + ".  " + e.getMessage();
        device.errorMsg = msg;
        userSession.notifyUserOfError(ErrorNumber.ERROR_DISCOVERING_DEVICE, msg, new Object[]{device.bus, device.elem});
        context.resetSession();
      }
    }


    /**
     * Throws a NullPointerException or a CJException when the device's bus and element match the
     * given ones.
     */
    private void injectException(CcnDevice device, int bus, int elem, boolean isRuntime) throws CJException {
      //exception injection code, just to test the behavior of the code
      if(device.bus==bus && device.elem==elem){
        if(isRuntime)
          throw new NullPointerException("Injected Exception");
        else 
          throw new CJException("Injected exception to test discovery");
      }
    }
  }
}
