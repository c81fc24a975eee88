package com.callazo.green.addonsupport.xdatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps each DatabaseConnectionInfo as a properties file, readable by the server's user only, in
 * the folder the system property xdatabase.dir names (default: xdatabase under the user's home).
 */
class IXDatabaseFactoryImpl implements IXDatabaseFactory {
	@NotNull
	@Override
	public XDatabase newXDatabase() {
		return new XDatabase() {
			private File file(String key) throws IOException {
				// The folder is looked up on every call, so a change to xdatabase.dir counts from
				// the next save or read. The folder is made if it is missing.
				File dir = new File(System.getProperty("xdatabase.dir", new File(System.getProperty("user.home"), "xdatabase").getPath()));
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot make " + dir);
				// The key is URL-encoded so that any key gives one file name inside the folder,
				// e.g. "a/b" becomes "a%2Fb.properties".
				return new File(dir, URLEncoder.encode(key, "UTF-8") + ".properties");
			}

			@Override
			public void saveDatabaseConnectionInfo(@NotNull String key, @NotNull DatabaseConnectionInfo info) throws IOException {
				Properties p = new Properties();
				if (info.getURL() != null) p.setProperty("url", info.getURL());
				if (info.getUser() != null) p.setProperty("user", info.getUser());
				if (info.getPassword() != null) p.setProperty("password", info.getPassword());
				File f = file(key);
				try (OutputStream out = new FileOutputStream(f)) {
					try {
						// Permissions are set after the stream has created the file, and before
						// anything is written to it.
						Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
					} catch (UnsupportedOperationException notPosix) {
						// Where POSIX permissions are unsupported, read access is first taken from
						// everyone and then given back to the owner alone.
						f.setReadable(false, false);
						f.setReadable(true, true);
					}
					p.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), "database connection " + key);
				}
			}

			@NotNull
			@Override
			public DatabaseConnectionInfo readDatabaseConnectionInfo(@NotNull String key) throws IOException {
				Properties p = new Properties();
				try (InputStream in = new FileInputStream(file(key))) {
					p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
				}
				DatabaseConnectionInfo info = newDatabaseConnectionInfo();
				// A stored info without a URL counts as unreadable. User and password may be
				// absent.
				if (p.getProperty("url") == null)
					throw new IOException("No database URL stored under " + key);
				info.setURL(p.getProperty("url"));
				if (p.getProperty("user") != null) info.setUser(p.getProperty("user"));
				if (p.getProperty("password") != null) info.setPassword(p.getProperty("password"));
				return info;
			}

			@Override
			public boolean canReadDatabaseConnectionInfo(@NotNull String key) {
				// Any IOException gives false, including a missing file and a missing URL.
				try {
					readDatabaseConnectionInfo(key);
					return true;
				} catch (IOException e) {
					return false;
				}
			}

			@NotNull
			@Override
			public DatabaseConnectionInfo newDatabaseConnectionInfo() {
				return new StoredDatabaseConnectionInfo();
			}
		};
	}
}
