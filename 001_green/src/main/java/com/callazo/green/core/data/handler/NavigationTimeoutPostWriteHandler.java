package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

/**
 * Handle any special processing when modifying the NavigationTimeout
 *
 */
public class NavigationTimeoutPostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(NavigationTimeoutPostWriteHandler.class);

    /**
     * If this handler is for the navigation timeout or the operator timeout, update all
     * user sessions with the system navigation timeout. Operators that have their own
     * timeout in their preferences keep that value.
     *
     * @param handlerKey the handler key
     * @param node node being written
     * @param na ignored
     * @param oldValue ignored
     * @param arg ignored
     */
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        // Keys match case-insensitively, so "NAV_TIMEOUT" also lands here; any key other than the
        // two below does nothing.
        if (handlerKey.equalsIgnoreCase("nav_timeout")) {
            // Only an INT node (type 403) is read; anything else is logged as a fault and no
            // session is touched.
            if (node.getNodeType() != 403) {   //this should not happen but with callbacks who knows
                String msg = "Navigation timeout post write handler expects this node <" + node + "> to be of type INT";
                if (trace.on)
                    trace.error(msg);
                CJProduct.logFault(msg);
                return;
            }

            // The written value is read straight from this node; a missing value becomes 0.
            int navigationTimeout = node.getIntAttribute(CoreNode.VALUE, 0);
            setTimeouts(node.getSession(), navigationTimeout);

        } else if (handlerKey.equalsIgnoreCase("oper_timeout")) {
            if (node.getNodeType() != 403) {   //this should not happen but with callbacks who knows
                String msg = "Operator timeout post write handler expects this node <" + node + "> to be of type INT";
                if (trace.on)
                    trace.error(msg);
                CJProduct.logFault(msg);
                return;
            }

            // An operator timeout write does not carry the system value, so it is re-read from the
            // system settings node before sessions are updated.
            int navigationTimeout = node.getSession().getExpectedNode("/trees/config/system/uisettings/navigation_timeout").getIntAttribute(CoreNodeConstants.VALUE, 0);
            setTimeouts(node.getSession(), navigationTimeout);
        }
    }

    /**
     * This will loop through all logged in operator sessions and
     * set the timeout for each one. If the session is not associated
     * with a real operator, the given navigation timeout is used.
     * If it is a real operator with a timeout in his preferences,
     * that value is used instead.
     * @param cds database session
     * @param navigationTimeout the new navigation timeout
     */
    private void setTimeouts(CoreDataSession cds, int navigationTimeout){
        // Every logged-in session is updated, not only the one that made the write.
        List userSessions = UserSession.getAllUserSessions();
        Iterator iter = userSessions.iterator();
        while (iter.hasNext()){
            UserSession user = (UserSession) iter.next();
            Operator oper = user.getOperator();

            // The operator may have a value in his preferences node  override the system value
            int timeout = navigationTimeout;
            int operatorTimeout = -1;
            // Operators with dbid 0 get no preferences lookup and always take the system timeout.
            if(oper.getDbid() != 0L) {
                OperatorPreferences test = user.getOperator().getPreferences(cds);
                operatorTimeout = test.getIntValue("lvl5_auto_logout");
                // A negative preference means none is set, so the system value stays; 0 or more
                // overrides it, 0 included.
                if (operatorTimeout >= 0 )
                    timeout = operatorTimeout;
            }

            user.setNavigationTimeout(timeout);
        }
    }
}
