/*
 * Models a view archive, a zip file on disk, as a list of CjvActionInfo entries, one per .cjv
 * entry inside it. Building from a File reads the archive's metadata through retrieveMetaInfs.
 * Building from a CoreNode restores the same entries from the database, and updateFileNode writes
 * them back. The archive's parsed actions and a shared "pages generated" flag are kept in
 * ViewInfoCache, keyed by canonical path and last-modified time, so a touched file is treated as
 * new. generateDisplay turns each .cjv into pages and copies resources under the web root. The
 * static helpers read info.xml and the signatures to decide whether a view may be used when single
 * view assignment is on.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The generated flag is not a field; it lives in the cached wrapper, so every instance for the
 * same path and timestamp shares it.
 */
public class ViewFileInfo extends ActionSetFileInfo {
	private static final CJTrace           trace = new CJTrace(ViewFileInfo.class);

	/**
	 * Matched with endsWith, so any archive entry whose name ends in this text triggers the
	 * signature check in retrieveMetaInfs.
	 */
	private static final String 		   SIGNATURES = "signatures";

	/**
	 * Metadata entry matched case-insensitively in retrieveMetaInfs and by exact name in
	 * getViewType and getViewLocked; the next two names are child elements of its root, whose
	 * value attribute holds the setting.
	 */
	private static final String			   ENTRY = "info.xml";
	private static final String			   VIEW_TYPE_ELEMENT = "internal-view-type";
	private static final String			   LOCKED = "is-locked-from-user";
	private static final String			   VALUE_ATTRIBUTE = "value";

	/**
	 * An entry containing IN_COMMON is copied under the web root at the path after the resources
	 * segment, e.g. resources/_common/a.png becomes _common/a.png there.
	 */
	private static final String			   RESOURCES_DIR = "resources";
	private static final String			   IN_COMMON = "_common";

	/**
	 * Constructor for use when a file exists on the disk (the default usage scenario).
	 * @param file
	 * @throws com.callazo.green.core.pagebuilders.CJInvalidFileException
	 */
	ViewFileInfo(File file) throws CJInvalidFileException{
		// file must be assigned before retrieveMetaInfs, which reads it and throws
		// CJInvalidFileException for an unreadable archive, a cached error, or an archive with no
		// .cjv entry.
		this.file = file;
		retrieveMetaInfs();
		if (trace.detail) {
			trace.info("Creating ViewFileInfo for " + file.getPath());
		}
	}

	/**
	 * Constructor for use when the file does NOT exist on the disk and we are going to restore
	 * the FileInfo from a Node in the database.
	 * @param fileNode
	 */
	ViewFileInfo(CoreNode fileNode) {
		// The node value holds the portable path that updateFileNode stores; the file need not
		// exist on disk.
		file=PlatformUtility.getFileFromPortablePath(fileNode.getValueString());

		// Each sorted child becomes one CjvActionInfo, mirroring the attributes that updateCjvNode
		// writes.
		List cjvNodeList = fileNode.getSortedChildren();
		setActionInfo(new ArrayList<ActionInfo>(cjvNodeList.size()));
		for (Object aCjvNodeList : cjvNodeList) {
			CoreNode cjvNode = (CoreNode) aCjvNodeList;
			CjvActionInfo cjvInfo = new CjvActionInfo();
			cjvInfo.setAction(cjvNode.getAttribute(CoreNode.ACTION));
			String category = cjvNode.getAttribute(CoreNode.ACTION_CATEGORY);
			if (category == null) {
				category = "default";
			}
			cjvInfo.setActionCategory(category);
			String instance = cjvNode.getAttribute(CoreNode.ACTION_INSTANCE);
			if (instance == null) {
				instance = "default";
			}

			// A child with no display name takes the display name of the default instance
			// definition node.
			String displayName = cjvNode.getDisplayName();
			if (displayName == null) {
				displayName = cjvNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName();
			}

			cjvInfo.setActionInstance(instance);
			cjvInfo.setBaseUrl(cjvNode.getValueString());
			cjvInfo.setDisplayName(displayName);
			cjvInfo.setDefaultInstanceName(cjvNode.getAttribute(CoreNode.DEFAULT));
			cjvInfo.setDefaultLanguage(cjvNode.getAttribute(CoreNode.LOCALE));
			cjvInfo.setFacet(cjvNode.getAttribute(CoreNode.FACET));
			cjvInfo.setViewFile(file);
			// UITYPE holds the comma-joined list built by updateCjvNode, e.g. "lvl5,web" adds two
			// UI types.
			StringTokenizer tokenizer = new StringTokenizer(cjvNode.getAttribute(CoreNode.UITYPE), ",");
			while (tokenizer.hasMoreTokens()) {
				cjvInfo.addUiType(tokenizer.nextToken());
			}

			cjvInfo.setValid(true);
			addActionInfoElement(cjvInfo);
		}
		// setPagesGenerated records nothing when the file is missing, so this only takes effect
		// for a file that exists.
		setPagesGenerated(true);
	}

	public ProcessType getType(){
		return TYPE_VIEW;
	}

	/**
	 * Returns true if the file this FileInfo represents does NOT exist.
	 */
	public boolean isPhantom() {
		// Checked on each call, so the result changes as the file appears on or disappears from
		// disk.
		return !file.exists();
	}

	/**
	 * Updates the provided Node with this FileInfo data.  This will cause the Node to exactly
	 * match this FileInfo (even if the Node previously contained other data).
	 * @param fileNode
	 * @throws com.callazo.green.core.pagebuilders.CJInvalidFileException Will be thrown if two fileInfo objects are attempted to be updated at the same singleton node.
	 */
	public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException {

		try {
			// A failure here is rethrown unchecked, while updateCjvNode turns the same exception
			// into CJInvalidFileException.
			fileNode.setAttribute(CoreNode.PROCESS_TYPE, TYPE_VIEW.toString());
		} catch (CJDataValueException e) {
			throw new CJRuntimeException("Failed to set a string attribute " + e.getMessage());
		}
		// The CoreNode constructor converts this portable path back to a File.
		fileNode.setValueString(PlatformUtility.makePortablePath(getFile()));

		// Each action is matched to an existing child by base URL; when none is found, a new child
		// named after the action instance is created and then filled in.
		for (Object aActionInfo : getActionInfo()) {
			CjvActionInfo cjvActionInfo = (CjvActionInfo) aActionInfo;
			CoreNode cjvNode=null;
			try {
				cjvNode=getBackingCoreNodeForActionInfo(cjvActionInfo, fileNode);
			} catch (CoreNotFoundException e) {
				cjvNode = fileNode.createChild((short) 48, cjvActionInfo.getActionInstance());
			}
			//we now have the correct CjvActionInfo node backing our actionInfo object
			updateCjvNode(cjvNode, cjvActionInfo);
		}
	}

    /**
     *
     * @param cjvNode
     * @param actionInfo
     * @throws com.callazo.green.core.pagebuilders.CJInvalidFileException Will be thrown if two fileInfo objects are attempted to be updated at the same singleton node.
     */
    private void updateCjvNode(CoreNode cjvNode, CjvActionInfo actionInfo) throws CJInvalidFileException {

		try {
            try {
                // Looks up a sibling with the same instance name. If it has a different database
                // id, two actions would share one instance name under this file node, so the
                // update is refused. A missing sibling means the name is free, and that exception
                // is ignored.
                CoreNode tempNode = cjvNode.getParent().getChild(actionInfo.getActionInstance());
                if (tempNode.getDbid() != cjvNode.getDbid()) {
                	throw new CJInvalidFileException("Duplicate instance name " + actionInfo.getActionInstance());
                }
            } catch (CoreNotFoundException cnfex) {}

            cjvNode.setValueString(actionInfo.getBaseUrl());
            cjvNode.setAttribute(CoreNode.ACTION, actionInfo.getAction());
            cjvNode.setAttribute(CoreNode.FACET, actionInfo.getFacet());
            cjvNode.setAttribute(CoreNode.ACTION_CATEGORY, actionInfo.getActionCategory());
            cjvNode.setAttribute(CoreNode.ACTION_INSTANCE, actionInfo.getActionInstance());
            cjvNode.setDisplayName(actionInfo.getDisplayName());
            cjvNode.setAttribute(CoreNode.DEFAULT, actionInfo.getDefaultInstanceName());
            cjvNode.setAttribute(CoreNode.LOCALE, actionInfo.getDefaultLanguage());
            // Joins UI types with commas, e.g. [lvl5, web] becomes "lvl5,web", the form the
            // CoreNode constructor splits apart again.
            StringBuffer uis = new StringBuffer();
            for (Iterator iterator = actionInfo.getUiTypes().iterator(); iterator.hasNext();) {
                String type = (String) iterator.next();
                uis.append(type);
                if (iterator.hasNext()) {
                    uis.append(",");
                }
            }
            cjvNode.setAttribute(CoreNode.UITYPE, uis.toString());
            if (trace.detail) {
                trace.info("Added " + getFile().getPath());
            }
		}catch (CJDataValueException e) {
			throw new CJInvalidFileException("Failed to set a string attribute " + e.getMessage());
		}
    }

	/**
	 * Returns the existing CoreNode that backs this actionInfo object
	 * @param actionInfo
	 * @param fileNode
	 * @return
	 * @throws CoreNotFoundException If the actionInfo does not have an existing, valid node.
	 */
	public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException{
		// updateCjvNode stores the base URL as the node value, so the base URL is the key that
		// links an action to its child node; updateFileNode treats the declared
		// CoreNotFoundException as "no node yet".
		CoreNode node = fileNode.getChildByAttribute(CoreNode.VALUE, actionInfo.getBaseUrl());
		return node;
	}

	public boolean getPagesGenerated(){
		// A missing file reports as generated, so callers skip generation for it.
		if (isPhantom()){
			return true;
		}

		try {
			String canonicalPath = getFile().getCanonicalPath();
			long lastModified = getFile().lastModified();

			// When no entry exists for this path and timestamp, one is built from the current
			// actions and stored, so later get and set calls work on the same wrapper.
			CachedViewWrapper wrapper = ViewInfoCache.get(canonicalPath, lastModified);
			if (wrapper == null) {
				// just created
				wrapper = new CachedViewWrapper(canonicalPath, lastModified,getActionInfo());
				ViewInfoCache.put(canonicalPath, wrapper);
			}

    		return wrapper.isGenerated();
		} catch (IOException e) {
			if(trace.verbose) {
				trace.error("in setPagesGenerated: " + e.getMessage());
			}
		}
		// Reached only when canonicalisation fails; reporting false lets generation be tried
		// again.
		return false;
	}

	public void setPagesGenerated(boolean value){
		if (!isPhantom()){
			try {
				String canonicalPath = getFile().getCanonicalPath();
				long lastModified = getFile().lastModified();

				CachedViewWrapper wrapper = ViewInfoCache.get(canonicalPath, lastModified);
				if (wrapper == null) {
					// just created
					wrapper = new CachedViewWrapper(canonicalPath, lastModified,getActionInfo());
					ViewInfoCache.put(canonicalPath, wrapper);
				}

				// The flag is written only into the cached wrapper, so it is shared by every
				// instance for this path and timestamp.
				wrapper.setGenerated(value);
			} catch (IOException e) {
				if(trace.verbose) {
					trace.error("in setPagesGenerated: " + e.getMessage());
				}
			}
		}
	}

    @Override
    public void generateDisplay() throws PageNotMadeException {
	    // Returns early for a missing file, or when the cache already marks this path and
	    // timestamp as generated.
	    if (isPhantom()) {
		    return;
	    }
	    if (getPagesGenerated()){
            return;
        }

		ZipFile zipFile = null;
		try {
			// Per-entry errors are collected instead of thrown, so every entry is still processed;
			// they are raised together after the loop.
			StringBuffer pageExceptionMessages = new StringBuffer(100);

			zipFile = new ZipFile(file.getCanonicalPath());
			Enumeration zEntriesEnum = zipFile.entries();
			List actionInfoChildren = new ArrayList();
			List resourceEntries = new ArrayList();

			while (zEntriesEnum.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) zEntriesEnum.nextElement();
				String entryName = entry.getName();
				File curImgFile = new File(entryName);
				// True only for entries exactly one folder deep, e.g. resources/logo.png gives
				// true, a/b/c.png gives false because of its grandparent, and top.png gives false
				// because it has no parent.
				boolean isNatural = curImgFile.getParentFile() != null && curImgFile.getParentFile().getParent() == null;
				boolean isForced = entryName.indexOf(IN_COMMON) != -1;

				if (isForced) {
					// write the resource back to disk to make sure it is available.
					// Note that this will only happen once for a given resource. From then on
					// it should be found on the disk and it won't be written.
					File forcedEntry = new File(CJProduct.webrootDir, CJIO.unescapeSpacesInURL(entryName.substring(entryName.indexOf(RESOURCES_DIR) + RESOURCES_DIR.length() + 1)));
					// An entry that resolves outside the web root, for example through ..
					// segments, is reported and not written.
					if (!isWithinDirectory(new File(CJProduct.webrootDir, ""), forcedEntry)) {
						pageExceptionMessages.append("Invalid resource path " + entryName + "\n");
					} else if (!forcedEntry.exists()) {
						InputStream in = null;
						FileOutputStream out = null;
						try {
							// Parent folders are created before the output stream is opened,
							// because FileOutputStream does not create them.
							forcedEntry.getParentFile().mkdirs();
							in = zipFile.getInputStream(entry);
							out = new FileOutputStream(forcedEntry);
							FileHelper.streamCopy(in, out);
						} catch (IOException ioe) {
							pageExceptionMessages.append(ioe.getMessage());
						} finally {
							FileHelper.closeQuiet(in);
							FileHelper.closeQuiet(out);
						}
					}
				}

				// Each .cjv becomes pages, and its meta information is kept for the resource copy
				// below. Generation errors are recorded, and the .cjv entry is still added to the
				// resource list.
				if (entryName.endsWith(".cjv")) {     //If the zip entry is a .cjv file
					try {
						InputStream in = zipFile.getInputStream(entry);
						CjvDisplayGenerator cdg = new CjvDisplayGenerator();
						cdg.setCjvFilePath(entryName);
						cdg.setOwnerFile(file);
						try {
							cdg.generatePages(in, true);
							actionInfoChildren.add(cdg.retrieveCjvMetaInformation());
						} catch (PageNotMadeException pnme) {
							pageExceptionMessages.append(pnme.getMessage() + "\n");
						} catch (CJInvalidFileException ife) {
							pageExceptionMessages.append(ife.getMessage() + "\n");
						}

						in.close();
					} catch (IOException ioe) {
						pageExceptionMessages.append(ioe.getMessage());
					}
					resourceEntries.add(entry);
				} else if (isNatural || (!entry.isDirectory() && entry.getName().startsWith(RESOURCES_DIR) && curImgFile.getParent() == null)) {
					resourceEntries.add(entry);
				}
			}

			// Resources are copied once for each action and UI type, into the folder that holds
			// that action's page for the system locale.
			if (!resourceEntries.isEmpty()) {
				//cycle through the list if file info's to write resources to each
				for (Object actionInfoChild : actionInfoChildren) {
					CjvActionInfo cjvActionInfo = (CjvActionInfo) actionInfoChild;

					//cycle through the uitypes for each file info
					for (Iterator uiTypeIter = cjvActionInfo.getUiTypes().iterator(); uiTypeIter.hasNext();) {
						String uiType = (String) uiTypeIter.next();

						File destinationDir = new File(CJProduct.webrootDir, cjvActionInfo.getRelativeUri(uiType, LanguageManager.getSystemLocale().toString())).getParentFile();
						File resourcesDir = new File(destinationDir, "resources");

						//delete previous grazed resources
						if (resourcesDir.exists()) {
							File[] resources = resourcesDir.listFiles();
							for (int i = 0; i < resources.length; i++) {
								resources[i].delete();
							}
						}

						//write resources grazed from the .cjv file into the respective addressing structure
						for (Iterator iterator = resourceEntries.iterator(); iterator.hasNext();) {
							ZipEntry zipEntry = (ZipEntry) iterator.next();
							// Every collected entry, .cjv entries included, is extracted under
							// destinationDir.
							FileHelper.extractZipFile(zipFile, zipEntry, destinationDir, true);
						}
					}
				}
			}

			// Throwing here skips setPagesGenerated(true), so the next call processes the whole
			// archive again.
			if (pageExceptionMessages.length() > 0) {
				throw new PageNotMadeException(pageExceptionMessages.toString());
			}
		} catch (IOException outerIoe) {
			throw new PageNotMadeException(outerIoe.getMessage());
		} finally {
			FileHelper.closeQuiet(zipFile);
		}

		setPagesGenerated(true);
	}

	public void refresh() throws CJInvalidFileException {
		if (isPhantom()) {
			return;
		}

		// Clearing the flag first makes the next generateDisplay rebuild the pages.
		setPagesGenerated(false);

		// The copy is needed because retrieveMetaInfs replaces the action list.
		List oldActions = new ArrayList();
		oldActions.addAll(getActionInfo());

	    // If this throws, the exception propagates and the action list holds only what was read
	    // before the failure, since retrieveMetaInfs resets it first.
	    retrieveMetaInfs();

		//if the refresh was successful, we want to maintain whatever the user had already set for certain aspects of the newly generated ActionInfo objects
		List newActions = getActionInfo();
		if (oldActions != null && oldActions.size() > 0) {
			for (Object newAction : newActions) {
				ActionInfo newActionInfo = (ActionInfo) newAction;
				for (Object oldAction : oldActions) {
					ActionInfo oldActionInfo = (ActionInfo) oldAction;
					// Matched by base URL, and the display name, instance and category already set
					// are copied onto the fresh entry, so a renamed display name survives the
					// refresh.
					if (oldActionInfo.getBaseUrl().equals(newActionInfo.getBaseUrl())) {
						newActionInfo.setDisplayName(oldActionInfo.getDisplayName());
						newActionInfo.setActionInstance(oldActionInfo.getActionInstance());
						newActionInfo.setActionCategory(oldActionInfo.getActionCategory());
					}
				}
			}
		}
    }

    public boolean canRemove() {
		return true;
	}

	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling prefix from passing, e.g. base /web becomes
		// /web/, so /webroot2/x is rejected.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
    
    private void retrieveMetaInfs() throws CJInvalidFileException {
		// Starts from an empty list, so a failure below leaves only the entries added before it.
		setActionInfo(new ArrayList());

		// A missing file gets one synthesized entry instead of being read.
		if(isPhantom()) {
            CjvActionInfo cjvInfo = new CjvActionInfo();
            cjvInfo.setAction("graphics");
            cjvInfo.setActionCategory("default");
			// The name up to its last dot is capitalised, e.g. myView.zip gives the display name
			// MyView and the reference name myView, which is passed to fixUpReferenceName.
			StringBuffer fileName = new StringBuffer(file.getName().substring(0, file.getName().lastIndexOf(".")));
			fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));
			cjvInfo.setDisplayName(fileName.toString());
			String referenceName = file.getName().substring(0, file.getName().lastIndexOf("."));
			cjvInfo.setActionInstance(ActionInfo.fixUpReferenceName(referenceName));
			cjvInfo.setBaseUrl("source.cjv");
			cjvInfo.setDefaultInstanceName("Default");
			Locale loc = LanguageManager.getSystemLocale();
			// Locale.UK maps to "en_int"; any other locale is lowercased, e.g. fr_FR becomes
			// "fr_fr".
			cjvInfo.setDefaultLanguage(loc == Locale.UK? "en_int" :loc.toString().toLowerCase());
			cjvInfo.setFacet("view");
			cjvInfo.setViewFile(this.file);
			cjvInfo.addUiType("lvl5");
			cjvInfo.setValid(true);

            addActionInfoElement(cjvInfo);
			setPagesGenerated(true);
			return;
		}

		String canonicalPath = null;
		long lastModified = file.lastModified();
		ZipFile zipFile = null;
		CachedViewWrapper wrapper = null;
		boolean isSignatureValid = true;
		boolean locked = true;
		String toolType = null;
        CjvActionInfo allInfo = null;

        List actionInfoForCache = new ArrayList();
		try {

			StringBuffer pageExceptionMessages = new StringBuffer(100);

			canonicalPath = file.getCanonicalPath();
			// A cache hit for this path and modification time skips reading the archive. A cached
			// error is rethrown as an invalid file, with its own message when the error concerns
			// single view assignment.
			wrapper = ViewInfoCache.get(canonicalPath, lastModified);
			if (wrapper  != null){
				if (wrapper.isInError()) {
					if (wrapper.isSingleViewAssignmentError()) {
						throw new CJInvalidFileException(canonicalPath + " is not valid.  Must be edited with correct version of ViewBuilder");
					}
					throw new CJInvalidFileException(canonicalPath + " is not valid");
				}

				List info = wrapper.getInfo();
                for (Iterator iterator = info.iterator(); iterator.hasNext();) {
                    CjvActionInfo cjvActionInfo = (CjvActionInfo) iterator.next();

                    // make a copy of each and add it in.
                    CjvActionInfo copyInfo = new CjvActionInfo(cjvActionInfo);
                    copyInfo.setFileInfo(this);
                    addActionInfoElement(copyInfo);
                }
                // Copies the cached generated flag back, which writes it into the same wrapper.
                setPagesGenerated(wrapper.isGenerated());
			}
			else {

				File cannonicalFile = new File(canonicalPath);
				zipFile = new ZipFile(canonicalPath);
				Enumeration zEntriesEnum = zipFile.entries();

				while (zEntriesEnum.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) zEntriesEnum.nextElement();
					String entryName = entry.getName();

					if (entryName.endsWith(".cjv")) {     //If the zip entry is a .cjv file
						try {
							InputStream in = zipFile.getInputStream(entry);
							// Every .cjv read is collected for the cache, and the signature, type
							// and lock values below are applied to each of them.
							allInfo = CjvDisplayGenerator.retrieveCjvMetaInformation(this.file, entryName, in);
							addActionInfoElement(allInfo);
							if (allInfo != null) {
								actionInfoForCache.add(allInfo);
							}
							in.close();
						} catch (IOException ioe) {
							pageExceptionMessages.append(ioe.getMessage());
						} catch (CJException cje) {
							pageExceptionMessages.append(cje.getMessage());
						}
					}
					else if (CoreProduct.doesSingleViewAssignment()){
						if (entryName.endsWith(SIGNATURES)) {
							isSignatureValid = isSignatureValid(cannonicalFile);
						}
						else if (entryName.equalsIgnoreCase(ENTRY)){
							toolType = getViewType(cannonicalFile);
							locked = getViewLocked(cannonicalFile);
						}
					}
				}

				// If those entries are absent, each action keeps the defaults: signature valid,
				// view type null and locked true.
				for (Object cachedInfo : actionInfoForCache) {
					CjvActionInfo cjvInfo = (CjvActionInfo) cachedInfo;
					cjvInfo.setSignedCorrectly(isSignatureValid);
					cjvInfo.setViewType(toolType);
					cjvInfo.setLocked(locked);
				}

				// Per-entry errors are raised before the empty check; an archive with no .cjv
				// entry is also invalid.
				if (pageExceptionMessages.length() > 0) {
					throw new CJInvalidFileException(pageExceptionMessages.toString());
				}
                
                if (actionInfoForCache.size() == 0) {
        			throw new CJInvalidFileException(canonicalPath + " does not contain any .cjv files");
                }

				//build the wrapper, configure it, and cache it
				wrapper = new CachedViewWrapper(canonicalPath, lastModified,actionInfoForCache);
			}
		} catch (IOException outerIoe) {
			throw new CJInvalidFileException(outerIoe.getMessage());
		} finally {
			FileHelper.closeQuiet(zipFile);

			// After canonicalisation succeeds, an error wrapper is cached whenever no wrapper was
			// built. Later reads for the same path and timestamp then fail from the cache without
			// rescanning. A cache hit stores the same wrapper again.
			if (canonicalPath != null) {
				if (wrapper == null) {
					// this view is invalid
					wrapper = new CachedViewWrapper(canonicalPath, lastModified, null);
					wrapper.setInError(true);
				}
				ViewInfoCache.put(canonicalPath, wrapper);
			}
		}
	}
	
	/**
	 * With single view assignment off, every view is allowed. Otherwise only the EXPRESSAREA and
	 * EXPRESSCONTROLLER types pass. An unknown type is read from the archive and saved on the
	 * action, and a read failure disallows.
	 */
	public static boolean isViewAllowed(CjvActionInfo cjvActionInfo) {
		if (CoreProduct.doesSingleViewAssignment()) {
			String createdBy = cjvActionInfo.getViewType();
			
			//attempt to get view type from the view folder
			if (createdBy == null) {
				try {
					createdBy = getViewType(cjvActionInfo.getFileInfo().getFile());
					cjvActionInfo.setViewType(createdBy);
				} catch (IOException e) {
					//default to disallowed
					return false;
				}
			}

			return (SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) || SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy));
		}
		return true;
	}
	
	public static boolean isViewSelectable(CjvActionInfo cjvActionInfo) {
		if (CoreProduct.doesSingleViewAssignment()) {
			String createdBy = cjvActionInfo.getViewType();
			
			//attempt to get view type from the view folder
			if (createdBy == null) {
				try {
					createdBy = getViewType(cjvActionInfo.getFileInfo().getFile());
					cjvActionInfo.setViewType(createdBy);
				} catch (IOException e) {
					//default to disallowed
					return false;
				}
			}
					
			// The lock status is loaded lazily like the type; a read failure here counts as
			// selectable, unlike a failure reading the type.
			Boolean locked = cjvActionInfo.isLocked();

			//attempt to get view locked status from the view folder
			if (locked == null) {
				try {
					locked = getViewLocked(cjvActionInfo.getFileInfo().getFile());
					cjvActionInfo.setLocked(locked);
				}
				 catch (IOException e) {
					//default to allowed
					return true;
				}
			}

			// Selectable needs an allowed type and an unlocked view.
			return ((SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) || SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy)) && !locked);
		}
		return true;
	}
	
	/**
	 * Reads the given archive directly, without the cache; any IOException rejects the upload.
	 */
	public static boolean isViewUploadable(File view) {
		try {
			if (!CoreProduct.doesSingleViewAssignment()) {
				return true;
			}
			String createdBy = getViewType(view);			
			return (SerializedViewInfo.ViewType.EXPRESSAREA.toString().equals(createdBy) || SerializedViewInfo.ViewType.EXPRESSCONTROLLER.toString().equals(createdBy)) && !getViewLocked(view);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Only the lock flag matters here, and an unreadable archive counts as replaceable.
	 */
	public static boolean isViewReplaceable(File view) {
		try {
			if (!CoreProduct.doesSingleViewAssignment()) {
				return true;
			}
			return !getViewLocked(view);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * The result is false when no signatures were found, when any entry mismatched, or when
	 * reading threw any exception.
	 */
	public static boolean isSignatureValid(File view) {

		//create inner class to track the signature check result
		class ViewInteraction implements SignedZipStreamInputterInteraction {

			boolean signatureValid = true;
			List<String> failedSignatures = new ArrayList<String>();
			
			public void noSignaturesFound() {
				signatureValid = false;
			}

			public void signatureMismatch(String entryName) {
				signatureValid = false;
				failedSignatures.add(entryName);
			}

			public boolean isValid() {
				return signatureValid;
			}

			public List<String> getFailedSignatures() {
				return failedSignatures;
			}
		}
		
		ViewInteraction vi = new ViewInteraction();
		
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(view));
			// Only construction is needed; results arrive through vi's callbacks.
			new SignedZipStreamDataInputter(in, vi);
		} catch (Exception e) {
			return false;
		} finally {
			FileHelper.closeQuiet(in);
		}
		
		return vi.signatureValid;
	}
	
	/**
	 * Returns the value attribute of internal-view-type under the root of info.xml, or null when
	 * it is absent. Failures other than IOException, such as parse errors, are swallowed and also
	 * give null.
	 */
	public static String getViewType(File view) throws IOException {
		InputStream in = null;
		ZipFile file  = null;
		String type = null;
		
		file = new ZipFile(view);
		try {
			in = FileHelper.getStreamFromZip(file, ENTRY);
			type = getValueFromInfo(in, VIEW_TYPE_ELEMENT);			
		} 
		catch(Exception exception){
			if(exception instanceof IOException){
				throw (IOException)exception;
			}
		}
		finally {
			FileHelper.closeQuiet(in);
			file.close();
		}

		return type;
	}
	
	/**
	 * Only the exact string "true" means locked. A missing element, any other value, or a failure
	 * other than IOException gives false.
	 */
	public static Boolean getViewLocked(File view) throws IOException{
        InputStream in = null;
        ZipFile file = null;
        String locked = null;
        
        file = new ZipFile(view);
        try {
        	in = FileHelper.getStreamFromZip(file, ENTRY);
        	locked = getValueFromInfo(in, LOCKED);
        
        	return "true".equals(locked);
        } 
		catch(Exception exception){
			 if (exception instanceof IOException){
				 throw (IOException) exception;
			 }
		}
        finally {
            FileHelper.closeQuiet(in);
            file.close();
        }

		return false;	
	}
	
	/**
	 * Returns null when the named direct child of the root, or its value attribute, is missing.
	 */
	private static String getValueFromInfo (InputStream in, String field) throws Exception{
		Document doc = XMLHelper.JDOMParse(in);
		Element root = doc.getRootElement();
		if(root != null){
			Element child = root.getChild(field);
			if(child != null){
				return child.getAttributeValue(VALUE_ATTRIBUTE);
			}
		}
		return null;
	}

    public String getNameRelativeToHomeDirectory() {
        return retrieveViewNameRelativeToHomeDirectory(file);
    }

    /**
     * Retrieve the name of a view file relative to the system views directory
     * @return The relative name
     */
    public static String retrieveViewNameRelativeToHomeDirectory(File viewFile) {
        String result = null;
        try {
            // With a system folder of /sys the base is /sys/views/, so /sys/views/a/b.zip gives
            // a/b.zip. A file elsewhere gives its full canonical path, and an IOException gives
            // null.
            String basePath = Core.getSystemDirectory().getCanonicalPath() + File.separator + "views" + File.separator;
            int basePathLength = basePath.length();
            result = viewFile.getCanonicalPath().startsWith(basePath) ? viewFile.getCanonicalPath().substring(basePathLength) : viewFile.getCanonicalPath();
        } catch (IOException e) {
        }
        return result;
    }
}
