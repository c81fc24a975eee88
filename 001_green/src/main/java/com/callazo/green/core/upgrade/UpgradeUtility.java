/*
 * Drives an in-place upgrade of a system database. It reads the stored revision and sub-version,
 * chains XML upgrade files from that point up to the product's current revision and sub-version,
 * and runs the step lists those files define. upgradeSystemInPlace opens the database and records
 * history entries. upgradeSystem publishes a static UpgradeContext, which steps reach through
 * getUpgradeContext and checkForCancelled until a finally block clears it. All database step lists
 * across every file run first, then discovered sites are deleted, then the remaining core step
 * lists run; parsed files keep each element's line and column for per-object timing output,
 * alongside a debug breakpoint facility shared through static state.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.upgrade.common.step.SetRebuildLegacyGraphicsFlag;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jdom.DefaultJDOMFactory;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.Locator;

/**
 * Holder class to encapsulate the handling of several services that the upgrade process requires.
 */
@SuppressWarnings({"ThrowableInstanceNeverThrown"})
public class UpgradeUtility
{
    private static final CJTrace trace = new CJTrace(UpgradeUtility.class);
    // Upgrade files are looked up here by name only: upgrade_srN_srN+1.xml for a change of
    // revision, and upgrade_srN_A_A+1.xml for one sub-version step within revision N.
    private static final File upgradeXmlsDir = new File(CJProduct.xmlfilesDir, "upgrade");

    // Static, so only one upgrade can run per process; it is non-null only while upgradeSystem
    // runs and is reset to null in its finally block.
    private static UpgradeContext uCtx;

    // Steps reach the reporter, user session and executor through this; calling it outside an
    // upgrade throws IllegalStateException rather than returning null.
    public static final UpgradeContext getUpgradeContext()
    {
        if (uCtx == null)
            throw new IllegalStateException("Upgrade is not in progress");
        return uCtx;
    }

    // Serves as a polling point: it throws only once the reporter says the user cancelled, and
    // like getUpgradeContext it fails with IllegalStateException when no upgrade is running.
    public static final void checkForCancelled() throws UpgradeCancelledException
    {
        if (getUpgradeContext().getReporter().hasCancelled())
            throw new UpgradeCancelledException();
    }

    // Copies the old system tree into a directory of the given name under the web root, replacing
    // whatever is already there.
    public static void copySystemForUpgrade(File oldSystemRoot, String newSystemDir, UpgradeProgressReporter reporter) throws IOException
    {
        File newSystemRoot = new File(CJProduct.webrootDir, newSystemDir);
        // Comparing canonical files catches two names for the same directory; without this return
        // the source would be deleted before it could be copied.
        if (newSystemRoot.getCanonicalFile().equals(oldSystemRoot.getCanonicalFile()))
            return;

        // delete an existing destination
        try
        {
            if (newSystemRoot.exists())
                FileHelper.delete(newSystemRoot);
        }
        catch (IOException e)
        {
            // The new IOException keeps only the message of the cause, not the cause itself.
            throw new IOException("Cannot delete existing system named " + newSystemDir + ".  Reason: " + e.getMessage());
        }

        // make the directory for the new system
        if (!newSystemRoot.mkdir())
            throw new IOException("Cannot create new system named " + newSystemDir);
        // File.mkdir creates only the last level, so the web root must already exist; the state
        // change is reported only once the empty destination has been made.
        reporter.reportStateChange(0);

        // do the actual copy
        FileHelper.fileCopy(oldSystemRoot, newSystemRoot, true, true, reporter);
    }

    // Reads the stored version before opening the database in upgrade mode, then runs
    // upgradeSystem and records the outcome as a history entry. A cancel is reported to the UI and
    // returns normally, while any other failure closes the database and is rethrown as
    // UpgradeException.
    public static void upgradeSystemInPlace(String systemToUpgrade, UserSession userSession, UpgradeProgressReporter reporter)
            throws UpgradeException
    {
        String fromVersionNumber;
        int fromVersion;
        int fromSubVersion;

        // we must use the core revision version here during the upgrade, before an upgrade
        // sequence takes as to a specific version number.
        try
        {
            // The stored version string yields two numbers: the server revision, which selects
            // upgrade files by revision, and the sub-version within that revision.
            String fromVersionStr = CoreDatabaseServer.openAndGetDbVersion(systemToUpgrade);
            fromVersion = CoreDatabaseServer.convertVersionToServerRevision(fromVersionStr);
            fromSubVersion = CoreDatabaseServer.convertVersionToSubVersion(fromVersionStr);
            // Revisions 0 to 6 map to fixed release labels, and for any later revision the label
            // is read from the database itself. For example, a stored revision of 6 becomes "2.0"
            // and passes the check below, while 5 becomes "1.9" and is refused.
            switch(fromVersion)
            {
                case 0: fromVersionNumber = "1.0"; break;
                case 1: fromVersionNumber = "1.5"; break;
                case 2: fromVersionNumber = "1.6"; break;
                case 3: fromVersionNumber = "1.7"; break;
                case 4: fromVersionNumber = "1.8"; break;
                case 5: fromVersionNumber = "1.9"; break;
                case 6: fromVersionNumber = "2.0"; break;
                default: fromVersionNumber = CoreDatabaseServer.openAndGetProductVersion(systemToUpgrade);
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the version, including a database that will not open, ends
            // the upgrade here, before any change has been made.
            throw new UpgradeException("Cannot open the system to upgrade. " + e.getMessage(), e);
        }

        // Revision 6 is the oldest accepted starting point; older systems need an intermediate
        // upgrade first.
        if (fromVersion < 6)
            throw new UpgradeException("Cannot upgrade a system older than 2.0.  First upgrade to 2.0 or later " +
                    "using any version before 4, then upgrade to this version.");

        // upgradeSystem stores the sub-version negated while an upgrade runs, so a system left in
        // that state is read back with its positive value; for example, -3 restarts the chain at
        // sub-version 3.
        if (fromSubVersion < 0)
            fromSubVersion = -fromSubVersion;

        try
        {
            // open system for upgrade
            CoreDatabaseServer.open(systemToUpgrade, false, true, CoreDatabaseServer.UPGRADE_MODE);

            // From here on the reporter knows both the old label and the product's own version.
            reporter.beginUpgrade(fromVersionNumber, CJProduct.getVersion());

            // rebuild some basic directories
            CoreDatabaseServer.rebuildSystemDirectories(systemToUpgrade);

            // set version number to unknown before upgrade
            CoreDatabaseServer.setInvalidDbVersion();

            // do the upgrade
            upgradeSystem(fromVersion, fromSubVersion, fromVersionNumber, userSession, reporter);
            // These calls are reached only when every step list succeeded. The root session is
            // committed before the version is stamped, so a failed commit leaves the negated
            // sub-version written at the start of upgradeSystem in place.
            reporter.endUpgrade();
            reporter.reportStateChange(4);
            CoreDataSession.getRootSession().commitRootToDB();

            // set final version number
            CoreDatabaseServer.setCurrentDbVersion();
            // When the revision did not change, only sub-version files were applied, so the
            // history text calls the source a previous release of the same revision.
            if (fromVersion == CJProduct.getServerRevision())
                CoreDatabaseServer.insertHistoryEntry("Upgrade System", "System upgraded from previous release of " + fromVersionNumber + " (db version " + fromVersion + "." + fromSubVersion + ")");
            else
                CoreDatabaseServer.insertHistoryEntry("Upgrade System", "System upgraded from " + fromVersionNumber + " (db version " + fromVersion + "." + fromSubVersion + ")");
        }
        catch (UpgradeCancelledException e)
        {
            // The database may no longer be available here, so the history entry and the close are
            // guarded; the reporter is told in either case.
            if (CoreDatabaseServer.isDatabaseAvailable())
            {
                CoreDatabaseServer.insertHistoryEntry("Upgrade System", "User aborted during system upgrade from " + fromVersionNumber + " (db version " + fromVersion + "." + fromSubVersion + ")");
                CoreDatabaseServer.close();
            }

            // let UI know action has been aborted
            reporter.reportMessage("Upgrade cancelled");
            // The cancel is not rethrown, so the caller returns normally and learns of it only
            // through the reporter.
            reporter.operationHasBeenCanceled();
        }
        catch (Exception e)
        {
            // Unlike a cancel, every other failure is logged and recorded with the same
            // previous-release distinction as on success. It is then rethrown wrapped in
            // UpgradeException.
            if (trace.on) trace.error("Encountered exception during upgrade.", e);
            if (CoreDatabaseServer.isDatabaseAvailable())
            {
                if (fromVersion == CJProduct.getServerRevision())
                    CoreDatabaseServer.insertHistoryEntry("Upgrade System", "Failure during upgrade from previous release of " + fromVersionNumber + " (db version " + fromVersion + "." + fromSubVersion + ")");
                else
                    CoreDatabaseServer.insertHistoryEntry("Upgrade System", "Failure during upgrade from " + fromVersionNumber + " (db version " + fromVersion + "." + fromSubVersion + ")");
                CoreDatabaseServer.close();
            }
            throw new UpgradeException("Error upgrading system: "+e.getMessage(), e);
        }
    }

    private static ExecutorService createExecutor()
    {
        // Sizes the shared pool to one thread per available processor; the pool lives in the
        // UpgradeContext, and upgradeSystem shuts it down or cancels it.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Performs the actual upgrade work.
     *
     * @param fromVersion this is the revision number that is currently in the db file
     * @param fromSubVersion this is the subversion that is currently in the db file
     * @param fromVersionStr a full string representing the version to be upgraded from
     * @param userSession the current user session being used
     * @param reporter the upgrade reporter for callbacks
     * @throws Exception on error
     */
    private static void upgradeSystem(int fromVersion, int fromSubVersion, String fromVersionStr, UserSession userSession, UpgradeProgressReporter reporter) throws Exception
    {
        // The context must exist before any step runs, since doUpgrades and the steps read it
        // through getUpgradeContext.
        uCtx = new UpgradeContext(userSession, fromVersionStr, createExecutor(), reporter);

        try
        {
            // Every file is located and parsed before any step list runs, so a missing or
            // malformed file stops the upgrade before any step has changed the database.
            List upgradeDocs = getUpgradeDocuments(fromVersion, fromSubVersion, fromVersionStr);

            // set the db version to the fromVersion at the beginning of the upgrade
            CoreDatabaseServer.setDbVersion(fromVersion, -fromSubVersion, fromVersionStr);

            // First do all Database Steps across all versions
            doUpgrades(true, upgradeDocs);
            
            // delete any discovered sites before doing the regular core upgrades since some of those
            // will need to traverse equipment nodes which might not be complete if discovery is still
            // running.
            purgeDiscoveredSite(reporter);

            // and then do all other steps if any actions are defined
            if (hasAnyNonEmptyStepLists(false, upgradeDocs))
            {
                // Core steps run only when at least one file defines some, and the graphics
                // rebuild check runs only after them.
                doUpgrades(false, upgradeDocs);

                // if anything rebuilt, then perform rebuild
                SetRebuildLegacyGraphicsFlag.performRebuildIfNecessary();
            }

            // Shutdown is reached only on success; the finally block still cancels the executor on
            // every path.
            uCtx.executorShutdown();
        }
        catch (UpgradeException e)
        {
            // UpgradeException and UpgradeCancelledException pass through unchanged, so only
            // unexpected exceptions are logged as faults below.
            throw e;
        }
        catch (UpgradeCancelledException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            CJProduct.logFault("Error during upgrade: ", e);
            throw e;
        }
        finally
        {
            // Static state is reset on every exit. A later upgrade then starts with a cleared
            // rebuild flag, and getUpgradeContext again reports that no upgrade is running.
            SetRebuildLegacyGraphicsFlag.resetFlag();
            uCtx.executorCancel();
            uCtx = null;
        }
    }

    // Holds one parsed upgrade file, the labels it moves between, and its two step lists, which
    // are built once when the object is created.
    private static class UpgradeDocument
    {
        public Document doc;
        public String fromVersionStr;
        public String toVersionStr;
        public boolean isMinor;
        public StepList dbStepList;
        public StepList coreStepList;

        @SuppressWarnings({"unchecked"})
        private UpgradeDocument(Document doc, String fromVersionStr, String toVersionStr)
        {
            this.doc = doc;
            this.fromVersionStr = fromVersionStr;
            this.toVersionStr = toVersionStr;
            // dbStepList comes only from a db child of the root, or is an empty list when there is
            // none, so it is never null; coreStepList is built from the root with "db" passed in
            // the name array.
            Element stepElems = doc.getRootElement().getChild("db");
            if (stepElems != null)
            {
                dbStepList = ProcessorFactory.createStepList(stepElems, null);
            }
            else
            {
                dbStepList = new StepList();
            }
            coreStepList = ProcessorFactory.createStepList(doc.getRootElement(), new String[]{"db"});
        }

        public static UpgradeDocument createMajorUpgradeDoc(Document doc, String fromVersionStr, String toVersionStr)
        {
            return new UpgradeDocument(doc, fromVersionStr, toVersionStr);
        }

        public static UpgradeDocument createMinorUpgradeDoc(Document doc, String fromVersionStr, String toVersionStr)
        {
            UpgradeDocument upDoc = new UpgradeDocument(doc, fromVersionStr, toVersionStr);
            // The isMinor flag is the only difference from a major document; it is passed to the
            // reporter when the file's steps run.
            upDoc.isMinor = true;
            return upDoc;
        }
    }

    // Returns true at the first document whose chosen list has steps; an empty document list gives
    // false.
    private static boolean hasAnyNonEmptyStepLists(boolean forDb, List upgradeDocs)
    {
        Iterator it = upgradeDocs.iterator();
        while (it.hasNext())
        {
            UpgradeDocument upgradeDoc = (UpgradeDocument) it.next();
            if (forDb)
            {
                if (!upgradeDoc.dbStepList.isEmpty())
                    return true;
            }
            else
            {
                if (!upgradeDoc.coreStepList.isEmpty())
                    return true;
            }
        }
        return false;
    }

    // Builds the ordered chain of documents from the stored revision and sub-version to the
    // product's revision and configured sub-version. Example with a start of 6.2 and a target of
    // 7.1: upgrade_sr6_sr7.xml is parsed, then upgrade_sr6_2_3.xml is added as minor. When
    // upgrade_sr6_3_4.xml is absent, the major file's from-subversion must be 3; the major
    // document is then added and the position moves to 7 and its to-subversion, say 0. The next
    // pass adds upgrade_sr7_0_1.xml and stops at 7.1.
    private static List getUpgradeDocuments(int fromVersion, int fromSubVersion, String fromVersionStr)
            throws IOException, JDOMException, UpgradeTransitionMissingException
    {
        int curVersion = fromVersion;
        int curSubVersion = fromSubVersion;
        String curVersionStr = fromVersionStr;

        String toVersionStr = null;
        int finalVersion = CJProduct.getServerRevision();
        int finalSubVersion = CJProduct.getIntProperty("database.subversion");

        List results = new ArrayList();

        // The loop ends when the revision matches and the sub-version has reached the target; the
        // sub-version test only matters within the final revision.
        while (curVersion != finalVersion || curSubVersion < finalSubVersion)
        {
            // check to see if a major file is available for this version
            File majorUpgradeFile = null;
            Document majorDoc = null;
            // A major file is required for every revision below the target; its to-version
            // attribute becomes the label reported for the documents that lead up to it.
            if (curVersion != finalVersion)
            {
                String majorUpgradeFilename = "upgrade_sr" + curVersion + "_sr" + (curVersion + 1) + ".xml";
                majorUpgradeFile = new File(upgradeXmlsDir, majorUpgradeFilename);
                if (!majorUpgradeFile.exists())
                    throw new UpgradeTransitionMissingException("Missing required upgrade file "+majorUpgradeFile.getName());

                majorDoc = JDOMParse(majorUpgradeFile);
                toVersionStr = majorDoc.getRootElement().getAttributeValue("to-version");
            }

            // update the code package so that the step processor know where the find steps
            ProcessorFactory.setCodePackage("sr" + curVersion);

            // and now find all minor upgrade files that will go from the fromVersion to
            // either the final version if no major upgrade file is found, or until
            // we run out of minor files
            while(true)
            {
                // Minor files are consumed one sub-version at a time until the next one is absent,
                // so every minor file of a revision is added before that revision's major file.
                String minorUpgradeFilename = "upgrade_sr" + curVersion + "_" + curSubVersion + "_" + (curSubVersion + 1) + ".xml";
                File minorUpgradeFile = new File(upgradeXmlsDir, minorUpgradeFilename);
                if (!minorUpgradeFile.exists())
                {
                    // With a major file pending, running out of minor files is valid only if the
                    // chain stopped exactly where that major file starts.
                    if (majorDoc != null)
                    {
                        // check to make sure we are exiting due to how the major file starts,
                        // not because there are no more major files to use
                        int requiredFromSubVersion =
                                Integer.parseInt(majorDoc.getRootElement().getAttributeValue("from-subversion"));
                        if (curSubVersion != requiredFromSubVersion)
                            throw new UpgradeTransitionMissingException("Upgrade file " + majorUpgradeFile.getName() +
                                    " requires version " + curVersion + "." + requiredFromSubVersion +
                                    " but current upgrade progress is at " + curVersion + "." + curSubVersion);

                        // exiting now after a major file must change the code package used for steps
                        ProcessorFactory.setCodePackage("sr" + (curVersion + 1));
                        // The code package is switched before the major document is created
                        // because its step lists are built in the constructor. The position then
                        // jumps to the new revision and to the major file's to-subversion.
                        results.add(UpgradeDocument.createMajorUpgradeDoc(majorDoc, curVersionStr, toVersionStr));
                        curVersion++;
                        curVersionStr = toVersionStr;
                        curSubVersion = Integer.parseInt(majorDoc.getRootElement().getAttributeValue("to-subversion"));
                    }
                    else
                    {
                        // In the final revision, running out of minor files is valid only once the
                        // target sub-version has been reached exactly.
                        if (curSubVersion != finalSubVersion)
                            throw new UpgradeTransitionMissingException("Missing upgrade files to go from "+curVersion+"."+curSubVersion+" to "+finalVersion+"."+finalSubVersion);
                    }
                    break;
                }
                Document doc = JDOMParse(minorUpgradeFile);
                // A minor document carries the pending major file's to-version as its target
                // label, or null in the final revision.
                results.add(UpgradeDocument.createMinorUpgradeDoc(doc, curVersionStr, majorDoc == null ? null : toVersionStr));
                curSubVersion++;
            }
        }

        return results;
    }

    @SuppressWarnings({"OverlyBroadThrowsClause"})
    private static void doUpgrades(boolean forDb, List upgradeDocs) throws Exception
    {
        // Documents run in chain order, and those whose chosen list is empty are skipped, so the
        // reporter hears only about versions with work. A throwing step stops the loop, leaving
        // endVersionUpgrade uncalled for that document.
        Iterator it = upgradeDocs.iterator();
        while (it.hasNext())
        {
            UpgradeDocument doc = (UpgradeDocument) it.next();
            StepList stepList;
            if (forDb)
                stepList = doc.dbStepList;
            else
                stepList = doc.coreStepList;

            if (!stepList.isEmpty())
            {
                getUpgradeContext().getReporter().beginVersionUpgrade(forDb, doc.isMinor, doc.fromVersionStr, doc.toVersionStr);
                stepList.execute();
                getUpgradeContext().getReporter().endVersionUpgrade();
            }
        }
    }

    // Insertion-ordered, so printing in reverse lists the most recently registered objects first.
    private static final Map timingMap = new LinkedHashMap();

    private static class TimingInfo
    {
        public String lineColString;
        public long nanos;
    }

    // The element must come from a document built by JDOMParse, or the cast to
    // LocationTrackingDocument fails. Registering the same object again replaces its entry and
    // resets its time.
    public static void registerObject(Object obj, Element el)
    {
        TimingInfo info = new TimingInfo();
        info.lineColString = ((LocationTrackingDocument) el.getDocument()).getElementLocation(el);
        timingMap.put(obj, info);
    }

    // Does nothing unless detailed tracing is on. When it is, obj must have been registered, since
    // a missing entry gives a NullPointerException.
    public static void updateTimingFor(Object obj, long timeToAdd)
    {
        if (trace.detail)
        {
            synchronized (timingMap)
            {
                TimingInfo info = (TimingInfo) timingMap.get(obj);
                info.nanos += timeToAdd;
            }
        }
    }

    // Works on a copy of the entries, newest first, so removing from the map inside the loop is
    // allowed. Only entries with at least one whole millisecond are logged and dropped: 1,500,000
    // ns converts to 1 ms and is printed, while 900,000 ns converts to 0 and keeps accumulating.
    public static void printAndResetTimingInfo()
    {
        if (trace.detail)
        {
            List entries = new ArrayList(timingMap.entrySet());
            ListIterator it = entries.listIterator(entries.size());
            while (it.hasPrevious())
            {
                Map.Entry entry = (Map.Entry) it.previous();
                TimingInfo info = (TimingInfo) entry.getValue();
                long millis = TimeUnit.MILLISECONDS.convert(info.nanos, TimeUnit.NANOSECONDS);
                if (millis > 0L)
                {
                    trace.info(entry.getKey().getClass().getName() + " (file loc: " + info.lineColString + ") took " + millis + " ms");
                    timingMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * This parses an xml file that contains all necessary upgrade instructions for the current version
     * @param xmlFile     the file with the xml
     * @return            a Document containing the data from the file
     * @throws JDOMException  on XML or JDOM error
     * @throws IOException    on file I/O error
     */
    private static Document JDOMParse(final File xmlFile)
            throws JDOMException, IOException
    {
        // Parses with Xerces and records, for every element, the parser's line and column at the
        // moment the element is created, as a "line:column" string kept in a
        // LocationTrackingDocument.
        InputStream is = null;
        try
        {
            is = FileHelper.getStreamFromFile( xmlFile );
            // Keeping the handler created for the build lets the factory below read that handler's
            // document locator while parsing is under way.
            class MySAXBuilder extends SAXBuilder
            {
                SAXHandler lastHandler;

                MySAXBuilder(String parserClass)
                {
                    super(parserClass);
                }

                protected SAXHandler createContentHandler()
                {
                    lastHandler = super.createContentHandler();
                    return lastHandler;
                }
            }

            // need our own SAX Builder to get line column info from parser
            final MySAXBuilder builder = new MySAXBuilder("org.apache.xerces.parsers.SAXParser");
            // Builds a LocationTrackingDocument tied to the source file and stores each element's
            // position in it, which relies on the document being created before its elements.
            builder.setFactory(new DefaultJDOMFactory()
            {
                private LocationTrackingDocument lastDocument;

                public Document document(Element element, DocType docType)
                {
                    lastDocument = new LocationTrackingDocument(element, docType);
                    lastDocument.setSourceFile(xmlFile);
                    return lastDocument;
                }

                public Document document(Element element)
                {
                    lastDocument = new LocationTrackingDocument(element);
                    lastDocument.setSourceFile(xmlFile);
                    return lastDocument;
                }

                public Element element(String name, Namespace namespace)
                {
                    Element elem = super.element(name, namespace);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                public Element element(String name)
                {
                    Element elem = super.element(name);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                public Element element(String name, String uri)
                {
                    Element elem = super.element(name, uri);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                public Element element(String name, String prefix, String uri)
                {
                    Element elem = super.element(name, prefix, uri);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                private String getCurrentLocation()
                {
                    // Formats the position as line then column, for example "12:5", which
                    // registerObject later retrieves for timing output.
                    Locator loc = builder.lastHandler.getDocumentLocator();
                    return loc.getLineNumber() + ":" + loc.getColumnNumber();
                }
            });

            return builder.build(is);
        }
        finally
        {
            // The stream is closed whether or not parsing succeeded.
            FileHelper.closeQuiet( is );
        }
    }

    // Deletes every discovered site through one writable session, first listing its tree to the
    // reporter. A failure while listing is reported and skipped, and a failed delete is rethrown
    // as UpgradeFailedException. A database error while opening the session or enumerating sites
    // is only logged, and the method returns.
    private static void purgeDiscoveredSite(UpgradeProgressReporter reporter)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
            for (Iterator it = CoreSiteNode.getAllSites(session).iterator(); it.hasNext();)
            {
                CoreNode siteNode = (CoreNode) it.next();
                if (siteNode.isDiscovered())
                {
                    reporter.reportMessage("Deleting discovered site so upgrade can function correctly", Color.BLUE);
                    // create a walker to traverse the discovered site and display each node's
                    // information to the user (helps with support for upgrade problems...)
                    TreeWalker reportWalker = new TreeWalker(true)
                    {
                        // The indent grows by four spaces per level while a node's children are
                        // walked and shrinks afterwards, so names appear as an outline starting
                        // four spaces in.
                        int indent = 4;
                        @Override
                        protected void process(CoreNode node) throws Exception
                        {
                            // Nodes in this category are left out together with everything below
                            // them, since their children are never walked.
                            if (node.isInCategory(1048576))
                                return;
                            StringBuffer buf = new StringBuffer();
                            for (int i = 0; i < indent; i++)
                                buf.append(' ');
                            buf.append(node.getDisplayName());
                            reporter.reportMessage(buf.toString(), Color.BLUE);
                            indent += 4;
                            walkChildrenList(node.getChildrenByCategory(4));
                            indent -= 4;
                        }
                    };
                    try
                    {
                        reportWalker.start(siteNode);
                    }
                    catch (TreeWalkerException e)
                    {
                        if (trace.on) trace.error("Error writing discovered tree info", e);
                        reporter.reportMessage("    Error writing discovered tree info, continuing upgrade", Color.RED);
                    }
                    try
                    {
                        siteNode.delete();
                        // Each deletion is committed on its own before the next site is examined.
                        session.commit();
                    }
                    catch (CoreDatabaseException e)
                    {
                        throw new UpgradeFailedException("Error deleting discovered site", e);
                    }
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            CJProduct.logFault("Unexpected Exception: ", e);
        }
        finally
        {
            // The session is closed on every path, including when UpgradeFailedException leaves
            // the method.
            if (session != null)
                session.close();
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private UpgradeUtility()
    {
    }


    /*
     * This portion is for debug breakpoints during upgrade
     */

    private static Object breakpointObject = null;
    // Guarded by its own lock. A non-null breakpointObject means breakpoints are enabled, and it
    // is the monitor that upgrade threads wait on.
    private static final List breakpointListeners = new ArrayList(1);

    // When breakpoints are enabled, tells every listener and then parks the calling thread until a
    // step or a disable calls notifyAll on the same object. An interrupt simply ends the wait.
    static void blockOnBreakpoint()
    {
        if (breakpointObject != null)
        {
            try
            {
                synchronized (breakpointListeners)
                {
                    for (Iterator it = breakpointListeners.iterator(); it.hasNext();)
                    {
                        BreakpointListener listener = (BreakpointListener) it.next();
                        listener.message("breakpoint encountered -- upgrade halted");
                    }
                }
                synchronized (breakpointObject)
                {
                    breakpointObject.wait();
                }
            }
            catch (InterruptedException e)
            {
                // ignore -- could be shutting down
            }
            catch (NullPointerException e)
            {
                // ignore -- in case we are disabling debug mode
            }
        }
    }

    // Receives the status text sent on enable, disable, halt and resume.
    public interface BreakpointListener
    {
        void message(String msg);
    }

    // Wakes every thread parked in blockOnBreakpoint, then tells the listeners that the upgrade
    // resumed; nothing happens while breakpoints are disabled.
    public static void DO_NOT_USE_stepDebugBreakpoint()
    {
        if (breakpointObject != null)
        {
            try
            {
                synchronized (breakpointObject)
                {
                    breakpointObject.notifyAll();
                }
                synchronized(breakpointListeners)
                {
                    for (Iterator it = breakpointListeners.iterator(); it.hasNext();)
                    {
                        BreakpointListener listener = (BreakpointListener) it.next();
                        listener.message("breakpoint step issued -- upgrade resumed");
                    }
                }
            }
            catch (NullPointerException e)
            {
                // ignore -- in case we are disabling debug mode
            }
        }
    }

    // The first listener to enable creates the monitor; later listeners join and are told
    // breakpoints were already enabled.
    public static void DO_NOT_USE_enableDebugBreakpoints(BreakpointListener listener)
    {
        synchronized (breakpointListeners)
        {
            breakpointListeners.add(listener);
        }
        if (breakpointObject == null)
        {
            breakpointObject = new Object();
            listener.message("upgrade breakpoints enabled");
        }
        else
            listener.message("upgrade breakpoints previously enabled by other users");
    }

    // Breakpoints stay on while any listener remains. When the last one leaves, waiting threads
    // are released before the monitor is cleared, so none stays blocked.
    public static void DO_NOT_USE_disableDebugBreakpoints(BreakpointListener listener)
    {
        synchronized (breakpointListeners)
        {
            breakpointListeners.remove(listener);
        }
        if (breakpointListeners.isEmpty())
        {
            if (breakpointObject != null)
            {
                synchronized (breakpointObject)
                {
                    breakpointObject.notifyAll();
                }
                breakpointObject = null;
            }
            listener.message("upgrade breakpoints disabled");
        }
        else
            listener.message("upgrade breakpoints not disabled -- other users active");
    }
}
