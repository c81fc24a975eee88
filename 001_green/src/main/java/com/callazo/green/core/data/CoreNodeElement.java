/*
 * Walks the core node tree to collect sets of normalized point URLs, compares their sizes with
 * limits read from secured product properties, and records in the database whether each limit is
 * exceeded. startCounting picks a walker by tree type. On the GEO tree, SystemPointCounter finds
 * attached equipment and hands each of its points to a MicroBlockWalker, which fills spSet and
 * ipSet and optionally writes log files. On the network tree, ModuleIntegrationPointCounter builds
 * mipMap, a map from device path to equipment path to a sorted URL list. A static daemon thread,
 * started by startElementCheckThread unless initialize ran first, repeats the GEO count from
 * "$geo" every repeatTime ms, logs an error when a limit becomes exceeded, and stores the result
 * through setDBState; a full-tree count on another thread pauses it meanwhile, and a
 * database-close listener stops it.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CoreNodeElement
{
    private final static CJTrace trace = new CJTrace(CoreNodeElement.class);
    /**
     * Node path whose boolean VALUE records whether ipSet exceeded getNumAllowed; setDBState
     * evaluates the two paths below relative to this node, while getDbState and isSameFile read
     * them as given.
     */
    private final static String FINAL_NUMBER_NODE_PATH = deCrypt("/re/ofglcnetidprypit_ilto","tescni/ies/hr_at_onsvoain");
    private final static String FINAL_SYSTEM_NUMBER_NODE_PATH = deCrypt("/re/ofglcnesse_onsvoain","tescni/ies/ytmpit_ilto");
    private final static String LAST_SCAN_PATH = deCrypt("/re/ofglcnels_cnhs","tescni/ies/atsa_ah");
    /**
     * Name of the secured property whose value setDBState stores at LAST_SCAN_PATH and isSameFile
     * compares with the stored value.
     */
    private final static String HASH_PLACE = deCrypt("lcnesgauehs","ies.intr.ah");
    /**
     * Milliseconds each counter sleeps before every attached equipment when beNice is set;
     * developer builds may replace it from "element.benicetime", and being static the new value
     * applies to all later counts.
     */
    private static int beNiceTime = 5000;
    /**
     * Pause between checks after the first one; 43200000 = 12 × 3,600,000 ms, and developer builds
     * may override it via "element.repeattime".
     */
    private static int repeatTime = 43200000; // 12 Hours
    /**
     * Extra wait before the first check, used only when isSameFile reports that the stored value
     * matches the current property.
     */
    private static int delayTime = 600000; //wait 10 minutes before trying again
    /**
     * Cleared by initialize, after which startElementCheckThread starts nothing.
     */
    private static boolean doCheck = true;
    /**
     * Both log files go to Core.getSystemDirectory(); this one receives ipSet and logFileName2
     * receives spSet.
     */
    private static String logFileName = deCrypt("Itgainonso.x","nertoPitLgtt");
    private static String logFileName2 = deCrypt("SsePitLgtt","ytmonso.x");
    /**
     * The background check thread; it stays null until startElementCheckThread starts it, so every
     * use checks for null first.
     */
    private static  checkNumberOfElementsUsed checkNumber;
    /**
     * Type prefixes that isAlcPoint puts before a device id to build cache keys such as "8:<id>"
     * and "65:<id>".
     */
    private final static short CMNET_TYPE = 65;
    private final static short BACNET_TYPE = 8;
    static {
        // Closing the database stops the check thread and waits for it to end, so it does not keep
        // counting against a closed database.
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            public void databaseClose() {
                if (checkNumber != null)
                    checkNumber.stopThread();
            }
        });
    }
    /**
     * First halves merged by deCrypt with a second half: msg1 becomes the header line of both logs
     * and msg2 the tail of the count line in writeToLogFile.
     */
    private static String msg1 = "Psil onsta a eur iesn:";
    private static String msg2 = " onsi h ytmta eur iesn.";

    /**
     * ipSet is filled through MicroBlockWalker.addIpItem and spSet through addSpItem and
     * addLegacyMbToSpSet; neither set is cleared between counts, so repeated counts on one
     * instance add to earlier results.
     */
    private Set ipSet = new HashSet();
    private Set spSet = new HashSet();
    /**
     * Null until a network-tree count completes normally.
     */
    private Map mipMap;

    /**
     * Returns a sorted copy, so callers cannot change ipSet through the result.
     */
    public List getIpSet() {
        List ipList = new ArrayList(ipSet);
        Collections.sort(ipList);
        return ipList;
    }

    public List getSpSet() {
        List spList = new ArrayList(spSet);
        Collections.sort(spList);
        return spList;
    }

    /**
     * Returns the live map, which is null before any network-tree count.
     */
    public Map getModuleIntegrationInformation()
    {
        return mipMap;
    }

    /**
     * Gives an empty list when mipMap is null or the device is unknown; a known device without
     * that equipment path yields the null from the map lookup.
     */
    public Collection getModuleIntegrationPoints(String devicePath, String equipmentPath)
    {
        if (mipMap != null)
        {
            Map equipmentMap = (Map)mipMap.get(devicePath);
            if (equipmentMap != null)
            {
                return (List)equipmentMap.get(equipmentPath);
            }
        }
        return new ArrayList();
    }
    /**
     * Concatenates the lists of all the device's equipment without removing duplicates: lists
     * [a,b] and [b] give [a,b,b], whereas getModuleIntegrationCount gives 2.
     */
    public Collection getModuleIntegrationPoints(String devicePath)
    {
        List deviceIPSet = new ArrayList();
        if (mipMap != null)
        {
            Map equipmentMap = (Map)mipMap.get(devicePath);
            if (equipmentMap != null)
            {
                for (Iterator it = equipmentMap.values().iterator(); it.hasNext();)
                {
                    List urls = (List)it.next();
                    deviceIPSet.addAll(urls);
                }
            }
        }
        return deviceIPSet;
    }
    /**
     * Puts the same lists into a HashSet so a URL shared by several equipment of the device counts
     * once.
     */
    public int getModuleIntegrationCount(String devicePath)
    {
        Set deviceIPSet = new HashSet();
        if (mipMap != null)
        {
            Map equipmentMap = (Map)mipMap.get(devicePath);
            if (equipmentMap != null)
            {
                for (Iterator it = equipmentMap.values().iterator(); it.hasNext();)
                {
                    List urls = (List)it.next();
                    deviceIPSet.addAll(urls);
                }
            }
        }
        return deviceIPSet.size();
    }

    public int getTotalSp() {
        return spSet.size();
    }

    /**
     * If this is a network tree, the baseNode is the parent of all devices to be checked or the device itself
     * @param baseNode the point to start the scan from.
     * @param beNice Should this routine delay for the benefit of the engine?
     * @param feedback the Feedback that wants to talk to the user.
     * @throws CJException
     */
    public void startCounting(CoreNode baseNode, boolean beNice, IndeterminateLongOperationInteractionInterface feedback)
            throws CJException
    {
        // GEO trees go to the system point count; every other tree type goes to the module
        // integration count.
        if (baseNode.getTreeType() == TreeType.GEO)
            startCountingGEO(baseNode, beNice, feedback);
        else
            startCountingNET(baseNode, beNice, feedback);
    }

    private void startCountingNET(CoreNode baseNode, boolean beNice, IndeterminateLongOperationInteractionInterface feedback)
            throws CJException
    {
        if (trace.detail)
            trace.info("Entering startCountingNET() on thread() " + Thread.currentThread().getName());

        CoreDataSession session = null;
        int nodetype = baseNode.getNodeType();
        // Only node types 105, 202 or 5, or nodes in category 4352, are accepted as a starting
        // point on the network tree.
        if (nodetype != 105 && nodetype != 202 && nodetype != 5 && !baseNode.isInCategory(4352))
            throw new CJException("Starting location must be from a BACnet device or above when on the network tree.");

        // Developer builds may change the per-equipment sleep before the walk starts.
        if (CoreProduct.isDeveloper())
        {
            beNiceTime = CJProduct.getIntProperty("element.benicetime", beNiceTime);
        }


        try
        {
            session = CoreDataSession.open();
            // The walk runs on the node as seen through the new session, not through the caller's.
            CoreNode workBaseNode = session.getCorrespondingCoreNode(baseNode);
            ModuleIntegrationPointCounter counter = new ModuleIntegrationPointCounter(beNice, feedback);
            counter.start(workBaseNode);
            // Assigned only after the walk returns, so an exception leaves the previous mipMap in
            // place.
            mipMap = counter.getDeviceMap();
        }
        finally
        {
            // The session is closed even when the walk throws.
            if (session != null)
                session.close();
            if (trace.detail)
                trace.info("Exiting startCountingNET() on thread " + Thread.currentThread().getName());
        }

    }

    private void startCountingGEO(CoreNode baseNode, boolean beNice, IndeterminateLongOperationInteractionInterface feedback)
            throws CJException
    {
        if (trace.detail)
            trace.info("Entering startCounting() on thread() " + Thread.currentThread().getName());

        if (baseNode.getTreeType() != TreeType.GEO)
            throw new CJException(baseNode + " is not in GEO tree");

        // Only a count from the tree root writes logs, updates the database state and pauses the
        // check thread; a subtree count just adds to the sets.
        boolean isFullTree = TreeType.isTreeRoot(baseNode);
        PrintWriter ipLog = null;
        PrintWriter spLog = null;
        // The check thread itself calls this method through doWork, so the thread test keeps it
        // from pausing and interrupting itself.
        if (checkNumber != null && Thread.currentThread() != checkNumber && isFullTree)
        {
            if (trace.detail)
                trace.info("Stopping thread " + checkNumber.getName());
            checkNumber.pauseThread(true);
        }
        CoreDataSession session = null;
        if (CoreProduct.isDeveloper())
        {
            beNiceTime = CJProduct.getIntProperty("element.benicetime", beNiceTime);
        }

        try
        {
            if (isFullTree)
            {
                // openLogFile returns null on failure, and each later use of the writers checks
                // for null, so a missing log does not stop the count.
                ipLog = openLogFile(logFileName);

                // The header is assembled once and written at the top of both logs.
                String msg = deCrypt(msg1, "osbepit htmyrqielcnig");
                if (ipLog != null)
                    ipLog.println(msg);
                spLog = openLogFile(logFileName2);
                if (spLog != null)
                    spLog.println(msg);
            }
            session = CoreDataSession.open();
            CoreNode workBaseNode = session.getCorrespondingCoreNode(baseNode);
            // The counter writes straight into this instance's spSet and ipSet.
            SystemPointCounter counter = new SystemPointCounter(spSet, ipSet, beNice, feedback, ipLog, spLog);
            counter.start(workBaseNode);
            // occasionally we'll get these left in.. get them out.
            ipSet.remove("bacnet://");
            spSet.remove("bacnet://");
            ipSet.remove("CCN://LINK/");
            spSet.remove("CCN://LINK/");

            // Removes BACnet entries whose device is in the cache but not modeled; see isAlcPoint.
            cleanupIpSet(ipSet, session);

            if (isFullTree)
            {
                // writeToLogFile closes each writer after writing; the second close in the finally
                // block has no effect on a PrintWriter.
                writeToLogFile(ipSet, ipLog);
                writeToLogFile(spSet, spLog);
                // For example 12 entries against an allowance of 10 gives true; getTotalLimit
                // returns -1 for unlimited, in which case the system point flag stays false.
                boolean toManyIpInUse = ipSet.size() > getNumAllowed();
                boolean toManySpInUse = false; // assume unlimited
                int totalSpAllowed = getTotalLimit();
                if (totalSpAllowed != -1)
                    toManySpInUse = spSet.size() > totalSpAllowed;
                setDBState(toManyIpInUse, toManySpInUse);
            }
        }
        finally
        {
            if (session != null)
                session.close();
            if (ipLog != null)
                ipLog.close();
            if (spLog != null)
                spLog.close();
            // Resumes the check thread whenever it is paused and this is not that thread, so the
            // pause set above is undone even if the count throws.
            if (checkNumber != null && Thread.currentThread() != checkNumber && checkNumber.isPaused())
            {
                if (trace.detail)
                    trace.info("Starting thread " + checkNumber.getName());
                checkNumber.pauseThread(false);
            }
            if (trace.detail)
                trace.info("Exiting startCounting() on thread " + Thread.currentThread().getName());
        }
    }

    public static void initialize()
    {
        doCheck = false;
    }
    
    /**
     * Starts the thread only when doCheck is still set and the product enables element checks;
     * developer builds may first override the repeat and delay times.
     */
    public static void startElementCheckThread()
    {
        if (doCheck && CoreProduct.doesCheckElements())
        {
            if (CoreProduct.isDeveloper())
            {
                repeatTime = CJProduct.getIntProperty("element.repeattime", repeatTime);
                delayTime = CJProduct.getIntProperty("element.delaytime", delayTime);
            }
            checkNumber = new checkNumberOfElementsUsed();
            if (trace.detail)
                trace.info("Starting element evaluation thread..");
            // A daemon thread does not keep the JVM running on its own.
            checkNumber.setDaemon(true);
            checkNumber.start();
        }
    }

    /**
     * Background loop that repeats the full GEO count until stopThread clears imAlive; pauseThread
     * and stopThread signal it through volatile flags and an interrupt.
     */
    private static class checkNumberOfElementsUsed extends Thread
    {
        /**
         * Set only when run begins, so pauseThread and stopThread do nothing before the thread is
         * actually running.
         */
        private volatile boolean imAlive = false;
        private volatile boolean pauseMe = false;

        checkNumberOfElementsUsed()
        {
            super("Element Check Thread");
        }

        public void run()
        {
            imAlive = true;
            setPriority(Thread.MIN_PRIORITY);
            if (trace.general)
                trace.info("Current thread is :" + Thread.currentThread().getName());
            // The result both decides the initial delay and is passed to doWork as beNice, so a
            // matching stored value also makes each count sleep beNiceTime per equipment.
            boolean isSameFile = isSameFile();
            if ( isSameFile )
            {
                // same file as the last scan: delay before the first check
                try
                {
                    Thread.sleep(CoreNodeElement.delayTime);
                }
                catch(InterruptedException ie)
                { /* do nothing, probably asked to stop the thread */ }
            }
            // The first pass runs right after the optional delay; later passes sleep repeatTime
            // first.
            boolean firstTimeThrough = true;
            while (imAlive)
            {
                try
                {
                    // An interrupt from pauseThread or stopThread ends a sleep with
                    // InterruptedException, caught below, and the loop then rechecks imAlive and
                    // goes back through doPause.
                    doPause();
                    if (firstTimeThrough) firstTimeThrough = false; else doRepeatSleep();
                    doWork(isSameFile);
                }
                catch (InterruptedException ie)
                {/* ignore, this is more or less a way to prematurely stop the thread */}
            }
        }

        private void doWork(boolean beNice)
        {
            CoreNode geoRoot = CoreDataSession.getRootSession().getExpectedNode("$geo");
            // Both flags start true, so if counting throws a CJException before assigning them,
            // setDBState at the end records both limits as exceeded.
            boolean toManyIpInUse = true; // assume not unlimited
            boolean toManySpInUse = true; // assume not unlimited
            try
            {
                // Prior states are read first so an error is logged only when a limit goes from
                // not exceeded to exceeded; getDbState returns true when it cannot read, which
                // suppresses the log.
                boolean sysWasInViolation = getDbState(true);
                boolean elemWasInViolation = getDbState(false);

                CoreNodeElement elem = new CoreNodeElement();
                // A null feedback means the counter's done() test stays false and the walk is not
                // cancelled from outside.
                elem.startCounting(geoRoot, beNice, null);
                List ipList = elem.getIpSet();
                toManyIpInUse = ipList.size() > getNumAllowed();
                int totalSpAllowed = getTotalLimit();
                // -1 means unlimited, so the system point flag is cleared; otherwise it is set
                // when the count is above the limit.
                if (totalSpAllowed == -1)
                    toManySpInUse = false;
                else
                    toManySpInUse = elem.getTotalSp() > totalSpAllowed;
                if (toManyIpInUse && !elemWasInViolation)
                {
                    // The message text is merged from two halves with deCrypt and then given the
                    // in-use and allowed counts.
                    String msg1 = deCrypt("Sse si ilto flcne xeddalwdtidprypit.", "ytmi nvoaino ies:ecee loe hr-at ons ");
                    String msg = msg1 + " In use: " + ipList.size() + ", allowed: " + getNumAllowed();
                    if (trace.on)
                        trace.error(msg);
                    ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                }
                if (toManySpInUse && !sysWasInViolation)
                {
                    String msg1 = deCrypt("Sse si ilto flcne xeddttlsse ons", "ytmi nvoaino ies:ecee oa ytmpit.");
                    String msg = msg1 + " In use: " + elem.getTotalSp() + ", allowed: " + getTotalLimit();
                    if (trace.on)
                        trace.error(msg);
                    ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                }
            }
            catch (TreeWalkerInterruptedException twie)
            {
                if ( trace.general )
                    trace.info("TreeWalker interrupted.. ignoring exception.");
                return; // interrupted: leave the DB state untouched
            }
            catch (CJException de)
            {
                // The error is logged only while the core is running, but the pessimistic flags
                // are written below in either case.
                if (Core.getState() == Core.RUNNING)
                {
                    String msg = deCrypt("Errcutn sg ftidprypit.Sse sasmdt ei ilto flcneutlpoesi bet u ihu ro.Rao:", "ro oniguaeo hr-at ons ytmi sue ob nvoaino ies ni rcs sal ornwtoterr esn ");
                    if (trace.on)
                        trace.error(msg, de);
                    ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + de);
                }
            }
            // Reached after normal completion or a CJException, but not after the interrupted
            // case, which returns above.
            setDBState(toManyIpInUse, toManySpInUse);
        }

        private void doRepeatSleep() throws InterruptedException
        {
            Thread.sleep(repeatTime);
        }

        /**
         * Polls every 10 seconds while paused; pauseThread(false) interrupts the sleep so the
         * thread resumes without waiting out the poll.
         */
        private void doPause() throws InterruptedException
        {
            while (pauseMe)
            {
                Thread.sleep(10000);
            }
        }

        /**
         * The interrupt cuts short any current sleep so the new pause state takes effect at once
         * instead of after repeatTime.
         */
        public void pauseThread(boolean pause)
        {
            if (imAlive)
            {
                pauseMe = pause;
                interrupt();
            }
        }

        public boolean isPaused()
        {
            return pauseMe;
        }

        /**
         * Clears imAlive, wakes the thread and waits in join until run returns; it runs on the
         * caller's thread, such as the database-close listener.
         */
        public void stopThread()
        {
            if (imAlive)
            {
                imAlive = false;
                interrupt();
                try
                {
                    join();
                }
                catch (InterruptedException ie)
                { /* ignore it */ }
            }
        }
    }

    /**
     * This function merges two strings by alternating their characters, starting with the first one
     *
     * @param primary   characters at the even positions of the result
     * @param secondary characters at the odd positions of the result
     * @return the merged string
     */
    public static String deCrypt(String primary, String secondary)
    {
        // Example: primary "ace" with secondary "bd" gives "abcde"; primary "ab" with secondary
        // "xyz" gives "axby".
        StringBuffer result = new StringBuffer(100);
        int secondaryLength = secondary.length();
        // The loop runs over primary only, so secondary characters past primary's length are
        // dropped.
        for (int index = 0; index < primary.length(); index++)
        {
            result.append(primary.charAt(index));
            if (index < secondaryLength)
                result.append(secondary.charAt(index));
        }
        return result.toString();
    }

    /**
     * Removal goes through the iterator so the set can be changed while it is being traversed.
     */
    private static void cleanupIpSet(Set points, CoreDataSession session)
    {
        // remove any alc points
        for (Iterator it = points.iterator(); it.hasNext();)
        {
            String point = (String)it.next();
            if (isAlcPoint(point, session))
                it.remove();
        }

    }

    private static boolean isAlcPoint(String point, CoreDataSession session)
    {
        if (!"bacnet://".regionMatches(true, 0, point, 0, "bacnet://".length()))
            return false; // not bacnet device

        // Index of the '/' that ends the device id; a URL without it is not treated as this kind
        // of point.
        int colonIndex = point.indexOf('/', "bacnet://".length());
        if (colonIndex == -1)
            return false;

        String deviceID = point.substring("bacnet://".length(), colonIndex);

        try
        {
            CoreHWDevice cacheDevice = (CoreHWDevice) DeviceAndObjectCache.findDeviceNode(session, BACNET_TYPE + ":" + deviceID);
            if (cacheDevice.isModeledDevice())
                return false;
            else
                return true;
        }
        catch (CoreNotFoundException e)
        { // probably a CMnet device
            // A device missing under the BACnet type is tried again under the CMnet type; missing
            // under both counts as not this kind of point.
            try
            {
                CoreHWDevice cacheDevice = (CoreHWDevice) DeviceAndObjectCache.findDeviceNode(session, CMNET_TYPE + ":" + deviceID);
                if (cacheDevice.isModeledDevice())
                    return false;
                else
                    return true;
            }
            catch (CoreNotFoundException ex)
            {
                return false;
            }
        }
    }

    /**
     * CCN URLs are resolved here; every other value goes through FileCoder.
     */
    private static String getFieldNormalizedURL(CoreNode node, String valueString) throws CJException
    {
        if ("CCN://".regionMatches(true, 0, valueString, 0, "CCN://".length()))
            return getNormalizedCcnUrl(valueString, node);

        return FileCoder.getFieldNormalizedURL(node, valueString, false);
    }

    private static String getNormalizedCcnUrl(String valueString, CoreNode node) throws CoreNotFoundException
    {
        if ("CCN://LINK/".regionMatches(true, 0, valueString, 0, "CCN://LINK/".length()))
        {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();
            if (!eqNode.isAttachedToControlDevice())
                return "";
            CoreNode ctrlDevNode = eqNode.findMyControlDevice();

            if (ctrlDevNode.isInCategory(134221824)) {
                CoreCcnHWDevice ccnDevNode = (CoreCcnHWDevice) ctrlDevNode;
                // substitute an address for the CCN://LINK/
                int bus = ccnDevNode.getBusNumber();
                int elem = ccnDevNode.getMacAddress();
                String rval = "CCN://" + bus + ":" + elem + "/" + valueString.substring("CCN://LINK/".length());
                return rval.toLowerCase();
            }
        }

        return valueString;
    }

    /**
     * Network-tree walker that builds deviceMap; its fields are set before walkChildrenList and
     * reset after, so they describe the device, equipment and point enclosing the nodes currently
     * being walked.
     */
    private static class ModuleIntegrationPointCounter extends TreeWalker
    {
        private boolean beNice;
        private IndeterminateLongOperationInteractionInterface feedback;

        ModuleIntegrationPointCounter(boolean beNice, IndeterminateLongOperationInteractionInterface feedback)
        {
            this.beNice = beNice;
            this.feedback = feedback;
        }

        /**
         * URLs of the equipment being walked; the HashSet removes duplicates before they are
         * sorted into the stored list.
         */
        Set urlListByForEquipment = null;
        Map equipmentMap = null;
        /**
         * A TreeMap keeps device paths, and the equipment maps stored per device, in sorted order.
         */
        Map deviceMap = new TreeMap();

        boolean isInPoint = false;

        /**
         * The walk ends once the user cancels through the feedback object.
         */
        protected boolean done()
        {
            return feedback != null && feedback.hasCancelled();
        }

        public Map getDeviceMap() {
            return deviceMap;
        }

        protected void process(CoreNode node) throws Exception
        {
            final short nodeType = node.getNodeType();
            // A device node gets a fresh equipment map, replacing any earlier map stored under the
            // same device path, and only its children of types 2 and 202 are walked.
            if (node.isInCategory(4352))
            {
                String devicePath = node.findMyDevice().getPath();
                equipmentMap = new TreeMap();
                deviceMap.put(devicePath, equipmentMap);
                walkChildrenList(node.getChildrenByType(new short[]{2, 202}));
            }
            else if (nodeType == 2 || nodeType == 207)
            {
                // need to create map by device then by equipment name. (using paths to uniquify)
                String devicePath = node.findMyDevice().getPath();
                // Relies on the equipment's device having been processed first, so its equipment
                // map is already in deviceMap.
                equipmentMap = (Map) deviceMap.get(devicePath);
                CoreEquipmentNode eqNode;
                // A type 2 node refers to its equipment through the TARGET attribute; a type 207
                // node is the equipment itself.
                if (nodeType == 2)
                    eqNode = (CoreEquipmentNode)node.getCoreNodeAttribute(CoreNode.TARGET);
                else
                    eqNode = (CoreEquipmentNode)node;
                if (eqNode.isAttached())
                {
                    if (beNice)
                        Thread.sleep(beNiceTime); // give a 5 second pause so engine can do stuff
                    String equipmentPath = eqNode.getPath();
                    urlListByForEquipment = new HashSet<>();
                    // first walk the module points
                    walkChildrenList(eqNode.getChildrenByCategory(64));
                    // then the other point types
                    final short[] otherTypes = {612, 611, 619};
                    walkChildrenList(eqNode.getChildrenByType(otherTypes));
                    // Every attached equipment gets an entry, an empty list when no URL was found.
                    List elist = new ArrayList<>(urlListByForEquipment);
                    Collections.sort(elist);
                    equipmentMap.put(equipmentPath, elist);
                }
            }
            else if (nodeType == 616 || nodeType == 615)
            {
                // skipped
            }
            else if (node.isInCategory(64) || nodeType == 612 || nodeType == 611)
            {
                // While this point's children are walked, type 7 nodes beneath it are read as URL
                // values; the flag is cleared again afterwards.
                isInPoint = true;
                walkChildrenList(node.getChildren());
                isInPoint = false;
            }
            else if (isInPoint)
            {
                switch (nodeType)
                {
                    case 7:
                        try
                        {
                            String fieldURL = getFieldNormalizedURL(node, node.getValueString());
                            String normUrl = normalizeElement(fieldURL, node);
                            if (trace.detail)
                                trace.info("Found URL Node: " + node + ", \"" + node.getValueString() + "\" normalized to \"" + normUrl + "\"");
                            // Skips cache-found unmodeled BACnet points, empty results and the
                            // bare prefixes left when nothing follows the scheme.
                            if (!isAlcPoint(normUrl, node.getSession()) &&
                                    (normUrl.length() > 0) && !normUrl.equalsIgnoreCase("bacnet://") && !normUrl.equalsIgnoreCase("CCN://LINK/"))
                            {
                                urlListByForEquipment.add(normUrl);
                                CoreNode mb = node.findMyMicroblock();
                                MicroblockAdapter adapter = new BACnetMicroblockAdapter(mb);
                                // For a non-totalizer microblock of type 506, clearing the flag
                                // after an accepted URL makes later descendants of the point take
                                // the non-point branch instead of being read as URLs.
                                if (mb.getNodeType() == 506 && adapter.isTotalizer() == false)
                                {
                                    isInPoint = false;
                                }
                            }
                        }
                        catch (CJException cje)
                        {
                            // A URL that cannot be normalized is logged and skipped, and the walk
                            // continues.
                            if (trace.on)
                                trace.error("Invalid expression found at " + node + " value=" + node.getValueString());
                        }
                        break;
                    default:
                        walkChildrenList(node.getChildren());
                        break;
                }
            }
            else
            {
                // Outside a point only children of types 105, 233, 204 and 202 are walked.
                walkChildrenList(node.getChildrenByType(new short[]{105, 233, 204, 202}));
            }
            // Progress is reported once for every processed node.
            if (feedback != null)
                feedback.reportProgress();
        }
    }

    /**
     * GEO-tree walker that looks for attached equipment and gives each of its points to one shared
     * MicroBlockWalker; inEquipment switches process from searching to handing off nodes.
     */
    private static class SystemPointCounter extends TreeWalker
    {
        private boolean beNice;
        private CancelMechanism feedback;

        SystemPointCounter(Set spSet, Set ipSet, boolean beNice, CancelMechanism feedback, PrintWriter ipLog, PrintWriter spLog)
        {
            // The MicroBlockWalker writes into the outer instance's sets and logs.
            mbWalker = new MicroBlockWalker(spSet, ipSet, ipLog, spLog);
            this.beNice = beNice;
            this.feedback = feedback;
        }

        private boolean inEquipment = false;
        private boolean inBacnetEq = false;
        private MicroBlockWalker mbWalker;
        private boolean isModeled = false;
        private boolean isInDevicePack = false;

        protected boolean done()
        {
            return feedback != null && feedback.hasCancelled();
        }

        protected void process(CoreNode node) throws Exception
        {
            final short nodeType = node.getNodeType();
            if (!inEquipment)
            {
                // For type 302 equipment the points are the children of its "legacy_fb/parameters"
                // node, and inBacnetEq stays false, so MicroBlockWalker applies its legacy rules.
                if (nodeType == 302)
                {
                    CoreEquipmentNode eqNode = (CoreEquipmentNode)node;
                    if (eqNode.isAttached())
                    {
                        if (beNice)
                            Thread.sleep(beNiceTime); // give a 5 second pause so engine can do stuff
                        inEquipment = true;
                        isModeled = eqNode.isModeled();
                        CoreNode tildePar = node.evalToNode("legacy_fb/parameters");
                        walkChildrenList(tildePar.getChildren());
                        inEquipment = false;
                    }
                }
                else if (nodeType == 207)
                {
                    CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
                    if (eqNode.isAttached())
                    {
                        if (beNice)
                            Thread.sleep(beNiceTime); // give a 5 second pause so engine can do stuff
                        // When the device's driver has an integration limit, URL points of this
                        // equipment go to the system point set only.
                        isInDevicePack = hasDriverIpLimit(node);
                        isModeled = eqNode.isModeled();
                        inEquipment = true;
                        inBacnetEq = true;
                        // Type 207 equipment contributes its category 64 children, walked under
                        // the BACnet rules.
                        walkChildrenList(node.getChildrenByCategory(64));
                        inBacnetEq = false;
                        inEquipment = false;
                    }
                }
                else
                    walkChildrenList(node.getChildrenByType(new short[]{9, 67, 207, 302}));
            }
            else // we are interested in everything in this node
            {
                //process the point
                mbWalker.start(node, inBacnetEq, isModeled, isInDevicePack);
            }
        }

        /**
         * Returns false when the device or its driver cannot be found through a CJException.
         */
        private static boolean hasDriverIpLimit(CoreNode eq)
        {
            try
            {
                CoreEquipmentNode driver = ((CoreHWDevice)eq.findMyDevice()).getDriver();
                return driver.hasDriverIntegrationLimit();
            }
            catch(CJException e)
            {
                return false;
            }
        }
    }

    /**
     * Walks the subtree of one point per start call, adding URLs or paths to the system point set
     * (totalPointSet) and URLs to the integration point set (refPointSet); start resets the flags
     * so a single instance can be reused for every point.
     */
    private static class MicroBlockWalker extends TreeWalker
    {
        private boolean isExecB = false;
        private boolean isModeled = false;
        private boolean isInDevicePack = false;
        private CoreNode mbNode;
        /**
         * Set once a numbered input/output or channel has been handled, which makes done() end the
         * rest of this point's walk.
         */
        private boolean isDone = false;
        private Set totalPointSet;
        private Set refPointSet;
        private PrintWriter ipLog;
        private PrintWriter spLog;

        public void start(CoreNode mb, boolean isExecB, boolean isModeled, boolean isInDevicePack) throws TreeWalkerException
        {
            mbNode = mb;
            this.isExecB = isExecB;
            this.isModeled = isModeled;
            this.isInDevicePack = isInDevicePack;
            isDone = false;
            super.start(mbNode);
        }

        protected boolean done()
        {
            return isDone;
        }

        MicroBlockWalker(Set totalPointSet, Set refPointSet, PrintWriter ipLog, PrintWriter spLog)
        {
            this.totalPointSet = totalPointSet;
            this.refPointSet = refPointSet;
            this.ipLog = ipLog;
            this.spLog = spLog;
        }

        protected void process(CoreNode node) throws Exception
        {
            final short nodeType = node.getNodeType();
            try
            {
                // isExecB carries SystemPointCounter's inBacnetEq and selects the BACnet rules;
                // otherwise the legacy channel rule applies.
                if (isExecB)
                {
                    switch (nodeType)
                    {
                        // URL nodes that are not cache-found unmodeled BACnet points go to the
                        // system point set and, unless the driver has an integration limit, to the
                        // integration point set as well.
                        case 7:
                        {
                            String fieldURL = getFieldNormalizedURL(node, node.getValueString());
                            String normUrl = normalizeElement(fieldURL, node);
                            if (trace.detail)
                                trace.info("Found URL Node: " + node + ", \"" + node.getValueString() + "\" normalized to \"" + normUrl + "\"");
                            if (!isAlcPoint(normUrl, node.getSession()))
                            {
                                addSpItem(node, normUrl);
                                if (!isInDevicePack)
                                    addIpItem(node);
                            }
                            break;
                        }
                        // These types count only on modeled equipment, and the entry is the
                        // microblock's URL, not this node's.
                        case 217:
                        case 218:
                        case 219:
                            if (isModeled)
                                addSpItem(mbNode, getNormalizedURL(mbNode));
                            break;
                        case 241:
                        case 242:
                        case 243:
                        case 244:
                        case 506:
                            walkChildrenList(node.getChildren());
                            break;
                        case 245:
                        case 246:
                        case 247:
                        case 248:
                        case 249:
                        case 250:
                        case 251:
                            addSpItem(mbNode, getNormalizedURL(mbNode));
                            break;
                        // These types count by the microblock's path instead of a URL.
                        case 256:
                        case 269:
                        case 270:
                        case 272:
                            addSpItem(mbNode, mbNode.getPath());
                            break;
                        case 615:
                        case 616:
                            break;
                        default:
                            // A nonzero input_number or output_number counts the microblock and
                            // ends the walk; zero or unparsable values count nothing and their
                            // children are not walked, while other names are descended into.
                            final String refName = node.getReferenceName();
                            if ( refName.equals("input_number") || refName.equals("output_number"))
                            {
                                if ( getIntValue(node, 0)!= 0)
                                {
                                    addSpItem(mbNode, getNormalizedURL(mbNode));
                                    isDone = true;
                                }
                            }
                            else
                                walkChildrenList(node.getChildren());
                            break;
                    }
                }
                else // legacy notion of a System Point
                {
                    // A nonzero "chan" counts the microblock unless its sibling "xad0" holds 90 or
                    // more: xad0 "42" counts, "95" does not, an unparsable xad0 falls back to 90
                    // and does not count, and a missing xad0 counts. Either way this point's walk
                    // then ends.
                    if (node.getReferenceName().equals("chan"))
                    {
                        if (getIntValue(node, 0) != 0)
                        {
                            try
                            {
                                CoreNode expNode = node.getParent().getChild("xad0");
                                if (getIntValue(expNode, 90) < 90)
                                    addLegacyMbToSpSet();
                            }
                            catch(CoreNotFoundException cnfe)
                            {
                                addLegacyMbToSpSet();
                            }
                            isDone = true;
                        }
                    }
                    else
                        walkChildrenList(node.getChildren());
                }
            }
            catch (TreeWalkerException twe)
            {
                // Caught first so walker control exceptions propagate instead of being logged by
                // the CJException handler below.
                throw twe;
            }
            catch (CJException cje)
            {
                // Other errors skip only the current node and are logged only when general tracing
                // is on.
                if (trace.general)
                {
                    if (nodeType == 7)
                        trace.error("Error normalizing URL \"" + node.getValueString() + "\" at " + node, cje);
                    else
                        trace.error("Error getting normalized URL for " + node, cje);
                }
            }
        }

        private void addLegacyMbToSpSet()
        {
            // Legacy points are identified by path rather than URL, and the log line holds just
            // the quoted path.
            String mbPath = getLegacyMbPath(mbNode);
            totalPointSet.add(mbPath);
            if ( spLog != null)
                spLog.println("\"" + mbPath + "\"");
        }

        /**
         * Octet string nodes are parsed as hex and others as decimal: "1A" gives 26 for an octet
         * string and the default for any other node; a null value also gives the default.
         */
        private static int getIntValue(CoreNode node, int defaultVal)
        {
            String val = node.getValueString();
            if (val == null)
                return defaultVal;

            try
            {
                // Should check the data type for the node, but for now just assume octect string == hex.
                if (node instanceof CoreOctetStringNode)
                    return Integer.parseInt(val, 16);
                else
                    return Integer.parseInt(val);
            }
            catch (NumberFormatException nfe)
            {
                return defaultVal;
            }
        }

        /**
         * The URL comes from FileCoder for the node itself and is then reduced by
         * normalizeElement.
         */
        private static String getNormalizedURL(CoreNode node) throws CJException
        {
            String fieldUrl = FileCoder.getFieldURL(node, node, false);
            return normalizeElement(fieldUrl, node);
        }

        private static String getLegacyMbPath(CoreNode mb)
        {
            // path relative to the equipment, or the micro block's own path when there is none
            try
            {
                CoreNode eqNode = mb.findMyEquipment();
                // For equipment at "/a/b" and a microblock named "m" this gives "/a/b/m".
                return eqNode.getPath() + "/" + mb.getReferenceName();
            }
            catch(CoreNotFoundException cnfe)
            {
                return mb.getPath();
            }
        }

        /**
         * A blank URL is not added to the set but is still written to the log.
         */
        private void addSpItem(CoreNode node, String normalizedUrl)
        {
            if ( normalizedUrl.trim().length() > 0 )
                totalPointSet.add(normalizedUrl);
            if ( spLog != null)
                spLog.println(node + "=\"" + normalizedUrl + "\"");
        }

        /**
         * The URL is normalized again here; a CJException drops the entry silently from both the
         * set and the log.
         */
        private void addIpItem(CoreNode node)
        {
            try
            {
                String fieldURL = getFieldNormalizedURL(node, node.getValueString());
                String normalizedURL = normalizeElement(fieldURL, node);
                if (trace.detail)
                    trace.info("Found URL Node: " + node + ", \"" + node.getValueString() + "\" normalized to \"" + normalizedURL + "\"");
                if ( normalizedURL.trim().length() > 0 )
                    refPointSet.add(normalizedURL);
                if ( ipLog != null )
                    ipLog.println(node + "=\"" + node.getValueString() + "\"=\"" + normalizedURL + "\"");
            }
            catch (CJException cje)
            {}
        }
    }

    private static String normalizeElement(String url, CoreNode node)
    {
        url = url.toLowerCase();
        if ("bacnet://".regionMatches(true, 0, url, 0, "bacnet://".length()))
        {
            try
            {
                String devObjProp = url.substring("bacnet://".length());
                int slashIndex = devObjProp.indexOf("/");
                if (slashIndex < 0) return url;
                String device = devObjProp.substring(0, slashIndex);
                String object = devObjProp.substring(slashIndex + 1);

                int lastSlashIndex = object.indexOf("/");
                if (lastSlashIndex > -1)
                    object = object.substring(0, lastSlashIndex);
                if (device.equalsIgnoreCase("this"))
                    device = node.findMyDevice().getAttribute(CoreNode.INSTANCE_NUMBER);

                // Converting the object to its number and back gives one spelling for each object,
                // so equal objects written differently collapse into one set entry.
                object = BACnet.intToDisplayString(BACnet.stringToInt(object));
                url = "bacnet://" + device + "/" + object;
            }
            catch (Exception e)
            {
                return url;
            }
        }
        return url;
    }

    /**
     * Writes both flags, stores the current HASH_PLACE property at LAST_SCAN_PATH so the next
     * isSameFile test matches, and commits; if opening or evaluating fails, the error is logged
     * and nothing is committed.
     */
    private static void setDBState(boolean refPointsInViolation, boolean sysPointsInViolation)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(5);
            CoreNode node = session.getRoot().evalToNode(CoreNodeElement.FINAL_NUMBER_NODE_PATH);
            node.setBooleanAttribute(CoreNode.VALUE, refPointsInViolation);
            CoreNode sysNode = node.evalToNode(CoreNodeElement.FINAL_SYSTEM_NUMBER_NODE_PATH);
            sysNode.setBooleanAttribute(CoreNode.VALUE, sysPointsInViolation);
            CoreNode hashNode = node.evalToNode(CoreNodeElement.LAST_SCAN_PATH);
            String hash = CJProduct.getSecuredProperty(HASH_PLACE);
            hashNode.setValueString(hash);
            session.commit();
        }
        catch (CoreDatabaseException cde)
        {
            String msg = "Cannot create CoreDataSession.  ";
            if (trace.general)
                trace.error(msg, cde);
            ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + ". " + cde.getMessage());
        }
        catch (CoreExpressionException cee)
        {
            String msg = "Cannot evaluate \"" + CoreNodeElement.FINAL_NUMBER_NODE_PATH + "  ";
            if (trace.general)
                trace.error(msg, cee);
            // The session is non-null here because the expression error can only arise after the
            // open succeeded.
            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, cee);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * A read error returns true, so callers treat an unreadable state as already exceeded.
     */
    public static boolean getDbState(boolean system)
    {
        String path = FINAL_NUMBER_NODE_PATH;
        if (system)
            path = FINAL_SYSTEM_NUMBER_NODE_PATH;

        try
        {
            return CoreDataSession.getBooleanAttribute(path, CoreNode.VALUE, false);
        }
        catch (CoreDatabaseException cde)
        {
            String msg = "Cannot evaluate \"" + path + "  ";
            if (trace.general)
                trace.error(msg, cde);
            ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + ". " + cde.getMessage());
            return true;
        }
    }

    /**
     * Writes a count line and then the entries in set iteration order, which is unsorted, and
     * closes the writer.
     */
    private static void writeToLogFile(Set elementSet, PrintWriter log)
    {
        if (log == null)
            return;
        log.println();
        String msg = deCrypt(msg2, "pit ntesse htrqielcnig");
        log.println("Found " + elementSet.size() + msg);
        for (Iterator it = elementSet.iterator(); it.hasNext();)
        {
            log.println(it.next());
        }
        log.close();
    }

    private static PrintWriter openLogFile(String fileName)
    {
        try
        {
            File logFile = new File(Core.getSystemDirectory(), fileName);
            // Any earlier file is deleted and a new one opened without appending, so each full
            // count replaces the previous log.
            logFile.delete();
            return new PrintWriter(new BufferedWriter(new FileWriter(logFile.getPath(), false)));
        }
        catch (IOException e)
        {
            String msg2 = deCrypt("Erroeigfl ", "ro pnn ie");
            String msg3 = deCrypt(".Cno rt o flcnepitcek hc spoedn eades", " antwielgo ies on hc.Ceki rceigrgrls.");
            String msg = msg2 + fileName + msg3;
            if (trace.general)
                trace.error(msg);
            ErrorManager.logError(ErrorNumber.ERROR, msg + " " + e.getMessage());
        }
        // Reached only after an IOException has been logged.
        return null;
    }

    public static int getNumAllowed()
    {
        String maxAllowed = deCrypt("poutcni.aitgain", "rdc.ofgmxnerto");
        // 0 is passed as the default, and with a limit of 0 a single integration point exceeds it.
        return CJProduct.getSecuredIntProperty(maxAllowed, 0);
    }

    public static int getTotalLimit()
    {
        String maxAllowed = deCrypt("poutcni.ii", "rdc.ofglmt");
        // Any value containing "unlimited" gives -1; otherwise the value is read as an int, with
        // 500 passed as the default, so "800" gives 800.
        String limit = CJProduct.getSecuredProperty(maxAllowed, "500");
        if (limit.indexOf("unlimited") != -1)
            return -1;
        else
            return CJProduct.getSecuredIntProperty(maxAllowed, 500);    
    }

    public static boolean isSameFile()
    {
        try
        {
            String lastScan = CoreDataSession.getAttribute(CoreNodeElement.LAST_SCAN_PATH, CoreNode.VALUE);
            String curHash = CJProduct.getSecuredProperty(HASH_PLACE);
            // No stored value means no match; a database error returns true, which delays the
            // first background check.
            if (lastScan == null)
                return false;
            else
                return lastScan.equals(curHash);
        }
        catch (CoreDatabaseException cde)
        {
            String msg = "Cannot evaluate \"" + LAST_SCAN_PATH + "  ";
            if (trace.on)
                trace.error(msg, cde);
            ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + ". " + cde.getMessage());
            return true;
        }
    }
}
