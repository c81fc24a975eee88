/*
 * Opens, checks, locks and closes one set of four databases (core, trend, event and audit) for a
 * system directory under the web root, and creates, backs up and versions such systems. The static
 * fields coreDB, trendDB, eventDB, auditDB and the allDBs array hold the open set; allDBs being
 * null means nothing is open, and lock serializes most open and close work. Server start runs
 * openForServer, then open, then openInternal, which opens each database through openDB, checks
 * versions and locks, sets the mode and initializes the root data session. It then notifies
 * listeners, starts a preload thread and starts the audit log. close undoes these steps in
 * reverse, and createSystem builds new databases, opens them in tools mode, loads XML, commits and
 * closes again.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.DSTUtility;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.ServerConfiguration;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseBackupNotSupportedException;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.EmbeddedDBManager;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.upgrade.UpgradeException;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.core.xml.CoreXml;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The CoreDatabase methods incorporate business logic while
 * the CoreDB methods actually access the database.
 */
public final class CoreDatabaseServer
{
    private static final CJTrace trace = new CJTrace(CoreDatabaseServer.class);

    /**
     * Subdirectory names that createSystemDirectories makes under a system; graphics, properties
     * and bacviews are also made inside the views folder.
     */
    public static final String DIR_GRAPHICS = "graphics";
    public static final String DIR_BACVIEWS = "bacviews";
    public static final String DIR_LOGIC = "logic";
    public static final String DIR_PROGRAMS = "programs";
    public static final String DIR_PROPERTIES = "properties";
    public static final String DIR_DRIVERS = "drivers";
    public static final String DIR_VIEWS = "views";
    public static final String DIR_LINKED_RESOURCES = "linked_resources";
    public static final String DIR_RESOURCES = "resources";
    public static final String DIR_PARAMETERS = "parameters";
    public static final String DIR_REPORTS = "reports";
    public static final String DIR_STATUS = "status";
    public static final String DIR_WEBINF = "WEB-INF";

    /**
     * Database type names; isConnectStringRequired returns false for exactly the first four,
     * compared case-sensitively.
     */
    public static final String ACCESS_DB = "Access";
    public static final String MSDE_DB = "MSDE";
    public static final String HSQL_DB = "HSQL";
    public static final String SQLSERVEREXPRESS_DB = "SQLServerExpress";
    public static final String WSA_DATABASE_TYPE = "PostgreSQL";

    /**
     * Typed mode constant with a private constructor, so only the four instances declared below
     * exist and modes can be compared with ==.
     */
    public static class DatabaseMode extends Constant
    {
        private DatabaseMode(String name)
        {
            super(name);
        }
    }

    /**
     * TOOLS_MODE is the mode before any open and the mode createSystem uses; SERVER_MODE turns on
     * auditing and implicit root commits; READ_ONLY_MODE skips taking and releasing database
     * locks.
     */
    public static final DatabaseMode TOOLS_MODE = new DatabaseMode("Tools Mode");
    public static final DatabaseMode SERVER_MODE = new DatabaseMode("Server Mode");
    public static final DatabaseMode UPGRADE_MODE = new DatabaseMode("Upgrade Mode");
    public static final DatabaseMode READ_ONLY_MODE = new DatabaseMode("Read-only Mode");

    /**
     * Monitor for open and close; synchronized is reentrant, so openForServer can call open and
     * close while already holding it.
     */
    private final static Object lock = new Object();
    /**
     * close sets only allDBs to null; these four fields keep their last instances after a close.
     */
    private static CoreDB coreDB;
    private static TrendDB trendDB;
    private static EventDB eventDB;
    private static AuditDB auditDB;
    /**
     * Slot order is fixed: 0 core, 1 trend, 2 event, 3 audit; replaceActiveDatabases writes into
     * these indices. A null array means closed, which close and the ping event both test.
     */
    private static BaseDB[] allDBs;
    /**
     * Assigned by openInternal only after the databases are opened, verified and locked; close
     * does not reset it, so it still holds the last mode afterwards.
     */
    private static DatabaseMode dbMode = TOOLS_MODE;

    /**
     * Notified on every open and close; the ping event registers one of these from the static
     * initializer.
     */
    private static final ListenerList<CoreDatabaseListener> databaseListeners = new ListenerList<CoreDatabaseListener>();

    /**
     * Milliseconds between pings: 1000 * 60 * 60 = 3,600,000. openInternal overrides it from
     * database.ping.interval, using the current value as the default, so a value read for one
     * system stays the default when the next system is opened.
     */
    private static int pingInterval = 1000 * 60 * 60; // 1 hour

    /**
     * Runs once when the class loads, so the ping listener is in place before any open can fire
     * listener events.
     */
    static
    {
        PingDatabasesEvent event = new PingDatabasesEvent();
        event.registerListener();
    }

    /**
     * Only static members; instances are never needed.
     */
    private CoreDatabaseServer()
    {
    }


    public static DatabaseMode getDatabaseMode()
    {
        return dbMode;
    }
    /**
     * Changes the mode flag alone; nothing is opened or closed, but shouldAudit,
     * implicitlyCommitRootToDB and isReadOnly answer from it at once.
     */
    public static void setDatabaseMode(DatabaseMode mode)
    {
        dbMode = mode;
    }

    /**
     * Tools, upgrade and read-only modes never audit; only server mode does.
     */
    public static boolean shouldAudit()
    {
        return dbMode == SERVER_MODE;
    }

    public static boolean implicitlyCommitRootToDB()
    {
        return dbMode == SERVER_MODE;
    }

    public static boolean isReadOnly()
    {
        return dbMode == READ_ONLY_MODE;
    }

    /**
     * Depends on the root session singleton, which openInternal creates only after all four
     * databases are open; allDBs can already be non-null while this still returns false.
     */
    public static boolean isDatabaseAvailable()
    {
        return RootDataSession.getSingleton() != null;
    }

    /**
     * Picks the system to open for server start. A configured name that exists is returned as is,
     * for example "Plant-1". With no name configured and exactly one system present, that system
     * is saved into the server configuration and returned; with none or several present an
     * exception asks the user to create or choose one.
     */
    private static String getAndCheckSystemDirectory() throws CoreDatabaseException
    {
        // The "<unspecified>" default marks a missing property, so it can be told apart from a
        // real name.
        String systemDir = CJProduct.getProperty("system_directory", "<unspecified>");

        // Validation runs before the existence check, so an invalid configured name fails here and
        // never reaches the auto-select branch. The "<unspecified>" fallback and a blank name
        // skip validation, so they can reach the auto-select branch.
        if (!systemDir.equals("<unspecified>") && systemDir.trim().length() != 0)
            validateSystemDirectory(systemDir);

        // Names are resolved relative to the web root directory.
        File systemFile = new File(CJProduct.webrootDir, systemDir);
        // A name that resolves to the web root itself is handled like a missing directory.
        if (!systemFile.exists() || systemFile.equals(CJProduct.webrootDir)) // shouldn't ever equal, but just in case
        {
            // Only an explicit name that does not exist reaches this throw, because invalid
            // explicit names were already rejected by validation above.
            if (!systemDir.equals("<unspecified>") && systemDir.trim().length() != 0)
                throw new CoreDatabaseException("System \"" + systemDir + "\" does not exist.  Please select a valid default system.");
            else
            {
                // Passing true makes DatabaseProperties re-read the list instead of using cached
                // data.
                List availSystemDirs = getSystemDirs(true);
                if(availSystemDirs.isEmpty())
                    throw new CoreDatabaseException("Please create a system using SiteBuilder before running Server.");
                else if(availSystemDirs.size() == 1)
                {
                    String systemDirToUse = (String)availSystemDirs.get(0);
                    try
                    {
                        // A failure to save the chosen system is only traced; the name is still
                        // returned and used for this start.
                        ServerConfiguration config = new ServerConfiguration();
                        config.loadConfig();
                        config.setSystemString(systemDirToUse);
                        config.writeConfig();
                    }
                    catch(ServerConfiguration.CJConfigurationException e)
                    {
                        if(trace.on)
                        {
                            trace.error("Encountered error while writing server configuration", e);
                        }
                    }
                    return systemDirToUse;
                }
                else
                    throw new CoreDatabaseException("A default system has not been specified.  Please select a valid default system.");
            }
        }
        return systemDir;
    }

    public static void openForServer() throws CoreDatabaseException
    {
        openForServer(false);
    }

    public static void openForServerReadonly() throws CoreDatabaseException
    {
        openForServer(true);
    }

    /**
     * The whole sequence runs under lock, so no other open or close can interleave with the
     * version handling and the auto-upgrade reopen.
     */
    private static void openForServer(boolean readonly) throws CoreDatabaseException
    {
        synchronized(lock)
        {
            final String systemDirectory = getAndCheckSystemDirectory();

            // Any value of the override.db.lock system property, even an empty one, makes
            // acquireLock reset a stale lock instead of failing.
            final boolean overrideDbLock = System.getProperty("override.db.lock") != null;

            try
            {
                open(systemDirectory, true, overrideDbLock, readonly ? READ_ONLY_MODE : SERVER_MODE);
            }
            catch (CoreDatabaseVersionException e)
            {
                // Three outcomes: an auto-upgradable database is upgraded in place here; one that
                // can only be upgraded manually is refused with a SiteBuilder hint; anything else
                // gets a message naming its version.
                if(!e.canAutoUpgrade())
                {
                    if(e.canUpgrade())
                        throw new CoreDatabaseException(systemDirectory + " must be upgraded using SiteBuilder before it can be opened in Server.");
                    else
                    {
                        String msg;
                        // A subversion mismatch is reported as a newer release of the same
                        // product; other mismatches name the older version found.
                        if(e.isSubVersionMismatch())
                            msg = "This database is from a newer release of " + CJProduct.getName() + " " + e.getVersionNumber() + " and cannot be opened.";
                        else
                            msg = "This database is from version " + e.getVersionNumber() + " of " + CJProduct.getName()  + " and cannot be opened.";

                        throw new CoreDatabaseException(msg, e);
                    }
                }
                System.out.println("Core is automatically upgrading " + systemDirectory + "...");
                try
                {
                    // Runs the upgrade with its own service user session and a reporter that
                    // writes progress to standard output.
                    UpgradeUtility.upgradeSystemInPlace(systemDirectory, new ServiceUserSession("AutoUpgrade"), new UpgradeProgressReporter()
                                                        {
                                                            public synchronized void reportMessage(String msg)
                                                            {
                                                                System.out.println("        " + msg);
                                                            }

                                                            // The color cannot be shown on a console, so a
                                                            // "****" prefix marks these messages instead.
                                                            public synchronized void reportMessage(String msg, Color color)
                                                            {
                                                                System.out.println("  ****  " + msg);
                                                            }

                                                            public void beginUpgrade(String fromVersion, String toVersion)
                                                            {
                                                            }

                                                            public void endUpgrade()
                                                            {
                                                            }

                                                            // These flags make the "Processing minor" line print
                                                            // at most once for the database and once for the
                                                            // system, however many version steps are run.
                                                            private boolean dbVersionMsgPrinted = false;
                                                            private boolean systemVersionMsgPrinted = false;
                                                            public synchronized void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion)
                                                            {
                                                                if((forDb && !dbVersionMsgPrinted) || (!forDb && !systemVersionMsgPrinted))
                                                                {
                                                                    System.out.println("    Processing minor " + (forDb ? "database" : "system") + " tasks");
                                                                    if(forDb)
                                                                        dbVersionMsgPrinted = true;
                                                                    else
                                                                        systemVersionMsgPrinted = true;
                                                                }
                                                            }

                                                            public void endVersionUpgrade()
                                                            {
                                                            }

                                                            public void beginImportData()
                                                            {
                                                            }

                                                            public void endImportData()
                                                            {
                                                            }

                                                            public void reportStateChange(int state)
                                                            {
                                                            }

                                                            public void reportProgress()
                                                            {
                                                            }

                                                            // The auto-upgrade always reports not cancelled, so
                                                            // it runs to the end or fails with UpgradeException.
                                                            public boolean hasCancelled()
                                                            {
                                                                return false;
                                                            }

                                                            public void operationHasBeenCanceled()
                                                            {
                                                            }
                                                        });
                }
                catch(UpgradeException ex)
                {
                    throw new CoreDatabaseException("Error auto-upgrading " + systemDirectory + " during open.  Reason: " + ex.getMessage(), ex);
                }
                // Close, and open again:
                close();
                System.out.println("    Automatic upgrade complete, continuing with launch of Core.");

                // Second attempt after the upgrade; a version exception thrown here is not caught
                // again and leaves this method.
                open(systemDirectory, true, overrideDbLock, readonly ? READ_ONLY_MODE : SERVER_MODE);
            }
            // An opened but empty database is closed again before the error, so nothing stays open
            // after the failure.
            if (getCoreDB().isDatabaseEmpty())
            {
                close();
                throw new CoreDatabaseException(systemDirectory + " is empty.  Please load default data before starting Core");
            }
            System.out.println("Database " + systemDirectory + " has been opened.");
        }
    }

    /**
     * dbSet carries explicit connection information; when it is non-null the db properties file is
     * written from it, and only after openInternal succeeded.
     */
    public static void open(final String systemDirectory, final boolean existingDatabase, boolean overrideDbLock, DatabaseMode mode, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        synchronized(lock)
        {
            openInternal(systemDirectory, existingDatabase, overrideDbLock, mode, dbSet);
            if (dbSet != null)
            {
                DatabaseProperties.createDbProperties(systemDirectory, dbSet);
            }
        }
    }

    /**
     * Passing a null set makes openInternal read the connection information from the system's
     * properties.
     */
    public static void open(final String systemDirectory, final boolean existingDatabase, boolean overrideDbLock, DatabaseMode mode) throws CoreDatabaseException
    {
        synchronized(lock)
        {
            open(systemDirectory, existingDatabase, overrideDbLock, mode, null);
        }
    }

    /**
     * Order matters: the system directory and its properties are set before any property reads,
     * the embedded manager is prepared before the databases open, and the mode and root session
     * are set last so isDatabaseAvailable turns true only once everything is in place.
     */
    private static void openInternal(final String systemDirectory, final boolean existingDatabase, boolean overrideDbLock, DatabaseMode mode, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        // A second open without a close is refused; availability is judged by the root session,
        // not by allDBs.
        if(isDatabaseAvailable())
        {
            throw new CoreDatabaseException("Can't open database more than once.");
        }

        // The name is validated here too, so every caller, not only server start, gets the same
        // name rules.
        validateSystemDirectory(systemDirectory);

        // Becomes true if any one of the four databases had a stale lock that was reset; used
        // after opening to write an audit comment.
        boolean resettingLocks = false;
        try
        {
            File systemDir = new File(CJProduct.webrootDir, systemDirectory);
            Core.setSystemDirectory(systemDir);
            // The system's properties are loaded before the reads of database.ping.interval and
            // disable.db.lock that follow.
            Core.loadSystemProperties(systemDir);

            pingInterval = CJProduct.getIntProperty("database.ping.interval", pingInterval);

            final boolean readonly = mode == READ_ONLY_MODE;

            // createSystem passes its own set; other callers take the one stored for the system.
            if (dbSet == null)
            {
                dbSet = DatabaseProperties.getDBInfoSet(systemDirectory);
            }

            EmbeddedDBManager.init();
            EmbeddedDBManager.preDatabaseOpen();

            // If an open fails partway, for example the trend open throws, slot 0 holds the open
            // core database and the later slots stay null; the catch calls close, which skips null
            // slots.
            allDBs = new BaseDB[4];
            allDBs[0] = coreDB = openCoreDB(dbSet.coreDb, readonly);
            allDBs[1] = trendDB = openTrendDB(dbSet.trendDb, readonly);
            allDBs[2] = eventDB = openEventDB(dbSet.eventDb, readonly);
            allDBs[3] = auditDB = openAuditDB(dbSet.auditDb, readonly);

            // New databases from createSystem pass false, so the version check, structure
            // verification and locking are all skipped for them.
            if (existingDatabase)
            {
                // Versions are compared before verify runs, so a version mismatch is reported
                // before any structure checks.
                checkDbVersion();

                //  For each database, make sure it has the correct structures
                for (int i = 0; i < allDBs.length; i++)
                {
                    BaseDB db = allDBs[i];
                    db.verify();
                }

                // Check to see if database locking has been disabled
                boolean dbLockDisabled = CJProduct.getBooleanProperty("disable.db.lock", false);

                //  For each database, make sure it is not locked.  If locked, and
                //  overrideDbLock is set, then reset the lock and continue.
                if (!dbLockDisabled && mode != READ_ONLY_MODE)
                {
                    for (int i = 0; i < allDBs.length; i++)
                    {
                        BaseDB db = allDBs[i];
                        // The |= keeps the flag true once any database had to be reset, even if
                        // later ones were not locked.
                        resettingLocks |= acquireLock(db, systemDirectory, overrideDbLock);
                    }
                }
            }

            // The mode changes only on success, so a failed open leaves the previous mode in
            // place.
            dbMode = mode;

            RootDataSession.initialize(); // sets singleton
            CoreLanguageManager.getCoreLanguageManager().init();
        }
        catch (DatabaseException e)
        {
            close();
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        catch (CoreDatabaseException e)
        {
            close();
            throw e;
        }
        catch (CJException e)
        {
            close();
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        // Listeners run after the root session exists; among them the ping listener schedules its
        // first ping here.
        fireDatabaseOpen();
        DbNodeData.resetInternCache();

        // Started for new and existing databases alike; it only runs in server or tools mode on a
        // non-empty database.
        startPreloadThread();

        // Audit logging, history and language checks apply only to existing databases, so they are
        // skipped during createSystem.
        if (existingDatabase)
        {
            AuditLog.start();
            if (resettingLocks)
                AuditLog.logComment(null, null, "Resetting database \"" + Core.getSystemDirectory().getName()
                    + "\" locks after abnormal shutdown", "");

            try
            {
                String curBuild = CJProduct.getBuildVersion();
                Date curDate = new Date(CJIO.currentTimeMillis());
                CoreDB.HistoryEntry entry = coreDB.selectLastHistoryEntry();
                // A history row is added when there is none yet, or when the clock is past the
                // last entry and the build string differs; reopening with the same build adds
                // nothing.
                if (entry == null ||
                    (curDate.after(entry.date) && !curBuild.equals(entry.build)))
                {
                    coreDB.insertHistoryEntry("Open Database", "Database opened with new build.");
                }
            }
            catch (DatabaseException e)
            {
                // History is secondary: a failure here is only traced and the open still succeeds.
                if (trace.on)
                    trace.error("Exception updating history table: ", e);
                // It's ok if we fail here, continue on...
            }
            AuditLog.logComment(null, null, "Database \"" + Core.getSystemDirectory().getName() + "\" opened in " + CJProduct.getProperty("runmode") + " mode", "");

            // An active language whose pack is not installed only produces a console line; the
            // open is not affected.
            List activeLanguages = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
            List installedLangPacks = CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages();
            Iterator it = activeLanguages.iterator();
            while(it.hasNext())
            {
                LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)it.next();
                if(!installedLangPacks.contains(langInfo))
                    System.out.println("Language pack for " + langInfo.getDisplayName(CoreLanguageManager.getSystemLocale()) + " language not found.");
            }
        }
    }

    // Only to be used in testing!
    public static void ztest_reinit(boolean force)
    {
        // With force false and no uncommitted changes this returns without doing anything;
        // otherwise it replays close listeners, rebuilds the root session and language manager,
        // and replays open listeners.
        RootDataSession rootSession = RootDataSession.getSingleton();
        if(rootSession != null)
        {
            if (!force && !rootSession.hasUncommitedChanges())
                return;

            // When no root session exists the close listeners are not called, but the open
            // listeners still are, further down.
            fireDatabaseClose();
            CoreLanguageManager.getCoreLanguageManager().uninit();
        }

        RootDataSession.ztest_reinitialize();

        CoreLanguageManager.getCoreLanguageManager().init();
        fireDatabaseOpen();
    }

    private static void startPreloadThread()
    {
        // Only server and tools modes preload, and only when the core database has data.
        if ((dbMode == SERVER_MODE || dbMode == TOOLS_MODE) && !coreDB.isDatabaseEmpty())
        {
            // The root session is captured before the thread starts and used by it afterwards.
            final CoreDataSession rootSession = CoreDataSession.getRootSession();

            Thread initThread = new Thread("Database Preloading Thread")
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The thread blocks until Core reports RUNNING, bounded by the given
                        // timeout, so the preload does not compete with startup.
                        Core.getStateObservable().waitForValue(Core.RUNNING, 120000);

                        LinkTable.init();

                        // Reads the children of the privilege list and the definition trees in the
                        // background; the BACnet, CMnet and CCN trees are read only when the
                        // product supports that protocol.
                        rootSession.getExpectedNode("/trees/config/privileges/privilegelist").getChildren();
                        if (CJProduct.doesBACnetProtocol())
                            rootSession.getExpectedNode("/defs/bacnet/ashrae").getChildren();
                        if (CJProduct.doesCMnetProtocol())
                            rootSession.getExpectedNode("/defs/cmnet").getChildren();
                        if (CJProduct.doesCcnProtocol())
                            rootSession.getExpectedNode("/defs/ccn").getChildren();
                        rootSession.getExpectedNode("/defs/cbs").getChildren();
                    }
                    catch (CoreDataSession.ZombieException e)
                    {
                    }
                    catch (Exception e)
                    {
                        CJProduct.logFault("Unexpected exception during database preload", e);
                    }
                }
            };
            // Lowest priority, so this thread yields to other work.
            initThread.setPriority(Thread.MIN_PRIORITY);
            initThread.start();
        }
    }

    /**
     * Returns true only when an existing lock was reset. For example, with override off a locked
     * database throws DatabaseLockedException carrying the holder's run mode, system id and lock
     * time; with override on the same database is unlocked and the method returns true.
     */
    private static boolean acquireLock(BaseDB baseDB, String systemId, boolean overrideDbLock) throws DatabaseLockedException, DatabaseException
    {
        boolean resetLock = false;
        if (baseDB.isLocked())
        {
            if (!overrideDbLock)
            {
                DBLock lock = baseDB.getLock();
                if (trace.on)
                    trace.error("Database already locked by " + lock);
                throw new DatabaseLockedException(lock.getRunmode(), lock.getSystemId(), new Date(lock.getLockTime()));
            }

            // A reset calls unlock with true, while close and replaceActiveDatabases call it with
            // false.
            baseDB.unlock(true);
            resetLock = true;
        }
        // Every database that gets here is locked for the current run mode and system, whether or
        // not it was locked before.
        baseDB.lock(Core.getRunMode(), systemId);
        return resetLock;
    }

    /**
     * Same as the full form with withVersion true, so the version tables get the current version.
     */
    public static void createSystem(String systemName, File XMLFile, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        createSystem(systemName, XMLFile, true, dbSet);
    }

    /**
     * Creates a new system in the webroot directory, given the directory name and optional XML file as start-up data
     */
    public static void createSystem(String systemName, File XMLFile, boolean withVersion, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        createSystem(systemName, XMLFile, withVersion, dbSet, null);
    }

    /**
     * Creates a new system in the webroot directory, given the directory name and optional XML file as start-up data
     */
    public static void createSystem(String systemName, File XMLFile, boolean withVersion, DBInfo.Set dbSet, LongOperationInteractionInterface feedback) throws CoreDatabaseException
    {
        // A cancel this early returns before anything is written to disk.
        if (feedback != null)
        {
            if (feedback.hasCancelled())
            {
                feedback.operationHasBeenCanceled();
                return;
            }
            else
              feedback.addSteps(3);
        }

        boolean brandNewSystem = true;

        File systemRoot = new File(CJProduct.webrootDir, systemName);

        // mkdir returns false when the directory already exists or cannot be made; either way this
        // call did not create it, so a later failure will not delete it.
        if (!systemRoot.mkdir())
        {
            brandNewSystem = false;
            if (trace.detail)
                trace.info("System directory already exists.");
        }

        // set the system directory name, so the name's stored in the database property file (if used)
        dbSet.coreDb.setSystemDir(systemName);
        dbSet.eventDb.setSystemDir(systemName);
        dbSet.trendDb.setSystemDir(systemName);
        dbSet.auditDb.setSystemDir(systemName);

        // create database property file
        DatabaseProperties.createDbProperties(systemName, dbSet);

        // set the system directory for the system
        File systemDir = new File(CJProduct.webrootDir, systemName);
        Core.setSystemDirectory(systemDir);

        // fix connect strings if necessary
        DatabaseProperties.fixupForNewStyleConnectString(dbSet);

        // initialize embedded database manager
        EmbeddedDBManager.init();

        if (trace.general)
            trace.info("Creating databases");
        try
        {
            // create the databases
            new CoreDB().create(dbSet.coreDb);
            new EventDB().create(dbSet.eventDb);
            new TrendDB().create(dbSet.trendDb);
            new AuditDB().create(dbSet.auditDb);

            // after all 4 databases are created
            EmbeddedDBManager.postDatabaseClose();
        }
        catch (DatabaseException e)
        {
            // A failure while creating the databases is rethrown here without deleting the system
            // directory.
            throw new CoreDatabaseException(e.getMessage(), e);
        }

        // Opens the new databases with no version check, verification or locking (existingDatabase
        // false), override on, in tools mode, using the same dbSet.
        openInternal(systemName, false, true, TOOLS_MODE, dbSet);

        if (feedback != null)
        {
            // This cancel closes the databases but leaves the new directory and databases on disk,
            // and returns before the try, so endingOperation is not called.
            if (feedback.hasCancelled())
            {
                feedback.operationHasBeenCanceled();
                close();
                return;
            }
            else
              feedback.stepComplete();
        }

        try
        {
            // structure.xml is always loaded first; the caller's XML, if any, is read on top of
            // it.
            CoreXml.readXMLAlternateRoot(new File(CJProduct.xmlfilesDir, "structure.xml"), null, null);

            if (XMLFile != null)
            {
                CoreXml.readXML(XMLFile, null);

                // Also read the product specific renewdb_<productkey>.xml, if present
                if (XMLFile.getName().equals("renewdb.xml"))
                {
                    String productkey = CJProduct.getKey().toLowerCase();
                    File additionalRenewdbFile = new File(CJProduct.xmlfilesDir, "renewdb_" + productkey + ".xml");
                    if (additionalRenewdbFile.exists())
                        CoreXml.readXML(additionalRenewdbFile, null);
                    else if (trace.detail)
                        trace.info(additionalRenewdbFile.getName() + " file does not exist.  Did not load.");
                }
            }

            if (feedback != null)
            {
                // Returning here is inside the try, so the finally block still closes the
                // databases and calls endingOperation.
                if (feedback.hasCancelled())
                {
                    feedback.operationHasBeenCanceled();
                    return;
                }
                else
                  feedback.stepComplete();
            }

            // The daylight-saving dates are filled in before the root commit below, so they are
            // saved with the XML data.
            setDefaultDSTentries();

            // commit changes to root to the database
            CoreDataSession.getRootSession().commitRootToDB();

            // create all the default DIR_ subdirectories
            createSystemDirectories(systemName);

            // commit history
            boolean fromXML = XMLFile != null && !XMLFile.getName().equals("renewdb.xml");
            insertHistoryEntry("Create New", "New system \"" + systemName + "\" created" +
            (fromXML ? " from " + XMLFile.getAbsolutePath() : ".") + "  " +
            "Core connect string: " + dbSet.coreDb.getConnStr() + ", " +
            "Event connect string: " + dbSet.eventDb.getConnStr() + ", " +
            "Trend connect string: " + dbSet.trendDb.getConnStr() + ", " +
            "Audit connect string: " + dbSet.auditDb.getConnStr());

            // version tables...
            if(withVersion)
              setCurrentDbVersion();
            else
              setInvalidDbVersion();

          if (feedback != null)
              feedback.stepComplete();
        }
        catch (Exception e)
        {
            if (trace.on)
                trace.error("Exception: ", e);

            if (brandNewSystem)
            {
                rollbackNewSystem(systemRoot);
            }
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            // The databases are always closed at the end, on success too, so createSystem never
            // leaves a system open.
            close();

            if (feedback != null)
              feedback.endingOperation();
        }
    }

    /**
     * Deletes the whole directory tree, including the databases and files created in it.
     */
    private static void rollbackNewSystem(File systemDirectory)
    {
        FileHelper.deleteDirectory(systemDirectory);
    }

    /**
     * Create the directory structure necessary for Browser to function.
     */
    public static void createSystemDirectories(String systemDirectory)
    {
        File systemRoot = new File(CJProduct.webrootDir, systemDirectory);

        File logicDirectory = new File(systemRoot, DIR_LOGIC);
        File programsDirectory = new File(systemRoot, DIR_PROGRAMS);
        File propertiesDirectory = new File(systemRoot, DIR_PROPERTIES);
        File driversDirectory = new File(systemRoot, DIR_DRIVERS);
        File resourcesDirectory = new File(systemRoot, DIR_RESOURCES);
        File parametersDirectory = new File(systemRoot, DIR_PARAMETERS);
        File statusDirectory = new File(systemRoot, DIR_STATUS);
        File reportsDirectory = new File(systemRoot, DIR_REPORTS);
        File webinfDirectory = new File(systemRoot, DIR_WEBINF);
        File viewsDirectory = new File(systemRoot, DIR_VIEWS);
        File linkedResourcesDirectory = new File(systemRoot, DIR_LINKED_RESOURCES);

        // mkdirs also creates the system root itself if it does not exist yet.
        programsDirectory.mkdirs();
        driversDirectory.mkdirs();
        resourcesDirectory.mkdirs();
        reportsDirectory.mkdirs();
        viewsDirectory.mkdirs();
        linkedResourcesDirectory.mkdirs();

        try
        {
            File srcProperties = new File(CJProduct.baseDir, "greensystem.properties");
            File destProperties = new File(systemRoot, "system.properties");

            Properties oldProps = null;

            // Values from an existing system.properties are read before the file is deleted and
            // passed to updatePropertyFile after the template is copied in; if the old file cannot
            // be read the template is kept as copied.
            if(destProperties.exists())
            {
                InputStream propIs = null;
                try
                {
                    propIs = FileHelper.getStreamFromFile(destProperties);
                    oldProps = new Properties();
                    oldProps.load(propIs);
                }
                catch (IOException e)
                {
                    oldProps = null;
                }
                finally
                {
                    FileHelper.closeQuiet(propIs);
                }
                destProperties.delete();
            }
            FileHelper.fileCopy(srcProperties, destProperties, false, false);
            if(oldProps != null)
                FileHelper.updatePropertyFile(destProperties, oldProps);
        }
        catch (IOException ex)
        {
            if (trace.on)
                trace.error("Error copying files to system directory: ", ex);
        }

        try
        {

            // lib and classes are made before the template copy, so they exist even if the copy
            // fails.
            webinfDirectory.mkdirs();

            File file = new File(webinfDirectory, "lib");
            file.mkdir();

            file = new File(webinfDirectory, "classes");
            file.mkdir();

            File srcWebinf = new File(CJProduct.baseDir, "webserver/webdav_webinf");
            File destWebinf = new File(systemRoot, DIR_WEBINF);

            FileHelper.fileCopy(srcWebinf, destWebinf, false, false);
        }
        catch (IOException ex)
        {
            if (trace.on)
                trace.error("Error creating WEB-INF directory under the system: ", ex);
        }

        // isDirectory || mkdirs lets folders that already exist still receive their per-UI
        // subfolders.
        if (propertiesDirectory.isDirectory() || propertiesDirectory.mkdirs())
            createBrowserDirectories(propertiesDirectory);
        if (logicDirectory.isDirectory() || logicDirectory.mkdirs())
            createBrowserDirectories(logicDirectory);
        if (parametersDirectory.isDirectory() || parametersDirectory.mkdirs())
            createBrowserDirectories(parametersDirectory);
        if (statusDirectory.isDirectory() || statusDirectory.mkdirs())
            createBrowserDirectories(statusDirectory);
        // views gets graphics, properties and bacviews instead of per-UI folders.
        if (viewsDirectory.isDirectory() || viewsDirectory.mkdirs())
        {
            File file = new File(viewsDirectory, DIR_GRAPHICS);
            file.mkdir();
            file = new File(viewsDirectory, DIR_PROPERTIES);
            file.mkdir();
            file = new File(viewsDirectory, DIR_BACVIEWS);
            file.mkdir();
        }
    }

    private static void createBrowserDirectories(File parent)
    {
        // One subfolder per name returned by PlatformUtility.getPossibleUINames; a failed mkdir is
        // ignored.
        List supportedUITypes = PlatformUtility.getPossibleUINames();
        for(int index = 0; index < supportedUITypes.size(); index++)
        {
            File file = new File(parent, (String)supportedUITypes.get(index));
            file.mkdir();
        }
    }


    /**
     * Backs up the database, using the system directory name passed in, to the
     * configured directories.  If feedback is not null, a step is completed on it
     * as each database is backed up.
     * @param systemDir The name of the system to be backed up
     * @param feedback optional progress feedback
     */
    public static void backupDB(String systemDir, LongOperationInteractionInterface feedback) throws CoreDatabaseException
    {
        // Works on fresh instances built from the named system's stored properties, not on the
        // open set, so the system need not be open. Feedback gets one step per database, four in
        // all.
        try
        {
            DBInfo coreInfo = DatabaseProperties.getCoreDBInfo(systemDir);
            CoreDB coreDB = new CoreDB();
            coreDB.openForBackup(coreInfo);
            // Support is checked on the core database only, before any database is backed up.
            if (!coreDB.supportsBackup(coreInfo))
                throw new DatabaseBackupNotSupportedException("Backing up of " + systemDir + " database not supported");
            coreDB.backup(coreInfo);
            if (feedback != null) feedback.stepComplete();

            DBInfo eventInfo = DatabaseProperties.getEventDBInfo(systemDir);
            EventDB eventDB = new EventDB();
            eventDB.openForBackup(eventInfo);
            eventDB.backup(eventInfo);
            if (feedback != null) feedback.stepComplete();

            DBInfo trendInfo = DatabaseProperties.getTrendDBInfo(systemDir);
            TrendDB trendDB = new TrendDB();
            trendDB.openForBackup(trendInfo);
            trendDB.backup(trendInfo);
            if (feedback != null) feedback.stepComplete();

            DBInfo auditInfo = DatabaseProperties.getAuditDBInfo(systemDir);
            AuditDB auditDB = new AuditDB();
            auditDB.openForBackup(auditInfo);
            auditDB.backup(auditInfo);
            if (feedback != null) feedback.stepComplete();
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }


    /**
     * Backs up the database to the configured directories
     */
    public static void backupDB() throws CoreDatabaseException
    {
        // Backs up the open databases of the current system; the completion comment is logged only
        // when all four backups succeed.
        AuditLog.logComment(null, null, "Beginning to backup database", "");
        String systemDir = Core.getSystemDirectory().getName();
        try
        {
            getCoreDB().backup(DatabaseProperties.getCoreDBInfo(systemDir));
            getEventDB().backup(DatabaseProperties.getEventDBInfo(systemDir));
            getTrendDB().backup(DatabaseProperties.getTrendDBInfo(systemDir));
            getAuditDB().backup(DatabaseProperties.getAuditDBInfo(systemDir));

        }
        catch (Exception e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        AuditLog.logComment(null, null, "Completed backing up database", "");
    }

    /**
     * Shared opener: the type must be one the product supports, and a missing system directory is
     * filled in from the current system before the call to open.
     */
    private static void openDB(BaseDB db, DBInfo dbInfo, boolean readonly) throws CoreDatabaseException
    {
        if (!CoreProduct.suppportsDB(dbInfo.getType()))
            throw new CoreDatabaseException("Product does not support this database.  Specified database is " + dbInfo.getType() +
                                            ", but supported database(s) are " + CJProduct.getSecuredProperty("product.config.dbtypes", ""));
        // Falls back to the current system, so Core.getSystemDirectory must already be set when
        // the DBInfo has none.
        if (dbInfo.getSystemDir() == null)
            dbInfo.setSystemDir(Core.getSystemDirectory().getName());
        try
        {
            db.open(dbInfo, readonly);
        }
        catch(Exception e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }

    private static CoreDB openCoreDB(String systemDir, boolean readonly) throws CoreDatabaseException
    {
        // Looks up the stored connection info by system name; the openAndGet helpers and
        // isDatabaseEmpty use this with readonly true.
        return openCoreDB(DatabaseProperties.getCoreDBInfo(systemDir), readonly);
    }

    private static CoreDB openCoreDB(DBInfo coreInfo, boolean readonly) throws CoreDatabaseException
    {
        CoreDB db = new CoreDB();
        openDB(db, coreInfo, readonly);
        return db;
    }

    public static CoreDB getCoreDB()
    {
        return coreDB;
    }

    private static TrendDB openTrendDB(DBInfo trendInfo, boolean readonly) throws CoreDatabaseException
    {
        TrendDB db = new TrendDB();
        openDB(db, trendInfo, readonly);
        return db;
    }

    public static TrendDB getTrendDB()
    {
        return trendDB;
    }

    private static EventDB openEventDB(DBInfo eventInfo, boolean readonly) throws CoreDatabaseException
    {
        EventDB db = new EventDB();
        openDB(db, eventInfo, readonly);
        return db;
    }

    public static EventDB getEventDB()
    {
        return eventDB;
    }

    private static AuditDB openAuditDB(DBInfo auditInfo, boolean readonly) throws CoreDatabaseException
    {
        AuditDB db = new AuditDB();
        openDB(db, auditInfo, readonly);
        return db;
    }

    public static AuditDB getAuditDB()
    {
        return auditDB;
    }

    /**
     * Return the directories that contain valid systems.
     * @param refresh Pass in true if the list of systems should be re-read, false if cached data may be used
     * @return the list of valid directories that have been found.
     */
    public static List getSystemDirs(boolean refresh)
    {
        return DatabaseProperties.getSystemDirs(refresh);
    }

    /**
     * Undoes openInternal: notifies listeners, closes the root session, stops the audit log,
     * unlocks and closes each database, then clears the system state.
     */
    public static void close()
    {
        // dupe-close guard
        if (allDBs == null)
            return;

        if (trace.general)
            trace.info("database close: started");

        // Listeners run before the lock is taken; the ping listener unschedules its event here.
        fireDatabaseClose();

        String systemDir;
        synchronized(lock)
        {
            // Read before anything is cleared, for the audit and console messages below.
            systemDir = Core.getSystemDirectory().getName();

            try
            {
                RootDataSession rootSession = RootDataSession.getSingleton();
                if (rootSession != null)
                {
                    rootSession.close();
                }

                // The audit log is stopped before the databases close, so its closing comment can
                // still be written.
                if (AuditLog.isStarted())
                {
                    AuditLog.logComment(null, null, "Closing database \"" + systemDir + "\"", "");
                    AuditLog.stop();
                }
                
                // Check to see if database locking has been disabled
                boolean dbLockDisabled = CJProduct.getBooleanProperty("disable.db.lock", false) || isReadOnly();

                for (int i = 0; i < allDBs.length; i++)
                {
                    BaseDB db = allDBs[i];
                    // Null slots left by a partial open are skipped.
                    if (db != null)
                    {
                        if (!dbLockDisabled)
                            db.unlock(false);
                        db.close();
                    }
                }

                EmbeddedDBManager.postDatabaseClose();

                // Reached only when every close succeeds; if one throws, allDBs stays set and a
                // later close tries again.
                allDBs = null;
            }
            catch (Exception e)    // Unexpected exceptions
            {
                // Any exception is passed to CJProduct.logFault and rethrown unchecked, so callers
                // do not declare it.
                String msg = "Error closing database. Changes may not have been saved to database";
                CJProduct.logFault(msg, e);
                throw new CJRuntimeException(msg, e);
            }
            finally
            {
                // Runs even when closing failed, so the language manager, system properties and
                // system directory are always reset.
                CoreLanguageManager.getCoreLanguageManager().uninit();
                Core.unloadSystemProperties();
                Core.setSystemDirectory(null);
            }
        }

        // Reads the mode as it was before closing, because close does not reset dbMode.
        if (dbMode == SERVER_MODE)
        {
            System.out.println("Database " + systemDir + " has been closed");
        }

        if (trace.general)
            trace.info("database close: finished");
    }

    /**
     * The expected version is the server revision, a dot and the subversion, so revision 10 with
     * subversion 3 gives "10.3". Only the core database is compared against it; the other three
     * must then equal the core version exactly.
     */
    private static void checkDbVersion() throws CJException, CoreDatabaseVersionException
    {
        int expectedSubversion = Core.getSubVersion();
        // -1 means the subversion is missing from core.properties.
        if (expectedSubversion == -1)
            throw new CJException("Error finding database.subversion value in core.properties");

        String expectedVersion = CJProduct.getServerRevision() + "." + expectedSubversion;

        String coreVersion = coreDB.getVersion(); // Use this as the one to match all the others against

        if (coreVersion == null || coreVersion.length() == 0)
            throw new CJException("Error opening " + Core.getSystemDirectory().getName() + ": version of Main database is missing.");

        if (!expectedVersion.equals(coreVersion))
        {
            int serverRevision;
            int subVersion;
            String versionNumber;
            try
            {
                serverRevision = convertVersionToServerRevision(coreVersion);
                // SERVER_REVISION 6 is the first one of interest
                subVersion = serverRevision > 6 ? convertVersionToSubVersion(coreVersion) : 0;
                switch (serverRevision)
                {
                    case 0: // = A.01
                        versionNumber = "1.0"; break;
                    case 1: // = B.01
                        versionNumber = "1.5"; break;
                    case 2: // = B.02
                        versionNumber = "1.6"; break;
                    case 3: // = B.03
                        versionNumber = "1.7"; break;
                    case 4: // = B.04
                        versionNumber = "1.8"; break;
                    case 5: // = B.05
                        versionNumber = "1.9"; break;
                    case 6: // = C.01
                        versionNumber = "2.0"; break;
                    default:
                        // Past revision 6 the shown version comes from the product version stored
                        // in the core database, not from this table.
                        versionNumber = coreDB.getProductVersion();
                }
            }
            catch (Exception e)
            {
                // An unparsable version such as "xx.xx" ends up here: parseInt fails on "xx", so
                // the exception carries -1, -1 and "[invalid]".
                serverRevision = -1;
                subVersion = -1;
                versionNumber = "[invalid]";
            }

            throw new CoreDatabaseVersionException("Database version mismatch", serverRevision, subVersion, versionNumber);
        }


        // Only reached when the core version matches; names of the databases that differ are
        // joined with ", " into one error.
        List mismatches = new ArrayList(0);
        for (int i = 0; i < allDBs.length; i++)
        {
            if (allDBs[i] != coreDB)
            {
                String versionStr = allDBs[i].getVersion();
                if (!coreVersion.equals(versionStr))
                {
                    mismatches.add(allDBs[i]);
                }
            }
        }

        if (!mismatches.isEmpty())
        {
            String dbNames = "";
            for (Iterator it = mismatches.iterator(); it.hasNext();)
            {
                BaseDB baseDB = (BaseDB) it.next();
                dbNames += baseDB.getName() + (it.hasNext() ? ", " : "");
            }
            throw new CJException("Error opening " + Core.getSystemDirectory().getName() +
                                  ": version of " + dbNames + " " +
                                  (mismatches.size() == 1 ? " database does" : " databases do") +
                                  " not match the other database versions.");
        }
    }

    /**
     * Legacy letter codes map to 0 through 6; any other string yields the integer before its first
     * dot, or the whole string when there is none. "10.3" gives 10 and "11" gives 11, while a
     * non-numeric part throws NumberFormatException.
     */
    public static int convertVersionToServerRevision(String versionStr)
    {
        if (versionStr.equals("A.01"))
            return 0;
        else if (versionStr.equals("B.01"))
            return 1;
        else if (versionStr.equals("B.02"))
            return 2;
        else if (versionStr.equals("B.03"))
            return 3;
        else if (versionStr.equals("B.04"))
            return 4;
        else if (versionStr.equals("B.05"))
            return 5;
        else if (versionStr.equals("C.01"))
            return 6;
        else
        {
            int dotIdx = versionStr.indexOf('.');
            // dotIdx > 0 means a string starting with a dot is parsed whole and throws.
            if(dotIdx > 0)
              return Integer.parseInt(versionStr.substring(0, dotIdx));
            else
              return Integer.parseInt(versionStr);
        }
    }

    /**
     * Returns the integer after the first dot, or 0 when there is no dot: "10.3" gives 3 and "10"
     * gives 0, while "10.3.1" throws because "3.1" is not an integer.
     */
    public static int convertVersionToSubVersion(String versionStr)
    {
        int dotIdx = versionStr.indexOf('.');
        if(dotIdx > 0)
            return Integer.parseInt(versionStr.substring(dotIdx + 1));
        return 0;
    }
    
    /**
     * Return the core version of the database.
     * @return A string representing the db version
     */
    public static String getDbVersion() throws CoreDatabaseException
    {
        // Requires the open set; unlike openAndGetDbVersion it does not open anything itself.
        if (!isDatabaseAvailable())
            throw new CoreDatabaseException("Root session not initialized yet. No connection to database");

        try
        {
            return (coreDB.getVersion());
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }
    
    /**
     * Opens the named system's core database read-only by itself and always closes it, whether or
     * not another system is open.
     */
    public static String openAndGetDbVersion(String system) throws CoreDatabaseException
    {
        CoreDB coreDB = openCoreDB(system, true);
        try
        {
            return (coreDB.getVersion());
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            coreDB.close();
        }
    }

    public static String openAndGetProductVersion(String system) throws CoreDatabaseException
    {
        CoreDB coreDB = openCoreDB(system, true);
        try
        {
            return (coreDB.getProductVersion());
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            coreDB.close();
        }
    }

    /**
     * Plain holder filled by openAndGetVersionInfo from the core database's version table.
     */
    public static class VersionTableInfo
    {
        public String version;
        public String productKey;
        public String productName;
        public String productVersion;
    }

    public static VersionTableInfo openAndGetVersionInfo(String system) throws CoreDatabaseException
    {
        CoreDB coreDB = openCoreDB(system, true);
        try
        {
            VersionTableInfo info = new VersionTableInfo();
            info.version = coreDB.getVersion();
            info.productKey = coreDB.getProductKey();
            info.productName = coreDB.getProductName();
            info.productVersion = coreDB.getProductVersion();
            return info;
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            coreDB.close();
        }
    }



    /**
     * Update the core, event, trend and audit databases with the version passed in
     * @throws CoreDatabaseException if an error occurs
     */
    private static void setDbVersion(String version, String productKey, String productName, String productVersion) throws CoreDatabaseException
    {
        if (!isDatabaseAvailable())
            throw new CoreDatabaseException("Root session not initialized yet. No connection to database");
        try
        {
            for (int i = 0; i < allDBs.length; i++)
            {
                BaseDB db = allDBs[i];

                if(version != null)
                    db.setVersion(version, productKey, productName, productVersion);
                else 
                    db.setVersionToCurrent();
            }
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * For example, (6, any) writes "C.01"; (5, any) throws; (8, 4) writes "8.4" with no product
     * key; (9, 1) writes "9.1" with no key; (9, 2) and (10, 0) also write the product key. Every
     * case from 7 on writes the product name and versionStr.
     */
    public static void setDbVersion(int version, int subVersion, String versionStr) throws CoreDatabaseException
    {
        if (version == 6) // C.01
            setDbVersion("C.01", null, null, null);
        else if (version < 6)
            throw new UnsupportedOperationException("Method does not support versions below SR6");
        else if (version < 9 || (version == 9 && subVersion < 2))
            setDbVersion(version + "." + subVersion, null, CoreProduct.getName(), versionStr);
        else
            setDbVersion(version + "." + subVersion, CoreProduct.getKey(), CoreProduct.getName(), versionStr);
    }
    
    /**
     * Set the version of all the databases to their current values.
     * @throws CoreDatabaseException if an error occurs
     */
    public static void setCurrentDbVersion() throws CoreDatabaseException
    {
        setDbVersion(null, null, null, null);
    }

    /**
     * Set the version of all the databases to xx.xx
     * @throws CoreDatabaseException if an error occurs
     */
    public static void setInvalidDbVersion() throws CoreDatabaseException
    {
        // The literal "xx.xx" cannot be parsed, so checkDbVersion on a later open reports the
        // version as "[invalid]".
        setDbVersion("xx.xx", null, null, null);
    }

    /**
     * Open the system indicated and determine if there is any data in
     * the databases.
     *
     * @param systemDir system to open
     * @return true if database contains no user data; otherwise false
     * @throws CoreDatabaseException if an unexpected error occurs
     */
    public static boolean isDatabaseEmpty(String systemDir) throws CoreDatabaseException
    {
        // Opens the named system's core database read-only by itself and closes it in finally.
        CoreDB dB = openCoreDB(systemDir, true);

        try
        {
            return dB.isDatabaseEmpty();
        }
        finally
        {
            dB.close();
        }
    }

    /**
     * Builds a text report with one block per open database, in slot order: its name, then
     * product, driver and URL when verbose, then the row count of each table. Any exception
     * appends its message and ends the report, keeping the text written so far.
     */
    public static String getDbStat(boolean showVerbose, boolean demandAccuracy)
    {
        if (!isDatabaseAvailable())
            return "Root session not initialized yet. No connection to database.";

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        try
        {
            for (int i = 0; i < allDBs.length; i++)
            {
                BaseDB db = allDBs[i];
                printWriter.println("Statistics for " + db.getName() + " database:");
                if (showVerbose)
                {
                    BaseDB.DatabaseInfo info = db.getInfo();
                    printWriter.println("   Product: " + info.databaseProductName + " version " + info.databaseProductVersion);
                    printWriter.println("   Driver:  " + info.driverName + " version " + info.driverVersion);
                    printWriter.println("   URL:     " + info.url);
                    printWriter.println();
                }
                BaseDB.DatabaseStats stats = db.getStats();
                for (int j = 0; j < stats.tableNames.length; j++)
                {
                    printWriter.println("   Number of rows in " + stats.tableNames[j] + ": " + stats.rowCounts[j]);
                }
                printWriter.println();
            }
        }
        catch (DatabaseException e)
        {
            String msg = "Exception getting DB Stat: ";
            printWriter.println(msg + e.getMessage());
            if (trace.on) trace.error(msg, e);
        }
        catch (Throwable e)
        {
            String msg = "Throwable exception getting DB Stat: ";
            printWriter.println(msg + e.getMessage());
            if (trace.on) trace.error(msg, e);
        }

        return stringWriter.toString();
    }

    public static void addListener(CoreDatabaseListener listener)
    {
        databaseListeners.add(listener);
    }

    public static void removeListener(CoreDatabaseListener listener)
    {
        databaseListeners.remove(listener);
    }

    private static void fireDatabaseClose()
    {
        // Each listener is called separately, so one that throws is traced and the rest are still
        // notified.
        for (CoreDatabaseListener l : databaseListeners)
        {
            try
            {
                l.databaseClose();
            }
            catch (Exception e)
            {
                trace.error("CoreDatabaseListener " + l.getClass() + ".databaseClose() failed: ", e);
            }
        }
    }

    private static void fireDatabaseOpen()
    {
        for (CoreDatabaseListener l : databaseListeners)
        {
            try
            {
                l.databaseOpen();
            }
            catch (Exception e)
            {
                trace.error("CoreDatabaseListener " + l.getClass() + ".databaseOpen() failed: ", e);
            }
        }
    }

    // Error messages for validateSystemDirectory():
    public static final String      IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_INVALID_TITLE               = "Invalid System Directory Name";
    /**
     * Messages thrown by validateSystemDirectory, shown to the user as they are.
     */
    public static final String      IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_INVALID                     = "There are invalid character(s) in the System Directory name.\nOnly alphanumeric characters, dashes and underscores are allowed.";
    public static final String      IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_REQUIRED                    = "The system directory is required.";
    public static final String      IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_LENGTH                      = "The system directory cannot be longer than 80 characters";
    public static final String      IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_CANNOT_BEGIN_WITH_DIGIT     = "System names cannot start with digits.";
    /**
     * Matched case-insensitively anywhere in the name, so "MyDrivers" is rejected too.
     */
    public static final String      IDS_SYSTEM_DIRECTORY_RESERVED_WORD                                         = "driver";
    public static final String      IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_RESERVED_WORD               = "The system directory cannot include the following reserved word : driver";
    /**
     * Allowed in addition to the characters CJIO.doOnlyLegalCharactersExistInString permits with
     * the given flags.
     */
    public static final String      IDS_VALID_CHARACTERS_SYSTEM_DIRECTORY = "-_";

    public static final int         ID_SYSTEM_DIRECTORY_MAXIMUM_LENGTH = 80;
    // Checks to make sure that the system
    // directory name is valid
    public static void validateSystemDirectory(String systemDirectory) throws CoreDatabaseException
    {
        if(systemDirectory.length() == 0 || systemDirectory.equals("<unspecified>"))
        {
            throw new CoreDatabaseException(IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_REQUIRED);
        }

        if(systemDirectory.length() > ID_SYSTEM_DIRECTORY_MAXIMUM_LENGTH)
        {
            String msg =  IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_LENGTH;
            throw new CoreDatabaseException(msg);
        }

        if (systemDirectory.toLowerCase().indexOf(IDS_SYSTEM_DIRECTORY_RESERVED_WORD) != -1)
        {
            String msg = IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_RESERVED_WORD;
            throw new CoreDatabaseException(msg);

        }

        if(!CJIO.doOnlyLegalCharactersExistInString(systemDirectory, IDS_VALID_CHARACTERS_SYSTEM_DIRECTORY, true, true, false))
        {
            String msg = IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_INVALID;
            throw new CoreDatabaseException(msg);

        }
    }


    /**
     * A system is a directory holding db.properties whose name is not one of the four reserved
     * folder names, compared ignoring case.
     */
    public static boolean doesFileRepresentSystem(File file)
    {
        if (file.isDirectory())
        {
            String fileName = file.getName();

            if(!fileName.equalsIgnoreCase("_common") &&
               !fileName.equalsIgnoreCase("_private") &&
               !fileName.equalsIgnoreCase("_vti_cnf") &&
               !fileName.equalsIgnoreCase("_vti_pvt"))
            {
                File propFile = new File(file, "db.properties");
                if (propFile.exists())
                    return true;
            }
        }
        return false;
    }

    public static boolean isConnectStringRequired(String databaseType)
    {
        // Comparison is case-sensitive, so "hsql" is treated as needing a connect string.
        return !databaseType.equals(CoreDatabaseServer.ACCESS_DB) &&
               !databaseType.equals(CoreDatabaseServer.MSDE_DB) &&
               !databaseType.equals(CoreDatabaseServer.SQLSERVEREXPRESS_DB) &&
               !databaseType.equals(CoreDatabaseServer.HSQL_DB);
    }

    /**
     * Finds a key ending in ".name" whose value equals dbName ignoring case and returns the part
     * before ".name"; a key "x.name" gives "x". Returns "" when nothing matches, so later lookups
     * use keys that start with a dot. With several matches, whichever the key set yields first
     * wins.
     */
    private static String getKeyBaseForDatabaseName(String dbName)
    {
        for(Iterator it = DatabaseProperties.getProperties().keySet().iterator(); it.hasNext();)
        {
            String key = (String)it.next();

            if(key.endsWith(".name"))
            {
                String databaseName = (String)DatabaseProperties.getProperties().get(key);
                if(databaseName.equalsIgnoreCase(dbName))
                    return key.substring(0, key.lastIndexOf(".name"));
            }
        }
        return "";
    }

    /**
     * Lookup order for base "x", type "core": "x.wsa.core_cs" on appliance products only, then
     * "x.30.core_cs" when newStyle is true or "x.core_cs" when it is false, then "x.cs". Returns
     * null when none of them exist.
     */
    private static String getDatabaseCS(String dbName, String type, boolean newStyle)
    {
        String keyBase = getKeyBaseForDatabaseName(dbName);

        if (CoreProduct.isProductAppliance())
        {
            String cs = (String) DatabaseProperties.getProperties().get(keyBase + ".wsa." + type + "_cs");
            if (cs != null)
                return cs;
        }

        String cs = (String)DatabaseProperties.getProperties().get(keyBase + (newStyle ? ".30." : ".") + type +  "_cs");
        if(cs != null)
            return cs;
        return (String)DatabaseProperties.getProperties().get(keyBase + ".cs");
    }

    public static String getCoreDatabaseCS(String dbName)
    {
        return getCoreDatabaseCS(dbName, false); // newStyle means use the .30.*_cs keys when present
    }

    public static String getCoreDatabaseCS(String dbName, boolean newStyle)
    {
        return getDatabaseCS(dbName, "core", newStyle);
    }

    public static String getEventDatabaseCS(String dbName)
    {
        return getEventDatabaseCS(dbName, false); // newStyle means use the .30.*_cs keys when present
    }

    public static String getEventDatabaseCS(String dbName, boolean newStyle)
    {
        return getDatabaseCS(dbName, "event", newStyle);
    }

    public static String getTrendDatabaseCS(String dbName)
    {
        return getTrendDatabaseCS(dbName, false); // newStyle means use the .30.*_cs keys when present
    }

    public static String getTrendDatabaseCS(String dbName, boolean newStyle)
    {
        return getDatabaseCS(dbName, "trend", newStyle);
    }

    public static String getAuditDatabaseCS(String dbName)
    {
        return getAuditDatabaseCS(dbName, false); // newStyle means use the .30.*_cs keys when present
    }

    public static String getAuditDatabaseCS(String dbName, boolean newStyle)
    {
        return getDatabaseCS(dbName, "audit", newStyle);
    }

    public static String getDatabaseDriver(String dbName)
    {
        String keyBase = getKeyBaseForDatabaseName(dbName);
        // Returns null when no driver key exists for that base.
        return (String)DatabaseProperties.getProperties().get(keyBase + ".driver");
    }

    /**
     * Rebuild the system directory structure, but do not change the content of the database
     */
    public static void rebuildSystemDirectories(String systemDirectory)
    {
        createSystemDirectories(systemDirectory);
    }

    /**
     * Writes through the open core database; a failure is passed to CJProduct.logFault and not
     * rethrown.
     */
    public static void insertHistoryEntry(String operation, String text)
    {
        try
        {
            coreDB.insertHistoryEntry(operation, text);
        }
        catch (DatabaseException e)
        {
            CJProduct.logFault("Error inserting into history table", e);
        }
    }

    /**
     * For each non-null argument the old database is unlocked, the new one locked for the current
     * run mode and system, the old one closed, and the new one put in its fixed slot. Lock
     * handling uses the same condition as close.
     */
    public static void replaceActiveDatabases(CoreDB newCoreDB, EventDB newEventDB, TrendDB newTrendDB, AuditDB newAuditDB) throws DatabaseLockedException, DatabaseException
    {
        // Check to see if database locking has been disabled
        boolean dbLockDisabled = CJProduct.getBooleanProperty("disable.db.lock", false) || isReadOnly();

        if (newCoreDB != null)
        {
            if (!dbLockDisabled)
            {
                coreDB.unlock(false);
                newCoreDB.lock(Core.getRunMode(), Core.getSystemDirectory().getName());
            }
            coreDB.close();
            allDBs[0] = coreDB = newCoreDB;
        }
        if (newEventDB != null)
        {
            if (!dbLockDisabled)
            {
                eventDB.unlock(false);
                newEventDB.lock(Core.getRunMode(), Core.getSystemDirectory().getName());
            }
            eventDB.close();
            allDBs[2] = eventDB = newEventDB;
        }
        if (newTrendDB != null)
        {
            if (!dbLockDisabled)
            {
                trendDB.unlock(false);
                newTrendDB.lock(Core.getRunMode(), Core.getSystemDirectory().getName());
            }
            trendDB.close();
            allDBs[1] = trendDB = newTrendDB;
        }
        if (newAuditDB != null)
        {
            if (!dbLockDisabled)
            {
                auditDB.unlock(false);
                newAuditDB.lock(Core.getRunMode(), Core.getSystemDirectory().getName());
            }
            auditDB.close();
            allDBs[3] = auditDB = newAuditDB;
        }
    }

    public static void setDefaultDSTentries() throws CoreDatabaseException
    {
        // Opens a session, writes a start and an end date into each dsdates child, and commits
        // once at the end.
        CoreDataSession session = CoreDataSession.open(5);

        List dsDirs = session.getExpectedNode("/trees/config/system/miscellaneous/dsdates").getSortedChildren();
        List dsList = new DSTUtility().findNext10Dates(TimeZone.getDefault());

        // The computed dates must match the dsdates nodes one to one, so a count mismatch throws
        // before anything is written.
        if (dsDirs.size() != dsList.size())
            throw new CoreDatabaseException("database has "+dsDirs.size()+" dsdates but expected "+dsList.size());

        // A null start or end is stored as this fixed date instead of leaving the node empty.
        CJDateContent useForNull = new CJDateContent(2000, 1, 1, CJDateContent.SAT);

        for (int i = 0; i < dsDirs.size(); i++)
        {
            CoreNode dir = (CoreNode)dsDirs.get(i);
            CJDateContent[] dc = (CJDateContent[])dsList.get(i);

            ((CoreDateNode)dir.getExpectedChild("start")).setValue((dc[0] == null ? useForNull : dc[0]));
            ((CoreDateNode)dir.getExpectedChild("end")).setValue((dc[1] == null ? useForNull : dc[1]));
        }
        session.commit();
    }

    /**
     * Timed event that pings every open database; its listener schedules it on open and
     * unschedules it on close.
     */
    private static class PingDatabasesEvent extends TimedEvent
    {
        public void registerListener()
        {
            addListener(new CoreDatabaseListener()
            {
                @Override
                public void databaseOpen()
                {
                    schedule();
                }

                @Override
                public void databaseClose()
                {
                    unschedule();
                }
            });
        }

        public void run()
        {
            long currentTime = CJIO.currentTimeMillis();
            if (trace.general)
                trace.info("Event: Pinging the database.. Current time is : " + new Date(currentTime));

            try
            {
                // The array is copied to a local first, so a close that sets allDBs to null
                // mid-run does not affect this round.
                BaseDB[] copyAllDBs = allDBs;
                if (copyAllDBs != null)
                {
                    for (int i = 0; i < copyAllDBs.length; i++)
                    {
                        BaseDB db = copyAllDBs[i];
                        // One failing ping ends the round, so the remaining databases are not
                        // pinged until the next run.
                        db.pingDatabase();
                    }
                }
            }
            catch (DatabaseException e)
            {
                //  Ping failures are ignored; the next ping is still scheduled
            }
            // The next ping is timed from when this run started: starting at t with the default
            // interval gives t + 3,600,000 ms.
            reschedule(new Date(currentTime + pingInterval));
        }

        @Override
        public String getName()
        {
            return "Database Ping";
        }
    }
}
