/*
 * Holds an upload count and a download count for file transfers, both 1 by default, with plain
 * getters and setters that apply no range checks.
 */
package com.callazo.green.comm.bacnet.service;

public class BACnetFileConcurrencyContainer
{
    private int fileUploadConcurrency;
    private int fileDownloadConcurrency;

    public BACnetFileConcurrencyContainer()
    {
        this(1, 1);
    }

    public BACnetFileConcurrencyContainer(int fileUploadConcurrency, int fileDownloadConcurrency)
    {
        this.fileUploadConcurrency = fileUploadConcurrency;
        this.fileDownloadConcurrency = fileDownloadConcurrency;
    }

    public int getFileUploadConcurrency()
    {
        return fileUploadConcurrency;
    }

    public void setFileUploadConcurrency(int fileUploadConcurrency)
    {
        this.fileUploadConcurrency = fileUploadConcurrency;
    }

    public int getFileDownloadConcurrency()
    {
        return fileDownloadConcurrency;
    }

    public void setFileDownloadConcurrency(int fileDownloadConcurrency)
    {
        this.fileDownloadConcurrency = fileDownloadConcurrency;
    }
}
