package com.callazo.green.core.utility;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;

public class ConditionCheck {
    private final static CJTrace trace = new CJTrace(ConditionCheck.class);

    /**
     * This determines if there is more than one schedule category.
     * @return true iff #scheduleCategories has more than one child.
     */
    public static boolean hasMultipleScheduleCategories() {
        boolean result = false;
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Any lookup failure leaves the result false; the session opened here is always closed
            // in the finally block.
            result = session.getRoot().evalToNode("#scheduleCategories").getChildren().size() > 1;
        } catch (CoreDatabaseException e) {
            trace.error("Error getting anonymous session", e);
        } catch (CoreExpressionException e) {
            trace.error("Error looking up #scheduleCategories node", e);
        } finally {
            if (session != null) session.close();
        }
        return result;
    }

    /**
     * This checks the $geo node to determine if there are any maps or folders.
     *
     * @return true if $geo child category node exist.
     */
    public static boolean hasGeoContent() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            final CoreNode geoRoot = session.getRoot().evalToNode("$geo");
            // Content means at least one child in category 8192 or at least one child of type 9.
            return geoRoot.hasChildrenOfCategory(8192) || geoRoot.hasChildrenOfType((short) 9);
        } catch (CoreDatabaseException e) {
            trace.error("Error getting session", e);
        } catch (CoreExpressionException e) {
            trace.error("Error finding geo root", e);
        } finally {
            if (session != null) session.close();
        }
        // Reached only when opening the session or looking up the node failed.
        return false;
    }

    /**
     * Checks if the packet capture feature is installed.
     *
     * @return true iff capture is installed.
     */
    public static boolean isCaptureInstalled() {
        return PacketCapture.isCaptureInstalled();
    }

    /**
     * Checks to see if the domains feature is available.
     *
     * @return true iff domains are enabled.
     */
    public static boolean hasLocationBasedSecurity() {
        return Operator.securityDomainsEnabled();
    }

    /**
     * Checks if the tools folder should not be visible in this program.
     * The tools are not locked if the session shows logic.
     * @param controlProgram node to check
     * @return true iff the tools folder should not be visible.
     */
    public static boolean isToolsLocked(CoreNode controlProgram) {
        // Showing logic always unlocks the tools, whatever SystemFileIntrospector reports.
        return !controlProgram.getSession().getUserSession().isShowLogic() &&
                SystemFileIntrospector.isToolsLocked(controlProgram);
    }

    /**
     * Checks if logic pages are allowed, either because the session shows logic
     * or because the product supports live GFB.
     *
     * @param controlProgram the current node.
     * @return true iff logic pages are allowed.
     */
    public static boolean isAllowLogicPages(CoreNode controlProgram) {
        return controlProgram.getSession().getUserSession().isShowLogic() || CoreProduct.doesLiveGFB();
    }

    /**
     * Checks if the current operator is a developer.
     *
     * @param node current node
     * @return true iff the operator is a developer.
     * @throws com.callazo.green.common.CJInvalidSessionException
     */
    public static boolean isUserDeveloper(CoreNode node) throws CJInvalidSessionException {
        return node.getSession().getUserSession().isDeveloper();
    }


}
