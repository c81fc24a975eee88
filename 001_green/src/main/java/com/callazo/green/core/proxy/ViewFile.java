/*
 * Captures the non-equipment view files attached to a core node so they can be copied, stored as
 * XML and pasted onto another node. copyList reads each file through an ActionSetFileManager into
 * a ViewFile that holds the file's type, its portable path and one ViewInfo per action entry.
 * toXmlElement and fromXmlElement write and read these as VIEW-FILE elements with VIEW-FILE-INFO
 * children. On paste, each ViewFile finds or adds its file on the target manager and applies every
 * ViewInfo's category and instance. It then saves the manager, and only after the save restores
 * each entry's display names.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJDuplicateFileException;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;
import com.callazo.green.core.pagebuilders.CJShowActionInfoVersionMismatchException;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ViewFile {
    /**
     * Holds the file type's toString form; fromXml compares it with "jsp".
     */
    private String processType;
    private String portableFilePath;
    /**
     * Holds ViewInfo objects; null after copy when the file has no action entries, but always a
     * list, possibly empty, after fromXml.
     */
    private List viewInfoList;

    /**
     * Returns null rather than an empty list when the node has no non-equipment files; pasteList
     * and toXmlElement treat null as nothing to do.
     */
    public static List copyList(CopyContextImpl context, ProxyObject forProxy, CoreNode node) throws CopyException {
        ActionSetFileManager fileManager = new ActionSetFileManager(node);
        List<ActionSetFileInfo> fileList = fileManager.getFiles();
        List viewList = new ArrayList(fileList.size());

        for (ActionSetFileInfo fileInfo : fileList) {
            // Equipment-type files are skipped, so they are never recorded, serialized or pasted.
            if (fileInfo.getType() != ActionSetFileInfo.TYPE_EQUIPMENT) {
                ViewFile vf = new ViewFile();
                vf.copy(context, forProxy, fileManager, fileInfo);
                viewList.add(vf);
            }
        }
        return (viewList.isEmpty() ? null : viewList);
    }

    /**
     * One manager for the target node is shared by every ViewFile in the list, and each paste
     * saves through it.
     */
    public static void pasteList(PasteContextImpl context, CoreNode node, List viewFileList) throws PasteException {
        if (viewFileList != null) {
            ActionSetFileManager fileManager = new ActionSetFileManager(node);
            for (Object aViewFileList : viewFileList) {
                ViewFile viewFile = (ViewFile) aViewFileList;
                viewFile.paste(context, fileManager);
            }
        }
    }

    /**
     * Each ViewFile writes into its own new VIEW-FILE child of elem.
     */
    public static void toXmlElement(Element elem, List viewFileList) {
        if (viewFileList != null) {
            for (Object aViewFileList : viewFileList) {
                ViewFile viewFile = (ViewFile) aViewFileList;
                viewFile.toXml(JDomHelper.addChild(elem, "VIEW-FILE"));
            }
        }
    }

    /**
     * Returns null when elem has no VIEW-FILE children, matching the null-for-empty convention of
     * copyList.
     */
    public static List fromXmlElement(Element elem) throws XMLInputException {
        List viewElems = elem.getChildren("VIEW-FILE");
        if (!viewElems.isEmpty()) {
            List returnList = new ArrayList(viewElems.size());
            for (Object viewElem : viewElems) {
                Element viewEl = (Element) viewElem;
                ViewFile viewFile = new ViewFile();
                viewFile.fromXml(viewEl);
                returnList.add(viewFile);
            }
            return returnList;
        } else return null;
    }

    private void copy(CopyContextImpl context, ProxyObject forProxy, ActionSetFileManager fileManager, ActionSetFileInfo fileInfo) throws CopyException {

        processType = fileInfo.getType().toString();
        portableFilePath = PlatformUtility.makePortablePath(fileInfo.getFile());

        // Only paths not starting with '/' are registered as VIEW components, and only when the
        // file exists on disk; other paths are still recorded and serialized.
        if (portableFilePath.charAt(0) != '/') {
            if (fileInfo.getFile().exists()) {
                context.insertComponent(ComponentType.VIEW, portableFilePath, forProxy);
            }
        }

        List actionInfoList = fileInfo.getActionInfo();
        // viewInfoList stays null when there are no action entries, which paste and toXml both
        // check before iterating.
        if (!actionInfoList.isEmpty()) {
            viewInfoList = new ArrayList(actionInfoList.size());
            for (Object anActionInfoList : actionInfoList) {
                ActionInfo actionInfo = (ActionInfo) anActionInfoList;
                ViewInfo viewInfo = new ViewInfo();
                viewInfo.copy(context, forProxy, fileManager, actionInfo);
                viewInfoList.add(viewInfo);
            }
        }
    }

    private void paste(PasteContextImpl context, ActionSetFileManager fileManager) throws PasteException {
        File myFile = PlatformUtility.getFileFromPortablePath(portableFilePath);

        try {
            // Reuses the target's existing entry for this file and adds one only when none is
            // found.
            ActionSetFileInfo fileInfo = fileManager.findFileInfo(myFile);
            if (fileInfo == null) {
                fileInfo = fileManager.add(myFile);
            }

            if (viewInfoList != null) {
                for (Object viewInfoList2 : viewInfoList) {
                    ViewInfo viewInfo = (ViewInfo) viewInfoList2;
                    viewInfo.paste(context, fileInfo, fileManager);
                }
            }

            // Saves after categories and instances are set and before display names are pasted, so
            // the second pass runs on saved data.
            fileManager.save();

            if (viewInfoList != null) {
                for (Object viewInfoList1 : viewInfoList) {
                    ViewInfo viewInfo = (ViewInfo) viewInfoList1;
                    viewInfo.pasteDisplayNames(context, fileInfo, fileManager);
                }
            }
        } catch (CJDuplicateFileException e) {
        } catch (CJDataValueException e) {
        	// Wraps the data error in a PasteException naming the target node's path, which stops
        	// the whole list.
        	throw new PasteException("Error creating new view info for " + fileManager.getLocationCoreNode().getFullPath() + ".  Message: " + e.getMessage(), e);
        } catch (CJShowActionInfoVersionMismatchException e) {
            // A version mismatch is recorded as a VIEW_NOT_ATTACHED problem instead of thrown, so
            // later files in the list are still pasted.
            context.problemFound(ProxyConflictConstant.VIEW_NOT_ATTACHED, fileManager.getLocationCoreNode(),
                    "Problem with " + myFile.getAbsolutePath() + " : " + e.getMessage());
        } catch (CJInvalidFileException e) {
            context.problemFound(ProxyConflictConstant.VIEW_NOT_ATTACHED, fileManager.getLocationCoreNode(),
                    "Missing or invalid view file " + myFile.getAbsolutePath());
        }
    }

    private void toXml(Element elem) {
        elem.setAttribute("process-type", processType);
        elem.setText(portableFilePath);

        if (viewInfoList != null) {
            for (Object aViewInfoList : viewInfoList) {
                ViewInfo viewInfo = (ViewInfo) aViewInfoList;
                Element viewInfoElem = JDomHelper.addChild(elem, "VIEW-FILE-INFO");
                viewInfo.toXml(viewInfoElem);
            }
        }
    }

    private void fromXml(Element elem) throws XMLInputException {
        processType = elem.getAttributeValue("process-type");
        portableFilePath = elem.getTextTrim();

        // A JSP path stored without any dot gets ".jsp" appended, e.g. "views/home" becomes
        // "views/home.jsp"; "a.b/home" is left as is because it contains a dot.
        if (processType.equals("jsp") && (portableFilePath.indexOf('.') == -1)) {
            portableFilePath = portableFilePath + ".jsp";
        }

        List viewElems = elem.getChildren("VIEW-FILE-INFO");
        viewInfoList = new ArrayList(viewElems.size());
        for (Object viewElem : viewElems) {
            Element viewEl = (Element) viewElem;
            ViewInfo viewInfo = new ViewInfo();
             viewInfo.fromXml(viewEl);
            viewInfoList.add(viewInfo);
        }
    }

    /**
     * One action entry of a view file: its base URL, action category, action instance and the
     * display names of its backing node.
     */
    private static class ViewInfo {
        private String url;
        private String actionCategory;
        private String actionInstance;
        protected DisplayNames dispNames;

        public void copy(CopyContextImpl context, ProxyObject forProxy, ActionSetFileManager fileManager, ActionInfo actionInfo) throws CopyException {
            try {
                url = actionInfo.getBaseUrl();
                actionCategory = actionInfo.getActionCategory();
                actionInstance = actionInfo.getActionInstance();
                // Display names are read from the core node that backs this action entry.
                CoreNode myNode = fileManager.getBackingCoreNode(actionInfo);
                dispNames = DisplayNames.copy(context, myNode);
            }

            catch (CoreNotFoundException e) {
            	throw new CopyException("Error finding data of view info for " + fileManager.getLocationCoreNode().getFullPath() + ".  Message: " + e.getMessage());
            }

            try {
                // Only when the action has a categories node is the named category child passed to
                // context.ensure; a missing category raises CopyException.
                CoreNode categoryNode = fileManager.getCategoriesNode(actionInfo.getAction());
                if (categoryNode != null) {
                    CoreNode actionCatNode = categoryNode.getChild(actionCategory);
                    context.ensure(forProxy, actionCatNode, "actionCategory", actionCategory);
                }
            } catch (CoreNotFoundException e) {
            	throw new CopyException("Missing required category of view info for " + fileManager.getLocationCoreNode().getFullPath() + ".  Message: " + e.getMessage());
            }
        }

        public void paste(PasteContextImpl context, ActionSetFileInfo fileInfo, ActionSetFileManager manager) throws PasteException {
            // some JSP view names are stored in XML without the .jsp extension. We need to put it back.
            if ((fileInfo.getType() == ActionSetFileInfo.TYPE_JSP) && url.indexOf('.') == -1) {
                url = url + ".jsp";
            }

            // The URL must match an entry already present on the target file, either pre-existing
            // or created by fileManager.add; otherwise the paste fails.
            ActionInfo actionInfo = fileInfo.getActionInfoFor(url);
            if (actionInfo == null) {
                throw new PasteException("Unable to find expected info on newly created view.");
            }

            actionInfo.setActionCategory(actionCategory);
            actionInfo.setActionInstance(actionInstance);

            // When the category is missing, tries to add it and reports
            // ADDED_MISSING_VIEW_CATEGORY, or ADD_MISSING_VIEW_CATEGORY_FAILED if adding throws;
            // data-value and version errors from validation are ignored.
            try {
                manager.validate(ActionSetFileManager.ACTION_CATEGORY, actionInfo);
            } catch (CJMissingCategoryException e) {
                try {
                    manager.addMissingActionCategory(actionInfo);
                    context.problemFound(ProxyConflictConstant.ADDED_MISSING_VIEW_CATEGORY, manager.getLocationCoreNode(), e.getMessage());
                } catch (CJException e1) {
                    context.problemFound(ProxyConflictConstant.ADD_MISSING_VIEW_CATEGORY_FAILED, manager.getLocationCoreNode(), e.getMessage());
                }
            } catch (CJDataValueException e) {
            } catch (CJShowActionInfoVersionMismatchException e) {
            }
        }

        /**
         * Looks the entry up by url again, which paste may already have extended with ".jsp", so
         * it must run after paste to find the same entry.
         */
        public void pasteDisplayNames(PasteContextImpl context, ActionSetFileInfo fileInfo, ActionSetFileManager fileManager) throws PasteException {
            ActionInfo actionInfo = fileInfo.getActionInfoFor(url);
            if (actionInfo == null) {
                throw new PasteException("Unable to find expected info on newly created view.");
            }
            try {
                CoreNode node = fileManager.getBackingCoreNode(actionInfo);
                dispNames.paste(context, node);
                // The action's display name is taken from the backing node after the stored names
                // have been pasted onto it.
                actionInfo.setDisplayName(node.getDisplayName());
            } catch (CoreNotFoundException e) {
            	throw new PasteException("Error finding data in newly created view info.  Message: " + e.getMessage());
            }
        }

        /**
         * Writes the URL as element text plus ACTION-CATEGORY and ACTION-INSTANCE children, the
         * layout fromXml reads back.
         */
        public void toXml(Element elem) {
            elem.setText(url);
            JDomHelper.addChildWithText(elem, "ACTION-CATEGORY", actionCategory);
            JDomHelper.addChildWithText(elem, "ACTION-INSTANCE", actionInstance);
            dispNames.toXmlElement(elem);
        }

        public void fromXml(Element elem) throws XMLInputException {
            url = elem.getTextTrim();
            actionCategory = elem.getChildTextTrim("ACTION-CATEGORY");
            actionInstance = elem.getChildTextTrim("ACTION-INSTANCE");
            dispNames = DisplayNames.fromXmlElement(elem);
        }
    }
}
