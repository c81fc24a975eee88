/*
 * Turns a UrlBean into a path and query string. It first picks a prefix from the bean (ID list,
 * absolute path or relative path), then appends the IDs or the path, then the fixed parameters,
 * then the bean's extra parameters. The private build helper passes a "first" flag through nested
 * calls, so that only the first pair written has no ampersand. getLoginPath builds the path
 * unescaped and then escapes the whole result as the query value after the login servlet prefix.
 */
package com.callazo.green.common.web;

import com.callazo.green.common.CJIO;

import java.util.Iterator;
import java.util.Map;

/**
 * Builds URL paths from a <code>UrlBean</code>.
 */
public class UrlBuilder
{

    public static final String REL_PATH_PREFIX = "/~relpath";
    public static final String ABS_PATH_PREFIX = "/~abspath";
    public static final String DBID_PREFIX = "/~dbid";
    public static final String GQL_PARAM = "g";
    public static final String ACT_SET_PARAM = "as";
    public static final String ACTION_PARAM = "a";
    public static final String ACTION_CATEGORY_PARAM = "c";
    public static final String ACTION_INSTANCE_PARAM = "i";
    public static final String FACET_PARAM = "f";
    public static final String LOGIN_SERVLET_PREFIX = "/_common/servlet/lvl5/login?path=";

    // appends name=value if value is set; returns true while nothing has been appended yet
    private boolean build(String name, String value, boolean first, StringBuffer resultUri)
    {
        if (null != value)
        {
            if (!first)
            {
                resultUri.append("&");
            }
            else
            {
                first = false;
            }

            resultUri.append(name);
            resultUri.append("=");
            resultUri.append(CJIO.urlPath(value));
        }

        // first is a local copy, so the caller learns the new state only from this return value.
        return first;
    }


    public String getRelativeUrl(UrlBean urlBean)
    {
        return getRelativeUrl(urlBean, true);
    }


    public String getRelativeUrl(UrlBean urlBean, boolean escapePath)
    {
        StringBuffer resultUri = new StringBuffer();

        // the path is absolute if it starts with a slash or a hash
        boolean isAbsolute = urlBean.getGqlPath() != null && (urlBean.getGqlPath().startsWith("/") || urlBean.getGqlPath().startsWith("#"));

        boolean isDbidPath = urlBean.hasDbids();
        // build base path

        if (isDbidPath)
        {
            resultUri.append(DBID_PREFIX);
        }
        else
        {
            resultUri.append(isAbsolute ? ABS_PATH_PREFIX : REL_PATH_PREFIX);
        }
        if (isDbidPath)
        {
            Long[] dbids = urlBean.getDbids();
            // For example, IDs {12, 7} give "/~dbid/12/7".
            convertDbidsToPath(dbids, resultUri);
        }
        else
        {
            // if path doesn't start with a slash then add one
            if ((urlBean.getGqlPath().startsWith("/") == false))
            {
                resultUri.append("/");
            }
            String path = urlBean.getGqlPath();
            if (escapePath)
            {
                // Skipped when called from getLoginPath, which escapes the whole relative URL once
                // as a query value instead.
                path = CJIO.urlPath(path);
            }
            resultUri.append(path);

            // strip off the trailing slash
            if (urlBean.getGqlPath().endsWith("/"))
            {
                // Removes the last character in the buffer. For example, the unescaped relative
                // path "a/b/" yields "/~relpath/a/b".
                resultUri.replace(resultUri.length() - 1, resultUri.length(), "");
            }
        }
        // Appended even when no parameter follows, so a URL without parameters ends in "?".
        resultUri.append("?");
        // The nested calls run innermost first, so the order is as, a, c, i, f. Each call returns
        // true while nothing has been written yet, which is why hasParam is the negation of the
        // result. For example, with only action "x" and facet "y" set, the query becomes
        // "a=x&f=y".
        boolean hasParam = !build(FACET_PARAM, urlBean.getFacet(), build(ACTION_INSTANCE_PARAM, urlBean.getActionInstance(), build(ACTION_CATEGORY_PARAM, urlBean.getActionCategory(), build(ACTION_PARAM, urlBean.getAction(), build(ACT_SET_PARAM, urlBean.getActionSet(), true, resultUri), resultUri), resultUri), resultUri), resultUri);
        if (urlBean.getParameters().size() > 0)
        {
            Map parameters = urlBean.getParameters();
            Iterator params = parameters.keySet().iterator();
            while (params.hasNext())
            {
                // Extra parameter names and values are appended query-escaped, in the map's
                // iteration order, after the fixed ones.
                String param = (String) params.next();
                if (hasParam)
                {
                    resultUri.append("&");
                }
                else
                {
                    hasParam = true;
                }
                resultUri.append(CJIO.urlQuery(param));
                resultUri.append("=");
                // String.valueOf turns a null map value into the text "null".
                resultUri.append(CJIO.urlQuery(String.valueOf(parameters.get(param))));
            }
        }

        return resultUri.toString();
    }


    public static String getLoginPath(UrlBean bean)
    {
        StringBuilder result = new StringBuilder();
        UrlBuilder builder = new UrlBuilder();

        result.append(LOGIN_SERVLET_PREFIX);
        // Passing false leaves the path raw, so urlQuery escapes it exactly once as part of the
        // path parameter value.
        result.append(CJIO.urlQuery(builder.getRelativeUrl(bean, false)));

        return result.toString();
    }


    public static void convertDbidsToPath(Long[] dbids, StringBuffer resultUri)
    {
        for (Long dbid : dbids)
        {
            resultUri.append("/");
            resultUri.append(dbid);
        }
    }
}
