/*
 * Carries the pieces UrlBuilder turns into a URL: a path or a list of IDs, the action set, action,
 * category, instance and facet, a findFirst flag and extra parameters. A bean is built empty, from
 * the field values, or copied from another bean, and is then adjusted through setters. The copy
 * gets its own parameter map and ID array, so adding to either on the copy leaves the source
 * unchanged.
 */
package com.callazo.green.common.web;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the values the <code>UrlBuilder</code> uses to construct a URL.
 */

public class UrlBean
{

    private boolean findFirst;
    private String facet;
    private String actionCategory;
    private String actionInstance;
    private String actionSet;
    private String action;
    private String gqlPath;
    private Long[] dbids;
    /**
     * Starts as an empty map rather than null, so the builder's size check works on any bean,
     * including one made with the field constructor.
     */
    private Map parameters = new HashMap();


    public UrlBean()
    {

    }


    public UrlBean(UrlBean sourceBean)
    {
        gqlPath = sourceBean.gqlPath;
        actionSet = sourceBean.actionSet;
        action = sourceBean.action;
        actionCategory = sourceBean.actionCategory;
        actionInstance = sourceBean.actionInstance;
        facet = sourceBean.facet;
        findFirst = sourceBean.findFirst;
        parameters = new HashMap(sourceBean.parameters);
        // Goes through setDbids so the copy clones the array; a null array stays null.
        setDbids(sourceBean.dbids);
    }


    public UrlBean(String gqlPath, String actionSet, String action, String actionCategory, String actionInstance, String facet, boolean findFirst)
    {
        this.gqlPath = gqlPath;
        this.actionSet = actionSet;
        this.action = action;
        this.actionCategory = actionCategory;
        this.actionInstance = actionInstance;
        this.facet = facet;
        this.findFirst = findFirst;
    }


    public String getGqlPath()
    {
        return gqlPath;
    }


    public void setGqlPath(String gqlPath)
    {
        this.gqlPath = gqlPath;
    }


    public Long[] getDbids()
    {
        return dbids;
    }


    public void setDbids(Long[] dbids)
    {
        // Clones the array so that later writes to the caller's array do not change this bean.
        this.dbids = dbids == null ? null : dbids.clone();
    }


    public boolean hasDbids()
    {
        // An empty array counts as no IDs, so the builder falls back to the path for it.
        return dbids != null && dbids.length > 0;
    }


    public boolean isAbsolute()
    {
        // True when there is no path, when the path starts with "/" or "#", or when IDs are
        // present. For example "reports/x" with no IDs gives false, while "/reports" or any path
        // with IDs gives true. UrlBuilder makes its own path check instead and does not call this.
        return getGqlPath() == null
                || getGqlPath().startsWith("/")
                || getGqlPath().startsWith("#")
                || hasDbids();
    }


    public String getActionSet()
    {
        return actionSet;
    }


    public void setActionSet(String actionSet)
    {
        this.actionSet = actionSet;
    }


    public String getFacet()
    {
        return facet;
    }


    public void setFacet(String facet)
    {
        this.facet = facet;
    }


    public String getActionInstance()
    {
        return actionInstance;
    }


    public void setActionInstance(String actionInstance)
    {
        this.actionInstance = actionInstance;
    }


    public String getActionCategory()
    {
        return actionCategory;
    }


    public void setActionCategory(String actionCategory)
    {
        this.actionCategory = actionCategory;
    }


    public String getAction()
    {
        return action;
    }


    public void setAction(String action)
    {
        this.action = action;
    }


    public String getPopupUrl()
    {
        //noinspection ReturnOfNull
        return null;
    }


    public String getServerLinkUrl()
    {
        //noinspection ReturnOfNull
        return null;
    }


    public boolean isFindFirst()
    {
        return findFirst;
    }


    public void setFindFirst(boolean findFirst)
    {
        this.findFirst = findFirst;
    }


    public void addParameter(String name, String value)
    {
        parameters.put(name, value);
    }


    public Map getParameters()
    {
        return parameters;
    }


    /**
     * Clears the action fields and the facet and sets findFirst to true; the path, IDs and extra
     * parameters are kept.
     */
    public void resetToDefaultFacet()
    {
        actionSet = null;
        action = null;
        actionCategory = null;
        actionInstance = null;
        facet = null;
        findFirst = true;
    }
}
