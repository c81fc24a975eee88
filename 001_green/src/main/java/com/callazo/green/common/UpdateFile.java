package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An <code>UpdateFile</code> represents a Greenstone update file.  The
 * files are logically zip files with a specific internal structure and
 * a particular extension.
 */
@SuppressWarnings("unchecked")
public final class UpdateFile extends ZippedFile {
	/** Enumeration of the products supported by the UpdateFile class. */
	public enum ProductId {WEBSERVER, HTTPPROXY, ALARMPOPUP, IMAGELIBRARY}

	private Date createdDate;
	private ProductId productId;
	private String description;
	private List<String> buildsSupported;
	private boolean requiresRestart;
	private String notes;
	private List<String> obsoleteUpdates;
	private List<String> executes;
	private String updateFileName;

	/**
	 * Construct a new <code>UpdateFile</code>.
	 * @param pathname The path of and filename of the update to access.
	 * @throws java.io.IOException If an i/o problem occurs while reading the manifest file.
	 * @throws org.jdom.JDOMException If there is a problem parsing the manifest file.
	 */
	public UpdateFile(String pathname) throws IOException, JDOMException {
		super(pathname);

		setPreserveTime(false);

		// check to see if this is a newly created file
		if (exists() && length() != 0) {
			try {			// see if we can read the manifest
				readManifest();
			}
			catch (IOException e) {
				// Close before rethrowing so a failed construction does not keep the zip open.
				close();
				throw e;
			}
			catch (JDOMException e) {
				close();
				throw e;
			}
		}
	}

	private void readManifest() throws IOException, JDOMException {
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		// never resolve external entities from the manifest
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream manifestIS = null;
		Document doc;
		try {
			manifestIS = getInputStream("manifest.xml");
			doc = builder.build(manifestIS);
		}
		finally {
			if (manifestIS != null)
				try {
					manifestIS.close();
				}
				catch (IOException ignore) {}
		}

		Element rootElem = doc.getRootElement();
		if (!rootElem.getName().equals("UPDATE-INFO"))
			throw new JDOMException("Invalid manifest file.  Root tag was " + rootElem.getName() + " expected UPDATE-INFO.");

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		String date = rootElem.getChildTextTrim("CREATED-DATE");
		try {
			createdDate = sdf.parse(date);
		}
		catch (Exception e) { createdDate = new Date(0); }		// if there is a problem, set date to 1970

		String productStr = rootElem.getChildTextTrim("PRODUCT-ID");
		// A missing product id means WEBSERVER. A present one is matched without case, and an
		// unknown one rejects the manifest.
		if (productStr == null)
			productId = ProductId.WEBSERVER;
		else
			try {
				productStr = productStr.toUpperCase();
				productId = Enum.valueOf(ProductId.class, productStr);
			}
			catch (IllegalArgumentException e) {
				throw new JDOMException("Invalid manifest file.  Product id \"" + productStr +
						"\" is unknown.");
			}

		description = rootElem.getChildTextTrim("DESCRIPTION");
		if (description == null)
			description = "Description missing";


		updateFileName = rootElem.getChildTextTrim("FILE-NAME");
		if (updateFileName == null) {
			updateFileName = "Update file name missing";
		}

		List buildElems = rootElem.getChildren("BUILD-SUPPORTED");

		// Image libraries may list no builds, and isBuildSupported accepts any build for them.
		if (productId != ProductId.IMAGELIBRARY && buildElems.isEmpty())
			throw new JDOMException("Invalid manifest file.  No supported builds are listed.");
		buildsSupported = new ArrayList<String>(buildElems.size());
		Iterator buildIt = buildElems.iterator();
		while (buildIt.hasNext()) {
			Element buildElem = (Element)buildIt.next();
			buildsSupported.add(buildElem.getText());
		}

		String restart = rootElem.getChildTextTrim("REQUIRES-RESTART");
		// Only "true", in any case, gives true. A missing or other value gives false.
		requiresRestart = Boolean.valueOf(restart);

		notes = rootElem.getChildTextTrim("NOTES");
		if (notes == null)
			notes = "Update notes missing.";

		List obsoleteElems = rootElem.getChildren("OBSOLETES-UPDATE");
		obsoleteUpdates = new ArrayList<String>(obsoleteElems.size());
		Iterator obsoleteIt = obsoleteElems.iterator();
		while (obsoleteIt.hasNext()) {
			Element obsoleteElem = (Element)obsoleteIt.next();
			obsoleteUpdates.add(obsoleteElem.getText());
		}

		List executeElems = rootElem.getChildren("EXECUTE");
		executes = new ArrayList<String>(executeElems.size());
		Iterator executeIt = executeElems.iterator();
		while (executeIt.hasNext()) {
			Element executeElem = (Element)executeIt.next();
			executes.add(executeElem.getTextTrim());
		}
	}

	/**
	 * Commit changes to this <code>UpdateFile</code>.
	 * @throws java.io.IOException For problems such as insufficient disk space.
	 */
	@Override
	public void commit() throws IOException {
		// The manifest is added before the superclass commit so it is part of what gets written.
		writeManifest();
		super.commit();
	}

	private void writeManifest() throws IOException {
		Element rootElem = new Element("UPDATE-INFO");

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		JDomHelper.addChildWithText(rootElem, "CREATED-DATE", sdf.format(createdDate));

		// Written as WEBSERVER when unset, matching the default readManifest applies.
		ProductId useId = productId;
		if (useId == null)
			useId = ProductId.WEBSERVER;
		JDomHelper.addChildWithText(rootElem, "PRODUCT-ID", useId.toString());
		if (description != null && description.length() > 0)
			JDomHelper.addChildWithText(rootElem, "DESCRIPTION", description);

		// Builds and restart flag are written only for non-image products, and FILE-NAME only for
		// image libraries.
		if (ProductId.IMAGELIBRARY != productId) {
			for (String build : buildsSupported)
				JDomHelper.addChildWithText(rootElem, "BUILD-SUPPORTED", build);
			JDomHelper.addChildWithText(rootElem, "REQUIRES-RESTART", Boolean.toString(requiresRestart));
		}else{
			JDomHelper.addChildWithText(rootElem, "FILE-NAME", updateFileName);
		}
		if (notes != null && notes.length() > 0)
			JDomHelper.addChildWithText(rootElem, "NOTES", notes);

		for (String obsolete : obsoleteUpdates)
			JDomHelper.addChildWithText(rootElem, "OBSOLETES-UPDATE", obsolete);

		if (executes != null) {
			for (String executeStr : executes)
				JDomHelper.addChildWithText(rootElem, "EXECUTE", executeStr);
		}

		Document doc = new Document(rootElem);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		String docStr = outputter.outputString(doc);

		// Remove first so the archive holds a single manifest entry.
		removeEntry("manifest.xml");
		addEntry("manifest.xml", new StringReader(docStr), "UTF-8");
	}

	/** Get the created date. */
	public Date getCreatedDate() {
		return createdDate;
	}

	/** Set the created date. */
	public void setCreatedDate(Date date) {
		createdDate = date;
	}
	
	/** Return the product id.  See <code>ProductId</code> for possible values. */
	public ProductId getProductId() {
		return productId;
	}

	/** Set the product id.  See <code>ProductId</code> for possible values. */
	public void setProductId(ProductId id) {
		productId = id;
	}

	/** Return the description of the update. */
	public String getDescription() {
		return description;
	}
	/** Get the update file name */
	public String getUpdateFileName(){
		return updateFileName;
	}
	/** Set the update filename */
	public void setUpdateFileName(String name){
		updateFileName = name;
	}
	/** Set the description of the update. */
	public void setDescription(String desc) {
		description = desc;
	}

	/** Return an list of String builds supported by this update. */
	public List<String> getBuildsSupported() {
		return buildsSupported;
	}

	/** Set the list of builds supported. */
	public void setBuildsSupported(List<String> builds) {
		buildsSupported = builds;
	}

	/** Returns true if a carrier restart will be necessary along with the update. */
	public boolean isRestartRequired() {
		return requiresRestart;
	}

	/** Set the carrier restart requried flag. */
	public void setRestartRequired(boolean b) {
		requiresRestart = b;
	}

	/** Returns update notes. */
	public String getUpdateNotes() {
		return notes;
	}

	/** Set update notes. */
	public void setUpdateNotes(String n) {
		notes = n;
	}

	/** Return a list of updates (by description) that are obsoleted by this update. */
	public List<String> getObsoleteUpdates() {
		return obsoleteUpdates;
	}

	/** Set the list of obsolete updates. */
	public void setObsoleteUpdates(List<String> updates) {
		obsoleteUpdates = updates;
	}

	/** Return a list of classes and methods to execute after the update is applied. */
	public List<String> getExecutes() {
		return executes;
	}

	/** Set the list of classes and methods to execute after an update is applied. */
	public void setExecutes(List<String> execs) {
		executes = execs;
	}

	/**
	 * Return true if the supplied <code>build</code> is supported by this update.
	 * @param build The build that we want to test for support.
	 * @return True if the build is in the list of supported builds.
	 */
	public boolean isBuildSupported(String build) {
		if (ProductId.IMAGELIBRARY.equals(productId))
			return true;
		// A trailing "*" makes a prefix match, so "5.2*" accepts "5.2.1" and also "5.20". Other
		// entries need an exact match. Builds are stored untrimmed by readManifest.
		for (String supportedBuild : buildsSupported) {
			if (supportedBuild.endsWith("*")) {	// it has a wildcard
				if (build.startsWith(supportedBuild.substring(0, supportedBuild.length() - 1)))
					return true;
			} else if (build.equals(supportedBuild))
				return true;
		}
		return false;
	}

	/** Has this update been applied to the system? */
	public boolean hasBeenApplied() {
		// Matches on description without case. A read failure is treated as not applied.
		if (haveUpdatesBeenApplied()) {
			try {
				Iterator infoIt = readUpdateInfo().iterator();
				while (infoIt.hasNext()) {
					AppliedUpdateInfo info = (AppliedUpdateInfo) infoIt.next();
					if (description != null &&
							description.length() > 0 && description.equalsIgnoreCase(info.description))
						return true;
				}
			}
			catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Apply this update to the local Greenstone install.
	 */
	public void apply(File dir, String vendorKey) throws IOException {
		vendorKey = vendorKey.toLowerCase();
		for (ZipEntry entry : getUpdateEntries()) {
			String entryName = entry.getName();
			// Vendor-tagged entries are kept only for the matching key, compared without case.
			// With vendorKey "ab", "_OEM_AB_bin/x" is kept and "_OEM_CD_bin/x" is skipped.
			if (entryName.toLowerCase().startsWith("_oem_") &&
								!entryName.toLowerCase().startsWith("_oem_" + vendorKey))
				continue;		// skip this one!
			// Entry names may use backslashes. Elsewhere they become the local separator before
			// the path is built.
			if (File.separatorChar != '\\') // we're not on windows
				entryName = entryName.replace('\\', File.separatorChar); // replace all backslashes with the local separator
			if (entryName.toLowerCase().startsWith("_oem_"))
				entryName = entryName.replaceFirst("(?i)_oem_.._", ""); // strip off the _OEM_XX_ tag
			File destFile = new File(dir + File.separator + entryName);	// this is the file we will write
			// Rejects entries whose path leaves dir, such as "..\..\x" once separators are
			// converted. The IOException aborts the rest of apply, but entries already extracted
			// stay on disk.
			if (!isWithinDir(dir, destFile))
				throw new IOException("Update entry \"" + entry.getName() + "\" resolves outside of " + dir.getPath());
			extractEntry(destFile, entry);

		}

		// maintain updates file
		maintainUpdateInfo(dir);
		processExecutes();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so "/opt/app2" is
	 * not taken as inside "/opt/app".
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath))
			return true;
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return filePath.startsWith(basePath);
	}

	/** Execute methods named by string and naming scheme com.xxxx.class.method */
	private void processExecutes() {
		for (String executeString : executes) {
			try {
				// "com.x.Foo.bar" gives class com.x.Foo and method bar. The method must be public
				// and take no arguments, and the null target means it must be static. Any failure,
				// including a string without a dot, is logged and the next entry still runs.
				int lastDot = executeString.lastIndexOf('.');
				String className = executeString.substring(0, lastDot);
				String methodName = executeString.substring(lastDot + 1);

				Class clazz = Class.forName(className);
				Method method = clazz.getMethod(methodName);
				method.invoke(null);		// assumes method is static

			}
			catch (Exception e) {
				CJProduct.logFault("Error executing " + executeString, e);
			}
		}
	}

	// put description of this update in the list of applied updates
	private void maintainUpdateInfo(File dir) throws IOException {
		File updateInfoFile = new File(dir, "updates.info");
		Document updateInfoDoc = null;
		if (updateInfoFile.exists()) {            // read existing updates file
			InputStream is = FileHelper.getStreamFromFile(updateInfoFile);
			try {
				updateInfoDoc = XMLHelper.JDOMParse(is);
			}
			catch (JDOMException e) {
				CJProduct.logFault("Error reading " + updateInfoFile.getPath() + ".  " +
									"Overwriting it with new data.", e);
			}
			finally {
				FileHelper.closeQuiet(is);
			}
		}
		// An unreadable file or one stamped with another server revision is replaced by an empty
		// document for the current revision. Earlier history is dropped.
		if (updateInfoDoc == null || !isValid(updateInfoDoc)) {           // create a new updates file
			Element root = new Element("update-info");
			root = root.setAttribute("server-revision", String.valueOf(CJProduct.getServerRevision()));
			updateInfoDoc = new Document(root);
		}

		List updateElems = updateInfoDoc.getRootElement().getChildren("update");

		// purge the obsoletes from current list
		for (String updateDesc : obsoleteUpdates) {
			Iterator elemIter = updateElems.iterator();		// use an Iterator for the element removal
			while (elemIter.hasNext()) {
				Element updateElem = (Element) elemIter.next();
				if (updateElem.getChildText("description").equals(updateDesc))
					elemIter.remove();
			}
		}

		DateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

		// add this update to the list
		Element updateElem = null;
		// Image libraries are recorded under "image" so readImageInfo lists them apart from
		// readUpdateInfo.
		if(ProductId.IMAGELIBRARY.equals(productId)) {
			updateElem = JDomHelper.addChild(updateInfoDoc.getRootElement(), "image");
		} else	{
			updateElem = JDomHelper.addChild(updateInfoDoc.getRootElement(), "update");
		}
		JDomHelper.addChildWithText(updateElem, "date-applied", timestampFormat.format(new Date()));
		JDomHelper.addChildWithText(updateElem, "date-created", dateFormat.format(createdDate));
		JDomHelper.addChildWithText(updateElem, "product-id", productId.toString());
		JDomHelper.addChildWithText(updateElem, "description", description);

		// The placeholder set by readManifest for a missing FILE-NAME is not copied into the
		// history.
		if(!updateFileName.equalsIgnoreCase("Update file name missing")) {
			JDomHelper.addChildWithText(updateElem, "update-file-name", updateFileName);
		}

		JDomHelper.addChildWithText(updateElem, "notes", notes);
		for (String obsoleteId : obsoleteUpdates)
			JDomHelper.addChildWithText(updateElem, "obsoletes-update", obsoleteId);

		// write out the file
		Format fmt = Format.getCompactFormat();
		fmt.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
		XMLOutputter outputter = new XMLOutputter(fmt);
		OutputStream os = null;
		Writer writer = null;
		try {
			os = new FileOutputStream(updateInfoFile);
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			outputter.output(updateInfoDoc, writer);
		}
		finally {
			if (writer != null)
				writer.close();
			if (os != null)
				os.close();
		}
	}
	
	/** Has this system had some updates applied?  If we have not updated this system before
	 * then the concept of validity does not yet exist.
	 * @see #isValid
	 */
	public static boolean haveUpdatesBeenApplied() {
		File updateInfoFile = new File(CJProduct.baseDir, "updates.info");
		return updateInfoFile.exists();
	}

	/**
	 * Is the contents of this updates.info file still good?  It will not be good if the
	 * base Greenstone install has changed underneath us.
	 * @param updateInfoDoc The JDOM document for the .info file.
	 * @return True if this is a good update info document.
	 */
	public static boolean isValid(Document updateInfoDoc) {
		Element root = updateInfoDoc.getRootElement();
		// A missing server-revision attribute never matches, so such a file counts as invalid.
		return String.valueOf(CJProduct.getServerRevision()).
				equals(root.getAttributeValue("server-revision"));
	}

	/**
	 * Read the update info file and return a list of the updates applied.
	 * @return A List of AppliedUpdateInfo, one per update.
	 * @throws Exception If there is a problem reading the update file.
	 */
	public static List<AppliedUpdateInfo> readUpdateInfo() throws Exception {
		File updateInfoFile = new File(CJProduct.baseDir, "updates.info");
		List<AppliedUpdateInfo> results = new ArrayList<AppliedUpdateInfo>();
		InputStream is = null;
		try {
			is = FileHelper.getStreamFromFile(updateInfoFile);
			Document doc = XMLHelper.JDOMParse(is);
			Element rootElem = doc.getRootElement();

			// A revision mismatch yields an empty list rather than an exception.
			if (isValid(doc)) {
				List updateElems = rootElem.getChildren("update");
				Iterator it = updateElems.iterator();
				while (it.hasNext()) {
					Element updateElem = (Element)it.next();
					AppliedUpdateInfo info = new AppliedUpdateInfo();
					String productStr = updateElem.getChildText("product-id");
					if (productStr == null)
						info.productId = ProductId.WEBSERVER;
					else
						try {
							info.productId = Enum.valueOf(ProductId.class, productStr);
						}
						catch (IllegalArgumentException e) {
							// An unknown product id leaves the entry in the list with a null
							// productId.
							info.productId = null;		// would prefer to throw an exception!
						}
					info.description = updateElem.getChildText("description");
					info.appliedDate = updateElem.getChildText("date-applied");
					info.createdDate = updateElem.getChildText("date-created");
					info.updateNotes = new ArrayList<String>();
					String note = updateElem.getChildText("notes");
					// A missing notes element makes StringReader fail, and the whole read is
					// logged and rethrown.
					BufferedReader reader = new BufferedReader(new StringReader(note));
					String line;
					while ((line = reader.readLine()) != null)
						info.updateNotes.add(line);
					results.add(info);
				}
			}
		}
		catch (Exception e) {
			CJProduct.logFault("Error reading update information.", e);
			throw e;
		}
		finally {
			FileHelper.closeQuiet(is);
		}
		return results;
	}

		/**
	 * Read the update info file and return a list of the images applied.
	 * @return A List of AppliedUpdateInfo, one per update.
	 * @throws Exception If there is a problem reading the update file.
	 */
	public static List<AppliedUpdateInfo> readImageInfo() throws Exception {
		File imageInfoFile = new File(CJProduct.baseDir, "updates.info");
		List<AppliedUpdateInfo> results = new ArrayList<AppliedUpdateInfo>();
		InputStream is = null;
		try {
			is = FileHelper.getStreamFromFile(imageInfoFile);
			Document doc = XMLHelper.JDOMParse(is);
			Element rootElem = doc.getRootElement();

			if (isValid(doc)) {
				List updateElems = rootElem.getChildren("image");
				Iterator it = updateElems.iterator();
				while (it.hasNext()) {
					Element updateElem = (Element)it.next();
					AppliedUpdateInfo info = new AppliedUpdateInfo();
					String productStr = updateElem.getChildText("product-id");
					if (productStr == null)
						info.productId = ProductId.WEBSERVER;
					else
						try {
							info.productId = Enum.valueOf(ProductId.class, productStr);
						}
						catch (IllegalArgumentException e) {
							info.productId = null;		// would prefer to throw an exception!
						}
					info.description = updateElem.getChildText("description");
					info.appliedDate = updateElem.getChildText("date-applied");
					info.createdDate = updateElem.getChildText("date-created");
					info.updateNotes = new ArrayList<String>();
					if (updateElem.getChildText("update-file-name") != null) {
						info.updateFileName = updateElem.getChildText("update-file-name");
					}
					String note = updateElem.getChildText("notes");
					BufferedReader reader = new BufferedReader(new StringReader(note));
					String line;
					while ((line = reader.readLine()) != null)
						info.updateNotes.add(line);
					results.add(info);
				}
			}
		}
		catch (Exception e) {
			CJProduct.logFault("Error reading image update information.", e);
			throw e;
		}
		finally {
			FileHelper.closeQuiet(is);
		}
		return results;
	}

	public List<ZipEntry> getUpdateEntries() {
		// A copy without the manifest, so apply never extracts it. The returned view cannot be
		// modified.
		List<ZipEntry> updateEntries = new ArrayList<ZipEntry>(getEntries());
		Iterator<ZipEntry> it = updateEntries.iterator();
		while (it.hasNext()) {
			ZipEntry zipEntry = it.next();
			if (zipEntry.getName().equals("manifest.xml")) {
				it.remove();
				break;
			}
		}
		return Collections.unmodifiableList(updateEntries);
	}

	/**
	 * This class is used to return the contents of a single entry in an updates info file.
	 */
	public static class AppliedUpdateInfo extends com.callazo.green.common.AppliedUpdateInfo {
		public ProductId productId;
		public String updateFileName;
	}
}
