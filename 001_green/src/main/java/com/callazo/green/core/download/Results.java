package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class collects download results used to build a report.
 **/
public class Results
{
    private List taskNodes;

    /**
     * Per-node outcome of one download task. A null resultFailure means the task is reported as
     * successful.
     */
    public class NodeResults
    {
        private String nodePath;
        private String displayPath;
        private int taskRequestFlags;
        
        CJException resultFailure = null;
        
        /** These represent the old and new versions of the firmware:
         * If these attributes are blank, there was no attempt made to change the firmware.
         * If the old and new attributes are the same, the firmware was not replaced.
         * If the two attributes differ, the firmware was replaced and the new attribute
         * 		is an indicator as to what the new firmware was.
         */
		private String oldVersion = "";
		/**
		 * A non-empty newVersion turns on the firmware lines in toString. For example, old "1.2"
		 * and new "1.2" print "not replaced", while old "1.2" and new "1.3" print both versions.
		 */
		private String newVersion = "";

		@Override
		public String toString()
          {
            StringBuffer sb = new StringBuffer();

            sb.append("Download ");
            if (resultFailure == null)
                sb.append("successful ");
            else
                sb.append("failed ");
            
            sb.append("for ");
            sb.append(DownloadServiceUtility.buildTaskString(taskRequestFlags));
            
            sb.append(" to ");
            sb.append("\"" + displayPath + "\"");
            sb.append(" (" + nodePath + ").");
            
            if (resultFailure != null)
            {
                sb.append("\n");
                sb.append("\tFailure reason: " + resultFailure.getMessage());
            }
            
            if (newVersion.length() != 0)
            {
            	sb.append("\n");
            	if (oldVersion.equals(newVersion))
            		sb.append("\tFirmware was not replaced. Version=" + oldVersion + "\n");
            	else
            	{
            		sb.append("\tFirmware was replaced. \n");
            		sb.append("\t\tOld version=" + oldVersion + "\n");
            		sb.append("\t\tNew version=" + newVersion + "\n");
            	}
            }

            return sb.toString();
          }

        public void setNode(CoreNode node)
        {
            this.nodePath = node.getFullPath();
            this.displayPath = node.getDisplayPath();
        }

        /**
         * Set the Old version for an attempted firmware upgrade
         * @param version
         */
    	public void setOldVersion(String version) { oldVersion = version; }
    	
        /**
         * Set the New version for an attempted firmware upgrade
         * @param version
         */
    	public void setNewVersion(String version) { newVersion = version; }
    	
    	String getOldVersion() { return oldVersion; }
    	String getNewVersion() { return newVersion; }
    	
        public String getDisplayPath() { return displayPath; }
    }

     
    /**
     * Builds a NodeResults but does not add it to this Results. A caller must pass it to
     * addTaskResultNode for it to appear in the detail report.
     */
    public NodeResults createNodeResults(CoreNode node, int flags)
    {
        NodeResults nr = new NodeResults();
        nr.setNode(node);
        nr.taskRequestFlags = flags;
        return nr;
    }

    // report configuration
    int displayDepth = 1;
    /**
     * These task flags are formatted by buildTaskString in the summary, and downloadAll also
     * copies them into each equipment's NodeResults.
     */
    int requestFlags = 0;

    // summary data elements

    int numberOfTasksInList = 0;

    int numberOfMemoryAttempts = 0;
    int numberOfMemoryDownloads = 0;
    int numberOfScheduleAttempts = 0;
    int numberOfScheduleDownloads = 0;
    int numberOfParameterAttempts = 0;
    int numberOfParameterDownloads = 0;
    int numberOfBBMDAttempts = 0;
    int numberOfBBMDDownloads = 0;
    
    /**
     * Constructor, differences in the depth of report details are specified
     */
    public Results(int displayDepth)
    {
        // Depths below 1 are raised to 1, so zero or a negative value still gives the shallowest
        // report.
        if (displayDepth < 1)
            this.displayDepth = 1;
        else
            this.displayDepth = displayDepth;
    }
    
    /** getters   */
    public int getTasksOnList() { return numberOfTasksInList; }
    /**
     * Adds up the attempts only, across memory, schedule, parameter and BBMD downloads. Completed
     * downloads are not counted here.
     */
    public int getTotalAttempts()
    {
        return numberOfMemoryAttempts + numberOfScheduleAttempts +
            numberOfParameterAttempts + numberOfBBMDAttempts; }


    public void addTaskResultNode(NodeResults nr)
    {
        // The list is created only when the first result is added. Until then
        // getLastTaskResultNode returns null and the detail report has just its header.
        if (taskNodes == null) taskNodes = new ArrayList();
        taskNodes.add(nr);
    }

    public NodeResults getLastTaskResultNode()
    {
        if (taskNodes != null && !taskNodes.isEmpty())
        return (NodeResults) taskNodes.get(taskNodes.size() - 1);
        else return null;
    }
    
    // displays the data intended for the summary part of the log and the
    // attachment
    public String displaySummaryResults()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nDownloadRequest Summary Results: \n");

        sb.append("Requested tasks\t\t\t: " + DownloadServiceUtility.buildTaskString(requestFlags) + "\n");

        sb.append("Number of Tasks in list\t\t: " + numberOfTasksInList + "\n");

        sb.append("Number of Memory Downloads\t: attempted=" + numberOfMemoryAttempts +
                " completed=" + numberOfMemoryDownloads + "\n");
        sb.append("Number of Parameter Downloads\t: attempted=" +
                numberOfParameterAttempts +" completed=" +
                numberOfParameterDownloads + "\n");
        sb.append("Number of Schedule Downloads\t: attempted=" +
                numberOfScheduleAttempts +" completed=" +
                numberOfScheduleDownloads + "\n");
        sb.append("Number of BBMD Downloads\t: attempted=" +
                numberOfBBMDAttempts +" completed=" +
                numberOfBBMDDownloads + "\n");

        return sb.toString();
    }

    // displays the data intended for the detail part of the log message
    public String displayDetailResults()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DownloadRequest Detail Results: \n");
        if (taskNodes != null)
        {
            int i = 0;
            for(
            Iterator iter = taskNodes.iterator();
            iter.hasNext();)
                {
                    NodeResults nr = (NodeResults) iter.next();
                    // Items are numbered from 0 in the order they were added.
                    sb.append("item#" + i++ + "\n" + nr.toString() + "\n");
                }
        }

        return sb.toString();
    }

}
