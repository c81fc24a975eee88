/*
 * Handles writes to password nodes. For an operator password ("password"), the clear value is
 * replaced by its encrypted form, the sibling password_changed_date is stamped, and the operator
 * node is queued for a commit task that records the password in the used-passwords list through a
 * fresh session. For a database password ("dbpassword"), the value is only encoded. In both cases
 * the audit log records that the node changed, never the value.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PasswordPolicyManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles not showing clear text password through audit requests, and also updates
 * the date that the password was last changed for the Password Policy stuff.
 *
 */
public class PasswordValuePostWriteHandler implements PostWriteHandler {
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        if (handlerKey.equalsIgnoreCase("password")) {
            // The encryption must come first, so the stored value, and whatever is later read from
            // it, is never the clear text.
            encryptPassword(node);
            updatePWChangedDate(node);

            // One UpdatePasswordOnCommitHandler per session gathers every operator whose password
            // changed. The first write creates and queues it, and later writes add their operator
            // to the same instance.
            OnCommitHandler myTask = node.getSession().getOnCommitTask(UpdatePasswordOnCommitHandler.class);
            if(myTask == null){
                UpdatePasswordOnCommitHandler myHandler = new UpdatePasswordOnCommitHandler();
                // The parent of the password node is the operator node; the commit task later
                // reads its "password" child again.
                myHandler.addToOperators(node.getParent());
                node.getSession().addNewOnCommitTask(myHandler);
            }
            else
                ((UpdatePasswordOnCommitHandler)myTask).addToOperators(node.getParent());
        }
        else if (handlerKey.equalsIgnoreCase("dbpassword")){
            encodeDbPassword(node);
        }
    }

    private void encryptPassword(CoreNode node) {
        // Overwrites the value in place with the result of CJIO.encrypt.
        String newValue = CJIO.encrypt(node.getValueString(), false);
        node.setRawValueString(newValue);
        // The audit entry gives only the path relative to the audit location plus "changed", so
        // the password value is kept out of audit output.
        node.getSession().logAuditDetail(node.getRelativePath(node.getSession().getAuditLocation()) + " changed");
    }

    private void updatePWChangedDate(CoreNode node){
        CoreNode changedDate = node.getParent().getExpectedChild("password_changed_date");
        // Seconds since the epoch, cast to int. For example, 1,700,000,000,000 ms is stored as
        // 1,700,000,000.
        changedDate.setIntAttribute(CoreNode.VALUE, (int)(CJIO.currentTimeMillis()/1000L));
    }

    private void encodeDbPassword(CoreNode node) {
        String newValue = CJIO.encode(node.getValueString());
        node.setRawValueString(newValue);
        node.getSession().logAuditDetail(node.getRelativePath(node.getSession().getAuditLocation()) + " changed");
    }

    static class UpdatePasswordOnCommitHandler implements OnCommitHandler{
        /**
         * A HashSet, so an operator whose password is written several times in one session is
         * processed once.
         */
        private Set operators = new HashSet();

        public void doWork() {
            CoreDataSession session = null;
            try{
                // Opens a separate session at commit time; the operator nodes gathered here belong
                // to the original session and are mapped into this one below.
                session = CoreDataSession.open(5);
                Iterator it = operators.iterator();
                while(it.hasNext()){
                    CoreNode operNode = (CoreNode)it.next();
                    CoreNode oper = session.getCorrespondingCoreNode(operNode);
                    try{
                        CoreNode pwNode = oper.getChild("password");
                        // The value read here is the stored, encrypted form written by
                        // encryptPassword.
                        PasswordPolicyManager.getInstance().addToUsedPasswordsList(oper, pwNode.getValueString());

                    }catch(CoreNotFoundException e){
                        // A missing password child is logged and the loop continues with the other
                        // operators.
                        CJProduct.logFault("handler failed",e);
                    }
                }
                // Only the new session is committed here; the closing in finally runs whether or
                // not opening, processing or committing succeeded.
                session.commit();
            }
            catch(CoreDatabaseException e){
                CJProduct.logFault("Failed to open new session",e);
            }
            finally{
                if(session != null)
                    session.close();
            }
        }

        public void addToOperators(CoreNode operator){
            operators.add(operator);
        }
    }
}
