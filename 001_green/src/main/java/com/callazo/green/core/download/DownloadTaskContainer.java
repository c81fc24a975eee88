/*
 * Holds the rules string, location node and task node list that a task-type download request must
 * carry as its arguments.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class DownloadTaskContainer {
    String rules;
    List taskNodeList;
    CoreNode location;

    public DownloadTaskContainer(String rules, CoreNode location, List taskNodes) {
        this.rules = rules;
        this.location = location;

        this.taskNodeList = taskNodes;
    }

}
