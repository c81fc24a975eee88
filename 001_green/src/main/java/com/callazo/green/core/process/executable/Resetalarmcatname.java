/*
 * Opens a data session on the current node's session and walks each child of the node that the
 * event-categories reference name evaluates to. For each category whose display-name key is
 * present and is not "New" (in any case), it clears every display-name attribute extension that
 * holds a value and prints each removal. Changes are committed only when the session reports a
 * modified node. Once the session is opened, it is closed on both the success and the error path.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.List;

/**
 * Clears the display name attributes (all extensions) of alarm categories
 * whose display name key is set and is not "New".
 * <p/>
 */
public class Resetalarmcatname extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();


    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Resets display name of standard alarm categories - removes 'New'.";
        info.usage = "resetalarmcatname";
    }


    /**
     * Returns the command info
     *
     * @return CoreProcInfo for the command
     */

    
    public static final CoreProcInfo getProcInfo() {
        return info;
    }


    /**
     * Execute the resetalarmcatname command
     *
     * @return 0 - for success, 2 for failure
     */

    
    @Override
    public int builtinMain() {
        CoreDataSession session = null;
        try {
            // If open throws, session stays null, so the finally block skips close.
            session = CoreDataSession.open(currentNode.getSession());
            CoreNode root = session.getRoot();

            CoreNode alarmCatBase = root.evalToNode(RefName.EVENT_CATEGORIES.toString());

			// get alarm categories

			List alarmCats = alarmCatBase.getChildren();
            // The display-name extensions are looked up once, before the loop, and the same list
            // is reused for every category.
            List dpsNameAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);


            Object alarmCatArray[] = alarmCats.toArray();
			for (int catIndex = 0; catIndex < alarmCatArray.length; ++catIndex) {
            CoreNode catNode = (CoreNode) alarmCatArray[catIndex];

				String key = catNode.getAttribute(CoreNode.DISPLAY_NAME_KEY);

				// A missing key or a key of "New" leaves that category untouched. For example, a
				// category keyed "NEW" is skipped, while one keyed "Critical" has its display
				// names cleared.
				if (key == null || key.equalsIgnoreCase("New")) {
					// if there is no key or it is "New", then ignore it
					continue;
				}

				Object attrArray[] = dpsNameAttrs.toArray();
				for (int attrIndex = 0; attrIndex < attrArray.length; ++attrIndex) {

                    NodeAttribute na = (NodeAttribute) attrArray[attrIndex];
					// Passing null as the default makes an extension with no stored value come
					// back as null. Only extensions that actually hold a value are reported and
					// cleared.
					String oldValue = catNode.getDbNodeData().getString(na, null);
					if (oldValue != null) {
						stdout.println("Removing '" + na + "' of '" + oldValue + "' " + "from '" + catNode.getReferenceName() + "'");
						catNode.clearAttribute(na);
					}
				}
			}
			// If no category needed clearing, nothing is modified and nothing is committed. This
			// happens, for example, when every category has no key or the key "New".
			if (session.hasModifiedNode()) {
				session.commit();
				stdout.println("Alarm category display names have been reset.");
			} else {
				stdout.println("No problems found.");
			}
		}
		catch (CJException exc) {
			// The full trace goes to stderr and an error code is returned. The finally block still
			// closes the session.
			stderr.println("Unexpected failure: ");
			stderr.println(CJIO.traceToString(exc));
			return CoreProcess.EXEC_ERROR;
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return CoreProcess.EXEC_OK;
	}

}
