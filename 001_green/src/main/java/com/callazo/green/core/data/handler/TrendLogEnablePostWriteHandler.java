package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * This handler handles all of the specific interdependencies between the Trend Enable attributes
 * and the Trend Interval (Log_Interval) attribute.
 *
 *   Enable   Interval      Log_Interval
 *   (Log)    Enable
 *    True    False            > 0 (non-zero)
 *    True    False            = 0 (Change of Value Trending)
 *    True    True             = any value
 *    False   False            = any value
 *    False   True             ILLEGAL
 *
 *     Enable          Log must be enabled in order to enable either the interval or COV enable flags
 *     Interval Enable     Interval cannot be enabled unless log is also enabled. Setting Interval enabled will
 *                         force log enabled true
 *     COV Enable      COV Enable cannot be checked unless log is also enabled.  Setting COV to enabled will
 *                     force log enabled true and force enable interval false.
 */
public class TrendLogEnablePostWriteHandler implements PostWriteHandler {

    /**
     * Boolean nodes are compared and written as these lower-case strings.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String userId) {
        if (handlerKey.equalsIgnoreCase("trend_enable")) {
            try {
                // Log_Enable, Interval_Enable, COV_Enable and Log_Interval are assumed to be
                // siblings under the written node's parent; a missing one or a non-boolean flag
                // fails here.
                CoreNode trendLogNode = node.getParent();
                CoreBooleanNode logEnabledNode = (CoreBooleanNode) trendLogNode.getChild("Log_Enable");
                CoreBooleanNode intervalEnabledNode = (CoreBooleanNode) trendLogNode.getChild("Interval_Enable");
                CoreBooleanNode covEnabledNode = (CoreBooleanNode) trendLogNode.getChild("COV_Enable");
                CoreNode logIntervalNode = trendLogNode.getChild("Log_Interval");
                // Read after the write, so when the written node is Log_Interval this is already
                // the new value.
                String currentLogInterval = logIntervalNode.getValueString();

                // The null old value is treated as a real transition, so the first write of a flag
                // still drives its dependents.
                if (logEnabledNode.equals(node)) {
                    // Enable on -- if log interval > 0 turn interval trend on, else turn on COV
                    if (logEnabledNode.getValue() && (oldValue == null || FALSE.equals(oldValue))) {
                        // Log_Interval "0" means COV trending, so enabling the log picks COV; any
                        // other interval picks interval trending.
                        if ("0".equals(currentLogInterval)) {
                            covEnabledNode.setValueString(TRUE, 16); // COV enable on
                        } else {
                            intervalEnabledNode.setValueString(TRUE, 16); // Interval trend enable on
                        }
                    }
                    // Enable off -- stop both the interval and COV trends regardless of current state
                    else if (!logEnabledNode.getValue() && (oldValue == null || TRUE.equals(oldValue))) {
                        // Clears both modes so no trend mode stays on while the log is disabled,
                        // the one illegal row in the table above.
                        covEnabledNode.setValueString(FALSE, 16); // COV enable off
                        intervalEnabledNode.setValueString(FALSE, 16); // Interval trend enable off
                    }
                } else if (intervalEnabledNode.equals(node)) {
                    // Turn Enable on, Turn interval on, turn COV trending off.  Change Log Interval to 30 sec
                    if (intervalEnabledNode.getValue() && (oldValue == null || FALSE.equals(oldValue))) {
                        // Interval enable forces log enable on, because interval cannot be on
                        // while log is off.
                        if (!logEnabledNode.getValue()) {
                            logEnabledNode.setValueString(TRUE, 16); // Enable on
                        }
                        // Leaving COV mode also replaces the 0 interval with 30000 ms (30 s); if
                        // COV was already off the interval is kept.
                        if (covEnabledNode.getValue()) {
                            covEnabledNode.setValueString(FALSE, 16); // COV enable off
                            logIntervalNode.setValueString("30000", 16);
                        }
                    } else if (!intervalEnabledNode.getValue() && (oldValue == null || TRUE.equals(oldValue))) {
                        // Interval turned off.  turn enable off
                        if (logEnabledNode.getValue()) {
                            logEnabledNode.setValueString(FALSE, 16); // Enable off
                        }
                    }
                } else if (covEnabledNode.equals(node)) {
                    // Enable on, COV on, interval off, set interval to 0
                    if (covEnabledNode.getValue() && (oldValue == null || FALSE.equals(oldValue))) {
                        // Enabling COV trend mode
                        logIntervalNode.setValueString("0", 16); // COV has 0 interval
                        // COV and interval trending are mutually exclusive, so interval is turned
                        // off and the log forced on.
                        if (intervalEnabledNode.getValue()) {
                            intervalEnabledNode.setValueString(FALSE, 16); // Interval trend enable off
                        }
                        if (!logEnabledNode.getValue()) {
                            logEnabledNode.setValueString(TRUE, 16); // Enable on
                        }
                    } else if (!covEnabledNode.getValue() && (oldValue == null || TRUE.equals(oldValue))) {
                        // Disabling COV trend mode
                        if ("0".equals(currentLogInterval)) {
                            // Only a COV-style 0 interval is replaced; a nonzero interval stays as
                            // it was.
                            logIntervalNode.setValueString("30000", 16); // COV turned off -- instate 30 sec interval as default
                        }
                        if (logEnabledNode.getValue()) {
                            logEnabledNode.setValueString(FALSE, 16); // Enable off
                        }
                    }
                } else if (logIntervalNode.equals(node)) {
                    // set to interval now (greater than 0), then turn interval trend on
                    if ((currentLogInterval != null && !"0".equals(currentLogInterval)) || (oldValue != null && oldValue.equals("0"))) {
                        // Switches to interval mode only on the 0-to-nonzero transition (or first
                        // write), e.g. old "0", new "60000"; nonzero-to-nonzero changes leave the
                        // flags alone.
                        if (!"0".equals(currentLogInterval) && (oldValue == null || oldValue.equals("0"))) {
                            // Mode flags follow the interval only while logging is enabled, so a
                            // disabled log stays fully off.
                            if (logEnabledNode.getValue()) {
                                intervalEnabledNode.setValueString(TRUE, 16); // Interval enable on
                                covEnabledNode.setValueString(FALSE, 16); // COV enable off
                            }
                        }
                    }
                    // set to 0, we must disable interval trend and turn COV on
                    else {
                        // A 0 interval means COV; with the log enabled the mode flags swap to COV.
                        if (logEnabledNode.getValue()) {
                            intervalEnabledNode.setValueString(FALSE, 16); // Interval enable off
                            covEnabledNode.setValueString(TRUE, 16); // COV enable on
                        }
                    }
                } else {
                    throw new CJException("Invalid node " + node.getFullPath() + " called postWrite method");
                }
            } catch (CJException cje) { // we cannot throw exceptions to the user.  Just print the stack trace
                cje.printStackTrace();
            }

        }
    }
}
