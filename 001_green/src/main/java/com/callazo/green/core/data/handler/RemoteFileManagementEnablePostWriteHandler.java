/*
 * Copies the written node's value string, unchanged, into the JVM system property
 * "CJRemoteFileManagementEnabled" whenever the "remote_file_management_enable" key fires.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Copies the remote file management setting into a system property.
 */
public class RemoteFileManagementEnablePostWriteHandler implements PostWriteHandler {
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        if (handlerKey.equalsIgnoreCase("remote_file_management_enable")) {
            System.getProperties().put("CJRemoteFileManagementEnabled", node.getValueString());
        }
    }
}
