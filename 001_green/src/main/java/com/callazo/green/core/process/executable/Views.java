/*
 * Manages the set of files that define the action set, or view, for the current location, from the
 * command line. The first argument chooses -add, -remove, -fix, -generate or -list. The arguments
 * after it are read as pairs of flag and value for -file, -cat, -inst and -disp. Every mode except
 * fix and list needs a file that exists inside the system directory. Add, remove and list go
 * through an ActionSetFileManager built for the current node, and add and remove commit with
 * save(). Fix and generate call static or per-file helpers instead.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Views extends CoreBuiltinBase {
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
        info.description = "Adds or removes a file from the set of file nodes that define the actionset (view) for the current location";
        info.usage = "views [-add|-remove|-fix|-generate|-list] [-file <filepath>] [-cat <actionCategory>] [-inst <actionInstance>] [-disp <displayname>] \r\n... adds or removes the file from the set of files that define the actionset (view) for the current location \r\n" +
                "where option is a string of the type [actioncategory];[actioninstance];[displayname]";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * An exception thrown anywhere in the body is printed to stdout and the command still returns
     * EXEC_OK.
     */
    public int builtinMain() {
        try {
            String command = nextStringArg(""); // will add, remove, fix, generate or list

            // At most one mode flag is true. If the command matches none of them, it still goes
            // through the file check below and then does nothing.
            boolean doAdd = command.equals("-add");
            boolean doRemove = command.equals("-remove");
            boolean doFix = command.equals("-fix");
            boolean doGenerate = command.equals("-generate");
            boolean doList = command.equals("-list");
            // The position of each flag in this list is the index of its value in otherArgValues,
            // so the two must stay in step.
            List otherArgTypes = Arrays.asList("-file", "-cat", "-inst", "-disp");
            String[] otherArgValues = new String[otherArgTypes.size()];
            String type = null;
            String nextArg = nextStringArg("");
            // A flag sets type and the next token that is not a flag becomes its value. Example:
            // "-file a.view -cat x" fills index 0 with "a.view" and index 1 with "x". A flag
            // followed by another flag is replaced by it, and a flag at the end with no value is
            // ignored.
            while (!nextArg.equals("")) {
                if (!otherArgTypes.contains(nextArg)) {
                    // type should not be null and this should be the argument
                    if (type == null) {
                        // orphaned argument
                        stdout.println("Invalid argument " + nextArg);
                        // A value with no flag before it ends the command with a plain 1 rather
                        // than a CoreProcess constant.
                        return 1;
                    } else {
                        int argIndex = otherArgTypes.indexOf(type);
                        // The first value given for a flag is kept and later ones only cause a
                        // warning.
                        if (otherArgValues[argIndex] == null) {
                            otherArgValues[argIndex] = nextArg;
                        } else {
                            stdout.println("Repeated argument " + type + " using initial value.");
                        }
                        // Type is reset after each value, so a second value in a row counts as
                        // orphaned.
                        type = null;
                    }
                } else {
                    type = nextArg;
                }
                nextArg = nextStringArg("");
            }
            int fileIndex = otherArgTypes.indexOf("-file");
            int catIndex = otherArgTypes.indexOf("-cat");
            int instIndex = otherArgTypes.indexOf("-inst");
            int dispIndex = otherArgTypes.indexOf("-disp");

            // Options that are not given become empty strings, and the add branch treats empty as
            // "keep the default".
            String filePath = "";
            String actionCategory = "";
            String actionInstance = "";
            String displayName = "";

            if (otherArgValues[fileIndex] != null) {
                filePath = otherArgValues[fileIndex];
            }

            if (otherArgValues[catIndex] != null) {
                actionCategory = otherArgValues[catIndex];
            }

            if (otherArgValues[instIndex] != null) {
                actionInstance = otherArgValues[instIndex];
            }

            if (otherArgValues[dispIndex] != null) {
                displayName = otherArgValues[dispIndex];
            }

            File file = null;
            if (!doFix && !doList) {
                if (filePath.equals("")) {
                    stdout.println("You must specify a path to a file.");
                    return CoreProcess.EXEC_OK;
                } else {
                    // The path is taken relative to the system directory. Comparing canonical
                    // paths catches ".." segments and links that lead outside it.
                    file = new File(Core.getSystemDirectory(), filePath);
                    if (!file.getCanonicalPath().startsWith(Core.getSystemDirectory().getCanonicalPath())){
                        stdout.println("Can't " + command + " file from \"" + filePath + "\". It is not in the current system directory");
                        return CoreProcess.EXEC_ERROR;
                    }
                    // The existence check comes after the containment check, so a path outside the
                    // directory is reported as such even if it does not exist.
                    if (!file.exists()) {
                        stdout.println("The file " + file.getPath() + " does not exist.");
                        return CoreProcess.EXEC_ERROR;
                    }
                }
            }

            if (doAdd) {
                // A new manager is built for the current node on each run, and the changes below
                // apply to it only until save() is called.
                ActionSetFileManager fm = new ActionSetFileManager(getCurrentNode());
                // add it to list - get the default values
                fm.add(file);

                // list the ActionInfo
                List items = fm.getActionInfo();
                // Only entries whose file equals the one just added get the category, instance and
                // display overrides.
                Iterator i = items.iterator();
                while (i.hasNext()) {
                    ActionInfo actionInfo = (ActionInfo) i.next();
                    if (actionInfo.getFileInfo().getFile().equals(file)) {
                        if (!actionCategory.equals("")) {
                            // change the category for the added file
                            fm.changeValue(actionCategory, ActionSetFileManager.ACTION_CATEGORY, actionInfo);
                        }
                        if (!actionInstance.equals("")) {
                            // change the instance for the added file
                            fm.changeValue(actionInstance, ActionSetFileManager.ACTION_INSTANCE, actionInfo);
                        }
                        if (!displayName.equals("")) {
                            fm.changeValue(displayName, ActionSetFileManager.DISPLAY_NAME, actionInfo);
                        }

                        try {
                            // throws CJMissingCategoryException if the category doesn't exist
                            fm.validate(ActionSetFileManager.ACTION_CATEGORY, actionInfo);
                        } catch (CJMissingCategoryException mce) {
                            // If the category is not found, it is added for this entry instead of
                            // the add failing.
                            fm.addMissingActionCategory(actionInfo);
                        }
                    }
                }

                try {
                    // The whole set is validated before saving, so a CJDataValueException here
                    // means nothing is saved and the command returns EXEC_ERROR.
                    fm.validate(); // validate each action set
                    fm.save(); // commit changes
                } catch (CJDataValueException dve) {
                    stdout.println("Addition of " + filePath + " failed because " + dve.getMessage());
                    return CoreProcess.EXEC_ERROR;
                }
                stdout.println("Added " + filePath);
            } else if (doRemove) {
                // then remove
                ActionSetFileManager fm = new ActionSetFileManager(getCurrentNode());
                // The result reported comes from remove(), not from save().
                boolean removed = fm.remove(file);

                try {
                    fm.save(); // commit changes
                } catch (CJDataValueException dve) {
                    // not reported; the result of the removal is reported below
                }
                if (removed) {
                    stdout.println("Removed " + filePath);
                } else {
                    stdout.println("Failed to remove " + filePath);
                }
            } else if (doFix) {
                // converts the action set of the current location from 1.9 to 2.0
                ActionSetFileManager.convertActionSet19To20(getCurrentNode(), true);
                stdout.println("Fixed actions for the current location");
            } else if (doGenerate) {
                // regenerate the display for a specific file
                ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(file);
                // For view files, the pages-generated flag is cleared before generateDisplay is
                // called.
                if (fileInfo instanceof ViewFileInfo) {
                    ViewFileInfo vFileInfo = (ViewFileInfo) fileInfo;
                    if (vFileInfo.getPagesGenerated()) {
                        vFileInfo.setPagesGenerated(false);
                    }
                }
                fileInfo.generateDisplay();
                stdout.println("Generated files for view");
            } else if (doList) {
                // Listing needs no file and prints each entry using its toString.
                ActionSetFileManager fm = new ActionSetFileManager(getCurrentNode());
                // list the ActionInfo
                List actionInfoList = fm.getActionInfo();
                Iterator i = actionInfoList.iterator();
                while (i.hasNext()) {
                    ActionInfo actionInfo = (ActionInfo) i.next();
                    stdout.println(actionInfo.toString());
                }
            }
        } catch (Exception ex) {
            stdout.println("Error while adding or removing file to current fileset" + ex.getMessage());
        }
        return CoreProcess.EXEC_OK;
    }

}
