/*
 * Keeps one core node's list of view files and its per-action default views in memory, and writes
 * both back to the node tree. Both constructors read `files` from the sorted children of the file
 * set named by `actionType`, and `defaultViews` from the location node's default-views child.
 * Callers read and edit view fields through the integer field codes (getValue, canEditValue,
 * changeValue), add or remove files, then call save. save validates everything, deletes nodes for
 * files or views no longer listed, rewrites file nodes with their list position, and then rewrites
 * the default-view nodes. Static helpers resolve category nodes by action name, add missing
 * categories, rebuild a node's displays and convert attribute-based action sets into file nodes.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.ActionSetHelper;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActionSetFileManager
{
    private static final CJTrace trace = new CJTrace(ActionSetFileManager.class);
    /**
     * Field codes that getValue, canEditValue, changeValue and validate(int, ActionInfo) switch on
     * to choose which part of an ActionInfo to read, edit or check; any other int makes those
     * methods throw IllegalArgumentException.
     */
    public static final int FILE_NAME = 0;
    public static final int ACTION = 1;
    public static final int ACTION_CATEGORY = 2;
    public static final int DISPLAY_NAME = 3;
    public static final int ACTION_INSTANCE = 4;
    public static final int FACET = 5;
    public static final int UI_TYPES = 6;
    public static final int IS_DEFAULT_VIEW_FOR_ACTION = 7;
    public static final int HAS_VERSION_MISMATCH = 8;

    /**
     * Fields checked for every view by validate() and validate(ActionSetFileInfo), in this order;
     * the first failing check throws and the remaining checks are not run. FILE_NAME, ACTION,
     * FACET and UI_TYPES are left out because validate(int, ActionInfo) does nothing for them.
     */
    public static final int[] VALIDATED_FIELDS = {ACTION_CATEGORY, ACTION_INSTANCE, DISPLAY_NAME, IS_DEFAULT_VIEW_FOR_ACTION, HAS_VERSION_MISMATCH};

    /**
     * When true, addFileNode writes nodes even for files whose canRemove() is false;
     * convertDriverEventsTo25 sets it just before its save and clears it afterward.
     */
    boolean internalChange = false;
    /**
     * Ordered working copy of the file list; each entry's position becomes the SORT attribute of
     * its file node on save, and getFiles hands out this same list.
     */
    List files = new ArrayList(); // elements are ActionSetFileInfo;
    /**
     * Default views keyed by action name; each value maps a ui type to a DefaultViewActionInfo, so
     * there is at most one default per action and ui type. Entries hold only action, category,
     * instance and facet, not a file or base URL.
     */
    Map defaultViews = new HashMap(); // key is action, info is map of uiType to actionInfo

    /**
     * Node whose file set and default-views child are read and written; it also supplies the data
     * session for category lookups.
     */
    CoreNode locationNode;

    /**
     * Name of the file set under locationNode that getFilesFromNode and save use; the one-argument
     * constructor uses "action-set".
     */
    String actionType;

    /**
     * Both loaders swallow CJException, so a node without a file set or default-views child gives
     * an empty list or map here rather than an exception.
     */
    public ActionSetFileManager(CoreNode node)
    {
        locationNode = node;
        actionType = "action-set";
        files = getFilesFromNode();
        defaultViews = getDefaultViewsFromNode();
    }

    /**
     * Same as the one-argument constructor but reads the named file set, e.g.
     * convertDriverEventsTo25 passes "logic-popup-set".
     */
    public ActionSetFileManager(CoreNode node, String actionType)
    {
        locationNode = node;
        this.actionType = actionType;
        files = getFilesFromNode();
        defaultViews = getDefaultViewsFromNode();
    }

    public CoreNode getLocationCoreNode()
    {
        return locationNode;
    }

    /**
     * Turns one field of a view into a string for display; booleans come back as "true" or
     * "false", and FILE_NAME is the file's path made portable by PlatformUtility.
     */
    public String getValue(int type, ActionInfo actionInfo)
    {
        switch (type)
        {
            case FILE_NAME:
                return PlatformUtility.makePortablePath(actionInfo.getFileInfo().getFile());
            case ACTION:
                return actionInfo.getAction();
            case ACTION_CATEGORY:
                return actionInfo.getActionCategory();
            case DISPLAY_NAME:
                return actionInfo.getDisplayName();
            case ACTION_INSTANCE:
                return actionInfo.getActionInstance();
            case FACET:
                return actionInfo.getFacet();
            case UI_TYPES:
                // Ui types are joined with commas and no spaces: ["a", "b"] gives "a,b", and an
                // empty list gives "".
                List uiTypes = actionInfo.getUiTypes();
                String uiTypesString = "";
                Iterator iterator = uiTypes.iterator();
                while (iterator.hasNext())
                {
                    uiTypesString += (String)iterator.next();
                    if (iterator.hasNext())
                        uiTypesString += ",";
                }
                return uiTypesString;
            case IS_DEFAULT_VIEW_FOR_ACTION:
                // True when, for any of the view's ui types, the default stored under this action
                // and that ui type has the same category, instance and facet (case-sensitive
                // equals). No file is compared, so two views with the same keys in different files
                // both report "true".
                String action = actionInfo.getAction();
                if (defaultViews.containsKey(action))
                {
                    Map actionMap = (Map)defaultViews.get(action);
                    if (actionMap != null)
                    {
                        Iterator i = actionInfo.getUiTypes().iterator();
                        while (i.hasNext())
                        {
                            String ui = (String)i.next();
                            if (actionMap.containsKey(ui))
                            {

                                DefaultViewActionInfo info = (DefaultViewActionInfo)actionMap.get(ui);
                                if (info != null && info.getActionCategory().equals(actionInfo.getActionCategory()) && info.getActionInstance().equals(actionInfo.getActionInstance()) && info.getFacet().equals(actionInfo.getFacet()))
                                    return "true";
                            }
                        }
                    }
                }
                return "false";
            case HAS_VERSION_MISMATCH:
                return String.valueOf(actionInfo.hasVersionMismatch());
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    /**
     * FILE_NAME and HAS_VERSION_MISMATCH are never editable and IS_DEFAULT_VIEW_FOR_ACTION always
     * is; the other fields defer to the ActionInfo's own flags.
     */
    public boolean canEditValue(int type, ActionInfo actionInfo)
    {
        switch (type)
        {
            case FILE_NAME:
                return false;
            case ACTION:
                return actionInfo.canEditAction();
            case ACTION_CATEGORY:
                return actionInfo.canEditActionCategory();
            case DISPLAY_NAME:
                return actionInfo.canEditDisplayName();
            case ACTION_INSTANCE:
                return actionInfo.canEditActionInstance();
            case FACET:
                return actionInfo.canEditFacet();
            case UI_TYPES:
                return actionInfo.canEditUiTypes();
            case IS_DEFAULT_VIEW_FOR_ACTION:
                return true;
            case HAS_VERSION_MISMATCH:
                return false;
            default:
                throw new IllegalArgumentException("Unknown type " + type);

        }
    }

    /**
     * Applies an edit and returns true only if it was made. ACTION, FACET and UI_TYPES are not
     * changed through this method and return false.
     */
    public boolean changeValue(String value, int type, ActionInfo actionInfo)
    {
        switch (type)
        {
            case FILE_NAME:
                return false;
            case ACTION:
                return false;
            case ACTION_CATEGORY:
                if (actionInfo.canEditActionCategory())
                {
                    // The default status must be read before the category changes, because
                    // afterwards the stored entry no longer matches the view. Marking it default
                    // again replaces the entry under each ui type: a default for ui "x" with
                    // category A becomes one with category B.
                    boolean wasDefaultView = getValue(IS_DEFAULT_VIEW_FOR_ACTION, actionInfo).equalsIgnoreCase("true");
                    actionInfo.setActionCategory(value);
                    if (wasDefaultView)
                        changeValue("true", IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
                    return true;
                }
                return false;
            case DISPLAY_NAME:
                if (actionInfo.canEditDisplayName())
                {
                    actionInfo.setDisplayName(value);
                    return true;
                }
                return false;
            case ACTION_INSTANCE:
                if (actionInfo.canEditActionInstance())
                {
                    // Same ordering as for the category: read the default status first, then
                    // re-mark the view so the stored entries carry the new instance.
                    boolean wasDefaultView = getValue(IS_DEFAULT_VIEW_FOR_ACTION, actionInfo).equalsIgnoreCase("true");
                    actionInfo.setActionInstance(value);
                    if (wasDefaultView)
                        changeValue("true", IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
                    return true;
                }
                return false;
            case FACET:
                return false;
            case UI_TYPES:
                return false;
            case IS_DEFAULT_VIEW_FOR_ACTION:
                try
                {
                    String action = actionInfo.getAction();
                    // A null value changes nothing; "true" in any case sets the default, and every
                    // other string removes it.
                    if (value == null)
                        return false;
                    if (value.equalsIgnoreCase("true"))
                    {
                        Map actionMap = null;
                        // An existing map for the action has its entry for each of the view's ui
                        // types replaced, which displaces any other view that was the default for
                        // that ui type.
                        if (defaultViews.containsKey(action))
                        {
                            actionMap = (Map)defaultViews.get(action);
                            if (actionMap != null)
                            {
                                Iterator i = actionInfo.getUiTypes().iterator();
                                while (i.hasNext())
                                {
                                    String ui = (String)i.next();
                                    actionMap.put(ui, new DefaultViewActionInfo(actionInfo, ui));
                                }
                            }
                        }
                        // No map yet, or a null one stored: a fresh synchronized map is filled and
                        // stored under the action.
                        if (actionMap == null)
                        {
                            actionMap = Collections.synchronizedMap(new HashMap());
                            Iterator i = actionInfo.getUiTypes().iterator();
                            while (i.hasNext())
                            {
                                String ui = (String)i.next();
                                DefaultViewActionInfo actInfo = new DefaultViewActionInfo(actionInfo, ui);
                                actionMap.put(ui, actInfo);
                            }
                        }
                        defaultViews.put(action, actionMap);
                        return true;
                    } else
                    {
                        return removeViewAsDefaultAction(action, actionInfo);
                    }
                } catch(CJException e)
                {
                    if (trace.detail)
                        trace.error("Error while setting default view", e);
                    return false;
                }
            case HAS_VERSION_MISMATCH:
                return false;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    /**
     * Checks every view of every file and stops at the first failure. The
     * IS_DEFAULT_VIEW_FOR_ACTION check also prunes malformed entries from defaultViews as it runs.
     */
    public void validate() throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
    {
        Iterator iterator = files.iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            Iterator iter = fileInfo.getActionInfo().iterator();
            while (iter.hasNext())
            {
                ActionInfo actionInfo = (ActionInfo)iter.next();
                for (int i = 0; i < VALIDATED_FIELDS.length; i++)
                    validate(VALIDATED_FIELDS[i], actionInfo);
            }
        }
    }

    /**
     * Checks only this file's views, but the duplicate-instance check still compares each of them
     * with views in every file of the manager.
     */
    public void validate(ActionSetFileInfo fileInfo) throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
    {
        Iterator iter = fileInfo.getActionInfo().iterator();
        while (iter.hasNext())
        {
            ActionInfo actionInfo = (ActionInfo)iter.next();
            for (int i = 0; i < VALIDATED_FIELDS.length; i++)
                validate(VALIDATED_FIELDS[i], actionInfo);
        }
    }

    /**
     * Order matters: validate first so nothing is written when a check fails; then delete stored
     * nodes that the in-memory lists no longer hold; then write every file node; and last, write
     * the default views.
     */
    public void save() throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
    {
        validate(); // before saving, validate all the info, throw exception if we can't save
        CoreNode fileSetNode;
        try
        {
            // A missing file set here is turned into the unchecked CJRuntimeException, so callers
            // catching only the declared exceptions will not see it.
            fileSetNode = ActionSetHelper.getFileSetNode(locationNode, actionType);
        } catch(CJException e)
        {
            throw new CJRuntimeException("Failed to save file " + e);
        }

        // Remove any files that have been removed from the files list
        List originalFileSet = getFilesFromNode();
        Iterator iterator = originalFileSet.iterator();
        while (iterator.hasNext())   // loop through the files nodes
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            ActionSetFileInfo searchForBackingFile = findFileInfo(fileInfo.getFile());
            // If we didn't find the backing file info, then we need to remove the files node that was backed by it
            // Otherwise, remove any Views that we did not find it among the action info
            if (searchForBackingFile == null)
            {
                // The file is gone from the in-memory list; removeFileNode deletes its node only
                // if the file's canRemove() allows it.
                removeFileNode(fileInfo);
            } else if (fileInfo instanceof EquipmentFileInfo) // equipment views are left as they are
            {
            } else // is action-set
            {
                // For a file still listed, each stored view whose base URL is no longer among the
                // in-memory file's views has its node deleted.
                Iterator actListIterator = fileInfo.getActionInfo().iterator();
                while (actListIterator.hasNext())
                {
                    ActionInfo actionInfo = (ActionInfo)actListIterator.next();
                    if (! isActionInfoInFileInfo(actionInfo))
                        removeViewInfoNode(actionInfo);
                }
            }
        }

        // The index advances for every file, including files that addFileNode skips, so files [A,
        // B] with A not removable leave A untouched and give B a SORT of "1".
        int i = 0;
        iterator = files.iterator(); // elements of files list are ActionSetFileInfo
        while (iterator.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            try
            {
                addFileNode(fileInfo, fileSetNode, i);
                // Any CJException from writing a node or generating its display stops the loop as
                // a CJRuntimeException, leaving later files unwritten and the default views not
                // updated.
                fileInfo.generateDisplay();
                i++;
            } catch (CJException e)
            {
                trace.error("Failed to add file", e);
                throw new CJRuntimeException("Failed to add file " + e);
            }
        }
        updateDefaultViewsForNode();

    }

    /**
     * Writes one file node, reusing the node already backing the same File or creating a new child
     * of type 47 under fileSetNode. A file that is not removable is written only while
     * internalChange is set; otherwise the method returns without touching anything.
     */
    private void addFileNode(ActionSetFileInfo fileInfo, CoreNode fileSetNode, int index) throws CJInvalidFileException
    {
        CoreNode fileNode = null;

        try
        {
            if (internalChange || fileInfo.canRemove())
            {
                fileNode = getBackingCoreNode(fileInfo);
            } else
            {
                return;
            }
        } catch (CoreNotFoundException e)
        {
            fileNode = fileSetNode.createChild((short) 47, fileSetNode.makeUniqueRefName("file"));

        }
        try
        {
            // SORT is stored as a decimal string; failing to set it is only traced, and the node
            // is still updated.
            fileNode.setAttribute(CoreNodeConstants.SORT, "" + index);
        } catch(CJDataValueException e)
        {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        }
        // The file info itself fills in the node's contents.
        fileInfo.updateFileNode(fileNode);
        if (trace.detail)
            trace.info("Added " + fileInfo.getFile().getPath());
    }


    /**
     * Deletes the node backing a file. It returns true only if the file is removable and its node
     * was found and deleted; a missing node or a database error gives false. The in-memory list is
     * not touched.
     */
    private boolean removeFileNode(ActionSetFileInfo fileInfo)
    {
        // Check to see if we can remove this file, return false if not.
        try
        {
            if (fileInfo.canRemove())
            {
                if (trace.detail)
                    trace.info("Removing " + fileInfo.getFile().getPath());
                getBackingCoreNode(fileInfo).delete();
                return true;
            }
            return false;
        } catch (CoreNotFoundException e)
        {
            return false;
        } catch (CoreDatabaseException e)
        {
            return false;
        }
    }

    /**
     * Empties the file list even for files whose nodes could not be deleted; defaultViews is left
     * as it is.
     */
    public void removeAll()
    {
        Iterator it = files.iterator();
        while (it.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)it.next();
            if (removeFileNode(fileInfo))
                ;
            it.remove();
        }
    }

    /**
     * Deletes the node for a single view, located by the owning file info inside the file's node;
     * permission comes from the owning file's canRemove(), and a missing node or database error
     * gives false.
     */
    private boolean removeViewInfoNode(ActionInfo actionInfo)
    {
        // Check to see if we can remove this file, return false if not.
        try
        {
            if (actionInfo.getFileInfo().canRemove())
            {
                if (trace.detail)
                    trace.info("Removing " + actionInfo.getBaseUrl() + " from " + actionInfo.getFileInfo().getFile().getPath());
                getBackingCoreNode(actionInfo).delete();
                return true;
            }
            return false;
        } catch (CoreNotFoundException e)
        {
            return false;
        } catch (CoreDatabaseException e)
        {
            return false;
        }
    }


    /**
     * Finds the in-memory file with the same File as the given view's file and reports whether any
     * of its views has an equal base URL; false when no such file is listed.
     */
    private boolean isActionInfoInFileInfo(ActionInfo actionInfo)
    {
        ActionSetFileInfo fileInfo = findFileInfo(actionInfo.getFileInfo().getFile());
        if (fileInfo != null)
        {
            Iterator iterator = fileInfo.getActionInfo().iterator();
            while (iterator.hasNext())
            {
                ActionInfo actInfo = (ActionInfo)iterator.next();
                if (actInfo.getBaseUrl().equals(actionInfo.getBaseUrl()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Runs the check for one field of one view, throwing the matching exception on the first
     * problem found; fields with no rule pass.
     */
    public void validate(int type, ActionInfo actionInfo) throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
    {
        switch (type)
        {
            case FILE_NAME:
                break;
            case ACTION:
                break;
            case ACTION_CATEGORY:
                checkForInvalidReferenceName(actionInfo.getActionCategory());
                // The category must first be a valid reference name and then exist as a child of
                // that action's categories node.
                checkForMissingActionCategory(locationNode.getSession(), actionInfo.getAction(), actionInfo.getActionCategory());
                break;
            case DISPLAY_NAME:
                checkForInvalidDisplayName(actionInfo.getDisplayName());
                break;
            case ACTION_INSTANCE:
                checkForInvalidReferenceName(actionInfo.getActionInstance());
                // The instance must be a valid reference name and must not clash with another
                // view's keys.
                checkForDuplicateInstance(actionInfo);
                break;
            case FACET:
                break;
            case UI_TYPES:
                break;
            case IS_DEFAULT_VIEW_FOR_ACTION:
                // This check does not depend on the view; it prunes defaultViews each time it is
                // called, so validate() repeats the same pass once per view.
                checkForInvalidDefaultViews();
                break;
            case HAS_VERSION_MISMATCH:
                checkForVersionMismatch(actionInfo);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type + "for " + actionInfo.toString() );
        }
    }

    /**
     * Throws only when the view both has a version mismatch and asks for the error to be shown.
     */
    private void checkForVersionMismatch(ActionInfo actionInfo) throws CJShowActionInfoVersionMismatchException
    {
        if (actionInfo.hasVersionMismatch() && actionInfo.showVersionMismatchError())
            throw new CJShowActionInfoVersionMismatchException();
    }

    /**
     * Removes entries that are null, are not maps, or are empty maps, as well as ui entries that
     * are not DefaultViewActionInfo. Removals go through the key set iterators, so the iteration
     * in progress stays valid.
     */
    private void checkForInvalidDefaultViews()
    {
        // Remove empty or malformed entries from defaultViews
        Iterator iterator = defaultViews.keySet().iterator();
        while (iterator.hasNext())
        {
            String action = (String)iterator.next();
            Object o = defaultViews.get(action);
            if (o == null || !(o instanceof Map))
            {
                iterator.remove();
            }  else
            {
                Map actionMap = (Map)o;
                if (actionMap.size() == 0)
                {
                    iterator.remove();
                    continue;
                }
                Iterator uiIter = actionMap.keySet().iterator();
                while (uiIter.hasNext())
                {
                    String ui = (String)uiIter.next();
                    Object viewInfo = actionMap.get(ui);
                    if (viewInfo == null || !(viewInfo instanceof DefaultViewActionInfo))
                        uiIter.remove();
                }
                // Putting a value back under a key that is already present replaces only the
                // value, which HashMap does not count as a structural change, so the outer key
                // iterator stays usable.
                defaultViews.put(action, actionMap);
            }
        }
    }

    /**
     * Compares the view with every other view object in all files. Action, category, instance and
     * facet are compared ignoring case, and a clash is an error only when the two views share a ui
     * type: ("graphics", "A", "x", f, [ui1]) against ("GRAPHICS", "a", "X", f, [ui1, ui2]) throws,
     * but with [ui2] alone it does not.
     */
    private void checkForDuplicateInstance(ActionInfo actionInfo) throws CJDuplicateInstanceException
    {
        Iterator iterator = files.iterator();

        while (iterator.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            Iterator iter = fileInfo.getActionInfo().iterator();
            while (iter.hasNext())
            {
                ActionInfo actInfo = (ActionInfo)iter.next();
                if (actionInfo != actInfo)
                {
                    // A duplicate is an error only when action, category, instance and facet all match
                    // and the two views share a ui type.
                    if (actionInfo.getAction().equalsIgnoreCase(actInfo.getAction()) && actionInfo.getActionCategory().equalsIgnoreCase(actInfo.getActionCategory()) && actionInfo.getActionInstance().equalsIgnoreCase(actInfo.getActionInstance()) && actionInfo.getFacet().equalsIgnoreCase(actInfo.getFacet()))
                    {
                        Iterator it = actionInfo.getUiTypes().iterator();
                        while (it.hasNext())
                        {
                            String uiType = (String)it.next();
                            if (actInfo.hasUiType(uiType))
                            {
                                // For "graphics" the message reports the instance as a reference
                                // name already in use; other actions get a message naming the
                                // whole view.
                                if ("graphics".equals(actionInfo.getAction()))
                                {
                                    throw new CJDuplicateInstanceException("Reference name \"" + actionInfo.getActionInstance() + "\" is already used.");
                                }
                                throw new CJDuplicateInstanceException("Duplicate instance of \"" + actionInfo.toString() + "\"");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the node's ACTION attribute as the action and its ACTION_CATEGORY attribute as the
     * category, then applies the same check as for an in-memory view.
     */
    public static void checkForMissingActionCategory(CoreNode viewInfoNode) throws CJMissingCategoryException
    {
        String actionCat = viewInfoNode.getAttribute(CoreNode.ACTION);
        String actionInst = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
        checkForMissingActionCategory(viewInfoNode.getSession(), actionCat, actionInst);
    }

    /**
     * A category is missing only when the action has a categories node and that node has no child
     * with the category name; actions with no categories node always pass. "events" and
     * "schedules" also accept "default" as a category, ignoring case.
     */
    private static void checkForMissingActionCategory(CoreDataSession session, String action, String actionCategory) throws CJMissingCategoryException
    {
        CoreNode categoriesNode = getCategoriesNodeHelper(session, action);
        boolean missingCategory = categoriesNode != null && !categoriesNode.hasChild(actionCategory);
        if (missingCategory)
        {
            // check for default end condition
            if ("events".equalsIgnoreCase(action) || "schedules".equalsIgnoreCase(action))
            {
                if ("default".equalsIgnoreCase(actionCategory))
                    return;
            }
            String msg = "Unknown " + action + " category \"" + actionCategory + "\"";
            throw new CJMissingCategoryException(msg);
        }
    }

    /**
     * Null and empty names are rejected first; everything else goes to RefName.validate, whose
     * message is passed on in the rethrown exception.
     */
    private void checkForInvalidReferenceName(String name) throws CJInvalidReferenceNameException
    {
        if (name == null || name.length() == 0)
            throw new CJInvalidReferenceNameException("Reference name " + name + " is invalid, it can't be empty");

        try
        {
            RefName.validate(name);
        } catch (CJDataValueException e)
        {
            throw new CJInvalidReferenceNameException(e.getMessage());
        }
    }

    /**
     * Only the empty string is rejected; a null display name passes.
     */
    private void checkForInvalidDisplayName(String name) throws CJInvalidDisplayNameException
    {
        if (name != null && name.length() == 0)
            throw new CJInvalidDisplayNameException("Display name " + name + " is invalid, it can't be empty");
    }

    /**
     * Returns the first listed file whose File equals the argument, or null. File.equals compares
     * abstract path names, not canonical paths, so two different spellings of the same file do not
     * match.
     */
    public ActionSetFileInfo findFileInfo(File file)
    {
        Iterator iterator = files.iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            if (fileInfo.getFile().equals(file))
                return fileInfo;
        }
        return null;
    }

    /**
     * Reloads every listed file and carries on past invalid ones, collecting "name : message"
     * lines, then throws a single CJException naming all files that failed.
     */
    public void reloadAllFromFiles() throws CJException
    {
        StringBuffer errors = new StringBuffer();

        Iterator iterator = getFiles().iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo info = (ActionSetFileInfo)iterator.next();
            try
            {
                reloadFromFile(info);
            } catch (CJInvalidFileException ife)
            {
                errors.append(info.getFile().getName() + " : " + ife.getMessage() + "\n");
            }
        }
        if (errors.length() > 0)
            throw new CJException("Errors reload - (the following not reloaded): \n" + errors.toString());
    }

    /**
     * Re-reads a file from disk. For view files it keeps the default-view choices of this file's
     * views across the refresh, matching old and new views by base URL; the result stays in memory
     * until save.
     */
    public void reloadFromFile(ActionSetFileInfo info) throws CJInvalidFileException
    {
	    if (info instanceof ViewFileInfo)
	    {
	        // Default flags are saved only for this file's views, so defaults held by other
	        // files are left alone. The sizing argument is only a capacity hint.
	        List oldActionList = new ArrayList(info.getActionInfo().size());
	        oldActionList.addAll(info.getActionInfo());
	        // wasDefaults marks which old views were defaults; setDefaults marks which of those
	        // got a successor after the refresh.
	        boolean[] wasDefaults = new boolean[oldActionList.size()];
	        boolean[] setDefaults = new boolean[oldActionList.size()];
	        for (int i=0; i<wasDefaults.length; i++)
	        {
	            wasDefaults[i] = "true".equalsIgnoreCase(getValue(IS_DEFAULT_VIEW_FOR_ACTION, (ActionInfo)oldActionList.get(i)));
	            setDefaults[i] = false;
	        }

            // After refresh the file may hold different ActionInfo objects, which is why the old
            // list was copied first.
            info.refresh(); // this might create new ActionInfos

            Iterator inner = info.getActionInfo().iterator();
            while (inner.hasNext())
            {
                ActionInfo next = (ActionInfo)inner.next();
                for (int j=0; j<wasDefaults.length; j++)
                {
                    ActionInfo oldAction = (ActionInfo)oldActionList.get(j);
                    // Old and new views match when both base URLs are null or the URLs are equal.
                    // On the first match with an old default, the new view is marked default and
                    // the inner loop ends: old U1 (default) and new U1' with the same URL make U1'
                    // the default and set setDefaults[0].
                    if (next.getBaseUrl() == null && oldAction.getBaseUrl() == null || next.getBaseUrl().equals(oldAction.getBaseUrl()))
                    {
                        if (wasDefaults[j])
                        {
                            changeValue("true", IS_DEFAULT_VIEW_FOR_ACTION, next);
                            setDefaults[j] = true;
                            j = wasDefaults.length;
                        }
                    }
                }
            }
            // Old defaults with no successor are removed from defaultViews using the old view's
            // keys.
            for (int k=0; k<wasDefaults.length; k++)
                if (wasDefaults[k] && ! setDefaults[k])
                    changeValue("false", IS_DEFAULT_VIEW_FOR_ACTION, (ActionInfo)oldActionList.get(k));
	    } else
	    {
	        info.refresh();
	    }

    }

    /**
     * Rebuilds displays for every file of a node. Each file is reloaded, validated and
     * regenerated, and errors are collected; if any file failed, nothing is saved and
     * PageNotMadeException lists them. Otherwise save runs, and its error, if any, is reported the
     * same way.
     */
    public static void refreshDisplaysForNode(CoreNode cNode) throws PageNotMadeException
    {
        StringBuffer errors = new StringBuffer();

        ActionSetFileManager fm = new ActionSetFileManager(cNode);
        Iterator iterator = fm.getFiles().iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo info = (ActionSetFileInfo)iterator.next();
            try
            {
                fm.reloadFromFile(info);
                fm.validate(info);

                info.generateDisplay();
            }
            catch (CJException ex)
            {
                errors.append(info.getFile().getName() + " : " + ex.getMessage() + "\n");
            }
        }
        if (errors.length() > 0)
            throw new PageNotMadeException("Errors creating pages: \n" + errors);

        try
        {
            fm.save();
        }
        catch (CJException ex)
        {
            errors.append(ex.getMessage() + "\n");
        }
        if (errors.length() > 0)
            throw new PageNotMadeException("Errors creating pages: \n" + errors);
    }


    /**
     * Builds a file info for the path and appends it, refusing a File already listed; nothing is
     * written until save.
     */
    public ActionSetFileInfo add(File file) throws CJInvalidFileException, CJDuplicateFileException
    {
        ActionSetFileInfo fileInfo = findFileInfo(file);
        if (fileInfo != null)
            throw new CJDuplicateFileException("File " + file.getPath() + " already exists");
        ActionSetFileInfo newFileInfo = ActionSetFileInfo.getFileInfo(file);
        files.add(newFileInfo);
        if (trace.detail)
            trace.info("Added " + newFileInfo.getFile().getPath());
        return newFileInfo;
    }

    /**
     * Appends the caller's own file info object, refusing one whose File is already listed.
     */
    public void add(ActionSetFileInfo fileInfo) throws CJInvalidFileException, CJDuplicateFileException
    {
        ActionSetFileInfo oldFileInfo = findFileInfo(fileInfo.getFile());
        if (oldFileInfo != null)
        {
            throw new CJDuplicateFileException("File " + fileInfo.getFile().getPath() + " already exists");
        }
        files.add(fileInfo);
        if (trace.detail)
            trace.info("Added " + fileInfo.getFile().getPath());
    }

    /**
     * Adds each file info in turn; duplicates and invalid files are traced and skipped, and the
     * rest are still added.
     */
    public void addAll(List fileInfos)
    {
        Iterator it = fileInfos.iterator();
        while (it.hasNext())
        {
            ActionSetFileInfo info = (ActionSetFileInfo)it.next();
            try
            {
                add(info);
            } catch (CJException e)
            {
                trace.error("Failed to add fileInfo " + info.getNameRelativeToHomeDirectory(), e);
            }
        }
    }

    /**
     * Takes a removable file out of the list and drops any default-view entries its views hold. It
     * returns true exactly when the file was removed; its node is deleted on the next save.
     */
    public boolean remove(File file)
    {
        boolean result = false;
        ActionSetFileInfo fileInfo = findFileInfo(file);
        if (fileInfo != null && fileInfo.canRemove() && fileInfo.getFile().equals(file))
        {
            // If this file is being used by this locationNode as a default view, remove it as a default view
            Iterator actSetIterator = fileInfo.getActionInfo().iterator();
            while (actSetIterator.hasNext())
            {
                ActionInfo actionInfo = (ActionInfo)actSetIterator.next();
                String action = actionInfo.getAction();
                result &= removeViewAsDefaultAction(action, actionInfo);
            }
            files.remove(fileInfo);
            result = true;
        }
        return result;
    }

    /**
     * Removes the whole file that holds the view, not only the view, and clears the view's default
     * entries. If the file can't be removed or isn't listed, nothing changes and true is returned.
     */
    public boolean remove(ActionInfo actionInfo)
    {
        boolean result = true;
        if (actionInfo.getFileInfo().canRemove() && files.contains(actionInfo.getFileInfo()))
        {
            // If this file is being used by this locationNode as a default view, remove it as a default view
            String action = actionInfo.getAction();
            result &= removeViewAsDefaultAction(action, actionInfo);
            files.remove(actionInfo.getFileInfo());
        }
        return result;
    }

    /**
     * Returns the live list, so changes made through it are seen by save.
     */
    public List getFiles()
    {
        return files;
    }

    /**
     * Flattens defaultViews into one list with an entry for each action and ui type pair.
     */
    public List getAllDefaultActionInfo()
    {
        List allInfo = new ArrayList();
        Iterator iterator = defaultViews.values().iterator();
        while (iterator.hasNext())
        {
            Iterator inner = ((Map)iterator.next()).values().iterator();
            while (inner.hasNext())
            {
                allInfo.add(inner.next());
            }
        }
        return allInfo;
    }

    /**
     * Returns null when the action or ui type has no default.
     */
    public ActionInfo getDefaultActionInfo(String action, String uiType)
    {
        ActionInfo info = null;
        Map actionMap = (Map)defaultViews.get(action);
        if (actionMap != null)
            info = (DefaultViewActionInfo)actionMap.get(uiType);
        return info;
    }

    /**
     * For each of the view's ui types, drops the entry whose category, instance and facet equal
     * the view's. The action's map is removed when it ends up empty, otherwise stored again: {x:
     * A, y: A} with a view on [x] and category A leaves {y: A}.
     */
    private boolean removeViewAsDefaultAction(String action, ActionInfo actionInfo)
    {
        boolean result = true;
        // If this file is being used by this locationNode as a default view, remove it as a default view
        if (defaultViews.containsKey(action))
        {
            Map actionMap = (Map)defaultViews.get(action);
            if (actionMap != null)
            {
                Iterator uiIterator = actionInfo.getUiTypes().iterator();
                while(uiIterator.hasNext())
                {
                    String ui = (String)uiIterator.next();
                    if (actionMap.containsKey(ui))
                    {
                        DefaultViewActionInfo dviewInfo = (DefaultViewActionInfo)actionMap.get(ui);
                        if (dviewInfo.getActionCategory().equals(actionInfo.getActionCategory()) && dviewInfo.getActionInstance().equals(actionInfo.getActionInstance()) && dviewInfo.getFacet().equals(actionInfo.getFacet()))
                        {
                            actionMap.remove(ui);
                        }
                    }
                }
                Object o;
                if (actionMap.size() == 0)
                    o = defaultViews.remove(action);
                else
                    o = defaultViews.put(action, actionMap);
                if (o == null)
                    result = false;
            }
        }
        return result;
    }

    /**
     * Keeps only sorted children of type 47 of the file set, in that order. A CJException returns
     * whatever was collected before it, which is empty when the file set is missing.
     */
    private List getFilesFromNode()
    {
        List fileInfoList = new ArrayList();
        try
        {
            List fileNodeList = ActionSetHelper.getFileSetNode(locationNode, actionType).getSortedChildren();
            if (trace.detail)
                trace.info("Getting " + fileNodeList.size() + " files");
            Iterator iter = fileNodeList.iterator();
            while (iter.hasNext())
            {
                CoreNode fileNode = (CoreNode)iter.next();
                if (fileNode.getNodeType() == 47)
                    fileInfoList.add(ActionSetFileInfo.getFileInfo(fileNode));
            }
            return fileInfoList;
        } catch(CJException e)
        {
            return fileInfoList;
        }
    }

    /**
     * Makes the default-view nodes under locationNode match defaultViews. With an existing
     * default-views child it deletes stale nodes, then updates or creates one per entry; without
     * one it clones a template and fills it in. Failures on single nodes are ignored.
     */
    private void updateDefaultViewsForNode()
    {
        try
        {
            CoreNode defViewsNode = locationNode.getChild(RefName.DEFAULT_ACTIONS_VIEWS);

            // First, find defaultViewNodes that no longer have a corresponding view defined in the defaultViews map and delete them
            List deleteList = new ArrayList();
            // A child of type 48 is stale when its action has no map, or the map has no entry for
            // its UITYPE; stale names are collected and removed in one call, and a database error
            // there is ignored.
            Iterator iterator = defViewsNode.getChildrenByType((short) 48).iterator();
            while (iterator.hasNext())
            {
                CoreNode defViewNode = (CoreNode)iterator.next();

                String action = defViewNode.getAttribute(CoreNode.ACTION);
                String uiType = defViewNode.getAttribute(CoreNode.UITYPE);

                if (defaultViews.containsKey(action))
                {
                    // If the defaultViews doesn't contain an actionInfo for the action and uiType of the node
                    // then the node no longer has a corresponding view info, so add it to the delete list
                    Map actionMap = (Map)defaultViews.get(action);
                    if (!actionMap.containsKey(uiType))
                        deleteList.add(defViewNode.getReferenceName());
                } else // if the action no longer even exists in the map, delete the node
                  deleteList.add(defViewNode.getReferenceName());
            }
            if (deleteList.size() > 0)
            {
                try
                {
                    defViewsNode.removeFromNode(deleteList);
                } catch(CoreDatabaseException cde)
                {
                }
            }


            // Second, update or create a default view node for each view info in the defaultViews map
            Iterator iter = defaultViews.keySet().iterator();
            while (iter.hasNext())
            {
                String action = (String)iter.next();
                Map actionMap = (Map)defaultViews.get(action);
                Iterator inner = actionMap.keySet().iterator();
                while (inner.hasNext())
                {
                    try
                    {
                        String ui = (String)inner.next();

                        DefaultViewActionInfo info =(DefaultViewActionInfo)actionMap.get(ui);

                        boolean matchFound = false;
                        // Children are fetched again for each entry, and every node with the same
                        // action and ui type is updated, so duplicate nodes get the same values.
                        Iterator viewIterator = defViewsNode.getChildrenByType((short) 48).iterator();
                        while (viewIterator.hasNext())
                        {
                            CoreNode viewNode = (CoreNode)viewIterator.next();
                            if (action.equals(viewNode.getAttribute(CoreNode.ACTION)) && ui.equals(viewNode.getAttribute(CoreNode.UITYPE)))
                            {
                                matchFound = true;
                                viewNode.setAttribute(CoreNode.ACTION_CATEGORY, info.getActionCategory());
                                viewNode.setAttribute(CoreNode.ACTION_INSTANCE, info.getActionInstance());
                                viewNode.setAttribute(CoreNode.FACET, info.getFacet());
                            }
                        }
                        if (!matchFound)
                        {
                            CoreNode newViewNode = defViewsNode.createNewChild();
                            newViewNode.setAttribute(CoreNode.ACTION, action);
                            newViewNode.setAttribute(CoreNode.ACTION_CATEGORY, info.getActionCategory());
                            newViewNode.setAttribute(CoreNode.ACTION_INSTANCE, info.getActionInstance());
                            newViewNode.setAttribute(CoreNode.FACET, info.getFacet());
                            // The new node's UITYPE is the ui type the DefaultViewActionInfo
                            // constructor added, which is the same as the map key ui.
                            newViewNode.setAttribute(CoreNode.UITYPE, (String)info.getUiTypes().get(0));
                        }
                    } catch(CJException e)
                    {
                    }
                }
            }
        } catch(CoreNotFoundException cnfe)
        {
            // no default views node exists yet; create one for this locationNode if there are default views
            if (defaultViews.size() > 0)
            {
                // The template is found at defs/core under the session root and cloned under
                // locationNode; with an empty map nothing is created.
                CoreNode defActionsViewsDefNode = locationNode.getSession().getRoot().getExpectedChild("defs").getExpectedChild("core").getExpectedChild(RefName.DEFAULT_ACTIONS_VIEWS);
                CoreNode defActionsViewsNode = defActionsViewsDefNode.clone(locationNode);
                Iterator iterator = defaultViews.keySet().iterator();
                while (iterator.hasNext())
                {
                    String action = (String)iterator.next();
                    Map actionMap = (Map)defaultViews.get(action);
                    Iterator actionKeyIterator = actionMap.keySet().iterator();
                    while (actionKeyIterator.hasNext())
                    {
                        String ui = (String)actionKeyIterator.next();
                        DefaultViewActionInfo info = (DefaultViewActionInfo)actionMap.get(ui);
                        try
                        {
                            CoreNode defaultViewNode = defActionsViewsNode.createNewChild();
                            defaultViewNode.setAttribute(CoreNode.ACTION, info.getAction());
                            defaultViewNode.setAttribute(CoreNode.ACTION_CATEGORY, info.getActionCategory());
                            defaultViewNode.setAttribute(CoreNode.ACTION_INSTANCE, info.getActionInstance());
                            defaultViewNode.setAttribute(CoreNode.FACET, info.getFacet());
                            defaultViewNode.setAttribute(CoreNode.UITYPE, (String)info.getUiTypes().get(0));
                        } catch(CJException e)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the action and ui type map from the default-views child. A child missing any of
     * action, category, instance, facet or ui type is skipped, a later child with the same action
     * and ui type replaces an earlier one, and a missing child gives an empty map.
     */
    private Map getDefaultViewsFromNode()
    {
        Map defViewsMap = new HashMap();
        try
        {
            CoreNode defViewsNode = locationNode.getChild(RefName.DEFAULT_ACTIONS_VIEWS);
            if (trace.detail)
                trace.info("Getting default views for actions");

            List defViewsChildren = defViewsNode.getChildren();

            Iterator iterator = defViewsChildren.iterator();
            while (iterator.hasNext())
            {
                CoreNode node = (CoreNode)iterator.next();
                try
                {
                    String action = node.getAttribute(CoreNode.ACTION);
                    String uiType = node.getAttribute(CoreNode.UITYPE);
                    DefaultViewActionInfo actInfo = new DefaultViewActionInfo(action, node.getAttribute(CoreNode.ACTION_CATEGORY), node.getAttribute(CoreNode.ACTION_INSTANCE), node.getAttribute(CoreNode.FACET), uiType);
                    Map actionMap = null;
                    if (defViewsMap.containsKey(action))
                    {
                        actionMap = (Map)defViewsMap.get(action);
                        if (actionMap != null)
                            actionMap.put(uiType, actInfo);
                    }
                    if (actionMap == null)
                    {
                        // The 4 is only an initial capacity; the map grows as needed.
                        actionMap = Collections.synchronizedMap(new HashMap(4));
                        actionMap.put(uiType, actInfo);
                    }
                    defViewsMap.put(action, actionMap);
                } catch (CJParameterException pe)
                {
                    if (trace.detail)
                        trace.error("Skipping invalid default view definition of " + node.getFullPath());
                }
            }
        } catch(CJException e)
        {
        }
        return Collections.synchronizedMap(defViewsMap);
    }

    /**
     * Returns a new list of every view, in file order and then in each file's view order.
     */
    public List getActionInfo()
    {
        List actionInfoList = new ArrayList();
        Iterator iter = files.iterator();
        while (iter.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iter.next();
            List list = fileInfo.getActionInfo();
            Iterator iterator = list.iterator();
            while (iterator.hasNext())
            {
                ActionInfo actInfo = (ActionInfo)iterator.next();
                actionInfoList.add(actInfo);
            }
        }
        return actionInfoList;
    }

    public void addMissingActionCategory(String action, String actionCategory) throws CJException
    {
        addMissingActionCategory(locationNode.getSession(), action, actionCategory);
    }

    /**
     * Creates the category under the action's categories node if it is absent, cloning the
     * "newcategory" child of that node's DEFINITION node; the category string becomes both
     * reference name and display name. Event and schedule categories are refused with a
     * CJException, ignoring case, before anything is looked up.
     */
    public static void addMissingActionCategory(CoreDataSession session, String action, String actionCategory) throws CJException
    {
        if (action.equalsIgnoreCase("events"))
            throw new CJException("Event category's must be added through the browser interface");
        if (action.equalsIgnoreCase("schedules"))
            throw new CJException("Schedule category's must be added through the browser interface");

        CoreNode categoriesNode = getCategoriesNodeHelper(session, action);
        if (! categoriesNode.hasChild(actionCategory))
        {
            CoreNode categoryClone = categoriesNode.getCoreNodeAttribute(CoreNode.DEFINITION).getChild("newcategory");
            CoreNode newCategory = CoreNode.cloneCoreNode(categoryClone, categoriesNode, actionCategory);
            newCategory.setDisplayName(actionCategory);
        }
    }

    public void addMissingActionCategory(ActionInfo actionInfo) throws CJException
    {
        addMissingActionCategory(locationNode.getSession(), actionInfo.getAction(), actionInfo.getActionCategory());
    }

    public Map getActionCategories(ActionInfo actionInfo)
    {
        return createCategoriesMap(locationNode.getSession(), actionInfo.getAction());
    }

    /**
     * Maps each category's reference name to its display name. An action type without a categories
     * node is traced and yields an empty map; the returned map can't be modified.
     */
    public static Map createCategoriesMap(CoreDataSession session, String actionType)
    {
        Map result = new HashMap();
        CoreNode categoryNode = null;
        categoryNode = getCategoriesNodeHelper(session, actionType);
        if (categoryNode == null)
            trace.error("No category defined for action type:" + actionType);
        else
        {
            List children = categoryNode.getChildren();
            Iterator it = children.iterator();
            while (it.hasNext())
            {
                CoreNode node = (CoreNode)it.next();
                result.put(node.getReferenceName(), node.getDisplayName());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns the first view, in file order, whose action, category, instance and facet equal the
     * arguments exactly (case-sensitive, unlike the duplicate check) and that has the ui type;
     * null if none.
     */
    public ActionInfo getActionInfo(String uiType, String action, String category, String instance, String facet)
    {
        Iterator iterator = files.iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            Iterator iter = fileInfo.getActionInfo().iterator();
            while (iter.hasNext())
            {
                ActionInfo actionInfo = (ActionInfo)iter.next();
                if (actionInfo.getAction().equals(action) && actionInfo.getActionCategory().equals(category) && actionInfo.getActionInstance().equals(instance) && actionInfo.getFacet().equals(facet) && actionInfo.hasUiType(uiType))
                {
                    return actionInfo;
                }
            }
        }
        return null;
    }

    /**
     * Any null argument means that field is not filtered. The file type is compared by reference.
     * For example, (null, "ui1", "graphics", null) returns every graphics view of any category and
     * file type that has ui1.
     */
    public List getFilteredActionInfo(ActionSetFileInfo.ProcessType type, String uiType, String action, String category)
    {
        List matchingActionInfo = new ArrayList();
        Iterator iterator = files.iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)iterator.next();
            // if type is not null, skip files of a different type
            if (type != null && fileInfo.getType() != type)
                continue;
            Iterator iter = fileInfo.getActionInfo().iterator();
            while (iter.hasNext())
            {
                ActionInfo actionInfo = (ActionInfo)iter.next();
                if (action != null && !actionInfo.getAction().equals(action))
                    continue;
                if (category != null && !actionInfo.getActionCategory().equals(category))
                    continue;
                if (uiType != null && !actionInfo.hasUiType(uiType))
                    continue;
                matchingActionInfo.add(actionInfo);
            }
        }
        return matchingActionInfo;
    }

    public CoreNode getCategoriesNode(String action)
    {
        return getCategoriesNodeHelper(locationNode.getSession(), action);
    }

    /**
     * Maps action names, ignoring case, to their fixed categories nodes; any other action, such as
     * "members", gives null.
     */
    public static CoreNode getCategoriesNodeHelper(CoreDataSession session, String action)
    {
        if (action.equalsIgnoreCase("graphics"))
            return session.getExpectedNode(RefName.GRAPHICS_CATEGORIES);
        else if (action.equalsIgnoreCase("properties"))
            return session.getExpectedNode(RefName.PROPERTIES_CATEGORIES);
        else if (action.equalsIgnoreCase("reports"))
            return session.getExpectedNode(RefName.REPORT_CATEGORIES);
        else if (action.equalsIgnoreCase("trends"))
            return session.getExpectedNode(RefName.TREND_CATEGORIES);
        else if (action.equalsIgnoreCase("schedules"))
            return session.getExpectedNode(RefName.SCHEDULE_CATEGORIES);
        else if (action.equalsIgnoreCase("events"))
            return session.getExpectedNode(RefName.EVENT_CATEGORIES);
        return null;
    }

    public CoreNode getBackingCoreNode(ActionSetFileInfo fileInfo) throws CoreNotFoundException
    {
        return getFileNodeFromFile(fileInfo.getFile());
    }

    /**
     * Finds the file's node first, then asks the file info for the node of this view inside it.
     */
    public CoreNode getBackingCoreNode(ActionInfo actionInfo) throws CoreNotFoundException
    {
        ActionSetFileInfo fileInfo = actionInfo.getFileInfo();
        CoreNode fileNode = getBackingCoreNode(fileInfo);
        return fileInfo.getBackingCoreNodeForActionInfo(actionInfo, fileNode);
    }


    /**
     * Scans the type-47 children of the "action-set" file set, turns each node's value string from
     * a portable path into a File and returns the first one equal to the argument. Nodes without a
     * value are skipped, and CoreNotFoundException is thrown when none matches.
     */
    public CoreNode getFileNodeFromFile(File file) throws CoreNotFoundException
    {
        // loop through all the file nodes looking for one that refers to the same file.
        CoreNode fileSetNode = ActionSetHelper.getFileSetNode(locationNode, "action-set");
        Iterator iterator= fileSetNode.getChildrenByType((short) 47).iterator();
        while (iterator.hasNext())
        {
            CoreNode fileNode = (CoreNode)iterator.next();
            String valueString = fileNode.getValueString();
            if (valueString != null)
            {
                File corefile = PlatformUtility.getFileFromPortablePath(valueString);
                if (file.equals(corefile))
                    return fileNode;
            }
        }
        throw new CoreNotFoundException("Could not find the backing core node for the file " + file);
    }


    /**
     * Moves an action set kept in node attributes into an action-set child holding file nodes. It
     * returns true after saving and false when skipped or when a step fails; failures are traced
     * and logged. Unless forced, nodes outside the listed categories, or whose ACTION_SET
     * attribute node is already of type 46, are skipped. A CoreNotFoundException during those
     * checks is ignored and conversion goes ahead.
     */
    public static boolean convertActionSet19To20(CoreNode node, boolean forceConvert)
    {
        try
        {
            if (! forceConvert)
            {
                boolean isUIViewable = node.isInCategory(16) ||
                        node.isInCategory(32) ||
                        node.isInCategory(16777216) ||
                        node.isInCategory(33554432) ||
                        node.isInCategory(2048);
                if (! isUIViewable)
                    return false;
                if (node.getCoreNodeAttribute(CoreNode.ACTION_SET).getNodeType() == 46)
                    return false;
            }
        } catch(CoreNotFoundException e)
        {
        }
        boolean isEquipment = node.isInCategory(8192);
        // A node without an ACTION_SET attribute is left unchanged and false is returned. The
        // value is lowercased and mapped to the name used in the definition path: "geologic"
        // becomes "bequip", and "geopoint" becomes "bpoint" in category 256 and "cpoint"
        // otherwise. Names not listed are kept as they are.
        String actionSet = node.getAttribute(CoreNode.ACTION_SET);
        if (actionSet != null)
        {
            actionSet = actionSet.toLowerCase();
            try
            {
                if (actionSet.equals("geo"))
                {
                    if (isEquipment)
                        actionSet = "bequip";
                    else if (node.getNodeType() == 5)
                        actionSet = "tree";
                    else
                        actionSet = "area";
                } else if (actionSet.equals("geologic"))
                    actionSet = "bequip";
                else if (actionSet.equals("geopoint") || actionSet.equals("geopointtrend"))
                {
                    if (node.isInCategory(256))
                        actionSet = "bpoint";
                    else
                        actionSet = "cpoint";
                } else if (actionSet.equals("net") || actionSet.equals("interop_net"))
                {
                    // For "net" and "interop_net", listed node types pick a device or driver set,
                    // and any other type falls back to "network".
                    switch (node.getNodeType())
                    {
                        case 301:
                        case 305:
                        case 312:
                            actionSet = "cdevice";
                            break;
                        case 306:
                        case 307:
                            actionSet = "cdriver";
                            break;
                        case 204:
                        case 222:
                        case 231:
                        case 233:
                        case 235:
                        case 237:
                        case 239:
                            actionSet = "bdevice";
                            break;
                        case 253:
                        case 255:
                            actionSet = "bdriver";
                            break;
                        default:
                            actionSet = "network";
                            break;
                    }

                } else if (actionSet.equals("interop") || actionSet.equals("interopset") || actionSet.equals("interoplogic") || actionSet.equals("interoplogicset"))
                    actionSet = "cequip";
                else if (actionSet.equals("reportgroup"))
                {
                    if (node.getNodeType() == 5)
                        actionSet = "properties";
                    else
                        actionSet = "properties";
                }

                // Reuses the file set if one is found; otherwise an ACTIONS child of type 46 is
                // adopted by pointing ACTION_SET at it. If there is still none of type 46, a new
                // one is created under a unique name with the mapped definition.
                CoreNode fileSetNode = null;
                try
                {
                    fileSetNode = ActionSetHelper.getFileSetNode(node, "action-set");
                } catch (CoreNotFoundException e)
                {
                    if (node.hasChild(RefName.ACTIONS))
                    {
                        fileSetNode = node.getExpectedChild(RefName.ACTIONS);
                        if (fileSetNode.getNodeType() == 46)
                            node.setAttribute(CoreNode.ACTION_SET, fileSetNode.getReferenceName());
                    }
                }
                if (fileSetNode == null || fileSetNode.getNodeType() != 46)
                {
                    fileSetNode = node.createChild((short) 46, node.makeUniqueRefName(RefName.ACTIONS.toString()));
                    fileSetNode.setAttribute(CoreNode.DEFINITION, "/defs/ui/actsets/" + actionSet);
                    if (trace.verbose)
                        trace.info("Created ACTSET node with definition: " + "/defs/ui/actsets/" + actionSet);
                    node.setAttribute(CoreNode.ACTION_SET, fileSetNode.getReferenceName());
                }
                // The manager is created only after the file set exists, so its constructor reads
                // that file set.
                ActionSetFileManager fileManager = new ActionSetFileManager(node);
                // For equipment and node types 5 and 9 only GRAPHICS becomes a file; the other
                // four attributes are cleared without conversion.
                if (isEquipment || node.getNodeType() == 5 || node.getNodeType() == 9)
                {
                    convertAttributeToFileNode(fileManager, CoreNode.GRAPHICS);
                    node.clearAttribute(CoreNode.PROPERTIES);
                    node.clearAttribute(CoreNode.LOGIC);
                    node.clearAttribute(CoreNode.PARAMETERS);
                    node.clearAttribute(CoreNode.STATUS);
                }
                else
                {
                    convertAttributeToFileNode(fileManager, CoreNode.GRAPHICS);
                    convertAttributeToFileNode(fileManager, CoreNode.PROPERTIES);
                    convertAttributeToFileNode(fileManager, CoreNode.MEMBERS);
                    convertAttributeToFileNode(fileManager, CoreNode.TABLE);
                }
                node.clearAttribute(CoreNode.ACTIONS_DISABLED);
                // save validates and writes the converted files; any CJException in these steps,
                // including from save, falls to the catch below and returns false.
                fileManager.save();
                // Nodes of type 268 whose set became "network" also get their event views
                // converted.
                if (node.getNodeType() == 268 && actionSet.equals("network"))
                    convertDriverEventsTo25(node);
                return true;
            } catch (CJException e)
            {
                trace.error("Failed to convert action set from 1.9 to 2.0", e);
                node.getSession().logError(ErrorNumber.DRIVER_DEFINITION_ERROR, "Failed to convert action set from 1.9 to 2.0" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Turns one path attribute of the location node into a listed file whose first view uses the
     * attribute key as its action. If the file is invalid, the attribute is kept and the error
     * logged. If validation fails, the file is dropped from the list but the attribute is still
     * cleared.
     */
    private static void convertAttributeToFileNode(ActionSetFileManager fileManager, NodeAttribute attribute)
    {
        String filePath = fileManager.locationNode.getAttribute(attribute);
        if (filePath != null)
        {
            // buildURL combines the stored path, the attribute key, "lvl5", the system directory
            // name and ".jsp" into the file path.
            filePath = URLUtilities.buildURL(filePath, attribute.getKey(), "lvl5", Core.getSystemDirectory().getName(), ".jsp");
            File file = PlatformUtility.getFileFromPortablePath(filePath);
            ActionSetFileInfo fileInfo = null;
            try
            {
                fileInfo = fileManager.add(file);
            } catch (CJInvalidFileException e)
            {
                trace.error("Failed to convert " + attribute.getKey() + " action from 1.9 to 2.0 ", e);
                fileManager.locationNode.getSession().logError(ErrorNumber.DRIVER_DEFINITION_ERROR, "Failed to convert " + attribute.getKey() + " action from 1.9 to 2.0 " + e.getMessage());
                return;
            }
            // Only the first view of the new file gets the action.
            ActionInfo actionInfo = (ActionInfo)fileInfo.getActionInfo().get(0);
            actionInfo.setAction(attribute.getKey());
            try
            {
                fileManager.validate();
            } catch (CJDataValueException e)
            {
                trace.error("Failed to convert " + attribute.getKey() + " action from 1.9 to 2.0 ", e);
                fileManager.locationNode.getSession().logError(ErrorNumber.DRIVER_DEFINITION_ERROR, "Failed to convert " + attribute.getKey() + " action from 1.9 to 2.0 " + e.getMessage());
                fileManager.remove(file);
            } catch (CJShowActionInfoVersionMismatchException e)
            {
                trace.error("Failed to convert view", e);
                fileManager.remove(file);
            }
            fileManager.locationNode.clearAttribute(attribute);
            if (trace.verbose)
                trace.info(fileManager.locationNode.getFullPath() + " -- converted attribute " + attribute.getKey() + " to " + fileInfo.getActionInfo().get(0));
        }
    }

    /**
     * Changes an event node's file set definition to bpoint and copies in the logic-popup-set
     * files of the node that "$dc/M$EVENTx1" evaluates to. Files holding a "properties" view are
     * left out. It does nothing for node types other than 268, or when the definition is already
     * bpoint, ignoring case.
     */
    public static void convertDriverEventsTo25(CoreNode eventNode) throws CJException
    {
        if (eventNode.getNodeType() != 268)
            return;
        CoreNode fileSetNode = ActionSetHelper.getFileSetNode(eventNode, "action-set");
        String actionsetPath = fileSetNode.getAttribute(CoreNode.DEFINITION);

        if (actionsetPath.equalsIgnoreCase("/defs/ui/actsets/bpoint")) // already converted
            return;

        // change the definition of the file set node to bpoint
        fileSetNode.setAttribute(CoreNode.DEFINITION, "/defs/ui/actsets/bpoint");

        //Get full set of logic-popup views from definition for eventNode (defined by $dc/M$EVENTx1)
        ActionSetFileManager fileManager = new ActionSetFileManager(eventNode);

        CoreNode eventMBDefNode = eventNode.evalToNode("$dc/M$EVENTx1");
        // The copied entries are the same ActionSetFileInfo objects that eventFileManager read,
        // not copies.
        ActionSetFileManager eventFileManager = new ActionSetFileManager(eventMBDefNode, "logic-popup-set");
        Iterator iterator = eventFileManager.getFiles().iterator();
        while (iterator.hasNext())
        {
            ActionSetFileInfo actionSetFileInfo = (ActionSetFileInfo)iterator.next();
            //look through this actionSetFileInfo to see if one of them defines a properties action for the logic-popup set
            boolean addFile = true;
            Iterator innerIter = actionSetFileInfo.getActionInfo().iterator();
            while (innerIter.hasNext())
            {
                ActionInfo actionInfo = (ActionInfo)innerIter.next();
                if (actionInfo.getAction().equals("properties"))
                {
                    // files with a properties view are not added
                    addFile = false;
                    break;
                }
            }
            if (addFile)
                fileManager.add(actionSetFileInfo);
        }
        // Copied files may not be removable, so internalChange lets save write their nodes anyway.
        fileManager.internalChange = true;
        fileManager.save();
        fileManager.internalChange = false;
    }

    /**
     * Returns file infos, not views, whose type equals the argument; a file appears once for each
     * view it holds, so a file with three views is listed three times.
     */
    public List getAllViews(Constant type)
    {
        List actionInfoList = getActionInfo();

        List result = new ArrayList();
        Iterator iterator = actionInfoList.iterator();
        while(iterator.hasNext())
        {
            ActionInfo action = (ActionInfo)iterator.next();
            ActionSetFileInfo info = action.getFileInfo();

            if (info.getType().equals(type))
                result.add(info);

        }
        return result;
    }

    /**
     * Same as getAllViews, but only files that are not phantom.
     */
    public List getAttachedViews(Constant type)
    {
        List actionInfoList = getActionInfo();

        List result = new ArrayList();
        Iterator iterator = actionInfoList.iterator();
        while(iterator.hasNext())
        {
            ActionInfo action = (ActionInfo)iterator.next();
            ActionSetFileInfo info = action.getFileInfo();

            if (info.getType().equals(type) && !info.isPhantom())
                result.add(info);

        }
        return result;
    }

    /**
     * Same as getAllViews, but only phantom files.
     */
    public List getPhantomViews(Constant type)
    {
        List actionInfoList = getActionInfo();

        List result = new ArrayList();
        Iterator iterator = actionInfoList.iterator();
        while(iterator.hasNext())
        {
            ActionInfo action = (ActionInfo)iterator.next();
            ActionSetFileInfo info = action.getFileInfo();

            if (info.getType().equals(type) && info.isPhantom())
                result.add(info);

        }
        return result;
    }


    /**
     * Key-only record of a default view: action, category, instance, facet and one ui type, with
     * an empty base URL. It is stored in defaultViews and compared with real views by those keys.
     */
    private static class DefaultViewActionInfo extends ActionInfo
    {
        /**
         * Every part is required; a null part throws CJParameterException, which callers use to
         * skip or refuse the entry.
         */
        private DefaultViewActionInfo(String action, String actionCategory, String actionInstance, String facet, String uitype) throws CJParameterException
        {
            if (action == null || actionCategory == null || actionInstance == null || facet == null || uitype == null)
                throw new CJParameterException("Invalid definition of a default view.");
            setAction(action);
            setActionCategory(actionCategory);
            setActionInstance(actionInstance);
            setFacet(facet);
            addUiType(uitype);
            setBaseUrl("");
        }

        /**
         * Copies the keys of an existing view but keeps only the given ui type.
         */
        private DefaultViewActionInfo(ActionInfo info, String uiType) throws CJParameterException
        {
            this(info.getAction(), info.getActionCategory(), info.getActionInstance(), info.getFacet(), uiType);
        }
    }
}
