package com.callazo.green.addonsupport.access;

/**
 * An operator of the system by its login name and the dbid of its node.
 */
public class OperatorImpl implements Operator {
    private final String loginName;
    private final long dbid;

    /**
     * Copies the login name and dbid at construction, so later changes to the core operator do not
     * show here.
     */
    public OperatorImpl(com.callazo.green.core.data.Operator operator) {
        this.loginName = operator.getLoginName();
        this.dbid = operator.getDbid();
    }

    public String getLoginName() {
        return loginName;
    }

    public long getDbid() {
        return dbid;
    }

    public String toString() {
        return loginName;
    }
}
