package com.callazo.green.core.trend;

/*
 *  This class encapsulates a request to retrieve the meta data objects for a trend log source path.
 */
public class MetaDataRequestContainer
{
    private String trendLogPath;

    /**
     * Blocks construction without a path.
     */
    private MetaDataRequestContainer(){}

    public MetaDataRequestContainer(String trendLogSourcePath)
    {
        this.trendLogPath = trendLogSourcePath;
    }

    public String getSourcePath()
    {
        return trendLogPath;    
    }
}
