/*
 * Resolves a help id to a link string through a map of ids to paths. Relative paths are joined to
 * a root directory, and a default link is used when nothing is found.
 */
package com.callazo.green.common;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HelpLink
{
    private String link = "";
    public String id = null;

    public static String FILE_URL_PREFIX = "file:///";

    public HelpLink(String id)
    {
        this.id = id;
    }

    public HelpLink(List<HelpLink> links, String id)
    {
        this(id);
        links.add(this);
    }

    public String toString()
    {
        return link;
    }

    public void loadLink(Map map, String rootDirectory, String defaultLink)
    {
        String link = buildLink(map, id, rootDirectory);
        // buildLink returns an empty string, never null, for an unmapped id, so the empty-length
        // test is what selects defaultLink.
        if (link == null || link.length() == 0)
        {
            this.link = defaultLink;
        }
        else
            this.link = link;
    }

    public static String buildLink(Map map, String linkKey, String rootDirectory)
    {
        StringBuffer buffer = new StringBuffer("");
        String relativeLink = (String) map.get(linkKey);
        if (relativeLink != null)
        {
            // Values starting with "www" are kept as they are. Others become root, separator,
            // value; for example, root "help" and "a.html" give "help/a.html" on Unix.
            if (!relativeLink.startsWith("www"))
            {
                buffer.append(rootDirectory);
                buffer.append(File.separator);
                buffer.append(relativeLink);
            }
            else
                buffer.append(relativeLink);
        }
        return buffer.toString();
    }
}
