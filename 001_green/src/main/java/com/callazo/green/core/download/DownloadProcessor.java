/*
 * Contract for downloading one node to a destination over a supplied connection, recording
 * outcomes in Results and signalling illegal operations or task failures.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;

public interface DownloadProcessor
{

    void downloadItem(Connection connection, CoreNode destination, CoreNode node, Results results)
                             throws DownloadIllegalOperationException, DownloadTaskException;
}
