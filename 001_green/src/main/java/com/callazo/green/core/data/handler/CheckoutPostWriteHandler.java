/*
 * Records who did a checkout step and when. Under the checkout key, writing the boolean done
 * either stamps the sibling date, time and operator with the current time and session login name,
 * or clears them when done is false. Writing one of six flow or damper measurement or sensor nodes
 * stamps the grandparent's lasttab_date_time and tabtech_name and resets taborg_name. That stamp
 * is skipped when either name already holds a temporary or modified value. Other keys and
 * reference names do nothing.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Calendar;

public class CheckoutPostWriteHandler implements PostWriteHandler {

    public static final String CHECKOUT_POST_WRITE_HANLDER_KEY = "checkout";

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        // The key and reference names are matched case-insensitively.
        if( handlerKey.equalsIgnoreCase(CHECKOUT_POST_WRITE_HANLDER_KEY) ) {
            if( node.getReferenceName().equalsIgnoreCase("done") ) {
                CoreNode parent = node.getParent();
                try {
                    CoreDateNode date = (CoreDateNode) parent.getChild("date");
                    CoreTimeNode time = (CoreTimeNode) parent.getChild("time");
                    CoreNode operator = parent.getChild("operator");
                    // All three siblings are fetched and cast before done is read, so every lookup
                    // happens before anything is written.
                    if(!((CoreBooleanNode)node).getValue()) {  // Clear any settings
                        date.clearAttribute(CoreNode.VALUE);
                        time.clearAttribute(CoreNode.VALUE);
                        operator.clearAttribute(CoreNode.VALUE);
                    }
                    else {   // Specify the checkout record
                        String opName = node.getSession().getOperator().getLoginName();
                        // Calendar.getInstance uses the JVM's default time zone, so date and time
                        // come from one instant in that zone.
                        Calendar cal = Calendar.getInstance();
                        date.setValue(CJDateContent.fromCalendar(cal));
                        time.setValue(CJTimeContent.fromCalendar(cal));
                        operator.setValueString(opName);
                    }
                } catch( CJException e ) {
                    // Errors are logged as faults and swallowed, and fields written before the
                    // failure keep their new values.
                    CJProduct.logFault("CheckoutPostWriteHandler failed", e);
                }
            }
            else if( node.getReferenceName().equalsIgnoreCase("Occ_Min_Flow_Meas")
                    || node.getReferenceName().equalsIgnoreCase("Cl_Ht_Max_Flow_Meas")
                    || node.getReferenceName().equalsIgnoreCase("Damp_Full_Open_Meas")
                    || node.getReferenceName().equalsIgnoreCase("Occ_Min_Flow_Sens")
                    || node.getReferenceName().equalsIgnoreCase("Cl_Ht_Max_Flow_Sens")
                    || node.getReferenceName().equalsIgnoreCase("Damp_Full_Open_Sens") )
            {
                // The stamp targets live under the written node's grandparent, not its parent.
                CoreNode parent = node.getParent().getParent();
                try {
                    CoreNode dtParent = parent.getChild("lasttab_date_time");
                    CoreDateNode date = (CoreDateNode) dtParent.getChild("date");
                    CoreTimeNode time = (CoreTimeNode) dtParent.getChild("time");
                    CoreStringNode operator = (CoreStringNode) parent.getChild("tabtech_name");
                    CoreStringNode org = (CoreStringNode) parent.getChild("taborg_name");
                    
                    // Only record the tab when neither operator nor org has been set otherwise
                    if( (!operator.hasTempValue() && !org.hasTempValue())               // no temp values -and-
                            && (!operator.isModified() && !org.isModified()) )          // neither operator nor org is modified
                    {
                        // As a result, a name the operator entered, whether held as a temporary
                        // value or already modified, survives a later measurement write.
                        String opName = node.getSession().getOperator().getLoginName();
                        String orgName = "";
                        Calendar cal = Calendar.getInstance();
                        date.setValue(CJDateContent.fromCalendar(cal));
                        time.setValue(CJTimeContent.fromCalendar(cal));
                        operator.setValueString(opName);
                        org.setValueString(orgName);
                    }
                } catch( CJException e ) {
                    CJProduct.logFault("CheckoutPostWriteHandler failed", e);
                }
            }
        }
    }
}
