package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslCertificates;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A parent and a child hierarchical server on this machine, one a JVM (the servers keep their
 * system in statics): each a new HSQLDB system with the hierarchical servers settings the
 * hierarchical servers page writes (enabled, the servers' password, no parent yet), serving the
 * /_common web application over HTTPS on 127.0.0.1 (the servers call each other at https://address),
 * with a TLS certificate for 127.0.0.1 that the JDK's keytool makes for the tests and that both
 * trust. A parent lists the child in its server list and links it into its geographic tree; a
 * child's geographic tree is a hierarchical server tree whose area is the system location, and
 * its server entry is the parent's. {@link Peer} runs the other server in a JVM of its own, which
 * answers commands on its standard input.
 */
public final class HSServers
{
    public static final String PASSWORD = "hs-Linden-4";
    private static final String STOREPASS = "hs-tls-test";

    private static Server server;

    private HSServers()
    {
    }

    /** The TLS key of the servers for 127.0.0.1, made once for the tests, and trusted by this JVM. */
    public static File keystore() throws Exception
    {
        // The file name carries this JVM's pid, so concurrent builds never share a keystore. The
        // peer gets this path as an argument and only calls trust(), so keytool runs at most once
        // per test JVM.
        File keystore = new File("target", "hs-tls-" + ProcessHandle.current().pid() + ".p12").getAbsoluteFile();
        if (!keystore.exists())
        {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "hs", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", STOREPASS, "-keypass", STOREPASS)
                    .redirectErrorStream(true).start();
            // The merged output is read to the end before waitFor. That way keytool cannot block
            // on a full pipe, and its error text is available for the exception.
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed: " + output);
            // The file is removed when this JVM exits. The peer has been stopped by then through
            // @AfterClass.
            keystore.deleteOnExit();
        }
        // The trust properties are set on every call, even when the file already existed.
        trust(keystore);
        return keystore;
    }

    private static void trust(File keystore)
    {
        // The default SSLContext reads these properties when it is first created. They must
        // therefore be set before the first HTTPS call in the JVM; later changes are not seen.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STOREPASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A new system with the hierarchical servers settings of a parent (role "parent") or a child. */
    public static void openSystem(String name, String role) throws Exception
    {
        ServiceTestSystems.open(name);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            HSUtil.setEnabled(session, true);
            // Both servers store the same PASSWORD, so each accepts the other's calls.
            HSUtil.setPassword(session, CJIO.encode(PASSWORD));
            // Any role other than "child" gets only the parent settings.
            if (role.equals("child"))
            {
                HSUtil.setGeoTreeNodeType(session, (short) 66);
                HSUtil.pushGeoRootDown(session);
            }
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** The parent lists the child at the address and links it into its geographic tree. */
    public static void linkChild(String refName, String address) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The link is named refName, the same name as the server list entry that serverEntry
            // creates in this session. Both are committed together.
            CoreNode link = session.getExpectedNode("/trees/geographic").createChild(NodeType.toNodeType("HS-SERVER-LINK"), refName);
            link.setDisplayName(refName);
            link.setCoreNodeAttribute(CoreNode.HSVALUE, serverEntry(session, refName, address));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** The child's server entry is the parent at the address. */
    public static void setParent(String address) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The child's single server entry is always named "parent".
            session.getExpectedNode("/trees/geographic").setCoreNodeAttribute(CoreNode.HSVALUE, serverEntry(session, "parent", address));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    private static CoreNode serverEntry(CoreDataSession session, String refName, String address) throws Exception
    {
        CoreNode entry = session.getExpectedNode("/trees/config/serverlist").createNewChild(refName);
        entry.setDisplayName(refName);
        // This relies on the new server list entry already having an "address" child.
        entry.getChild("address").setValueString(address);
        return entry;
    }

    /** Serves /_common over HTTPS on 127.0.0.1. @return its address (127.0.0.1:port) */
    public static String serve(File keystore) throws Exception
    {
        // Two parents up from web.xml is webroot/_common. new File(URI) accepts only a file: URI,
        // so the web root must be a directory on the classpath, not inside a jar.
        File common = new File(HSServers.class.getClassLoader().getResource("webroot/_common/WEB-INF/web.xml").toURI())
                .getParentFile().getParentFile();
        // Jetty 7 asks each TLS session for the peer certificate chain, which Java 17 refuses, and
        // logs the refusal with its stack at every request; the servers use no client certificates
        Logger certificates = Log.getLogger(SslCertificates.class);
        // LEVEL_WARN + 1 silences warnings as well. Only a StdErrLog is adjusted; any other Jetty
        // logger keeps logging.
        if (certificates instanceof StdErrLog)
            ((StdErrLog) certificates).setLevel(StdErrLog.LEVEL_WARN + 1);
        SslContextFactory tls = new SslContextFactory(keystore.getPath());
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePassword(STOREPASS);
        tls.setKeyManagerPassword(STOREPASS);
        tls.setIncludeProtocols("TLSv1.2");
        SslSelectChannelConnector connector = new SslSelectChannelConnector(tls);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, so the parent and the child never collide.
        // getLocalPort gives the real port only after start().
        connector.setPort(0);
        // The server is kept in one static field. A second serve() in the same JVM replaces it,
        // and stop() then stops only the last one.
        server = new Server();
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(common.getPath(), "/_common");
        // WebAppContext loads classes child-first by default. Preferring the parent loader makes
        // the web application use the same classes, and so the same statics holding the open
        // system, as this code.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return "127.0.0.1:" + connector.getLocalPort();
    }

    public static void stop() throws Exception
    {
        // server is null when serve() never ran. The system is closed either way.
        if (server != null)
            server.stop();
        ServiceTestSystems.close();
    }

    /** An operator (password Aspen-31), with a role if asked, as the roles and operators pages make them. */
    public static void addOperator(String login, String email, boolean withRole) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode("/defs/core/operatorlist/operator")
                    .clone(session.getExpectedNode(Operator.DBPATH_OPERATORLIST), login);
            // The KEY attribute holds the login. operatorValue and addPreference find the operator
            // by KEY, because the sync gives operators new node names.
            operator.setAttribute(CoreNode.KEY, login);
            operator.setDisplayName(login);
            // Aspen-31 is the password the SOAP call on the child logs in with.
            operator.getChild("password").setValueString(CJIO.encrypt("Aspen-31", true));
            operator.getChild("email").setValueString(email);
            if (withRole)
            {
                // The role is named login + "_role", e.g. hana_role; tests read it on the child
                // under /trees/config/roles/hana_role.
                CoreNode role = addRole(session, login + "_role");
                operator.getChild("roles").createChild(NodeType.toNodeType("REFERENCE"), "role").setCoreNodeAttribute(CoreNode.TARGET, role);
            }
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** A role granting remote data access, as the roles page makes one. */
    public static CoreNode addRole(CoreDataSession session, String name) throws Exception
    {
        // Nothing is committed here; the caller's session commits the role.
        CoreNode role = session.getExpectedNode("/defs/core/roles/role").clone(session.getExpectedNode(Operator.DBPATH_ROLES), name);
        role.setDisplayName(name);
        CoreNode privilege = role.getChild("privilegelist").createChild(NodeType.toNodeType("BOOLEAN"), "func_remote_data_access");
        // The privilege is identified by its KEY number, not by its node name.
        privilege.setIntAttribute(CoreNode.KEY, PrivilegeSet.FUNC_REMOTE_DATA_ACCESS);
        privilege.setValueString("true");
        return role;
    }

    /** A preference of the operator of the login, as the operator's preferences page keeps one. */
    public static void addPreference(String login, String name, String value) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The operator of the login must already exist and have a preferences node.
            CoreNode preferences = session.getExpectedNode(Operator.DBPATH_OPERATORLIST)
                    .getChildByAttribute(CoreNode.KEY, login).getExpectedChild("preferences");
            child(preferences, "STRING", name, value);
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** A schedule group, as the schedule groups page makes one, with the given members. */
    public static void addScheduleGroup(String name, String... memberPaths) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode group = session.getExpectedNode("/trees/groups/schedulegroups").createChild(NodeType.toNodeType("SCHEDULE-GROUP"), name);
            group.setDisplayName(name);
            CoreNode members = group.createChild(NodeType.toNodeType("NODE"), RefName.SCHED_GROUP_MEMBERS.toString());
            for (String path : memberPaths)
                members.createChild(NodeType.toNodeType("REFERENCE"), "m" + members.getChildren().size())
                       .setCoreNodeAttribute(CoreNode.TARGET, session.getExpectedNode(path));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** The value of a node, or MISSING. */
    public static String value(String path) throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            // A path that does not evaluate yields "MISSING" instead of failing, so callers can
            // assert absence. A node whose value really is "MISSING" looks the same.
            return session.getRoot().evalToNode(path).getValueString();
        }
        catch (CoreExpressionException e)
        {
            return "MISSING";
        }
        finally
        {
            session.close();
        }
    }

    /** The node type and display name of a node, or MISSING. */
    public static String typeAndName(String path) throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode node = session.getRoot().evalToNode(path);
            return NodeType.toString(node.getNodeType()) + " " + node.getDisplayName();
        }
        catch (CoreExpressionException e)
        {
            return "MISSING";
        }
        finally
        {
            session.close();
        }
    }

    /** The value of a node below the operator of the login (the sync names operators anew), or MISSING. */
    public static String operatorValue(String login, String child) throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode operators = session.getExpectedNode(Operator.DBPATH_OPERATORLIST);
            // An unknown login gives MISSING without evaluating. An unknown child gives MISSING
            // through the catch below.
            if (!operators.hasChildByAttribute(CoreNode.KEY, login))
                return "MISSING";
            return operators.getChildByAttribute(CoreNode.KEY, login).evalToNode(child).getValueString();
        }
        catch (CoreExpressionException e)
        {
            return "MISSING";
        }
        finally
        {
            session.close();
        }
    }

    private static void child(CoreNode parent, String type, String name, String value) throws Exception
    {
        parent.createChild(NodeType.toNodeType(type), name).setValueString(value);
    }

    /**
     * The other server: args system name, role (parent or child), keystore. Prints "=> READY
     * address", then answers each command line with one "=> " line: "parent ADDRESS", "child NAME
     * ADDRESS", "addoperator LOGIN EMAIL", "preference LOGIN NAME VALUE", "eventmanager",
     * "value PATH", "name PATH" (type and display name), "operator LOGIN CHILD", "alarms" (the
     * alarms' short texts and the paths of their locations, "|"-separated).
     */
    public static void main(String[] args) throws Exception
    {
        PrintStream out = System.out;
        File keystore = new File(args[2]);
        // Trust is set before anything else, so the SSLContext this JVM later makes for calls to
        // the parent trusts the shared key.
        trust(keystore);
        openSystem(args[0], args[1]);
        // Only lines starting with "=> " are replies. Anything else the server prints goes to the
        // Peer's log file.
        out.println("=> READY " + serve(keystore));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            // Words are split on single spaces, so no argument can contain a space. A command
            // missing a word throws ArrayIndexOutOfBoundsException and is answered FAILED.
            String[] words = line.split(" ");
            try
            {
                // A command not listed here is still answered "=> OK".
                if (words[0].equals("parent"))
                    setParent(words[1]);
                else if (words[0].equals("child"))
                    linkChild(words[1], words[2]);
                else if (words[0].equals("addoperator"))
                    addOperator(words[1], words[2], false);
                else if (words[0].equals("preference"))
                    addPreference(words[1], words[2], words[3]);
                else if (words[0].equals("eventmanager"))
                    RunmodeItems.startService("service.eventmanager");
                else if (words[0].equals("value"))
                {
                    // Queries print their own answer and skip the OK. Every command thus gets
                    // exactly one reply line, which Peer pairs with ask() by order.
                    out.println("=> " + value(words[1]));
                    continue;
                }
                else if (words[0].equals("name"))
                {
                    out.println("=> " + typeAndName(words[1]));
                    continue;
                }
                else if (words[0].equals("operator"))
                {
                    out.println("=> " + operatorValue(words[1], words[2]));
                    continue;
                }
                else if (words[0].equals("alarms"))
                {
                    StringBuilder answer = new StringBuilder();
                    CoreDataSession session = CoreDataSession.open();
                    try
                    {
                        // At most 100 records are read.
                        for (Object o : CoreEventRecordManager.getRecords(new EventFilter(), 100))
                        {
                            CoreEventRecord record = (CoreEventRecord) o;
                            answer.append(record.getShortText()).append(" at ")
                                  .append(session.getNode(record.getEquipmentDbid()).getFullPath()).append('|');
                        }
                    }
                    finally
                    {
                        session.close();
                    }
                    out.println("=> " + answer);
                    continue;
                }
                out.println("=> OK");
            }
            catch (Exception e)
            {
                // Any failure becomes a reply. The peer keeps serving, and ask() returns "FAILED
                // ..." instead of timing out.
                out.println("=> FAILED " + e);
            }
        }
        // The loop ends when Peer.stop() closes standard input. System.exit ends the JVM even if
        // Jetty's threads are still running.
        stop();
        System.exit(0);
    }

    /** The other server, in a JVM of its own. */
    public static final class Peer
    {
        private final Process process;
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        private final PrintWriter commands;
        public final String address;

        /** The server's output other than its replies goes to target/SYSTEMNAME-out.txt. */
        public Peer(String systemName, String role, File keystore) throws Exception
        {
            // The peer uses the same java and classpath. Its standard error is merged into
            // standard output, so the single reader thread drains both and neither pipe fills up.
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx512m",
                    "-cp", System.getProperty("java.class.path"), HSServers.class.getName(), systemName, role, keystore.getPath())
                    .redirectErrorStream(true).start();
            // Autoflush sends each command at once. Without it, ask() would wait for a reply to a
            // command still sitting in the buffer.
            commands = new PrintWriter(process.getOutputStream(), true);
            PrintStream log = new PrintStream(new File("target", systemName + "-out.txt"));
            // The peer's output must be read continuously, or the peer blocks once the pipe is
            // full.
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    String line;
                    while ((line = lines.readLine()) != null)
                    {
                        if (line.startsWith("=> "))
                            replies.add(line.substring(3));
                        else
                            log.println(line);
                    }
                }
                catch (IOException ignored)
                {
                }
                log.close();
                // "ENDED" after end of output makes a waiting reply() fail at once instead of
                // after 120 seconds.
                replies.add("ENDED");
            }, systemName + " output");
            // As a daemon thread, the reader does not keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
            // main prints READY only after the peer's system is open and its server started, so
            // the constructor waits up to 120 seconds for that.
            String ready = reply();
            if (!ready.startsWith("READY "))
                throw new IOException("the " + role + " server did not start (see target/" + systemName + "-out.txt): " + ready);
            address = ready.substring("READY ".length());
        }

        /**
         * Replies pair with commands only by order. Calls must not overlap, and a reply that
         * arrives after a timeout is taken by the next ask().
         */
        public String ask(String command) throws Exception
        {
            commands.println(command);
            return reply();
        }

        private String reply() throws Exception
        {
            String reply = replies.poll(120, TimeUnit.SECONDS);
            if (reply == null || reply.equals("ENDED"))
                throw new IOException("the other server did not answer");
            return reply;
        }

        public void stop() throws Exception
        {
            // Closing standard input ends the peer's command loop, which stops its server and
            // exits. After 20 seconds the process is killed.
            commands.close();
            if (!process.waitFor(20, TimeUnit.SECONDS))
                process.destroyForcibly();
        }
    }
}
