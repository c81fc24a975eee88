/*
 * Contract for building a page: error flag, action info for a base file name, and page text from a
 * node.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;

public interface PageBuilder {

    public boolean sendError();

    public ActionInfo getActionInfo(String baseFileName);

    public String generatePage(CoreNode gcpNode, String equipmentFileName) throws InvalidGCPNodeException;
}
