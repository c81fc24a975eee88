package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreDataSession;

import java.util.List;

/**
 * Describes the objects that should be synchronized between two servers.
 */
public class SyncRules {
    /**
     * Each add method updates both rule sets together, so what is copied and what is pasted stay
     * in step.
     */
    private CopyRules copyRules = new CopyRules();
    private PasteRules pasteRules = new PasteRules();


    /**
     * Adds the roles as an object to be synchronized among servers.
     */
    public void addRolesRule(){
        copyRules.addRolesRule();
        pasteRules.addRule(PasteRules.ROLES);
    }

    /**
     * Adds operators as an object to be synchronized among servers.
     */
    public void addOperatorsRule(){
        copyRules.addOperatorsRule();
        pasteRules.addRule(PasteRules.OPERATORS);
    }

    /**
     * Adds operator groups as an object to be synchronized among servers.
     */
    public void addOperatorGroupsRule(){
        copyRules.addOperatorGroupsRule();
        pasteRules.addRule(PasteRules.OPERATOR_GROUPS);
    }

    List selectGeneralObjects(CoreDataSession session){
        return copyRules.selectGeneralObjects(session);
    }

    List selectIndependentProxies(ProxyHandle handle){
        return pasteRules.selectIndependantProxies(handle);
    }

    protected PasteRules getPasteRules(){
        return pasteRules;
    }

}
