package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * An install folder for the server-core tests: the shipped settings and xmlfiles, the driver jar
 * where JdbcBridge looks for it (lib/hsqldriver.jar), and CJProduct pointed at it. CJProduct is
 * initialised without a licence, as the parts are started directly, behind Core.start's check.
 */
public final class CoreTestInstalls
{
    private static File dir;

    /**
     * The first call does the whole setup; later calls return the same folder, so every test class
     * in the JVM shares one install and one CJProduct state.
     */
    public static synchronized File get() throws IOException
    {
        if (dir != null)
            return dir;
        // The watch starts before any database is opened in this JVM.
        watchForDeadlock();
        dir = Files.createTempDirectory("coretest").toFile();
        for (String name : new String[]{"local.properties", "core.properties", "database.properties",
                "greensystem.properties", "xmlfiles/structure.xml", "xmlfiles/renewdb.xml",
                "xmlfiles/upgrade/upgrade_sr11_0_1.xml", "drivers/drv_discovered_1.driver"})
            copyResource(name, new File(dir, name));
        File lib = new File(dir, "lib");
        lib.mkdirs();
        // Each driver class must be on the test class path; its jar is copied under the fixed name
        // given here.
        copyJarOf("org.hsqldb.jdbcDriver", new File(lib, "hsqldriver.jar"));
        copyJarOf("org.postgresql.Driver", new File(lib, "postgresqldriver.jar"));
        copyJarOf("org.mariadb.jdbc.Driver", new File(lib, "mysqldriver.jar"));

        CJProduct.baseDir = dir;
        CJProduct.webrootDir = new File(dir, "webroot");
        CJProduct.webrootDir.mkdirs();
        CJProduct.xmlfilesDir = new File(dir, "xmlfiles");
        // Unlike webroot, the logs folder is not created here.
        CJProduct.logsDir = new File(dir, "logs");
        // Without the signed product file, product settings fall back on the JVM's system
        // properties (CJProduct's EMPTY_PROPERTIES); the databases a system may use are named there.
        System.setProperty("product.config.dbtypes", "hsql,postgresql,mysql");
        CJProduct.init(new String[]{"local", "core"}, false, null);
        // CJProduct may have been initialised before, from another folder: the shipped settings go in
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "core.properties")))
        {
            settings.load(in);
        }
        // Every key of core.properties overrides whatever init or an earlier initialisation left.
        for (String key : settings.stringPropertyNames())
            CJProduct.setProperty(key, settings.getProperty(key));
        // the code's own entry for tests: the runmode (written into the database locks) and the
        // host name, with no licence check, runmode list or log file
        Core.startCoreForJUnit("WEBSERVER", "local.properties");
        return dir;
    }

    /**
     * HSQLDB 1.8.0.10's timer thread can deadlock against the SET WRITE_DELAY that HSQLBridge
     * sends when it opens a database. Should that happen, this JVM ends at once and leaves
     * target/hsqldb-deadlock.txt, so that .ci/run runs the tests again instead of waiting forever.
     */
    private static void watchForDeadlock()
    {
        Thread watch = new Thread(() -> {
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            while (true)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                // findMonitorDeadlockedThreads returns null when no thread is deadlocked, and only
                // sees monitor deadlocks, not java.util.concurrent locks.
                long[] ids = threads.findMonitorDeadlockedThreads();
                if (ids != null)
                {
                    try
                    {
                        // The path is relative to the working directory; if it cannot be written
                        // the IOException is dropped and the JVM still halts.
                        Files.write(new File("target", "hsqldb-deadlock.txt").toPath(),
                                String.valueOf(threads.getThreadInfo(ids, true, true)[0]).getBytes());
                    }
                    catch (IOException ignored)
                    {
                    }
                    // halt skips shutdown hooks, so a hook waiting on a deadlocked lock cannot
                    // keep the JVM alive; the exit status is 3.
                    Runtime.getRuntime().halt(3);
                }
            }
        }, "deadlock watch");
        // As a daemon the watch never keeps the JVM running after the tests end.
        watch.setDaemon(true);
        watch.start();
    }

    private static void copyResource(String name, File to) throws IOException
    {
        // Parent folders are created for nested names such as xmlfiles/upgrade.
        to.getParentFile().mkdirs();
        try (InputStream in = CoreTestInstalls.class.getClassLoader().getResourceAsStream(name))
        {
            // A resource missing from the class path fails the whole setup.
            if (in == null)
                throw new IOException("resource " + name + " is not on the class path");
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copyJarOf(String className, File to) throws IOException
    {
        try
        {
            File jar = new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(jar.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing class or code source, becomes an IOException naming
            // the class.
            throw new IOException("cannot copy the jar of " + className, e);
        }
    }

    /** The HSQLDB databases of a system, with the connect strings the shipped database.properties gives. */
    public static DBInfo.Set hsqlSet()
    {
        DBInfo.Set set = new DBInfo.Set();
        // The <system> token stays in the string as database.properties gives it; these DBInfo
        // carry no user or password.
        set.coreDb = new DBInfo("HSQL", "jdbc:hsqldb:file:<system>/db/core", "org.hsqldb.jdbcDriver");
        set.trendDb = new DBInfo("HSQL", "jdbc:hsqldb:file:<system>/db/trend", "org.hsqldb.jdbcDriver");
        set.eventDb = new DBInfo("HSQL", "jdbc:hsqldb:file:<system>/db/event", "org.hsqldb.jdbcDriver");
        set.auditDb = new DBInfo("HSQL", "jdbc:hsqldb:file:<system>/db/audit", "org.hsqldb.jdbcDriver");
        return set;
    }
}
