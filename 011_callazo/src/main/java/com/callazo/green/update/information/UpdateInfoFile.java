/*
 * Keeps an in-memory JDOM copy of the applied-updates record file in the bin directory, shared
 * through one static instance. initialize loads it lazily. A file that fails to parse, or whose
 * server-revision attribute differs from the running server's revision, is replaced on disk by an
 * empty root carrying the current revision. Read paths call initialize first.
 * getUpdateInfoCollection turns each kind of child element into typed entries. Writes go through
 * maintainUpdateInfo: it reloads from disk, lets the manifest edit the document through the apply*
 * methods, then rewrites the whole file. Those apply* methods use doc directly and need it already
 * loaded.
 */
package com.callazo.green.update.information;

import com.callazo.green.common.AppliedUpdateInfo;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.DescriptionBasedUpdateInfoImpl;
import com.callazo.green.update.entries.LangPackUpdateInfoImpl;
import com.callazo.green.update.entries.UpdateInfoAbstract;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.entries.UpdateInfoCollectionImpl;
import com.callazo.green.update.entries.VersionBasedUpdateInfoImpl;
import com.callazo.green.update.manifest.DescriptionBasedManifest;
import com.callazo.green.update.manifest.DriversManifest;
import com.callazo.green.update.manifest.HelpManifest;
import com.callazo.green.update.manifest.ImageLibraryManifest;
import com.callazo.green.update.manifest.LangPackManifest;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.PatchManifest;
import com.callazo.green.update.manifest.ServicePackManifest;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for working with the XML file
 * that contains information about the updates that have been applied to
 * the system.
 * <p/>
 * This has been designed to work with either
 * an existing updates.info file in the old format or no existing updates.info
 * file.  It will overwrite an updates.info that does not use the current
 * version's tags and it will also overwrite an updates.info if the server
 * revision number has changed. Otherwise, it maintains the contents of
 * the file, updating it as new updates are applied.
 *
 */
public class UpdateInfoFile {
	/**
	 * Uses a 12-hour clock with an AM/PM marker and minute precision. It is used both to write and
	 * to parse date-applied entries.
	 */
	public static final DateFormat APPLIED_DATE_FORMAT =
														new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	private static final DateFormat CREATED_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	private static final String UPDATES_INFO_NAME = "updates.info";

	protected static final String DATE_APPLIED_TAG = "date-applied";
	protected static final String DATE_CREATED_TAG = "date-created";
	protected static final String NOTES_TAG = "notes";
	protected static final String UPDATE_FILENAME_TAG = "update-file-name";

	protected static final String ROOT_TAG = "update-info";
	protected static final String SERVER_VERSION_TAG = "server-revision";

	protected static final String LANG_PACK_UPDATE_TAG = "lang-pack-update";
	protected static final String LAST_LANG_PACK_VERSION_APPLIED_TAG = "last-lang-pack-version-applied";
	protected static final String LAST_LANG_PACK_LANGUAGE_ATR = "lang-pack-update-language";

	protected static final String IMAGE_LIBRARY_UPDATE_TAG = "image-library-update";
	protected static final String LAST_IMAGE_LIBRARY_VERSION_APPLIED_TAG = "last-image-library-version-applied";

	protected static final String HELP_UPDATE_TAG = "help-update";
	protected static final String LAST_HELP_VERSION_APPLIED_TAG = "last-help-version-applied";

	protected static final String DRIVERS_UPDATE_TAG = "drivers-update";

	protected static final String PATCH_UPDATE_TAG = "update";
	protected static final String DESCRIPTION_TAG = "description";
	public static final String DEFAULT_KEY = "default";

	/**
	 * Resolved once, when the singleton is constructed.
	 */
	File updateInfoFile = new File(CJProduct.getBinDir(), UPDATES_INFO_NAME);
	/**
	 * Set to false once a valid document is held. reInitialize sets it back to true to force a
	 * reload from disk.
	 */
	private boolean uninitialized = true;
	private Document doc;
	private UpdateInfoCollectionImpl updateInfoCollection;

	private static UpdateInfoFile INSTANCE = new UpdateInfoFile();

	public static UpdateInfoFile getInstance() {
		return INSTANCE;
	}

	private UpdateInfoFile() {
	}

	private void reInitialize() throws IOException {
		uninitialized = true;
		initialize();
	}

	/**
	 * A JDOMException is logged and leads to a fresh document. An IOException while reading is
	 * passed to the caller. If the file is missing but a valid document is still held in memory,
	 * that document is kept and the flag stays true, so the next call checks the disk again.
	 */
	private void initialize() throws IOException {
		if(uninitialized) {
				if(updateInfoFile.exists()) {
					InputStream is = null;
					try {
						is = FileHelper.getStreamFromFile(updateInfoFile);
						doc = XMLHelper.JDOMParse(is);
						uninitialized = false;
					}
					catch (JDOMException e) {
						doc = null;
						CJProduct.logFault("Error reading " + updateInfoFile.getPath() +
																					".  Overwriting it with new data." , e);
					}
					finally {
						FileHelper.closeQuiet(is);
					}
				}

			// A revision mismatch replaces the entire file, dropping all earlier entries.
			if((doc == null) || !isValid(doc)) {
				doc = createEmptyInfoDoc();
				writeInfoFile(doc);
				uninitialized = false;
			}
		}
	}

	private Document createEmptyInfoDoc() {
		Element root = new Element(ROOT_TAG);
		root = root.setAttribute(SERVER_VERSION_TAG, String.valueOf(CJProduct.getServerRevision()));
		return new Document(root);
	}

	/**
	 * The file is overwritten whole, as compact UTF-8, with whitespace-only text trimmed.
	 */
	private void writeInfoFile(Document updateInfoDoc) throws IOException {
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
			// Closing the writer flushes the buffer and closes the stream beneath it. The later
			// os.close() covers a failure while the writer was being built.
			if (writer != null){
				writer.close();
			}
			if (os != null){
				os.close();
			}
		}
	}

	/**
	 * Builds a fresh collection on every call from the held document, without rereading the disk
	 * once it is loaded. A parse error such as a missing version number ends processing at that
	 * element, keeping the entries already added.
	 */
	private void initializeUpdateInfoCollection() {

		updateInfoCollection = new UpdateInfoCollectionImpl();

		try {
			initialize();
			Element rootElem = doc.getRootElement();
			if (isValid(doc)){
				List<Element> updateElems = rootElem.getChildren(LANG_PACK_UPDATE_TAG);
				processLangPackUpdateInfo(updateElems);

				updateElems = rootElem.getChildren(IMAGE_LIBRARY_UPDATE_TAG);
				processImageUpdateInfo(updateElems);

				updateElems = rootElem.getChildren(HELP_UPDATE_TAG);
				processHelpUpdateInfo(updateElems);

				updateElems = rootElem.getChildren(DRIVERS_UPDATE_TAG);
				processDriversUpdateInfo(updateElems);

				updateElems = rootElem.getChildren(PATCH_UPDATE_TAG);
				// The same "update" elements are processed twice, so each one appears under both
				// the Patch and the ServicePack types.
				processPatchUpdateInfo(updateElems);
				processServicePackUpdateInfo(updateElems);
			}
		}
		catch (Exception e) {
			//If we have a poorly formed xml document, we return what was collected so far.
		}
	}

	/**
	 * An element may hold several date-applied children. Only the latest parsable one is kept.
	 */
	private void processUpdateInfo(Element element, UpdateInfoAbstract updateInfo){

		updateInfo.setDateApplied(latestDate(element.getChildren(DATE_APPLIED_TAG)));
		updateInfo.setCreatedDate(element.getChildText(DATE_CREATED_TAG));
		updateInfo.setFileName(element.getChildText(UPDATE_FILENAME_TAG));
		updateInfo.setNotes(element.getChildText(NOTES_TAG));
	}

	/**
	 * Starts from the epoch and keeps a date only when it is strictly later, so of two equal times
	 * the first wins. Unparsable entries are logged and skipped. If none parse, the result is an
	 * empty string.
	 */
	private String latestDate(List<Element> elements){
		Date appliedDate = new Date(0);
		String appliedDateString = "";
		for (Element element : elements){
			try {
				String currentAppliedDate = element.getText();
				Date date = APPLIED_DATE_FORMAT.parse(currentAppliedDate);
				if (date.after(appliedDate)){
					appliedDate = date;
					appliedDateString = currentAppliedDate;
				}
			}
			catch (Exception e) {
				CJProduct.logFault("Error reading applied date.", e);
			}
		}
		return appliedDateString;
	}

	/**
	 * The stored version is read as epoch milliseconds. The version string is that instant
	 * formatted as month/day/year in the default time zone.
	 */
	private void processVersionBasedUpdateInfo(Element element, VersionBasedUpdateInfoImpl versionBasedUpdateInfo, long version){
		Date versionDate = new Date(version);
		versionBasedUpdateInfo.setVersionLong(version);
		versionBasedUpdateInfo.setVersionString(CREATED_DATE_FORMAT.format(versionDate));
		processUpdateInfo(element, versionBasedUpdateInfo);
	}

	private void processLangPackUpdateInfo(List<Element> updateElems){
		for (Element element : updateElems){
			// Long.parseLong throws when the version child is missing. That ends the whole
			// collection build through the catch in initializeUpdateInfoCollection.
			long version = Long.parseLong(element.getChildText(LAST_LANG_PACK_VERSION_APPLIED_TAG));
			LangPackUpdateInfoImpl langPackUpdateInfo = new LangPackUpdateInfoImpl();
			processVersionBasedUpdateInfo(element, langPackUpdateInfo, version);
			langPackUpdateInfo.setLanguage(element.getAttributeValue(LAST_LANG_PACK_LANGUAGE_ATR));
			updateInfoCollection.addUpdateInfoOfType(UpdateType.LangPack, langPackUpdateInfo);
		}
	}

	private void processHelpUpdateInfo(List<Element> updateElems){
		processVersionBasedUpdateInfo(updateElems, LAST_HELP_VERSION_APPLIED_TAG, UpdateType.Help);
	}

	private void processImageUpdateInfo(List<Element> updateElems){
		processVersionBasedUpdateInfo(updateElems, LAST_IMAGE_LIBRARY_VERSION_APPLIED_TAG, UpdateType.Image);
	}
	/**
	 * Handles element kinds whose only extra data is a version number in the given child tag.
	 */
	private void processVersionBasedUpdateInfo(List<Element> updateElems, String tag, UpdateType type){
		for (Element element : updateElems){
			long version = Long.parseLong(element.getChildText(tag));
			VersionBasedUpdateInfoImpl versionBasedUpdateInfo = new VersionBasedUpdateInfoImpl();
			processVersionBasedUpdateInfo(element, versionBasedUpdateInfo, version);
			updateInfoCollection.addUpdateInfoOfType(type, versionBasedUpdateInfo);
		}
	}

	/**
	 * Handles element kinds identified by their description text rather than by a version.
	 */
	private void processDescriptionBasedUpdateInfo(List<Element> updateElems, String tag, UpdateType type){
		for (Element element : updateElems){
			DescriptionBasedUpdateInfoImpl descriptionBasedUpdateInfo = new DescriptionBasedUpdateInfoImpl();
			processUpdateInfo(element, descriptionBasedUpdateInfo);
			descriptionBasedUpdateInfo.setDescription(element.getChildText(tag));
			updateInfoCollection.addUpdateInfoOfType(type, descriptionBasedUpdateInfo);
		}
	}
	private void processDriversUpdateInfo(List<Element> updateElems){
		processDescriptionBasedUpdateInfo(updateElems, DESCRIPTION_TAG, UpdateType.Drivers);
	}
	private void processPatchUpdateInfo(List<Element> updateElems){
		processDescriptionBasedUpdateInfo(updateElems, DESCRIPTION_TAG, UpdateType.Patch);
	}
	private void processServicePackUpdateInfo(List<Element> updateElems){
		processDescriptionBasedUpdateInfo(updateElems, DESCRIPTION_TAG, UpdateType.ServicePack);
	}

	/**
	 * Always rebuilds, so the returned collection reflects the in-memory document at the time of
	 * the call.
	 */
	public UpdateInfoCollection getUpdateInfoCollection(){
		initializeUpdateInfoCollection();
		return updateInfoCollection;
	}

	/**
	 * Reads only the patch-style "update" elements and splits their notes into separate lines. Any
	 * exception is logged and then rethrown.
	 */
	@Deprecated
	@NotNull
	public List<AppliedUpdateInfo> readUpdateInfo() throws Exception {
		List<AppliedUpdateInfo> results = new ArrayList<AppliedUpdateInfo>();
		try {
			initialize();
			Element rootElem = doc.getRootElement();
			if (isValid(doc)){
				List<Element> updateElems = rootElem.getChildren(PATCH_UPDATE_TAG);
				for (Element updateElem : updateElems) {
					AppliedUpdateInfo info = new AppliedUpdateInfo();
					info.description = updateElem.getChildText(DESCRIPTION_TAG);
					info.appliedDate = updateElem.getChildText(DATE_APPLIED_TAG);
					info.createdDate = updateElem.getChildText(DATE_CREATED_TAG);
					info.updateNotes = new ArrayList<String>();
					String note = updateElem.getChildText(NOTES_TAG);
					BufferedReader reader = new BufferedReader(new StringReader(note));
					String line;
					while ((line = reader.readLine()) != null) {
						info.updateNotes.add(line);
					}
					results.add(info);
				}
			}
		}
		catch (Exception e) {
			CJProduct.logFault("Error reading update information.", e);
			throw e;
		}
		return results;
	}

	/**
	 * A root without the revision attribute compares against null and so is invalid.
	 */
	private boolean isValid(Document updateInfoDoc) {

		Element root = updateInfoDoc.getRootElement();
		return String.valueOf(CJProduct.getServerRevision()).equals(root.getAttributeValue(SERVER_VERSION_TAG));
	}

	public boolean haveAnyUpdatesBeenApplied() {
		boolean retValue = false;
		try {
			initialize();
			// True only when the file exists, its revision matches, and the root has at least one
			// child element of any kind.
			retValue = updateInfoFile.exists() && isValid(doc) &&
					!doc.getRootElement().getChildren().isEmpty();
		}
		catch (Exception e) {
			CJProduct.logFault("Error reading " + updateInfoFile.getPath() +
					".  Assuming no updates have been applied." , e);
		}
		return retValue;
	}

	/**
	 * Reloads before editing so changes apply to the file's current contents. If the manifest
	 * throws, nothing is written.
	 */
	public void maintainUpdateInfo(Manifest manifest) throws IOException, UpdateException {
		reInitialize();
		manifest.applyUpdate();
		writeInfoFile(doc);
	}

	public void applyHelpUpdate(HelpManifest manifest) {
		applySingleEntryVersionUpdate(manifest, manifest.getHelpVersion(),
							HELP_UPDATE_TAG, LAST_HELP_VERSION_APPLIED_TAG);
	}

	public void applyImageLibraryUpdate(ImageLibraryManifest manifest) {
		applySingleEntryVersionUpdate(manifest, manifest.getImageLibraryVersion(),
							IMAGE_LIBRARY_UPDATE_TAG, LAST_IMAGE_LIBRARY_VERSION_APPLIED_TAG);
	}

	/**
	 * Keeps one element per tag. When the version changes, earlier date-applied entries are
	 * cleared; for the same version they accumulate. For example, stored 100 with manifest 100
	 * adds a date, while manifest 200 clears the dates, stores 200 and adds one date. An existing
	 * element must already hold the version child.
	 */
	private void applySingleEntryVersionUpdate(Manifest manifest, long version, String updateTag,
														String lastAppliedTag){
		Element updateElem = doc.getRootElement().getChild(updateTag);
		if (updateElem == null){
			updateElem = JDomHelper.addChild(doc.getRootElement(), updateTag);
			JDomHelper.addChildWithText(updateElem, lastAppliedTag, String.valueOf(version));
		}
		else{
			Element singleEntryVersionElem =
										updateElem.getChild(lastAppliedTag);
			if (version != Long.parseLong(singleEntryVersionElem.getText())){
				updateElem.removeChildren(DATE_APPLIED_TAG);
			}
				singleEntryVersionElem.setText(String.valueOf(version));
		}
		applyUpdate(updateElem, manifest);
	}

	public void applyLangPackUpdate(LangPackManifest manifest){
		Element updateElem = null;
		List<Element> langPackUpdates = doc.getRootElement().getChildren(LANG_PACK_UPDATE_TAG);
		String language = "";
		// The loop does not stop at a match, so if several elements share the language, the last
		// one is updated.
		for (Element langPackUpdate : langPackUpdates){
			language = langPackUpdate.getAttributeValue(LAST_LANG_PACK_LANGUAGE_ATR);
			if (manifest.getLangPackLanguage().equals(language)){
				updateElem = langPackUpdate;
			}
		}
		if (updateElem == null){
			updateElem = JDomHelper.addChild(doc.getRootElement(), LANG_PACK_UPDATE_TAG);
			updateElem.setAttribute(LAST_LANG_PACK_LANGUAGE_ATR, manifest.getLangPackLanguage());
			JDomHelper.addChildWithText(updateElem, LAST_LANG_PACK_VERSION_APPLIED_TAG,
					String.valueOf(manifest.getLangPackVersion()));
		}
		else{
				Element langPackVersionElem =
											updateElem.getChild(LAST_LANG_PACK_VERSION_APPLIED_TAG);
				// Unlike the single-entry path, earlier date-applied entries are kept when the
				// version changes.
				langPackVersionElem.setText(String.valueOf(manifest.getLangPackVersion()));
		}
		applyUpdate(updateElem, manifest);
	}

	/**
	 * Matches by description. A new drivers entry gets a full record. A repeat only appends
	 * another date-applied, leaving created date, file name and notes as they were.
	 */
	public void applyDriversUpdate(DriversManifest manifest){
		Element updateElem = getPriviousApplicationOfUpdate(manifest, DRIVERS_UPDATE_TAG);
		if (updateElem == null){
			updateElem = JDomHelper.addChild(doc.getRootElement(), DRIVERS_UPDATE_TAG);
			JDomHelper.addChildWithText(updateElem, DESCRIPTION_TAG, manifest.getDescription());
			applyUpdate(updateElem, manifest);
		}
		else{
			JDomHelper.addChildWithText(updateElem, DATE_APPLIED_TAG,
                                    APPLIED_DATE_FORMAT.format(new Date()));
		}
	}

	/**
	 * Runs only for a description not yet recorded. getChildren returns JDOM's live list, so
	 * removing through the iterator detaches obsolete entries from the document. The new entry
	 * then lists each replaced description as an obsoletes-update child.
	 */
	public void applyServicePackUpdate(ServicePackManifest manifest) {

		List updateElems = doc.getRootElement().getChildren(PATCH_UPDATE_TAG);
		if (!patchAlreadyApplied(manifest, PATCH_UPDATE_TAG)){
			for(String updateDesc : manifest.getObsoleteUpdateDescriptions()) {
				Iterator elemIter = updateElems.iterator();
				while(elemIter.hasNext()) {
					Element updateElem = (Element) elemIter.next();
					if(updateElem.getChildText(DESCRIPTION_TAG).equals(updateDesc)) {
						elemIter.remove();
					}
				}
			}
			Element updateElem = JDomHelper.addChild(doc.getRootElement(), PATCH_UPDATE_TAG);
			applyUpdate(updateElem, manifest);
			JDomHelper.addChildWithText(updateElem, DESCRIPTION_TAG, manifest.getDescription());
			for(String obsoleteId : manifest.getObsoleteUpdateDescriptions()) {
				JDomHelper.addChildWithText(updateElem, "obsoletes-update", obsoleteId);
			}
		}
	}

	/**
	 * A patch is recorded once per description. Applying it again changes nothing, not even the
	 * applied date.
	 */
	public void applyPatchUpdate(PatchManifest manifest) {
		if (!patchAlreadyApplied(manifest, PATCH_UPDATE_TAG)){
			Element updateElem = JDomHelper.addChild(doc.getRootElement(), PATCH_UPDATE_TAG);
			applyUpdate(updateElem, manifest);
			JDomHelper.addChildWithText(updateElem, DESCRIPTION_TAG, manifest.getDescription());
		}
	}

	/**
	 * Appends a new date-applied each call, so repeated application builds a history. The created
	 * date and notes replace any earlier values.
	 */
	private void applyUpdate(Element updateElem, Manifest manifest){
		JDomHelper.addChildWithText(updateElem, DATE_APPLIED_TAG,
                                    APPLIED_DATE_FORMAT.format(new Date()));
		createOrReplaceTagInformation(updateElem, DATE_CREATED_TAG,
				CREATED_DATE_FORMAT.format(manifest.getCreatedDate()));
		String updateFileName = manifest.getFileName();
		// The placeholder text, compared case-insensitively, means no name is known, so any stale
		// file-name child is removed instead.
		if (!updateFileName.equalsIgnoreCase("Update file name missing")){
			createOrReplaceTagInformation(updateElem, UPDATE_FILENAME_TAG, updateFileName);
		}
		else if (updateElem.getChild(UPDATE_FILENAME_TAG) != null){
			updateElem.removeChild(UPDATE_FILENAME_TAG);
		}
		createOrReplaceTagInformation(updateElem, NOTES_TAG, manifest.getNotes());
	}

	private boolean patchAlreadyApplied(PatchManifest manifest, String tag){
		return getPriviousApplicationOfUpdate(manifest, tag) != null;
	}

	/**
	 * Compares descriptions exactly, case-sensitive, and returns the first matching element.
	 */
	private Element getPriviousApplicationOfUpdate(DescriptionBasedManifest manifest, String tag){
		List updateElems = doc.getRootElement().getChildren(tag);
		String updateDesc = manifest.getDescription();
		Iterator elemIter = updateElems.iterator();
		while(elemIter.hasNext()) {
			Element updateElem = (Element) elemIter.next();
			if(updateElem.getChildText(DESCRIPTION_TAG).equals(updateDesc)) {
				return updateElem;
			}
		}
		return null;
	}

	/**
	 * Only the first child with the tag is updated; any further duplicates are left as they are.
	 */
	private void createOrReplaceTagInformation(Element updateElem, String tag, String value){
		if (updateElem.getChild(tag) == null){
			JDomHelper.addChildWithText(updateElem,
												tag, value);
		}
		else{
			Element updateElemChild = updateElem.getChild(tag);
			updateElemChild.setText(value);
		}
	}
}
