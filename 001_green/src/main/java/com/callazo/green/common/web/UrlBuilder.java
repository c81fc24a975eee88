/*
 * Turns a UrlBean into a relative URL in three parts: a prefix, the path, then a '?' followed by
 * query parameters. The prefix depends on whether the bean carries database ids or an absolute or
 * relative query path. The private build helper appends one named parameter at a time and passes
 * along a flag that says whether anything has been written after the '?' yet.
 * getReplaceableBookmarkUrl embeds that relative URL as the query-encoded path parameter of a
 * bookmark page. The base URL comes from the web server properties and keeps a {0} placeholder
 * where the host goes.
 */
package com.callazo.green.common.web;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;

import java.util.Iterator;
import java.util.Map;

public class UrlBuilder
{
    public static final String REL_PATH_PREFIX = "/~relpath";
    public static final String ABS_PATH_PREFIX = "/~abspath";
    public static final String DBID_PREFIX = "/~dbid";

    // Parameter name map
    public static final String GQL_PARAM = "g";
    public static final String ACT_SET_PARAM = "as";
    public static final String ACTION_PARAM = "a";
    public static final String ACTION_CATEGORY_PARAM = "c";
    public static final String ACTION_INSTANCE_PARAM = "i";
    public static final String FACET_PARAM = "f";

    /**
     * Null values are skipped entirely. Otherwise a '&' goes first unless this is the first
     * parameter, and the method returns false once something has been written, so each result must
     * be passed as the next call's first argument.
     */
    private boolean build(String name, String value, boolean first, StringBuffer resultUri)
    {
        if (value != null)
        {
            if (!first)
                resultUri.append("&");
            else
                first = false;

            resultUri.append(name);
            resultUri.append("=");
            resultUri.append(CJIO.urlPath(value));
        }

        return first;
    }

    public String getRelativeUrl(UrlBean urlBean)
    {
        StringBuffer resultUri = new StringBuffer();

        // A query path starting with '/' or '#' counts as absolute. For example '#x' gets the
        // /~abspath prefix and then, because it lacks a leading slash, an extra '/' before the
        // encoded path.
        boolean isAbsolute = ((urlBean.getGqlPath() != null) && (urlBean.getGqlPath().startsWith("/") || urlBean.getGqlPath().startsWith("#")));
        boolean isDbidPath = urlBean.hasDbids();

        // Add path prefix
        if (isDbidPath)
            resultUri.append(DBID_PREFIX);
        else
            resultUri.append(isAbsolute ? ABS_PATH_PREFIX : REL_PATH_PREFIX);

        // Add path
        if (isDbidPath)
        {
            Long[] dbids = urlBean.getDbids();
            convertDbidsToPath(dbids, resultUri);
        }
        else
        {
            // With no dbids the query path must be non-null, since it is dereferenced here without
            // a check.
            if (!urlBean.getGqlPath().startsWith("/"))
                resultUri.append("/");

            // this performs an urlencode
            resultUri.append(CJIO.urlPath(urlBean.getGqlPath()));

            // When the raw path ends in '/', the last character of the buffer is cut before the
            // '?' is added.
            if (urlBean.getGqlPath().endsWith("/"))
                resultUri.replace(resultUri.length() - 1, resultUri.length(), "");
        }

        // The '?' is always appended, so a bean with dbids {5, 12} and no parameters yields
        // '/~dbid/5/12?'.
        resultUri.append("?");

        // Add action sets, actions, etc.
        // build() returns true as long as nothing has been written after the '?'
        boolean hasParam = true;

        hasParam = build(ACT_SET_PARAM, urlBean.getActionSet(), hasParam, resultUri);
        hasParam = build(ACTION_PARAM, urlBean.getAction(), hasParam, resultUri);
        hasParam = build(ACTION_CATEGORY_PARAM, urlBean.getActionCategory(), hasParam, resultUri);
        hasParam = build(ACTION_INSTANCE_PARAM, urlBean.getActionInstance(), hasParam, resultUri);
        hasParam = build(FACET_PARAM, urlBean.getFacet(), hasParam, resultUri);

        // Add in any additional parameters
        if (urlBean.getParameters().size() > 0)
        {
            // Extra parameters follow the map's key iteration order and use query encoding rather
            // than the path encoding used for the fixed ones. A null value is written as the text
            // 'null' by String.valueOf.
            Map parameters = urlBean.getParameters();
            Iterator kit = parameters.keySet().iterator();
            while (kit.hasNext())
            {
                String param = (String)kit.next();
                if (hasParam)
                    hasParam = false;
                else
                    resultUri.append("&");
                resultUri.append(CJIO.urlQuery(param));
                resultUri.append("=");
                resultUri.append(CJIO.urlQuery(String.valueOf(parameters.get(param))));
            }
        }

        return resultUri.toString();
    }

    public static void convertDbidsToPath(Long[] dbids, StringBuffer resultUri)
    {
        for (Long dbid : dbids)
        {
            resultUri.append("/");
            resultUri.append(dbid);
        }
    }

    public String getReplaceableBookmarkUrl(UrlBean bean)
    {
        StringBuffer url = new StringBuffer(50);

        CJProperties properties = CJProduct.getProperties();
        String sslMode = properties.getProperty("webserver.sslmode", "Off");
        String port = properties.getProperty("webserver.port", "80");
        String sslPort = properties.getProperty("webserver.sslport", "443");

        // build the base url
        if (sslMode.equalsIgnoreCase("Off"))
        {
            url.append("http://{0}");

            if (!port.equalsIgnoreCase("80"))
                url.append(":").append(port);
        }
        else
        {
            url.append("https://{0}");

            if (!sslPort.equalsIgnoreCase("443"))
                url.append(":").append(sslPort);
        }


        // tack on the rest of the url
        url.append("/_common/lvl5/bookmark.jsp?path=");
        url.append(CJIO.urlQuery(getRelativeUrl(bean)));

        return (url.toString());
    }
}
