package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.modulesupport.inject.CJInjector;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link XDatabase} gives an add-on access to the stored connection information for
 * a secure, i.e. password-protected, database associated with an XServer.
 * <p>
 * Use of this class requires the XServer to be licensed for the SOAP feature, or to be
 * a developer product.
 */
public abstract class XDatabase {
	// Implementation factory, resolved lazily through the injector
	private interface FACTORY {
		/**
		 * Built once, on first use of FACTORY, which happens on the first createXDatabase call
		 * rather than when XDatabase loads.
		 */
		public static final IXDatabaseFactory IMPL = (IXDatabaseFactory) CJInjector.create("IXDatabaseFactoryImpl");
	}

	/**
	 * Skips the license check in getXDatabase, so only subclasses and this package can reach it.
	 */
	@NotNull
	protected static XDatabase createXDatabase() {
		// Each call returns a new object from the shared factory instance.
		return FACTORY.IMPL.newXDatabase();
	}

	/**
	 * This method will attempt to create and return a new {@code XDatabase} object.
	 *
	 * @return the new {@code XDatabase} object.
	 * @throws UnsupportedOperationException if the XServer is not licensed properly to allow
	 * use of these APIs.
	 */
	@NotNull
	public static XDatabase getXDatabase() {
		// Either a SOAP license or a developer product is enough; the check runs on every call, so
		// nothing is created when it fails.
		if (!Feature.Soap.isSupported() && !CJProduct.isDeveloper())
			throw new UnsupportedOperationException("Use of these APIs require an Enterprise License.");
		// Reached only after the license check has passed.
		return createXDatabase();
	}

	/**
	 * This method writes out an object that encapsulates database connection information
	 * batched against the provided key.
	 *
	 * @param key             the key used to store the batch associated with the provided {@code DatabaseConnectionInfo} object.
	 * @param connectionInfo          the {@code DatabaseConnectionInfo} object to write out.
	 * @throws IOException if the attempt to write out the data fails.
	 */
	public abstract void saveDatabaseConnectionInfo(@NotNull String key, @NotNull DatabaseConnectionInfo connectionInfo) throws IOException;

	/**
	 * This method reads an object that encapsulates database connection information
	 * batched against the provided key.
	 *
	 * @param key             the key used to store the batch associated with
	 *                        the returned {@code DatabaseConnectionInfo} object.
	 * @return the {@code DatabaseConnectionInfo} object.
	 * @throws IOException if the attempt to read the data fails.
	 */
	@NotNull
	public abstract DatabaseConnectionInfo readDatabaseConnectionInfo(@NotNull String key) throws IOException;

	/**
	 * Returns true if the key passed in can be read without throwing an IOException, returns false otherwise.
	 *
	 * @param key			The key used for this database batch.
	 * @return				True if we can read this batch without an {@link IOException}
	 */
	public abstract boolean canReadDatabaseConnectionInfo(@NotNull String key);

	/**
	 * Creates an empty {@link DatabaseConnectionInfo} object that can be filled with all the information
	 * for a proper connection to the database, and then saved using {@link #saveDatabaseConnectionInfo(String, DatabaseConnectionInfo)}.
	 *
	 * @return	An empty {@link DatabaseConnectionInfo} object
	 */
	@NotNull
	public abstract DatabaseConnectionInfo newDatabaseConnectionInfo();
}
