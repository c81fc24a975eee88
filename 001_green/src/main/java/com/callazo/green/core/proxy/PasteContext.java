package com.callazo.green.core.proxy;

/**
 * This is a base interface for all paste contexts.
 * This interface provides access to the proxy handle and the paste rules.
 */
public interface PasteContext {
    /** returns the handle for the item being copied or pasted */
    ProxyHandle getProxyHandle();

    /**
    * Get the base object that holds all of the optional paste rules.
    */
    public PasteRules getRules();

    /**
     * Sets the name to give the pasted root.
     */
    public void setNewRootName(String newName);

    /**
     * Returns the value set by setNewRootName.
     */
    public String getNewRootName();
}
