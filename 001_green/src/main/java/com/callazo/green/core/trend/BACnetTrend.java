/*
 * Reads BACnet trend log records from a field device and answers configuration questions about the
 * trend log node it wraps. processByCount and processByInterval build a BACnetReadRangeContainer
 * from the node's access specifier and then loop. Each pass sends a synchronous ReadRange request
 * through the connection's client service and decodes the reply into the caller's result list with
 * processTrendResponse. It then re-aims the same container after the newest accepted record, until
 * the module flags the last item or the requested count or end date is reached. That container is
 * the state shared across passes: its ending date, result flags and item count drive the next
 * request. Static helpers read and write the trend conformance level through the device's BACnet
 * protocol node, and the rest derive type, source and report-name information from the node tree.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Trend adapter for BACnet trend log objects. Trend records are read from the module with ReadRange requests.
 */
public class BACnetTrend extends TrendAdapter
{
    /**
     * Shared tracer. Every log call below is guarded by one of its level flags (general, verbose,
     * on), so messages are only built when that level is active.
     */
    private static final CJTrace trace = new CJTrace(BACnetTrend.class);

    /**
     * Value for enum conformance_level used by the system if it cannot retrieve the BTRENDLOGCONFORMANCE
     * value from the device.
     */
    public static final int TREND_CONFORMANCE_LEVEL_DEFAULT = 0;
    /**
     * Compared against both the protocol node's trend_conformance_level attribute and the device's
     * enumerated conformance node; any other value means 2001b trends are not in use.
     */
    public static final int TREND_CONFORMANCE_LEVEL_2001b = 1;

    /**
     * Only wraps the node; every lookup below reads the node tree on demand, so nothing is cached
     * here.
     */
    protected BACnetTrend(CoreNode node)
    {
        super(node);
    }

    /**
     * Classifies by the parent node. A parent outside category 64 is CALCULATED. Otherwise an
     * output_number child is checked before an input_number child, so a parent with both is OUTPUT
     * and a parent with neither is UNKNOWN.
     */
    public int getIOType()
    {
        CoreNode parentNode = getNode().getParent();

        if (!parentNode.isInCategory(64))
        {
            return CALCULATED;
        }

        if (parentNode.hasChild("output_number"))
            return OUTPUT;

        if (parentNode.hasChild("input_number"))
            return INPUT;

        return UNKNOWN;
    }

    public boolean isEnabled()
    {
        try
        {
            // The cast assumes log_enable is a boolean node; a missing child surfaces as a
            // CJException and is handled below.
            CoreBooleanNode node = (CoreBooleanNode)getEnabledNode();

            // An uploaded flag short-circuits to true regardless of the stored value.
            if (node.getIsUploaded())
            {
                return true;
            }

            return node.getValue();
        }
        catch (CJException ex)
        {
            String strErr = "Could not determine if log_enable is enabled for trend log object " +
                    getFullPath() + ": ";

            if (trace.general)
            {
                trace.error(strErr, ex);
            }

            // The error is reported, not thrown, so callers just see the trend as disabled.
            ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, strErr + ex.toString());

            return false;
        }
    }

    /**
     * Throws CoreNotFoundException when the child is absent; isEnabled relies on that to fall into
     * its logging path and return false.
     */
    public CoreNode getEnabledNode() throws CoreNotFoundException
    {
        // Find the log_enable child node
        return getNode().getChild("log_enable");
    }

    /**
     * Reads the stored historical_trending_enable value. A missing child is logged as a database
     * integrity error and yields false instead of an exception.
     */
    public boolean isHistorical()
    {
        try
        {
            // Find the historical_trending_enable child node
            return ( (CoreBooleanNode)getNode().getChild("historical_trending_enable") ).getValue();
        }
        catch (CJException ex)
        {
            String strErr = "Could not determine if historical trending is enabled for " +
                    "trend log object " + getFullPath() + ": ";

            if (trace.general)
            {
                trace.error(strErr, ex);
            }

            ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, strErr + ex.toString());

            return false;
        }
    }

    /**
     * If the module is in appcast mismatch, and the original BACnet name for the trend in the database
     * is different than it was before the download, then we can't read any trends.
     *
     * @return  false if the trend's device is in appcast mismatch mode and the trend name used in the database
     *          is different than the original trend name used before the download.
     *          true if the trend's device is not in appcast mismatch mode.
     * @throws CJException in case of a device or network error.
     */
    public boolean canGetFieldTrends() throws CJException
    {
        // The cast assumes the wrapped node is an object node, so its device and object name can
        // be looked up.
        CoreObjectNode trendLogNode = (CoreObjectNode)getNode();

        // Only a device in appcast mismatch needs its trend name checked against the module.
        if (DeviceEquipmentStatusList.getStatus(trendLogNode.findMyDevice().getDbidObject()) == DeviceEquipmentStatus.DISABLED_M)
        {
            // Find the BACnetName used in the database for the trend.
            String dbObjectName = trendLogNode.getObjectName();

            try
            {
                // Find the BACnet name of the trend in the module.
                String fieldObjectName = uploadObjectName(trendLogNode);

                // Example: a database name TL3 accepts a module name TL3 or TL3_1, and rejects
                // anything else, including TL3_2.
                if (dbObjectName.equals(fieldObjectName))
                {
                    return true;
                }
                else
                {
                    String altDbObjectName = dbObjectName+"_1";
                    return altDbObjectName.equals(fieldObjectName);
                }
            }
            catch (CJException e)
            {
                // The name could not be read from the module, so the trends can't be read either.
            }
            // Reached only when the module read fails. A device in this status whose trend name
            // cannot be confirmed is treated as unreadable.
            return false;
        }
        return true;  // a device in correct state for a trends
    }

    /**
     * Performs a blocking upload of property 77 of the object from its own device and decodes the
     * reply as text. Any communication failure propagates as CJException, which canGetFieldTrends
     * turns into false.
     */
    private static String uploadObjectName(CoreObjectNode objectNode) throws CJException
    {

        String objectId = objectNode.getRawObjectId();
        // getDeviceId(false) supplies the device part of the property address alongside the raw
        // object id.
        String deviceId = ((CoreHWDevice) objectNode.findMyDevice()).getDeviceId(false);

        // Property 77 is the value canGetFieldTrends compares with the database object name; the
        // other arguments are passed through as given.
        BACnetPropertyContainer container = new BACnetPropertyContainer(deviceId, objectId, 77, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 20, container, null);
        Connection connection = ConnectionManager.connectTo(objectNode).getConnection();
        // Waits according to the connection's DOSYNC tuning parameter; the reply is left in the
        // container's buffer, which the next lines decode.
        connection.getClientService().doSyncServiceRequest(request, connection.getTuningParameter(TuningParameter.DOSYNC));

        ASNBuffer results = (ASNBuffer) container.getBuffer();
        return results.decodeAnyIntoString(-1);

    }

    /**
     * Builds text of the form device-object-property[-arrayIndex] from the live
     * log_deviceobjectproperty values, read through a field session. Example: values D, O and P
     * with no array index child give D-O-P, and a null object identifier gives D-<null>-P. A node
     * whose type is not 252 gets an empty string. A node without that child, or a module refresh
     * that fails with error code 32, gets INTRINSIC.
     */
    protected String getSourceProperty(ServiceUserSession serviceUserSession)
    throws TrendHistorianServiceException
    {
        if (trace.general)
            trace.info("Building the BACnet source property value...");

        if (getNode().getNodeType() != 252)
            return "";

        // Format: device-object-property[-arrayIndex]

        // Create a string buffer.
        StringBuffer strBuffer = new StringBuffer(128);

        // First check for case of no log_deviceobjectproperty node.
        CoreNode logDeviceObjectProperty=null;
        // Declared outside the try so the finally block can close whatever session was opened, on
        // every return and throw path.
        CoreDataSession session = null;

        try
        {
            logDeviceObjectProperty = getNode().getChild("log_deviceobjectproperty");
        }
        catch (CoreNotFoundException ex)
        {
            return "INTRINSIC";  // it is intrinsic and just doesn't have a log_deviceobject property child
        }

        try
        {
            session = CoreDataSession.open(serviceUserSession, CoreDataSession.OPEN_USEFIELD);
            // Swaps the database node for its counterpart in the field session, so makeFresh
            // refreshes it from the module.
            logDeviceObjectProperty = session.getCorrespondingCoreNode(logDeviceObjectProperty);

            // Make fresh so we can get device_identifier, etc.
            try
            {
                // The child values read below are taken only after this refresh returns.
                logDeviceObjectProperty.makeFresh(MakeFreshConstants.WAIT);
            }
            catch (CJException e)
            {
                if( e instanceof BACnetException )
                {
                    BACnetException be = (BACnetException) e;

                    // Only a BACnet error whose reason maps to error code 32 is downgraded to
                    // INTRINSIC. Every other refresh failure is rethrown as
                    // TrendHistorianServiceException.
                    short errorcode = BACnetException.getErrorCode(be.getReason());
                    if( errorcode == 32 )
                    {
                        if (trace.general)
                        trace.error("Invalid trend configuration.  log_deviceobjectproperty is not supported in this object.  Returning INTRINSIC.");

                        return "INTRINSIC";
                    }
                }

                // Error reading log_deviceobjectproperty.
                String strErr = "Cannot read the log device object property " + getFullPath() +
                        " in the module. " + e.getMessage();

                if (trace.general)
                    trace.error(strErr);

                throw new TrendHistorianServiceException(strErr);
            }

            try
            {
                // Retrieve the device identifier, object identifier, and property identifier
                // node from logDeviceObjectProperty
                CoreObjIdNode nodeDeviceIdentifier = (CoreObjIdNode)logDeviceObjectProperty.getChild(
                        "device_identifier");

                // Each missing value is written as <null>, so the dash-separated positions stay
                // fixed.
                if (nodeDeviceIdentifier.getValueString() == null) strBuffer.append("<null>");
                else strBuffer.append(nodeDeviceIdentifier.getValueString());

                CoreObjIdNode nodeObjectIdentifier = (CoreObjIdNode)logDeviceObjectProperty.getChild(
                        "object_identifier");

                if (nodeObjectIdentifier.getValueString() == null) strBuffer.append("-<null>");
                else
                {
                    strBuffer.append('-');
                    strBuffer.append(nodeObjectIdentifier.getValueString());
                }

                CoreEnumeratedNode nodePropertyIdentifier = (CoreEnumeratedNode)logDeviceObjectProperty.getChild(
                        "property_identifier");
                if (nodePropertyIdentifier.getValueString() == null) strBuffer.append("-<null>");
                else
                {
                    strBuffer.append('-');
                    strBuffer.append(nodePropertyIdentifier.getValueString());
                }
            }
            catch (CoreNotFoundException ex)
            {
                // device_identifier, object_identifier and property_identifier are required, so
                // losing any one of them aborts with a service exception. The array index below is
                // optional.
                throw new TrendHistorianServiceException("Non-optional CoreNodes are missing: " +
                        ex.toString());
            }

            try
            {
                // Retrieve the property array index node if available
                CoreUnsignedNode nodePropertyArrayIndex = (CoreUnsignedNode)logDeviceObjectProperty.getChild(
                        "property_array_index");

                if (nodePropertyArrayIndex.getValueString() == null) strBuffer.append("-<null>");
                else
                {
                    strBuffer.append('-');
                    strBuffer.append(nodePropertyArrayIndex.getValueString());
                }
            }
            catch (CoreNotFoundException ex)
            {
                // Ignore this exception, because <property_array_index> is an optional property
                // that does not have to exist.
            }

            // Normal return; the finally block still closes the session after this.
            return strBuffer.toString();
        }
        catch (CoreDatabaseException dex)
        {
            // A session failure is traced but not thrown. The method then falls through and
            // returns whatever was appended, which is empty if the session never opened.
            if (trace.general)
            {
                trace.error("Session could not be opened to get trend source property.", dex);
            }
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
        return strBuffer.toString();
    }

    /**
     * A trend node with an input_value child is treated as a wire trend, whose type comes from
     * that child.
     */
    private boolean isWire()
    {
        return getNode().hasChild("input_value");
    }

    /**
     * Node type 252 always yields 0. A wire trend maps its input_value node type through
     * DataType.getDataType. Otherwise the parent's node type selects 5, 1 or 0 from the fixed
     * table below, with 0 for any parent type not listed. Example: a parent of type 242 gives 5,
     * and one of type 610 gives 1.
     */
    public short getTrendType()
    {
        if( getNode().getNodeType() == 252 ) return 0;

        if ( isWire() )
        {
            short trendType = getNode().getExpectedChild("input_value").getNodeType();
            return DataType.getDataType(trendType);
        }

        short parentType = getNode().getParent().getNodeType();
        switch (parentType)
        {
        case 211:
        case 212:
        case 213:
        case 241:
        case 242:
        case 243:
        case 244:
        case 245:
        case 609:
                return 5;
        case 214:
        case 215:
        case 610:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Reads sampleCount records relative to now. Only the case without a starting record is
     * handled: a record in the CountContainer throws UnsupportedOperationException, and an empty
     * or missing access specifier throws CJException. Results accumulate in the container's result
     * list, which is returned.
     */
    @Override
    protected List processByCount(BaseContainer baseContainer) throws CJException {
        CountContainer countContainer = (CountContainer)baseContainer;
        AccessSpecifier access = getAccess();
        CoreTrendRecord record = countContainer.getRecord();
        int recordCount = countContainer.getSampleCount();

        //Loop through the records to process.
        if (access != null && access.getType().length() != 0)
        {
            // create field buffers, a read range container, and service request
            BACnetReadRangeContainer container = new BACnetReadRangeContainer(access.getDevice(),
                    access.getObject(), 131);

            if (record == null)
            {
                // A backward read is encoded as a negative count. Example: sampleCount 20 becomes
                // -20, which setByTime takes as reading backward from the reference time.
                if ( countContainer.isBackward() ) recordCount = recordCount * -1;
                // The current time is the reference from which the first count is read.
                CJTimeStamp time = new CJTimeStamp(new Date());
                setupCountTrendRequest( container, time, recordCount);
                processMoreCountItems(countContainer, container);
                return countContainer.getResultList();
            }
            else
            {
                String tmpString = "Trend record option is not implemented. ";
                if (trace.general)
                {
                    trace.error(tmpString);
                }
                throw new UnsupportedOperationException(tmpString);
            }
        }
        else
        {
            // The message includes the raw ACCESS attribute, so an empty or malformed specifier
            // can be seen in the log.
            String tmpString = "Invalid access specifier \"" + getNode().getAttribute(CoreNode.ACCESS)
                    + "\" for node " + getFullPath();

            if (trace.general)
            {
                trace.error(tmpString);
            }
            // Construct and throw the exception.
            throw new CJException(tmpString);
        }
    }

    /**
     * Sets up a trend request for a number of samples relative to the given time.
     * A negative count reads backward from the time.
     */
    protected void setupCountTrendRequest( BACnetReadRangeContainer container,
                                           CJTimeStamp timestamp,int numItem)
    {
        // set the reference time
        container.setByTime( timestamp,numItem);
    }

    /**
     * Requests the whole start-to-end range in the first ReadRange. processMoreIntervalItems then
     * issues continuation requests until the module reports the last item or the end date is
     * reached. Like processByCount, it fails with CJException for an empty or missing access
     * specifier.
     */
    protected List processByInterval(BaseContainer baseContainer) throws CJException
    {
        IntervalContainer intervalContainer = (IntervalContainer)baseContainer;
        AccessSpecifier access = getAccess();

        if (access != null && access.getType().length() != 0)
        {
            // create field buffers, a read range container, and service request
            BACnetReadRangeContainer container = new BACnetReadRangeContainer(access.getDevice(),
                    access.getObject(), 131);

            // The container keeps these dates as the request range. inRequestedRange later filters
            // decoded records against the same IntervalContainer dates.
            container.setTimeRange(new CJTimeStamp(intervalContainer.getStartDate()),
                    new CJTimeStamp(intervalContainer.getEndDate()));

            processMoreIntervalItems(intervalContainer, container);

            return intervalContainer.getResultList();
        }
        else
        {
            String tmpString = "Invalid access specifier \"" + getNode().getAttribute(CoreNode.ACCESS)
                    + "\" for node " + getFullPath();


            if (trace.general) { trace.error(tmpString); }
            // Construct and throw the exception.
            throw new CJException(tmpString);
        }
    }

    /**
     * True only when the protocol node's declared trend_conformance_level equals 2001b. Nodes
     * outside category 256 and lookup failures both give the default level, and so false.
     */
    public static boolean supports2001bTrends( CoreNode node )
    {
        if( trendConformanceLevel(node) == TREND_CONFORMANCE_LEVEL_2001b  )
            return true;
        return false;
    }

    /**
     * Unlike supports2001bTrends, reads the device's configured value rather than the protocol's
     * declared level. Any lookup failure, or a node outside category 256, yields false.
     */
    public static boolean enabled2001bTrends( CoreNode node)
    {
        CoreNode trendConformanceLocation;
        try
        {
            if( !node.isInCategory(256) )  return false;

            boolean enabled = false;
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) node.findMyDevice();
            CoreNode protocolSpec = device.getBacnetProtocolNode();

            // A missing conformance_locations or trend child throws, and is handled below as an
            // unreadable value.
            trendConformanceLocation = protocolSpec.getParent().getChild("conformance_locations").getChild("trend");

            // The trend child's string value is a path, which the device resolves with evalToNode
            // to the enumerated node holding the conformance value.
            CoreEnumeratedNode btrendlogConformance = (CoreEnumeratedNode) device.evalToNode(trendConformanceLocation.getValueString());
            int value = btrendlogConformance.getValue();

            if( value == TREND_CONFORMANCE_LEVEL_2001b )
                enabled = true;

            return enabled;
        }
        catch (CJException e)
        {
            if( trace.general )
                trace.info("Could not retrieve btrendlogconformance for device of " + node);
            return false;
        }
    }

    /**
     * Writes value into the same enumerated node that enabled2001bTrends reads. It does so only
     * when the node is in category 256 and the protocol declares 2001b support. Otherwise, and on
     * any lookup error, it returns without change, so callers get no failure signal.
     */
    public static void setTrendConformanceLevel( CoreNode node, int value )
    {
        if( !node.isInCategory(256) ) return ;

        try
        {
        // does not set level if trending is selected to be default or not 2001b available
            if( trendConformanceLevel(node) != TREND_CONFORMANCE_LEVEL_2001b  )
                return;

            CoreBACnetHWDevice device = (CoreBACnetHWDevice)node.findMyDevice();
            CoreNode protocolSpec = device.getBacnetProtocolNode();

            CoreNode trendConformanceLocation = protocolSpec.getParent().getChild("conformance_locations").getChild("trend");
            CoreEnumeratedNode btrendlogConformance  = (CoreEnumeratedNode) device.evalToNode(trendConformanceLocation.getValueString());
            btrendlogConformance.setValue(value);
        }
        catch (CJException e)
        {
            if( trace.general )
                trace.info("Could not retrieve btrendlogconformance for device of " + node);
        }

    }  // setTrendConformanceLevel

    /**
     * Drives continuation requests after the first interval read. Each pass checks that the
     * beginning and ending times of the latest response both moved strictly forward from the
     * previous pass. It then requests the range from the newest ending time to the interval end.
     * The loop stops when the module sets its last-item flag, returns no items, or the ending time
     * reaches the requested end date.
     */
    protected void processMoreIntervalItems(IntervalContainer intervalContainer,
            BACnetReadRangeContainer container) throws CJException
    {
        CJTimeStamp lastbegin = container.getBeginningDateTime();
        CJTimeStamp lastend = container.getEndingDateTime();

        processMoreIntervalHelper(intervalContainer, container, false);

        // An empty first response ends the read without error; the result list stays as the first
        // pass left it.
        if( container.getItemCount() == 0 )
        {
            if( trace.on ) {trace.error("Notice: this may not be an error.  Interesting that we received no data from the module. ");}
            return;  // nothing came back, so stop
        }

        // errorCount is never reset within one call, so ten stale responses anywhere in a single
        // read end it, not only ten in a row.
        int errorCount = 0;
        boolean firstTimeThrough = true;

        // The condition reads state left in the shared container by the previous
        // processTrendResponse: the decoded result flags, and the item count reported by the
        // module.
        while (!container.isLastItem() && container.getItemCount() != 0)
        {
            // get the timestamp of newest item
            CJTimeStamp currentEndingTime = container.getEndingDateTime();
            CJTimeStamp currentBeginTime = container.getBeginningDateTime();

            // do some checks to be sure modules trend values are increasing over time
            if( firstTimeThrough )
                firstTimeThrough = false;
            else
            // Not first time, so check that the current response's times are later than the last response's.
            if( !validDates(currentEndingTime, lastend) || !validDates(currentBeginTime, lastbegin) )
            {
                errorCount++;

                // Give up after 10 responses whose times do not move forward.
                if( errorCount >= 10 )
                {
                    String timePartOfMsg = "(lastBegin=" + lastbegin + " lastEnd=" + lastend + ") (currBegin=" + currentBeginTime + " currEnd=" + currentEndingTime + ")";
                    // The logged message includes the container's device and object ids in BACnet
                    // string form, so the stuck trend log can be located.
                    CJProduct.logFault("Module data returned is not meeting request: " + timePartOfMsg + ".  Stopping attempt to retrieve data.  Use BACScope to determine what might be the problem. " + BACnet.intToString( container.getDevid()) + " - " + BACnet.intToString( container.getObjid()));
                    throw new CJException("Times on data response from module sporadic " + timePartOfMsg +
                                        "  Could be a problem with the module's trends.  Stopping trend processing after trying 10 times.");
                }

                // Jump ahead a second to give the module a chance to catch up
                if (errorCount > 1)
                {
                    // From the second stale response on, the container's ending timestamp is
                    // advanced by one second in place before the next range is set up. The first
                    // stale response is retried unchanged.
                    container.getEndingDateTime().getTimeContent().second++;
                }
            }

            // The baseline for the next pass's comparison is taken after any adjustment above.
            lastbegin = container.getBeginningDateTime();
            lastend = container.getEndingDateTime();

            // Example: with an end date of 12:00:00, a response whose newest accepted record is at
            // 12:00:00 or later stops the loop here, even if the module has more. A null end date
            // skips this check.
            if( intervalContainer.getEndDate() != null && 
                currentEndingTime.getDate().getTime() >= intervalContainer.getEndDate().getTime() )
            {
                if( trace.general )
                {
                    trace.info("Device thought we want more than we think we want.");
                }
                break;
            }

            // The next request runs from the newest accepted record time to the original interval
            // end.
            CJTimeStamp end = new CJTimeStamp( intervalContainer.getEndDate());
            setupIntervalTrendRequest( container, currentEndingTime, end);

            // reset the flags
            container.setResultFlags(0);

            processMoreIntervalHelper(intervalContainer, container, true);
        }
        if( trace.verbose )
        {
            trace.info("processMoreIntervalItems: Total Count=" + intervalContainer.getCurrentItemCount());
        }
    }

    /**
     * Sets up a trend request for returning trend samples during a specific time interval.
     *
     * @param container The read range container to set up
     * @param startTimestamp The start time of the interval
     * @param endTimestamp The end time of the interval
     */
    protected void setupIntervalTrendRequest( BACnetReadRangeContainer container,
                                              CJTimeStamp startTimestamp,
                                              CJTimeStamp endTimestamp )
    {
        container.setTimeRange(startTimestamp, endTimestamp);
    }

    /**
     * Sends one synchronous ReadRange for the container and leaves the reply in its buffer.
     * Continuation requests use high priority and first requests normal priority. An uninitialized
     * connection manager throws ConnectionException before any request is built; a failed request
     * is traced and the same exception rethrown.
     */
    private void getBACnetRecords(BACnetReadRangeContainer container, boolean highPriority) throws CJException
    {
        if (!ConnectionManager.isInitialized())
            throw new ConnectionException("Connection manager is not initialized");

        Connection connection = getConnection();

        CJService service = connection.getClientService();

        CJServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_READ_RANGE,
                                                            highPriority?CJServiceRequest.PRIORITY_HIGH:CJServiceRequest.PRIORITY_NORMAL,
                                                            container, null);

        try
        {
            TuningParameter waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
            service.doSyncServiceRequest(request, waitTime);
        }
        catch( CJException e)
        {
            String msg = "Failed to read records ";

            if( trace.general )
            {
                trace.error(msg, e);
            }
            throw e;
        }
    }

    /**
     * Reads the VALUE attribute of the protocol node's trend_conformance_level child. Returns the
     * default 0 for nodes outside category 256, and when the device, protocol node or child cannot
     * be read, so a failure looks the same as a device without 2001b support.
     */
    private static int trendConformanceLevel( CoreNode node)
    {
        if( !node.isInCategory(256) )  return TREND_CONFORMANCE_LEVEL_DEFAULT;
        int result=TREND_CONFORMANCE_LEVEL_DEFAULT;
        try
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) node.findMyDevice();
            CoreNode protocolSpec = device.getBacnetProtocolNode();

            result = protocolSpec.getChild("trend_conformance_level").getIntAttribute(CoreNode.VALUE);
        }
        catch (CJException e)
        {
            if( trace.general )
                trace.info("Could not retrieve bacnet_protocol standards for device of " + node);
        }
        return result;
    }

    /**
     * Returns true only when the first argument's date is strictly later than the second's; equal
     * or earlier dates return false. Example: current 10:05 against last 10:00 gives true, and
     * 10:00 against 10:00 gives false. Null timestamps, or timestamps without a date, throw
     * CJException, which ends processMoreIntervalItems.
     */
    private boolean validDates(CJTimeStamp currentPassTime, CJTimeStamp lastPassTime) throws CJException
    {
        if (currentPassTime != null && lastPassTime != null)
        {
            Date lastPassDate = currentPassTime.getDate();
            Date currentPassDate = lastPassTime.getDate();

            if (lastPassDate != null && currentPassDate != null)
            {
                if (lastPassDate.after(currentPassDate))
                {
                    return true;  // moving forward in time as expected
                }
                else
                {
                    return false;  // the trend records are coming from the module wrong (e.g. it returns the same records over and over again)
                }
            }
            else
            {
                throw new CJException("Incoming dates from field were either null or had ANY's in it. End Time: " + currentPassTime + " Begin Time: " +
                        lastPassTime);
            }
        }
        else
        {
            throw new CJException("Incoming dates from field were null. end=" + currentPassTime + " begin=" + lastPassTime);
        }
    }

    /**
     * One request/decode pass: fetch the records, decode them into the interval's result list,
     * then add the module's item count to the running total. That count comes from the response
     * header, so it includes records processTrendResponse skipped. The timer exists only when
     * verbose tracing is on, and is used only under the same flag.
     */
    private void processMoreIntervalHelper( IntervalContainer intervalContainer,
                                            BACnetReadRangeContainer container,
                                            boolean continuation ) throws CJException
    {
        CJTimer timer = null;
        if( trace.verbose )
        {
            trace.info("processMoreIntervalItems: Dates:" +
                    intervalContainer.getStartDate() + " to " + intervalContainer.getEndDate() +
                    ". Total Count=" + intervalContainer.getCurrentItemCount());
            timer = new CJTimer();
        }

        getBACnetRecords( container, continuation );

        if( trace.verbose )
        {
            trace.info("GetBACnetRecords took " + timer.elapsed() + " millis.");
            timer.clear();
        }

        processTrendResponse(intervalContainer.getResultList(), container, intervalContainer );

        if( trace.verbose )
        {
            trace.info("processTrendResponse took " + timer.elapsed() + " millis for " + container.getItemCount() + " records.");
            trace.info("Dates from module: " + container.getBeginningDateTime() + " to " + container.getEndingDateTime());    
        }

        // update count of run
        intervalContainer.updateCurrentItemCount(container.getItemCount());
    }

    /**
     * Repeats requests until the module sets its last-item flag or the running total reaches
     * sampleCount. Example: sampleCount 100 with 60 counted so far requests 40 more, starting from
     * the ending time of the newest accepted record. The remaining count is always positive, so a
     * continuation never carries a negative count, even after a backward first read.
     */
    private void processMoreCountItems(CountContainer countContainer, BACnetReadRangeContainer container) throws CJException
    {
        processMoreCountHelper(container, countContainer, false);

        while (!container.isLastItem())
        {
            CJTimeStamp timestamp = container.getEndingDateTime();

            // update the request count
            if( countContainer.getCurrentItemCount() <  countContainer.getSampleCount() )
            {
                // changes to the container
                setupCountTrendRequest(container, timestamp,
                        countContainer.getSampleCount()-countContainer.getCurrentItemCount());

                // reset the flags
                container.setResultFlags(0);

                processMoreCountHelper(container,countContainer, true);
            }
            else
            {
                if( trace.general ){ trace.info("Device thought we want more than we think we want.");  }
                break;
            }
        }
    }

    /**
     * Count counterpart of processMoreIntervalHelper, without timing traces; the running total
     * again uses the module's reported item count.
     */
    private void processMoreCountHelper(BACnetReadRangeContainer container, CountContainer countContainer,
                                        boolean continuation) throws CJException
    {
        getBACnetRecords(container, continuation);
        processTrendResponse( countContainer.getResultList(), container, countContainer );
        countContainer.updateCurrentItemCount(container.getItemCount());
    }

    // Dates from the module may differ by a fraction of a second, so firstDate only counts as before
    // lastDate if it is more than one tenth of a second earlier.
    private boolean before100( Date firstDate, Date lastDate)
    {
        // Example: firstDate 10:00:00.000 and lastDate 10:00:00.150 give -150 + 100 = -50, so
        // true. With lastDate 10:00:00.080 the sum is 20, so false.
        if( (firstDate.getTime() - lastDate.getTime()) + 100 < 0 ) return true;
        return false;
    }

    /**
     * Only IntervalContainers are filtered; count reads accept every date. A record is out of
     * range when it is more than 100 ms before the start or more than 100 ms after the end. A null
     * start or end leaves that side open.
     */
    private boolean inRequestedRange( Date dataDate, BaseContainer bcontainer )
    {
        if( bcontainer instanceof IntervalContainer )
        {
            // Data outside the requested interval is not served.
            IntervalContainer ic = (IntervalContainer)bcontainer;

            Date start = ic.getStartDate();
            Date end = ic.getEndDate();
            if( start != null && before100( dataDate, start) )
            {
                if( trace.general )
                {
                    trace.info("Ending because datadate=" + dataDate + " is before " +  start);
                }
                return false;  // the data coming from the module is before the start date
            }
            if( end != null && before100( end, dataDate ))
            {
                if( trace.general )
                {
                    trace.info("Ending because datadate=" + dataDate + " is after " + end);
                }
                return false;  // the data coming from the module is after the end date
            }
        }
        return true;
    }  // private boolean inRequestedRange


    /**
     * Process a trends response from the controller
     */
    private void processTrendResponse(List results, BACnetReadRangeContainer container, BaseContainer bcontainer)
    {
        // Decodes the ReadRange reply left in the container's buffer: result flags and item count
        // first, then itemCount records. Each record holds a timestamp, a choice-tagged value and
        // optional status flags. Flags and count are stored on the container before any record is
        // decoded, so the caller's loop sees them even if decoding fails part way.
        int itemCount = 0;

        try
        {
            ASNBuffer buffer = (ASNBuffer)container.getBuffer();

            container.setResultFlags((int)buffer.decodeBitStringAsLong(3));
            itemCount = buffer.decodeUnsigned(4);
            container.setItemCount(itemCount);

            int sequenceNumber = -1;
            // The record list is opened either directly with tag 5, or with tag 7 after a sequence
            // number under tag 6.
            if( buffer.isContext(5) )
            {
                buffer.decodeOpen(5);
            }
            else
            {
                sequenceNumber = buffer.decodeUnsigned(6);
                buffer.decodeOpen(7);
            }

            // highestDate tracks the newest timestamp decoded so far in this response, covering
            // both kept and skipped records.
            Date highestDate = null;
            boolean firstRecord = true;

            for( int i=0; i<itemCount; i++ )
            {
                CoreTrendRecord record = new CoreTrendRecord();

                // get the timestamp
                CJTimeStamp timestamp = buffer.decodeDateTime(0);

                Date curDate = timestamp.getDate();
                if( highestDate ==  null )
                    highestDate = curDate;

                if( curDate.after(highestDate) ) // keep track of the latest date seen so far
                    highestDate = curDate;

                // set the timestamp
                record.setTimestamp(timestamp.getDate());

                // open and explore logged data
                buffer.decodeOpen(1);

                // get the value
                if( buffer.isContext( 2 ) )
                    record.setValueAsReal(buffer.decodeReal( 2));

                else if( buffer.isContext( 1 ) )
                    record.setValueAsBoolean( buffer.decodeBoolean(1));

                else if( buffer.isContext( 3 ) )
                    record.setValueAsEnum(buffer.decodeEnumerated(3));

                else if( buffer.isContext( 4 ) )
                    record.setValueAsUns(buffer.decodeUnsigned(4));

                else if( buffer.isContext( 5 ) )
                    record.setValueAsInt(buffer.decodeInteger(5));

                else if( buffer.isContext( 6 ) )
                    record.setValueAsInt((int)buffer.decodeBitStringAsLong(6));

                else if( buffer.isContext( 0 ) )
                    record.setValueAsLogStatus((int)buffer.decodeBitStringAsLong(0));

                else if( buffer.isContext( 8 ) )
                    record.setValueAsFailure(buffer.decodeError(8));

                else if( buffer.isContext( 9 ) )
                    record.setValueAsTimeChange(buffer.decodeReal(9));

                else if( buffer.isContext( 10 ) )
                {
                    // Tag 10 and any unrecognized tag both become a null record whose encoding is
                    // skipped; null records are never added below.
                    record.setValueAsNull();
                    buffer.skipEncoding();
                }

                else
                {
                    record.setValueAsNull();
                    buffer.skipEncoding();
                }

                // close logged data
                buffer.decodeClose(1);

                // Status flags follow the value only when present, so they are read only if the
                // next tag is context 2.
                if (buffer.isContext( 2 ) )
                    record.setStatusFlags((int)buffer.decodeBitStringAsLong(2));

                // Out-of-range records are not added, but they still move the container's ending
                // date to the newest time seen, so the continuation loop moves past them.
                if( !inRequestedRange(curDate, bcontainer))
                {
                    if( trace.on )
                        trace.info("Ignored record because timestamp " + curDate + " out of range - highest=" + highestDate +
                                " container=" + bcontainer);

                    container.setEndingDate(new CJTimeStamp( highestDate));

                    // the record is out of range, go on with the next record
                    continue;
                }

                // A record is kept only if it has a value, is not older than any earlier record in
                // this response, and its time differs from the container's reference time.
                // Example: times 10:00, 10:05, 10:03 keep 10:00 and 10:05, and drop 10:03.
                CJTimeStamp refTime = container.getReferenceDateTime();
                boolean matchesStartDate = refTime != null && timestamp.equals( refTime);
                boolean addRecord = record.getValueType() != CoreTrendRecord.DATUM_TYPE_NULL && !highestDate.after(curDate)
                                    && !matchesStartDate;

                // skip records older than a record already seen and the record at the reference time
                if( addRecord )
                {
                    // The first kept record sets the beginning date and every kept record moves
                    // the ending date, so these dates cover kept records only; validDates compares
                    // them across passes.
                    if( firstRecord )
                    {
                        container.setBeginningDate(timestamp);
                        firstRecord = false;
                    }
                    container.setEndingDate(timestamp);
                    results.add(record);  // add it to the list
                }
            }
        }
        catch (CommException e)
        {
            // Decode errors are traced and swallowed. Records added before the failure stay in the
            // list, and the flags and count already stored remain on the container.
            if( trace.general )
            {
                trace.info("Error decoding trend response: " + e.getMessage(), e);
            }
        }
    }

    /**
     * A node whose display-name key is Trend_Log is reported under its parent; any other node is
     * reported under itself.
     */
    public CoreNode getReportIdentityNode()
    {
        if ("Trend_Log".equals(getNode().getAttribute(CoreNode.DISPLAY_NAME_KEY)))
            return getNode().getParent();
        else
            return getNode();
    }

    public String getReportDisplayName(Locale locale)
    {
        CoreNode identityNode = getReportIdentityNode();
        String dispName = null;
        if (locale == null)
            dispName = identityNode.getDisplayName();
        else
            dispName = identityNode.getDisplayName(locale);
        // The name path is built upward, starting from the identity node's parent.
        return getReportDisplayNameHelper(identityNode.getParent(), dispName, locale);
    }

    /**
     * Prepends ancestor display names, separated by " / ", walking up until a node in category
     * 8192 or 1048576, whose own name is not included. Example: identity name Temp under AHU under
     * Floor1, where Floor1's parent is in one of those categories, gives Floor1 / AHU / Temp.
     */
    private String getReportDisplayNameHelper(CoreNode node, String s, Locale locale)
    {
        String dispName;
        if (node.isInCategory(8192) || node.isInCategory(1048576))
            return s;
        else
        {
            if (locale == null)
                dispName = node.getDisplayName();
            else
                dispName = node.getDisplayName(locale);
            return getReportDisplayNameHelper(node.getParent(), dispName + " / " + s, locale);
        }
    }
}
