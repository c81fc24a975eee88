/*
 * Exports a system's data into a library, either a zip file ending in ".autolib" or a
 * directory-based library, or creates a new system database and rebuilds it from such a library.
 * doWork parses the command line and drives the flow. An export opens the server, calls
 * exportSystem and then close. An import calls createNewSystem, opens the server, then runs
 * restoreCommonConfiguration, readPasteData, restoreNetworkConfiguration, copyFilesIfNecessary and
 * pasteNewSystem, and finally commits the root session. Static fields carry settings shared by the
 * static configuration methods and the instance methods, and an XML ".config" file beside the
 * library stores site, network and device numbers keyed by ref name so a rebuild can reapply them.
 * Frame is an optional Swing front end, and the static gui and currentGuiFeedback fields route
 * progress and messages to it when it is present.
 */
package com.callazo.green.core.tools;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.ServerConfiguration;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyException;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyDeviceNode;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyNetworkNode;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.ProxySiteNode;
import com.callazo.green.core.proxy.ProxySystemSettings;
import com.callazo.green.core.proxy.ProxyTree;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryException;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.core.xml.CoreXml;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Each instance works on one library path. exportSystem or readPasteData opens the zip library
 * held in a field, and close or closeQuiet must release it. readPasteData has to run before
 * pasteNewSystem and restoreNetworkConfiguration, because they read pasteContext and proxyData.
 */
public class AutoBuilder {
	private final static CJTrace trace = new CJTrace(AutoBuilder.class);

	/**
	 * Entry selected in the zip library by both exportSystem and readPasteData, so export and
	 * import agree on where the data lives.
	 */
	private static final String DEFAULT_CLIPPING_NAME = "autobuilder";

	/**
	 * Absolute library path, lowercased on Windows by the constructor; getLibraryConfigFile and
	 * importIncludes resolve files relative to it.
	 */
	private String libraryName;
	private boolean useZip;
	/**
	 * Set only after ProxyManager.copy returns in exportSystem. close commits the library only
	 * when this is true, so a reader or a failed export is closed without a commit.
	 */
	private boolean haveExported;
	private LongOperationInteractionInterface feedback;

	/**
	 * Non-null only in zip mode, after exportSystem or readPasteData opens it. pasteNewSystem uses
	 * a non-null value to decide whether components must be extracted.
	 */
	private ZipLibrary library;
	/**
	 * Set by readPasteData; pasteNewSystem dereferences it, so it must be called after
	 * readPasteData.
	 */
	private PasteContext pasteContext;
	/**
	 * Proxy handle from the export copy or from the paste context. storeNetworkConfiguration and
	 * restoreNetworkConfiguration throw IllegalStateException while it is null.
	 */
	private ProxyHandle proxyData;

	/**
	 * Static settings shared by doWork, the common configuration file methods, readPasteData and
	 * pasteNewSystem. restoreCommonConfiguration sets all four, defaulting both ids to 249999 when
	 * the file lacks them.
	 */
	public static int serverDeviceInstanceNumber;
	public static int eventRecipientIdNumber;
	public static boolean useLatestDrivers;
	public static boolean clearDownloadList;

	//constructor
	private AutoBuilder(String library, boolean useZip) {
		// A null path fails here rather than later in new File. On Windows the path is lowercased,
		// which still names the same file on its case-insensitive file systems.
		if(library == null)
			throw new NullPointerException();
		if(CJProduct.isOsWindows())
			this.libraryName = library.toLowerCase();
		else
			this.libraryName = library;
		this.useZip = useZip;
	}

	/**
	 * Only way to build an instance, since the constructor is private.
	 */
	public static AutoBuilder createInstance(String library, boolean useZip) {
		return new AutoBuilder(library, useZip);
	}

	/**
	 * May stay null. The value is passed unchanged to the copy and paste contexts and to
	 * CoreDatabaseServer.createSystem.
	 */
	public void setFeedback(LongOperationInteractionInterface feedback){
		this.feedback = feedback;
	}

	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * Commits only after a completed export, then always closes and clears the field in the
	 * finally block. A failing commit therefore still releases the file, and a second call does
	 * nothing.
	 */
	public void close() throws LibraryException {
		try {
			if(library != null && haveExported)
				library.commit();
		}
		finally {
			if(library != null) {
				library.close();
				library = null;
			}
		}
	}

	/**
	 * Used by doWork's finally block after an explicit close, so most calls find the library
	 * already null. Errors are only traced when trace.general is on.
	 */
	public void closeQuiet() {
		try {
			close();
		} catch (Exception e) {
			if(trace.general)
				trace.error("Error closing library: ", e);
		}
	}

	/**
	 * Starts from an empty target: an existing library file is deleted first, and
	 * LibraryCreationException is thrown if that fails. The rules choose which kinds of data are
	 * copied. Zip mode writes to a ZipLibrary, and directory mode passes a File to the copy
	 * context.
	 */
	public void exportSystem() throws CoreDatabaseException, LibraryException, CopyException {
		File libraryFile = new File(libraryName);
		if (libraryFile.exists() && !libraryFile.delete())
			throw new LibraryCreationException("Cannot delete existing library file \"" + libraryName + "\"");
		
		CopyRules rules = new CopyRules();
		rules.addReportDefinitionsRule();
		rules.addGeographicTreeRule();
		rules.addNetworkTreeRule();
		rules.addHierarchicalServerRule();
		rules.addHierarchicalConfigurationRule();
		rules.addSourceTreesRule();
		rules.addConnectionsRule();
		rules.addReportsRule();
		rules.addSchedulesRule();
		rules.addScheduleGroupRule();
		rules.addScheduleCategoriesRule();
		rules.addSystemSettingsRule();
		rules.addTrendsSetupRule();
		rules.addEventTemplatesRule();
		rules.addEventCategoriesRule();
		rules.addUICategoriesRule();
		rules.addRule(CopyRules.EQUIPMENT_REF);
		rules.addRule(CopyRules.REP_ACTION_REF);
		rules.addRolesRule();
		rules.addSecurityDomainRule();
		rules.addNotificationsRule();
		rules.addOperatorsRule();
		rules.addOperatorGroupsRule();

		CoreDataSession session = null;
		try {
			session = CoreDataSession.open();

			// The $geo and $net nodes, named "geo" and "net", are the roots the copy starts from.
			rules.addTopLevelNode(session.getExpectedNode("$geo"), "geo");
			rules.addTopLevelNode(session.getExpectedNode("$net"), "net");

			CopyContext cc;
			if (useZip) {
				library = new ZipLibrary(libraryName, Library.AUTOLIB_TYPE, Library.WRITE_MODE);
				library.selectEntry(DEFAULT_CLIPPING_NAME);

				// All four component groups are inserted with an empty argument, so graphics,
				// programs, views and extras are packed together with the data.
				library.insertComponent(ComponentType.ALL_GRAPHICS, "");
				library.insertComponent(ComponentType.ALL_PROGRAMS, "");
				library.insertComponent(ComponentType.ALL_VIEWS, "");
				library.insertComponent(ComponentType.ALL_EXTRAS, "");

				cc = ProxyManager.createCopyContext(library, rules, null, feedback);
			} else {
				cc = ProxyManager.createCopyContext(new File(libraryName), rules, null, feedback);
			}

			// The handle returned by the copy is kept in proxyData, which
			// storeNetworkConfiguration below needs.
			proxyData = ProxyManager.copy(cc);
			// Set only after copy returns. An exception leaves it false, so close will not commit
			// a partial library.
			haveExported = true;
		}
		finally {
			if(session != null)
				session.close();
		}
		// Runs after the session is closed and writes the network numbers of the copied tree into
		// the library's .config file.
		storeNetworkConfiguration();
	}


	/**
	 * Does work only for directory libraries. Example: library /x/libs/site1/sys.lib gives libDir
	 * /x/libs/site1, whose parent /x/libs is not the webroot, so site1 is copied to webroot/site1.
	 * A library already directly inside the webroot is left alone.
	 */
	public void copyFilesIfNecessary() throws IOException {
		// if the library directory is not directly inside the webroot, copy it there
		if (!useZip) {
			File libFile = new File(libraryName);
			File libDir = libFile.getParentFile();
			if (!libDir.getParentFile().equals(CJProduct.webrootDir)) {
				File destDir = new File(CJProduct.webrootDir, libDir.getName());
				FileHelper.fileCopy(libDir, destDir, true, true);
			}
		}
	}

	/**
	 * Builds the paste rules and opens the library for reading, so this must run before
	 * pasteNewSystem. The device instance and event recipient in the pasted system settings are
	 * overwritten from the static fields, so restoreCommonConfiguration should be called first, as
	 * doWork does. The returned context is also kept in pasteContext.
	 */
	public PasteContext readPasteData(ProxyConflict conflictReporter) throws LibraryException {
		PasteRules rules = new PasteRules();
		rules.addRule(PasteRules.SYSTEM_SETTINGS);
		rules.addRule(PasteRules.HS_CONFIGURATION);
		rules.addRule(PasteRules.EVENT_TEMPLATES);
		rules.addRule(PasteRules.EVENT_CATEGORIES);
		rules.addRule(PasteRules.UI_CATEGORIES);
		rules.addRule(PasteRules.SCHEDULE_CATEGORIES);
		rules.addRule(PasteRules.SCHEDULE_GROUPS);
		rules.addRule(PasteRules.TRENDS_SETUP);
		rules.addRule(PasteRules.REPORT_DEFINITIONS);
		rules.addRule(PasteRules.ROLES);
		rules.addRule(PasteRules.OPERATORS);
		rules.addRule(PasteRules.OPERATOR_GROUPS);
		rules.addRule(PasteRules.SOURCE_TREES);
		rules.addRule(PasteRules.CONNECTIONS);
		rules.addRule(PasteRules.IGNORE_NETWORK_UNIQUENESS);

		if (useZip) {
			library = new ZipLibrary(libraryName, Library.AUTOLIB_TYPE, Library.READ_MODE);
			library.selectEntry(DEFAULT_CLIPPING_NAME);

			pasteContext = ProxyManager.createPasteContext(library, rules, conflictReporter, feedback);
		} else {
			pasteContext = ProxyManager.createPasteContext(new File(libraryName), rules, conflictReporter, feedback);
		}

		proxyData = pasteContext.getProxyHandle();

		// Only explicit top-level trees are registered as top-level proxies with a null
		// destination. Other top-level proxies, such as the system settings, are left to the rules
		// above.
		Iterator it = proxyData.findExplictTopLevelProxies().iterator();
		while (it.hasNext()) {
			ProxyObject object = (ProxyObject) it.next();
			if (object instanceof ProxyTree) {
				rules.addTopLevelProxy(object, null);
			}
		}


		// set device instance and event recipient ID
		ProxySystemSettings pss = findSystemSettings(proxyData);
		// The static ints are stored as decimal strings; the default 249999 becomes "249999".
		pss.setDeviceInstance(String.valueOf(serverDeviceInstanceNumber));
		pss.setEventRecipient(String.valueOf(eventRecipientIdNumber));

		return pasteContext;
	}


	/**
	 * USE_LATEST_DRIVER is added to the existing context's rules before ProxyManager.create runs,
	 * so the flag must be set before this call. The whole paste runs in one writable session
	 * opened as the given user, and the finally block closes it.
	 */
	public void pasteNewSystem(UserSession us) throws CoreDatabaseException, LibraryException, PasteException {
		if (useLatestDrivers) {
			pasteContext.getRules().addRule(PasteRules.USE_LATEST_DRIVER);
		}

		CoreDataSession session = null;
		try {
			session = CoreDataSession.open(us, CoreDataSession.OPEN_WRITABLE);
			// The library holds its system's whole geographic tree: the new system's own areas
			// (the default site) give way to it, so that one site of each name and a child's one
			// area under its tree stay (HSUtil.findRealRoots).
			for (CoreNode area : session.getExpectedNode("$geo").getChildrenByType((short) 9))
				area.delete();
			// Only zip mode has a library object here; directory libraries skip component
			// extraction.
			if (library != null) {
				library.extractComponents(library.extractAndReconcileComponents());
			}
			ProxyManager.create(pasteContext, session);
			// Commits the pasted system before importIncludes, which opens its own writable
			// session for each include.
			session.commit();

			importIncludes();

			// Clear queued downloads
			if (clearDownloadList) {
				// Uses the same session, so the second commit records the cleared download tasks.
				DownloadServiceUtility.clearDownloadTasks(session);
			}
			session.commit();
		}
		finally {
			if(session != null)
				session.close();
		}

	}



	/**
	 * Reads the library's .config file, the same file that holds networkConfig. Root children
	 * named coreInclude, libraryInclude or sysfragInclude are imported in document order, and any
	 * other child is skipped. Each include runs in its own writable session and is committed
	 * separately, so earlier includes stay stored when a later one throws. A missing file stops
	 * the remaining includes with a PasteException.
	 */
	private void importIncludes() throws CoreDatabaseException, LibraryException, PasteException {
		// search for and load any include stuff
		File libraryConfigFile = AutoBuilder.getLibraryConfigFile(libraryName);
		// If the config file does not exist, loadConfigFile returns an empty autobuilderConfig
		// document, so no includes run.
		Document libraryDoc = AutoBuilder.loadConfigFile(libraryConfigFile);
		Element libraryEl = libraryDoc.getRootElement();
		List includeEls = libraryEl.getChildren();
		for (Object include1 : includeEls) {
			Element el = (Element) include1;
			boolean isCoreImport = false;
			boolean isLibraryImport = false;
			boolean isSysfragImport = false;
			String filePath = null;
			String clipping = null;
			String locationStr = null;
			if (el.getName().equals("coreInclude")) {
				isCoreImport = true;
				filePath = el.getTextTrim();
				locationStr = el.getChildTextTrim("location");
			} else if (el.getName().equals("libraryInclude")) {
				isLibraryImport = true;
				filePath = el.getTextTrim();
				clipping = el.getChildTextTrim("clipping");
				locationStr = el.getChildTextTrim("location");
			} else if (el.getName().equals("sysfragInclude")) {
				isSysfragImport = true;
				filePath = el.getTextTrim();
			}
			// The networkConfig element and unknown names leave filePath null and are skipped.
			if (filePath == null)
				continue;

			File includeFile = new File(filePath);
			// A relative path resolves against the library's directory. Example: "extras/a.xml"
			// with library /lib/site.autolib gives /lib/extras/a.xml.
			if (!includeFile.isAbsolute())
				includeFile = new File(new File(libraryName).getParentFile(), filePath);

			if (!includeFile.exists()) {
				final String msg = "File \"" + includeFile + "\" not found";
				throw new PasteException(msg);

			}

			CoreDataSession session = null;
			try {
				session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
				CoreNode locationNode = null;
				// The location text is evaluated as an expression from the root. A
				// CoreExpressionException is rethrown below as a CoreDatabaseException.
				if (locationStr != null) {
					locationNode = session.getRoot().evalToNode(locationStr);
				}

				// Core XML imports default to the root node when no location is given.
				if (isCoreImport) {
					if (locationNode == null)
						locationNode = session.getRoot();
					try {
						CoreXml.readXMLAlternateRoot(includeFile, session, locationNode);
					}
					catch (Exception e) {
						throw new PasteException("Errors parsing include file: \"" + includeFile + "\" " + e.getMessage(), e);
					}

				} else if (isLibraryImport) {
					// Library includes need both a clipping and a resolved location; without
					// either, the include fails before the file is opened.
					if (clipping == null)
						throw new PasteException("libraryInclude elements MUST have a <clipping> child");

					if (locationNode == null)
						throw new PasteException("libraryInclude elements MUST have a <location> child");

					ZipLibrary library = null;
					try {
						// This local ZipLibrary shadows the field and is closed in its own finally
						// block, so the main library field is untouched.
						library = new ZipLibrary(includeFile.getPath(), Library.LIBRARY_TYPE, Library.READ_MODE);
						library.selectEntry(clipping);
						library.extractComponents(library.extractAndReconcileComponents());

						// Pasted with empty rules, no conflict reporter and no progress feedback,
						// under locationNode.
						PasteContext pc = ProxyManager.createPasteContext(library, new PasteRules(), null, null);
						ProxyManager.create(pc, locationNode);
					}
					finally {
						if (library != null)
							library.close();
					}

				} else if (isSysfragImport) {
					ZipLibrary library = null;
					try {
						// A system fragment file holds one "sysfrag" entry. Each of its fragments
						// gives a proxy id and a path, and the proxy with that id is pasted at the
						// node the path resolves to.
						library = new ZipLibrary(includeFile.getPath(), Library.SYSFRAG_TYPE, Library.READ_MODE);
						ZipLibrary.Entry sysfragEntry = library.selectEntry("sysfrag");
						library.extractComponents(library.extractAndReconcileComponents());

						PasteRules rules = new PasteRules();
						// The latest-driver rule follows the same static flag that pasteNewSystem
						// checks.
						if (useLatestDrivers)
							rules.addRule(PasteRules.USE_LATEST_DRIVER);
						rules.addRule(PasteRules.EVENT_CATEGORIES);
						rules.addRule(PasteRules.CONNECTION_ADDIFNEW);
						rules.addRule(PasteRules.SCHEDULE_CATEGORIES);
						rules.addRule(PasteRules.SCHEDCAT_ADDIFNEW);
						rules.addRule(PasteRules.SOURCETREE_ADDIFNEW);

						PasteContext pc = ProxyManager.createPasteContext(library, rules, null, null);

						Iterator fragIter = sysfragEntry.getFragments().iterator();
						while (fragIter.hasNext()) {
							ZipLibrary.FragmentInfo fragmentInfo = (ZipLibrary.FragmentInfo) fragIter.next();
							ProxyObject po = pc.getProxyHandle().findProxyWithId(fragmentInfo.id);
							// A fragment id with no matching proxy aborts this include.
							if (po == null)
								throw new PasteException("Invalid clipping: missing fragment with id " + fragmentInfo.id + " in structure.");

							CoreNode destNode = session.getRoot().evalToNode(fragmentInfo.path);
							rules.addTopLevelProxy(po, destNode);
						}

						ProxyManager.create(pc, session);
					}
					finally {
						if (library != null)
							library.close();
					}
				}
				// Commits each include on its own.
				session.commit();
			} catch (CoreExpressionException e) {
				throw new CoreDatabaseException(e.getMessage(), e);
			}
			finally {
				if(session != null)
					session.close();
			}
		}

	}

	/**
	 * Builds connection data for the four databases and creates the system from renewdb.xml in the
	 * xmlfiles directory. With makeDefault, the system name is written to the server configuration
	 * and to local.properties. Configuration errors are only traced, so creation still counts as a
	 * success.
	 */
	public void createNewSystem(String systemName, String dbType, String dbPropFile, boolean makeDefault) throws CoreDatabaseException {
		// create the system

		// get dbInfo from the parameters
		DBInfo.Set dbSet = createDBInfo(dbType, dbPropFile);

		CoreDatabaseServer.createSystem(systemName, new File(CJProduct.xmlfilesDir, "renewdb.xml"), true, dbSet, feedback);

		// if makeDefault
		if (makeDefault) {
			try {
				ServerConfiguration config = new ServerConfiguration();
				config.loadConfig();
				config.setSystemString(systemName);
				config.writeConfig();
				CJProduct.setPropertyForFile("local.properties", "system_directory", systemName);
			} catch (ServerConfiguration.CJConfigurationException e) {
				if (trace.on) {
					trace.error("Encountered error while writing server configuration", e);
				}
			}
		}
	}

	/**
	 * A properties file that is given and exists supplies all four databases. A file that is given
	 * but missing, or a null path, falls through to the dbType defaults. Read errors become
	 * CoreDatabaseException.
	 */
	private static DBInfo.Set createDBInfo(String dbType, String dbPropFile) throws CoreDatabaseException {
		Properties dbProp = null;
		if (dbPropFile != null) {
			// try to load the dbprop
			try {
				File propFile = new File(dbPropFile);
				if (propFile.exists()) {
					InputStream is = null;
					try {
						dbProp = new Properties();
						is = new FileInputStream(propFile);
						dbProp.load(is);
					}
					finally {
						if(is != null)
							is.close();
					}
				}
			} catch (IOException e) {
				final String msg = "Error reading properties from " + dbPropFile;
				if (trace.general)
					trace.error(msg, e);
				throw new CoreDatabaseException(msg + e.getMessage(), e);
			}
		}

		// build dbInfo
		DBInfo.Set dbSet = new DBInfo.Set();
		if (dbProp != null) {
			// with dbProp
			dbSet.coreDb = new DBInfo(dbProp.getProperty("core.dbtype"), dbProp.getProperty("core.connectstring"), dbProp.getProperty("core.driver"));
			dbSet.trendDb = new DBInfo(dbProp.getProperty("trend.dbtype"), dbProp.getProperty("trend.connectstring"), dbProp.getProperty("trend.driver"));
			dbSet.eventDb = new DBInfo(dbProp.getProperty("event.dbtype"), dbProp.getProperty("event.connectstring"), dbProp.getProperty("event.driver"));
			dbSet.auditDb = new DBInfo(dbProp.getProperty("audit.dbtype"), dbProp.getProperty("audit.connectstring"), dbProp.getProperty("audit.driver"));
		} else {
			// dbprop is null
			dbSet.coreDb = new DBInfo(dbType, CoreDatabaseServer.getCoreDatabaseCS(dbType), CoreDatabaseServer.getDatabaseDriver(dbType));
			dbSet.trendDb = new DBInfo(dbType, CoreDatabaseServer.getTrendDatabaseCS(dbType), CoreDatabaseServer.getDatabaseDriver(dbType));
			dbSet.eventDb = new DBInfo(dbType, CoreDatabaseServer.getEventDatabaseCS(dbType), CoreDatabaseServer.getDatabaseDriver(dbType));
			dbSet.auditDb = new DBInfo(dbType, CoreDatabaseServer.getAuditDatabaseCS(dbType), CoreDatabaseServer.getDatabaseDriver(dbType));
		}
		return dbSet;
	}

	/****************************************************************************************************************
	 *
	 * Configuration management
	 *
	 */

	public static void storeCommonConfiguration() {
		File commonConfigFile = getCommonConfigFile();
		Document commonDoc = loadConfigFile(commonConfigFile);
		Element commonEl = commonDoc.getRootElement();
		updateElementData(commonEl, "useLatestDrivers", useLatestDrivers);
		updateElementData(commonEl, "clearDownloadList", clearDownloadList);
		updateElementData(commonEl, "serverDeviceId", String.valueOf(serverDeviceInstanceNumber));
		updateElementData(commonEl, "eventRecipientId", String.valueOf(eventRecipientIdNumber));
		saveConfigFile(commonConfigFile, commonDoc);
	}

	/**
	 * Writes only when the config file is absent or writable. Only the networkConfig element is
	 * emptied and rebuilt from the network tree, so include elements in the same file are kept.
	 */
	public void storeNetworkConfiguration() {
		if (proxyData == null) throw new IllegalStateException("Have not read data yet.");

		ProxyObject netTree = findNetTree(proxyData);
		if (netTree != null) {
			File libraryConfigFile = AutoBuilder.getLibraryConfigFile(libraryName);
			if (!libraryConfigFile.exists() || libraryConfigFile.canWrite()) {
				Document libraryDoc = loadConfigFile(libraryConfigFile);
				Element configEl = getOrCreateChild(libraryDoc.getRootElement(), "networkConfig");
				configEl.getContent().clear(); // clear configEl
				configurationHelper(true, configEl, netTree);
				saveConfigFile(libraryConfigFile, libraryDoc);
			}
		}
	}

	/**
	 * Missing elements give the defaults: latest drivers on, download list kept, and 249999 for
	 * both ids. Non-numeric id text makes Integer.parseInt throw NumberFormatException to the
	 * caller. doWork reapplies -uselatestdrivers afterwards, because this overwrites the static
	 * flag.
	 */
	public static void restoreCommonConfiguration() {
		File commonConfigFile = getCommonConfigFile();
		Document commonDoc = loadConfigFile(commonConfigFile);
		Element commonEl = commonDoc.getRootElement();
		useLatestDrivers = getElementData(commonEl, "useLatestDrivers", true);
		clearDownloadList = getElementData(commonEl, "clearDownloadList", false);
		String serverDevInstStr = getElementData(commonEl, "serverDeviceId", null);
		if (serverDevInstStr != null)
			serverDeviceInstanceNumber = Integer.parseInt(serverDevInstStr);
		else
			serverDeviceInstanceNumber = 249999; // default;
		String eventRcptIdStr = getElementData(commonEl, "eventRecipientId", null);
		if (eventRcptIdStr != null)
			eventRecipientIdNumber = Integer.parseInt(eventRcptIdStr);
		else
			eventRecipientIdNumber = 249999;

	}


	/**
	 * Pushes the numbers stored in the config file into the proxies without saving anything.
	 * doWork calls it after readPasteData and before pasteNewSystem, so the new system is created
	 * with the restored values.
	 */
	public void restoreNetworkConfiguration() {
		if (proxyData == null) throw new IllegalStateException("Have not read data yet.");
		ProxyObject netTree = findNetTree(proxyData);
		if (netTree != null) {
			File libraryConfigFile = AutoBuilder.getLibraryConfigFile(libraryName);
			Document libraryDoc = loadConfigFile(libraryConfigFile);
			Element configEl = getOrCreateChild(libraryDoc.getRootElement(), "networkConfig");
			configurationHelper(false, configEl, netTree);
		}
	}

	/**
	 * Returns the first ProxySystemSettings among the explicit top-level proxies, or null if there
	 * is none.
	 */
	private static ProxySystemSettings findSystemSettings(ProxyHandle handle) {
		List proxies = handle.findExplictTopLevelProxies();
		for (Object proxy1 : proxies) {
			ProxyObject proxy = (ProxyObject) proxy1;
			if (proxy instanceof ProxySystemSettings)
				return (ProxySystemSettings) proxy;
		}
		return null;
	}

	/**
	 * Returns the first explicit top-level tree of type TreeType.NET, or null; both configuration
	 * methods then do nothing.
	 */
	private static ProxyObject findNetTree(ProxyHandle handle) {
		List proxies = handle.findExplictTopLevelProxies();
		for (Object proxy1 : proxies) {
			ProxyObject proxy = (ProxyObject) proxy1;
			// tree type 2 is the network tree
			if (proxy instanceof ProxyTree && proxy.getTreeType() == TreeType.NET) {
				return proxy;
			}
		}
		return null;
	}

	/**
	 * Walks the proxy tree recursively. Trees pass cfgEl to their children unchanged, while sites,
	 * networks and devices get their own element, and their children nest under it. The XML
	 * therefore mirrors the proxies, for example networkConfig > site "S1" > network "N1" > device
	 * "D1". Other proxy types stop the walk.
	 */
	private static void configurationHelper(boolean store, Element cfgEl, ProxyObject proxy) {
		Element childCfgEl = cfgEl;
		List children = null;
		if (proxy instanceof ProxyTree) {
			children = ((ProxyTree) proxy).getChildren();
		} else if (proxy instanceof ProxyBaseNode) {
			children = ((ProxyBaseNode) proxy).getChildren();
			if (proxy instanceof ProxySiteNode) {
				childCfgEl = siteConfigurationHelper(store, cfgEl, (ProxySiteNode) proxy);
			} else if (proxy instanceof ProxyNetworkNode) {
				childCfgEl = networkConfigurationHelper(store, cfgEl, (ProxyNetworkNode) proxy);
			} else if (proxy instanceof ProxyDeviceNode) {
				childCfgEl = deviceConfigurationHelper(store, cfgEl, (ProxyDeviceNode) proxy);
			}
		}

		// In load mode an element that is not found comes back null. Its whole subtree then gets a
		// null cfgEl, every lookup returns null, and nothing in that subtree changes.
		if (children != null) {
			for (Object aChildren : children) {
				ProxyObject proxyChild = (ProxyObject) aChildren;
				configurationHelper(store, childCfgEl, proxyChild);
			}
		}
	}

	/**
	 * The site element is found by ref-name text and created only when storing. On load,
	 * siteNumber text that is not an integer leaves the site number unchanged.
	 */
	private static Element siteConfigurationHelper(boolean store, Element cfgEl, ProxySiteNode proxySite) {
		Element siteEl = getChildByText(cfgEl, "site", proxySite.getRefName(), store);
		Element siteNumEl = getChild(siteEl, "siteNumber", store);

		if (store) {
			String siteNumStr = String.valueOf(proxySite.getSiteNumber());
			siteNumEl.setText(siteNumStr);
		} else {
			if (siteNumEl != null) {
				String numStr = siteNumEl.getTextTrim();
				try {
					proxySite.setSiteNumber(Integer.parseInt(numStr));
				}
				catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return siteEl;
	}

	/**
	 * A CMnet network stores no number, but it still gets an element so that its devices nest
	 * under it.
	 */
	private static Element networkConfigurationHelper(boolean store, Element cfgEl, ProxyNetworkNode proxyNet) {
		Element networkEl = getChildByText(cfgEl, "network", proxyNet.getRefName(), store);

		if (!proxyNet.isCMnet()) {
			Element netNumEl = getChild(networkEl, "networkNumber", store);
			if (store) {
				String netNumStr = String.valueOf(proxyNet.getNetworkNumber());
				netNumEl.setText(netNumStr);
			} else {
				if (netNumEl != null) {
					String numStr = netNumEl.getTextTrim();
					try {
						proxyNet.setNetworkNumber(Integer.parseInt(numStr));
					}
					catch (NumberFormatException e) {
						// ignore
					}
				}
			}
		}

		return networkEl;
	}

	/**
	 * Storing writes the device number and the definition. An IP router writes either
	 * moduleNumber, when it has one, or mac, subnet, gateway and autoBBMD. Any other device writes
	 * only its mac address. Loading reverses this, and unparsable device numbers are ignored.
	 */
	private static Element deviceConfigurationHelper(boolean store, Element cfgEl, ProxyDeviceNode proxyDev) {
		Element deviceEl = getChildByText(cfgEl, "device", proxyDev.getRefName(), store);

		Element devNumEl = getChild(deviceEl, "deviceNumber", store);
		if (store) {
			devNumEl.setText(String.valueOf(proxyDev.getDeviceNumber()));
			if (proxyDev.isIPRouter()) {
				String modNum = proxyDev.getModuleNumber();
				if (modNum != null) {
					Element modNumEl = getChild(deviceEl, "moduleNumber", store);
					modNumEl.setText(String.valueOf(modNum));
				} else {
					String macAddr = proxyDev.getMacAddress();
					String subnetAddr = proxyDev.getSubnetAddress();
					String gatewayAddr = proxyDev.getGatewayAddress();
					boolean autoBBMD = proxyDev.getUseAutomaticBBMD();

					Element macAddrEl = getChild(deviceEl, "macAddress", store);
					macAddrEl.setText(macAddr);
					Element subAddrEl = getChild(deviceEl, "subnetAddress", store);
					subAddrEl.setText(subnetAddr);
					Element gateAddrEl = getChild(deviceEl, "gatewayAddress", store);
					gateAddrEl.setText(gatewayAddr);
					Element autoEl = getChild(deviceEl, "autoBBMD", store);
					autoEl.setText(String.valueOf(autoBBMD));
				}
			} else {
				Element macAddrEl = getChild(deviceEl, "macAddress", store);
				macAddrEl.setText(proxyDev.getMacAddress());
			}
			Element defnEl = getChild(deviceEl, "definition", store);
			defnEl.setText(proxyDev.getDefinition());
		} else {
			// load info
			if (devNumEl != null) {
				String devNum = devNumEl.getTextTrim();
				try {
					proxyDev.setDeviceNumber(Integer.parseInt(devNum));
				}
				catch (NumberFormatException e) {
					// ignore
				}
			}

			if (proxyDev.isIPRouter()) {
				// A moduleNumber element clears the address fields. If a macAddress element is
				// also present, the block below runs after it and the address settings win.
				Element modNumEl = getChild(deviceEl, "moduleNumber", store);
				if (modNumEl != null) {
					proxyDev.setModuleNumber(modNumEl.getTextTrim());
					proxyDev.setMacAddress(null);
					proxyDev.setSubnetAddress(null);
					proxyDev.setGatewayAddress(null);
					proxyDev.setUseAutomaticBBMD(false);
				}
				Element macAddrEl = getChild(deviceEl, "macAddress", store);
				if (macAddrEl != null) {
					Element subAddrEl = getChild(deviceEl, "subnetAddress", store);
					Element gateAddrEl = getChild(deviceEl, "gatewayAddress", store);
					Element autoEl = getChild(deviceEl, "autoBBMD", store);

					proxyDev.setModuleNumber(null);
					proxyDev.setMacAddress(macAddrEl.getTextTrim());
					if (subAddrEl != null)
						proxyDev.setSubnetAddress(subAddrEl.getTextTrim());
					if (gateAddrEl != null)
						proxyDev.setGatewayAddress(gateAddrEl.getTextTrim());
					if (autoEl != null)
						proxyDev.setUseAutomaticBBMD(Boolean.valueOf(autoEl.getTextTrim()));
				}
			} else {
				Element macAddrEl = getChild(deviceEl, "macAddress", store);
				if (macAddrEl != null) {
					proxyDev.setMacAddress(macAddrEl.getTextTrim());
				}
			}
			Element defnEl = getChild(deviceEl, "definition", store);
			if (defnEl != null) {
				proxyDev.setDefinition(defnEl.getTextTrim());
			}
		}

		return deviceEl;
	}

	/*******************************************************************************************************************
	 *
	 * Configuration file utilities
	 *
	 */


	private static File getCommonConfigFile() {
		// One common file per user, shared by every library.
		return new File(System.getProperty("user.home"), "autobuilder.config");
	}

	/**
	 * Replaces the text after the last dot with "config". Examples: /lib/site.autolib gives
	 * /lib/site.config, a.b.lib gives a.b.config, and a name without a dot, "site", gives
	 * "siteconfig".
	 */
	public static File getLibraryConfigFile(String library) {
		File libraryFile = new File(library);
		String fileName = libraryFile.getName();
		int idx = fileName.lastIndexOf('.');
		if (idx != -1)
			fileName = fileName.substring(0, idx + 1);
		fileName += "config";

		return new File(libraryFile.getParent(), fileName);
	}

	/**
	 * Parses with the Xerces SAX parser without validation. A document is returned only if its
	 * root is autobuilderConfig; a missing file or another root yields a new empty document, which
	 * replaces that file on the next save. Parse errors become CJRuntimeException.
	 */
	private static Document loadConfigFile(File cfgFile) {

		if (cfgFile.exists()) {
			try {
				// load config file
				SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", false);
				builder.setIgnoringElementContentWhitespace(true);
				Document doc = builder.build(cfgFile);
				Element root = doc.getRootElement();
				if (root.getName().equals("autobuilderConfig")) {
					// we are good!
					return doc;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new CJRuntimeException("Error parsing config file: " + e.getMessage(), e);
			}
		}

		/*
		 * Nothing has been loaded yet, create a new document
		 */
		Element root = new Element("autobuilderConfig");
		root.setText(null);
		return new Document(root);
	}

	/**
	 * Writes compact XML with a three-space indent and normalized text. Any write error is
	 * dropped, and the stream is closed quietly.
	 */
	private static void saveConfigFile(File cfgFile, Document doc) {
		// write config file
		Format fmt = Format.getCompactFormat();
		fmt.setIndent("   ");
		fmt.setTextMode(Format.TextMode.NORMALIZE);
		XMLOutputter outputter = new XMLOutputter(fmt);
		FileOutputStream cfgFos = null;
		try {
			cfgFos = new FileOutputStream(cfgFile);
			outputter.output(doc, cfgFos);
		}
		catch (Exception e) {
			// write failures are ignored
		}
		finally {
			FileHelper.closeQuiet(cfgFos);
		}
	}

	// get an element by text or create if not found
	private static Element getChildByText(Element parent, String xmlName, String textValue, boolean createIfNotFound) {
		if (parent == null) return null;
		List children = parent.getChildren(xmlName);
		for (Object aChildren : children) {
			Element child = (Element) aChildren;
			if (child.getTextTrim().equals(textValue))
				return child;
		}
		if (createIfNotFound)
			return JDomHelper.addChildWithText(parent, xmlName, textValue);

		return null;
	}

	// get an element
	private static Element getChild(Element parent, String xmlName, boolean createIfNotFound) {
		if (parent == null) return null;
		Element child = parent.getChild(xmlName);
		if (child == null && createIfNotFound)
			child = JDomHelper.addChild(parent, xmlName);
		return child;
	}

	// get an element or create if not found
	private static Element getOrCreateChild(Element parent, String xmlName) {
		Element child = parent.getChild(xmlName);
		if (child == null)
			child = JDomHelper.addChild(parent, xmlName);
		return child;
	}

	/**
	 * Compares against the trimmed text and reports whether the value changed.
	 */
	private static boolean updateElementData(Element parent, String xmlName, String text) {
		Element child = getOrCreateChild(parent, xmlName);
		if (!child.getTextTrim().equals(text)) {
			child.setText(text);
			return true;
		}
		return false;
	}

	private static boolean updateElementData(Element parent, String xmlName, boolean text) {
		return updateElementData(parent, xmlName, String.valueOf(text));
	}

	/**
	 * Returns the default only when the element is missing; an element that is present but empty
	 * gives "".
	 */
	private static String getElementData(Element parent, String xmlName, String defVal) {
		Element child = parent.getChild(xmlName);
		return child == null ? defVal : child.getTextTrim();
	}

	/**
	 * A missing element gives defVal; present text counts as true only if it equals "true"
	 * ignoring case.
	 */
	private static boolean getElementData(Element parent, String xmlName, boolean defVal) {
		Element child = parent.getChild(xmlName);
		return child == null ? defVal : Boolean.valueOf(child.getTextTrim());
	}

	/**
	 * The result of doWork picks the normal or the problem shutdown status.
	 */
	public static void main(String[] args) {
		if (doWork(args))
			Core.shutdown(Core.SHUTDOWN_NORMAL_NOW);
		else
			Core.shutdown(Core.SHUTDOWN_PROBLEM_NOW);
	}


	/**
	 Parses the command line options and either exports a system to a library or builds a new system from one.
	 */
	public static boolean doWork(String[] args) {
		// Example command line: "-system:Plant -autolib:/libs/plant.autolib -dbtype:Access
		// -makedefault". Without -export the tool builds a new system from the library.
		String EXPORT_OPTION = "-export";
		String SYSTEM_OPTION = "-system:";
		String LIBRARY_OPTION = "-autolib:";
		String DEFAULT_OPTION = "-makedefault";
		String DBPROP_OPTION = "-dbprop:";
		String DBTYPE_OPTION = "-dbtype:";
		String USE_LATEST_OPTION = "-uselatestdrivers";

		boolean hasError = false;

		boolean exportSystem = false;
		String systemName = null;
		File library = null;
		boolean makeDefault = false;
		File dbProp = null;
		String dbType = "Access";
		boolean useLatestOption = false;

		for (String arg : args) {
			if (arg.equals(EXPORT_OPTION))
				exportSystem = true;
			else if (arg.startsWith(SYSTEM_OPTION))
				systemName = arg.substring(SYSTEM_OPTION.length());
			else if (arg.startsWith(LIBRARY_OPTION))
				library = new File(arg.substring(LIBRARY_OPTION.length()));
			else if (arg.equals(DEFAULT_OPTION))
				makeDefault = true;
			else if (arg.startsWith(DBPROP_OPTION))
				dbProp = new File(arg.substring(DBPROP_OPTION.length()));
			else if (arg.startsWith(DBTYPE_OPTION))
				dbType = arg.substring(DBTYPE_OPTION.length());
			else if (arg.equals(USE_LATEST_OPTION))
				useLatestOption = useLatestDrivers = true;
			else {
				// Any unknown option fails the whole run before the required-option checks.
				reportError("Unknown option: " + arg);
				hasError = true;
			}
		}

		if(hasError)
			return false;

		// The system name and library are required in both modes; whether the library and
		// properties files exist is checked only for imports.
		if (systemName == null) {
			reportError(SYSTEM_OPTION + " is a required option.");
			hasError = true;
		}
		if (library == null) {
			reportError(LIBRARY_OPTION + " is a required option.");
			hasError = true;
		}

		if (!exportSystem && library != null && !library.exists()) {
			reportError("Specified library (" + library.getPath() + ") does not exist.");
			hasError = true;
		}

		if (!exportSystem && dbProp != null && !dbProp.exists()) {
			reportError("Specified database properties file (" + dbProp.getPath() + ") does not exist.");
			hasError = true;
		}

		if (hasError)
			return false;

		// gui is null when started through Txt.main.
		if (gui != null)
			gui.setSystemName(systemName);

		// Zip mode is chosen only by a case-sensitive ".autolib" suffix on the file name; any
		// other name is treated as a directory library.
		final AutoBuilder builder = AutoBuilder.createInstance(library.getAbsolutePath(), library.getName().endsWith(".autolib"));
		// Prints one dot per step to the console and forwards each call to the current GUI
		// feedback. doWork swaps currentGuiFeedback for each phase, so this one adapter drives the
		// three progress bars in turn. hasCancelled always returns false, so no step is cancelled
		// here.
		builder.setFeedback(new LongOperationInteractionInterface() {
			public void addSteps(int numberOfSteps) {
				if (currentGuiFeedback != null)
					currentGuiFeedback.addSteps(numberOfSteps);
			}

			public void stepComplete() {
				System.out.print('.');
				System.out.flush();
				if (currentGuiFeedback != null)
					currentGuiFeedback.stepComplete();

			}

			public void endingOperation() {
				if (currentGuiFeedback != null)
					currentGuiFeedback.endingOperation();
			}

			public boolean hasCancelled() {
				if (currentGuiFeedback != null)
					currentGuiFeedback.hasCancelled(); // ignored

				return false;
			}

			public void operationHasBeenCanceled() {
				if (currentGuiFeedback != null)
					currentGuiFeedback.operationHasBeenCanceled();
			}
		});

		try {
			if (exportSystem) {
				try {
					// The source system is opened in tools mode before exporting.
					CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
					builder.exportSystem();
					builder.close();

				}
				catch (Exception e) {
					reportError("Error exporting system", e);
					return false;
				}
			} else {
				try {
					System.out.print("Creating new system");
					System.out.flush();
					if (gui != null)
						currentGuiFeedback = gui.getCreateProgressFeedback();
					// Checked before creating anything, so a database type that needs a connect
					// string fails without leaving a half-made system.
					if (CoreDatabaseServer.isConnectStringRequired(dbType) && dbProp == null) {
						throw new Exception("Database type \"" + dbType + "\" requires a db properties file");
					}
					builder.createNewSystem(systemName, dbType, dbProp != null ? dbProp.getAbsolutePath() : null, makeDefault);
					CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
					System.out.println("Done.");


					// parse library and get paste data
					System.out.print("Reading library data");
					System.out.flush();
					if (gui != null)
						currentGuiFeedback = gui.getReadProgressFeedback();
					// restoreCommonConfiguration overwrites useLatestDrivers, so the command-line
					// flag is applied again right after it.
					restoreCommonConfiguration();
					if (useLatestOption)
						useLatestDrivers = true;
					builder.readPasteData(new MyConflictReporter());
					builder.restoreNetworkConfiguration();
					System.out.println("Done.");

					// import data from library
					System.out.print("Building system from library data");
					System.out.flush();
					if (gui != null)
						currentGuiFeedback = gui.getBuildProgressFeedback();
					// Copies a directory library into the webroot before the paste.
					builder.copyFilesIfNecessary();
					builder.pasteNewSystem(new MyUserSession());
					// Writes the root session to the database after all includes are committed.
					CoreDataSession.getRootSession().commitRootToDB();
					System.out.println("Done.");
					// Closing here commits nothing for a reader; the closeQuiet in the finally
					// block then finds the library null.
					builder.close();
				}
				catch (Exception e) {
					reportError("Error importing system", e);
					return false;
				}
			}
			System.out.println("Completed successfully.");
			// Reached only on success; every error path returns false earlier.
			CoreDatabaseServer.close();
			return true;
		} finally {
			builder.closeQuiet();
		}
	}

	private static void reportError(String msg) {
		reportError(msg, null);
	}

	/**
	 * Always prints to standard output, adds the stack trace when there is one, and also shows a
	 * modal dialog in GUI mode.
	 */
	private static void reportError(String msg, Throwable exception) {
		System.out.println(msg);
		if (exception != null)
			exception.printStackTrace(System.out);
		if (gui != null)
			gui.showErrorDialog(msg, exception);
	}

	/**
	 * Paste session run as the root operator. Each notification is printed with an "Info: " or
	 * "Error: " prefix and added to the GUI issue list.
	 */
	private static class MyUserSession extends UserSession {
		private MyUserSession() {
			super(Operator.getRootOperator(), "core");
		}

		public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message) {
			final String msg = (message.infoOnly ? "Info: " : "Error: ") + message.detailText;
			if (gui != null) {
				gui.addIssue(msg);
			}
			System.out.println(msg);
		}
	}

	/**
	 * Receives conflicts and problems found during the paste; each is printed and added to the GUI
	 * issue list. A null node is shown as "[none]".
	 */
	private static class MyConflictReporter implements ProxyConflict {

		public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {
			final String msg = "Found confict (" + code.toString() + "): " + " Node " + node + " had \"" + oldValue + "\" changed to \"" + newValue + "\"";
			if (gui != null)
				gui.addIssue(msg);
			System.out.println(msg);
		}

		public void problemFound(ProxyConflictConstant code, CoreNode node, String message) {
			final String msg = "Found problem (" + code.toString() + "): " + " Node " + (node == null ? "[none]" : node) + ": " + message;
			if (gui != null)
				gui.addIssue(msg);
			System.out.println(msg);
		}
	}

	/**
	 * Swing front end implementing Core.Gui. Closing the window sets closed, which the progress
	 * feedback reports as cancelled, and shuts down at once with the problem status.
	 */
	public static final class Frame extends JFrame implements Core.Gui {
		private boolean closed = false;
		private JProgressBar createProgressBar;
		private JProgressBar readProgressBar;
		private JProgressBar buildProgressBar;
		private JTextArea issuesTextArea;

		private Frame() {
			super("AutoBuilder");
			// The listener below handles closing instead of Swing.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					closed = true;
					Core.shutdown(Core.SHUTDOWN_PROBLEM_NOW);
				}
			});
			setupUI();
		}

		private void setupUI() {
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			// Each bar starts with a maximum of 0; addSteps in the feedback grows it.
			createProgressBar = new JProgressBar(0, 0);
			createProgressBar.setString("Creating System");
			createProgressBar.setStringPainted(true);

			readProgressBar = new JProgressBar(0, 0);
			readProgressBar.setString("Reading AutoBuilder Data");
			readProgressBar.setStringPainted(true);

			buildProgressBar = new JProgressBar(0, 0);
			buildProgressBar.setString("Building System");
			buildProgressBar.setStringPainted(true);

			JPanel issuesPanel = new JPanel();
			issuesPanel.setLayout(new BoxLayout(issuesPanel, BoxLayout.Y_AXIS));
			issuesPanel.setAlignmentX(0.5f);
			JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
			JLabel issuesLabel = new JLabel("Issues:");
			labelPanel.add(issuesLabel);
			labelPanel.add(Box.createHorizontalGlue());
			issuesTextArea = new JTextArea(10, 10);
			issuesTextArea.setEditable(false);
			JScrollPane issuesSP = new JScrollPane(issuesTextArea,
			                                       ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			issuesPanel.add(labelPanel);
			issuesPanel.add(issuesSP);

			mainPanel.add(createProgressBar);
			mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
			mainPanel.add(readProgressBar);
			mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
			mainPanel.add(buildProgressBar);
			// The 350-pixel-wide rigid area gives the panel its minimum width.
			mainPanel.add(Box.createRigidArea(new Dimension(350, 10)));
			mainPanel.add(issuesPanel);

			setContentPane(mainPanel);
		}

		public OutputStream getOutputStreamTap() {
			return null;
		}

		/**
		 * GUI entry point. The frame is stored in the static gui before Core.start runs, and any
		 * failure shows a "Fatal Error" dialog and shuts down with the problem status.
		 */
		public static void main(String[] args) {
			try {
				AutoBuilder.gui = new Frame();
				AutoBuilder.gui.display();
				Core.start(args, AutoBuilder.gui);
			} catch (Throwable e) {
				System.out.println();
				e.printStackTrace();
				JOptionPane.showMessageDialog(gui, e.getMessage(), "Fatal Error", JOptionPane.ERROR_MESSAGE);
				Core.shutdown(Core.SHUTDOWN_PROBLEM_NOW);
			}
		}

		private void display() {
			setSize(600, 350);
			setLocationRelativeTo(null);
			setVisible(true);
		}

		public void setSystemName(String name) {
			setTitle("AutoBuilder - Creating system " + name);
		}

		public void addIssue(String msg) {
			issuesTextArea.append(msg + "\n");
		}

		public LongOperationInteractionInterface getCreateProgressFeedback() {
			return getProgressFeedback(createProgressBar);
		}

		public LongOperationInteractionInterface getReadProgressFeedback() {
			return getProgressFeedback(readProgressBar);
		}

		public LongOperationInteractionInterface getBuildProgressFeedback() {
			return getProgressFeedback(buildProgressBar);
		}

		/**
		 * Example: addSteps(5) twice gives a maximum of 10, each stepComplete adds 1, and
		 * endingOperation fills the bar. hasCancelled returns true once the window has been
		 * closed.
		 */
		private LongOperationInteractionInterface getProgressFeedback(final JProgressBar progressBar) {
			return new LongOperationInteractionInterface() {
				public void addSteps(int numberOfSteps) {
					progressBar.setMaximum(progressBar.getMaximum() + numberOfSteps);
				}

				public void stepComplete() {
					progressBar.setValue(progressBar.getValue() + 1);
				}

				public void endingOperation() {
					progressBar.setValue(progressBar.getMaximum());
				}

				public boolean hasCancelled() {
					return closed;
				}

				public void operationHasBeenCanceled() {
				}
			};
		}

		/**
		 * The dialog is modal, so this call blocks until OK is pressed.
		 */
		private void showErrorDialog(String msg, Throwable ex) {
			(new ErrorDialog(this, "Error")).showDialog(msg, ex);
		}
	}

	/**
	 * Stays null during an export; during an import doWork sets it to the bar for the current
	 * phase, but only when a GUI exists.
	 */
	private static LongOperationInteractionInterface currentGuiFeedback;
	private static Frame gui;


	/**
	 * Modal error dialog. Its details area starts hidden, and the toggle button grows or shrinks
	 * the window to show the stack trace.
	 */
	private static class ErrorDialog extends JDialog {
		private static final String SHOW_TEXT = "Show Details";
		private static final String HIDE_TEXT = "Hide Details";
		private MultilineLabel msgLabel = new MultilineLabel();
		private JButton detailsButton = new JButton(SHOW_TEXT);
		private JTextArea detailsLabel = new JTextArea();


		ErrorDialog(Frame owner, String title) {
			super(owner, title, true);
			setupUI();
		}

		private void setupUI() {
			JPanel detailsPanel = new JPanel();
			detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.X_AXIS));
			detailsPanel.setAlignmentX(0.0f);

			detailsPanel.add(Box.createRigidArea(new Dimension(0, 10)));
			detailsLabel.setEditable(false);
			detailsPanel.add(new JScrollPane(detailsLabel));
			detailsPanel.setVisible(false);

			detailsButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			detailsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Dimension curSize = getSize();
					int widthAdj = 0;
					// Recomputed on every click from the panel's preferred size, so a shrink
					// undoes the matching grow as long as that size has not changed. widthAdj is
					// 0, so the width stays the same.
					int heightAdj = detailsPanel.getPreferredSize().height + 33; // add fudge factor
					if (detailsButton.getText().equals(SHOW_TEXT)) {
						detailsButton.setText(HIDE_TEXT);
						detailsPanel.setVisible(true);
						setSize(curSize.width + widthAdj, curSize.height + heightAdj);
					} else {
						detailsButton.setText(SHOW_TEXT);
						detailsPanel.setVisible(false);
						setSize(curSize.width - widthAdj, curSize.height - heightAdj);
					}
					validate();
				}
			});

			JPanel detailsButtonPanel = new JPanel();
			detailsButtonPanel.setLayout(new BoxLayout(detailsButtonPanel, BoxLayout.X_AXIS));
			detailsButtonPanel.setAlignmentX(0.0f);
			detailsButtonPanel.add(Box.createHorizontalGlue());
			detailsButtonPanel.add(detailsButton);

			JButton okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			JPanel okButtonPanel = new JPanel();
			okButtonPanel.setLayout(new BoxLayout(okButtonPanel, BoxLayout.X_AXIS));
			okButtonPanel.setAlignmentX(0.0f);
			okButtonPanel.add(Box.createHorizontalGlue());
			okButtonPanel.add(okButton);
			okButtonPanel.add(Box.createHorizontalGlue());

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
			buttonPanel.setAlignmentX(0.0f);
			buttonPanel.add(okButtonPanel);
			buttonPanel.add(detailsButtonPanel);

			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

			mainPanel.add(msgLabel);
			mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
			mainPanel.add(Box.createVerticalGlue());
			mainPanel.add(buttonPanel);
			mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
			mainPanel.add(detailsPanel);

			setContentPane(mainPanel);
		}

		/**
		 * With no throwable the details button is hidden; otherwise the stack trace text fills the
		 * details area. The size is reset to 500 by 250 on each call, and setVisible blocks until
		 * the dialog closes.
		 */
		private void showDialog(String msg, Throwable e) {
			msgLabel.setText(msg);
			if (e == null) {
				detailsButton.setVisible(false);
			} else {
				detailsButton.setVisible(true);
				detailsLabel.setText(CJIO.traceToString(e));
			}
			setSize(500, 250);
			setLocationRelativeTo(getOwner());
			setVisible(true);
		}
	}


	// text-mode entry point: starts the core without a GUI
	public static class Txt {
		/**
		 * Text-mode entry point: passes a null GUI to Core.start and shuts down with the problem
		 * status on any failure.
		 */
		public static void main(String[] args) {
			try {
				Core.start(args, null);
			} catch (Throwable e) {
				System.out.println();
				e.printStackTrace();
				Core.shutdown(Core.SHUTDOWN_PROBLEM_NOW);
			}
		}
	}
}
