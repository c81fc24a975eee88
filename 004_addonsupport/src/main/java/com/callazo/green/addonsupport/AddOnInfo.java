package com.callazo.green.addonsupport;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.XDatabase;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.modulesupport.inject.CJInjector;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Container for all relevant information about the add-on. Numerous methods are used to
 * create AddOnInfo instances but each are discussed on an individual basis.
 * <p>
 * @see #getAddOnInfo()
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class AddOnInfo {

    /**
     * Nested holder interface: IMPL is resolved only when a create method first touches it, not
     * when AddOnInfo loads. The JVM initializes it once, across threads. If injection or the cast
     * fails, that first call throws ExceptionInInitializerError and later calls throw
     * NoClassDefFoundError.
     */
    private static interface FACTORY {
        /**
         * The cast fails with ClassCastException if the injected object does not implement
         * IAddOnInfoFactory.
         */
        IAddOnInfoFactory IMPL = (IAddOnInfoFactory) CJInjector.create(new String[]{"IAddOnInfoFactoryImpl"});
    }

    /**
     * Package-private and without the license check in getAddOnInfo(). Callers inside the package
     * reach the factory directly.
     */
    static AddOnInfo create() {
        return FACTORY.IMPL.newAddOnInfo();
    }

    /**
     * Also unchecked for licensing. The file is passed to the factory as given.
     */
    static AddOnInfo create(File f) {
        return FACTORY.IMPL.newAddOnInfo(f);
    }

    /**
     * Also unchecked for licensing. The id is passed to the factory as given.
     */
    static AddOnInfo create(String id) {
        return FACTORY.IMPL.newAddOnInfo(id);
    }

    /**
     * Retrieves information about the installed version of the add-on, the API version, and the server version.
     * <p>
     * Note: This class can only be used in servers that have been appropriately licensed.
     * Otherwise, an <code>UnsupportedOperationException</code> is thrown.
     * <p>
     * @throws UnsupportedOperationException if the server software is not licensed.
     * @return A new instance of an implementation of AddOnInfo
     */
    @NotNull
    public static AddOnInfo getAddOnInfo() {
        // Either condition is enough: a server with the Soap feature, or a developer product. The
        // check runs before create(), so an unlicensed server throws without ever initializing the
        // injected factory.
        if (!Feature.Soap.isSupported() && !CJProduct.isDeveloper()) throw new UnsupportedOperationException("Use of these APIs require an Enterprise License.");
        return create();
    }

// API version
    /**
     * The <code>ServerVersion</code> interface provides information about the version of
     * the server this add on is connected to.
     * @return version interface for the server
     */
    @NotNull
    abstract public ServerVersion getServerVersion();

    /**
     * The <code>Version</code> interface provides information about the version of
     * the API this add on is using.
     * @return version interface for the API
     */
    @NotNull
    abstract public Version getApiVersion();

    /**
     * Gets the version entered in the Manifest
     * @return the version
     */
    @NotNull
    abstract public String getVersionString();

    /**
     * Gets the add-on vendor as it was entered in the Manifest
     * @return the vendor string
     */
    @NotNull
    abstract public String getVendorName();

    /**
     * Gets the add-on "friendly name"
     * @return the display name
     */
    @NotNull
    abstract public String getDisplayName();

    /**
     * Gets the add-on description
     * @return the description string
     */
    @NotNull
    abstract public String getDescription();             // from Manifest

    /**
     * Gets the name of the jar file of the installed add-on from which this add-on was loaded
     * @return actual JAR name
     */
    @NotNull
    abstract public String getName();


// Connections

    /**
     * Gets the a SystemConnection to the root user
     * @return root user connection
     */
    @NotNull
    public final SystemConnection getRootSystemConnection() {
        // Final and using no instance state, so every AddOnInfo returns what DirectAccess gives.
        // Subclasses cannot redirect connections.
        return DirectAccess.getDirectAccess().getRootSystemConnection();
    }

    /**
     * Get a SystemConnection based on the information in the provided HttpServeletRequest. The request must
     * be the first line of the <code>HttpServlet.doGet</code> or <code>HttpServlet.doPost</code> methods.<p>
     * <p>
     * Note: This method must only be called from within the <code>HttpServlet</code><code>doGet</code> or
     * <code>doPost</code> methods! Other methods may provide different parameters (i.e. node reference) which
     * may cause problems for the end user and seriously deteriorate the performance of the CBX.
     * <p>
     * @param req the <code>HttpServeletRequest</code> object provided as a parameter to
     *            <code>HttpServlet.doGet</code> or <code>HttpServlet.doPost</code> methods
     * @return a <code>SystemConnection</code> appropriate for the user that accessed the URI
     * @throws InvalidConnectionRequestException if a connection cannot be made for the request
     */
    @NotNull
    public final SystemConnection getUserSystemConnection(@NotNull HttpServletRequest req) throws InvalidConnectionRequestException {
        // InvalidConnectionRequestException comes straight from DirectAccess; nothing is caught or
        // wrapped here.
        return DirectAccess.getDirectAccess().getUserSystemConnection(req);
    }

    /**
     * Makes a request to check if the read operation on a database connection will work.
     *
     * @param uri the URI of a database connection
     * @return <code>true</code> if a subsequent call to readDatabaseConnectionInfo will probably work
     */
    public final boolean canReadDatabaseConnectionInfo(@NotNull String uri) {
        // A true result only says a read will probably work. readDatabaseConnectionInfo can still
        // throw IOException.
        return XDatabase.getXDatabase().canReadDatabaseConnectionInfo(uri);
    }

    /**
     * Store the given database connection information at the specified URI. If a database connection
     * information object with the given URI already exists, it will be overwritten. For the moment, it is recommended
     * that you use URIs of the form <i>add-on-name:constraint-name</i> to minimize chances of encountering conflicts.
     *
     * @param uri the URI at which to store the database connection information
     * @param info the database information to  store
     * @throws IOException if it fails to store the given database connection information for any reason
     */
    public final void saveDatabaseConnectionInfo(@NotNull String uri, @NotNull DatabaseConnectionInfo info) throws IOException {
        // Plain delegation to XDatabase. An existing entry at the same URI is replaced, and
        // IOException propagates unchanged.
        XDatabase.getXDatabase().saveDatabaseConnectionInfo(uri, info);
    }

    /**
     * Get the database connection information stored at the specified URI.
     *
     * @param uri the URI of the stored database connection information object.
     * @return the database connection information at the specified URI
     * @throws IOException if it is unable to retrieve connection information from the specified URI for any reason
     */
    @NotNull
    public final DatabaseConnectionInfo readDatabaseConnectionInfo(@NotNull String uri) throws IOException {
        // Plain delegation. Failures surface as IOException from XDatabase.
        return XDatabase.getXDatabase().readDatabaseConnectionInfo(uri);
    }

    /**
     * Create a new blank <code>DatabaseConnectionInfo</code> class which can be modified
     * by the add-on.
     * @return a new blank database information class
     */
    @NotNull
    public final DatabaseConnectionInfo newDatabaseConnectionInfo() {
        // Delegates to XDatabase. The returned object is stored only when passed to
        // saveDatabaseConnectionInfo.
        return XDatabase.getXDatabase().newDatabaseConnectionInfo();
    }

    /**
     * Find the location where files may be made available to be served by the HTTP server.
     * The returned path will include the add-on name so files can be accessed via a path such as
     * {@code /public/myaddonname/file.ext}. Note that the directory generated is not necessarily
     * {@code /public/myaddonname} but will be a unique directory.
     *
     * @return the public directory
     */
    @NotNull
    abstract public File getPublicDir();

    /**
     * Get the default date stamping logger of this add-on.
     * @return an instance of a date stamping logger.
     */
    @NotNull
    abstract public FileLogger getDateStampLogger();

    /**
     * Get a date stamping logger writing to the given file.
     * @param fileName name of the file without any path info but with extension
     * @return an instance of a date stamping logger.
     */
    @NotNull
    abstract public FileLogger getDateStampLogger(@NotNull String fileName);
}
