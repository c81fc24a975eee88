/*
 * Describes a trend delete request: either everything, or the trends of one trend log identified
 * by its source path.
 */
package com.callazo.green.core.trend;

public class TrendsDeleteRequestContainer
{
    public static final int DELETE_ALL = 1;
    public static final int DELETE_ONE = 2;

    private String trendLogSourcePath = null;
    private int requestType;

    public TrendsDeleteRequestContainer(int requestType, String trendLogSourcepath)
    {
        // Any type other than DELETE_ALL becomes DELETE_ONE, so passing 7 yields DELETE_ONE; for
        // DELETE_ALL the path argument is ignored and stays null.
        if(requestType == DELETE_ALL)
            setRequestType(DELETE_ALL);
        else
        {
            setRequestType(DELETE_ONE);
            setTrendLogSourcePath(trendLogSourcepath);
        }
    }

    public String getTrendLogSourcePath()
    {
        return trendLogSourcePath;
    }

    public int getRequestType()
    {
        return requestType;
    }

    public void setTrendLogSourcePath(String path)
    {
        trendLogSourcePath = path;
    }

    public void setRequestType(int requesttype)
    {
        requestType = requesttype;
    }
}
