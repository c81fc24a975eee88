package com.callazo.green.core.tools;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.ServiceUserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A new HSQLDB system built from an AutoBuilder library, as the AutoBuilder's -system: -autolib:
 * command builds one: by its command line, or by its steps with something installed in the new
 * system before the library is pasted.
 */
public final class AutoBuilderLibraries
{
    /** What a test installs in the new system before the library is pasted. */
    public interface Install
    {
        void into(CoreDataSession session) throws Exception;
    }

    private AutoBuilderLibraries()
    {
    }

    /**
     * The AutoBuilder's import of the library into the new system NAME (as its -system: -autolib:
     * command runs it), with what install makes (committed) before the library is pasted.
     */
    public static void importInto(File library, String name, Install install) throws Exception
    {
        AutoBuilder builder = AutoBuilder.createInstance(library.getAbsolutePath(), true);
        builder.createNewSystem(name, "HSQL", null, false);
        // Opened in tools mode so install can write to the new system before the paste.
        CoreDatabaseServer.open(name, true, true, CoreDatabaseServer.TOOLS_MODE);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            install.into(session);
            session.commit();
        }
        finally
        {
            session.close();
        }
        // These steps run in the order the -system: -autolib: command runs them. They run after
        // install's commit, so the paste finds what install made.
        AutoBuilder.restoreCommonConfiguration();
        builder.readPasteData(null);
        builder.restoreNetworkConfiguration();
        builder.pasteNewSystem(new ServiceUserSession("AutoBuilderTest"));
        // Stores the pasted tree before the builder and database close.
        CoreDataSession.getRootSession().commitRootToDB();
        builder.close();
        // The system must be closed so the caller can reopen it with openForServer.
        CoreDatabaseServer.close();
    }

    /** The AutoBuilder's command line building the new system NAME from the library, its databases given by a -dbprop: file. */
    public static boolean buildWithDbprop(File library, String name) throws IOException
    {
        // The properties file sits beside the library and is named after the new system, for
        // example eqdst.properties.
        File dbprop = new File(library.getParentFile(), name + ".properties");
        try (OutputStream out = new FileOutputStream(dbprop))
        {
            StringBuilder props = new StringBuilder();
            // Each database gets three keys. For core these are core.dbtype=HSQL,
            // core.connectstring=jdbc:hsqldb:file:<system>/db/core and
            // core.driver=org.hsqldb.jdbcDriver. The text <system> is written as it stands.
            for (String db : new String[]{"core", "trend", "event", "audit"})
                props.append(db).append(".dbtype=HSQL\n").append(db).append(".connectstring=jdbc:hsqldb:file:<system>/db/")
                        .append(db).append('\n').append(db).append(".driver=org.hsqldb.jdbcDriver\n");
            out.write(props.toString().getBytes("ISO-8859-1"));
        }
        // doWork's result is returned so the caller can assert success. A refused library gives
        // false.
        return AutoBuilder.doWork(new String[]{"-system:" + name, "-autolib:" + library, "-dbprop:" + dbprop});
    }
}
