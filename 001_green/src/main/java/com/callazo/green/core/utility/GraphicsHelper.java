/*
 * Static helpers that read and write the graphics listed in a node's ACTION_SET attribute through
 * ActionSetFileManager. setGraphicsName adds a .jsp file from the system directory's graphics/lvl5
 * folder and saves it. getInteropGraphicsName returns the base name of the first JSP graphics
 * action. getGraphicsNames joins the names of view files, chosen by isViewFile against
 * VIEW_EXTENSIONS. Nodes without ACTION_SET get an empty string or no change.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.io.File;
import java.util.List;

public class GraphicsHelper {
    private static final CJTrace trace = new CJTrace(GraphicsHelper.class);

    /**
     * Suffixes that mark a file as a view; they are matched with endsWith and are case-sensitive.
     */
    private static String[] VIEW_EXTENSIONS = {".jsp", ".view"};

    //FIXME: Have to re-architect action set classes and get rid of these constants
    public static final String DEFAULT_INTEROP_GRAPHIC_NAME = "default_interop_graphic";

    /**
     * An empty name, or a node without ACTION_SET, returns true with nothing changed. Any caught
     * failure is logged to the node's session as UNKNOWN_UI_ERROR and returns false. Runtime
     * failures are also traced with the node's names.
     */
    public static boolean setGraphicsName(CoreNode node, String name) {
        try {
            if(!name.equals("")) {
                if (node.hasAttribute(CoreNode.ACTION_SET)) {
                    ActionSetFileManager asfm = new ActionSetFileManager(node);
                    asfm.add(getFileFromName(name));
                    asfm.save();
                }
            }
        }
        catch (CJException e) {
            node.getSession().logError(ErrorNumber.UNKNOWN_UI_ERROR, e.toString());
            return false;
        } catch (CJRuntimeException re) { 
            trace.error("Error setting ActionSet for graphic '" + name + "' on node '" + node.getDisplayName() + "' ("+node.getReferenceName()+").", re);
            node.getSession().logError(ErrorNumber.UNKNOWN_UI_ERROR, re.toString());
            return false;
        }
        return true;
    }

    private static File getFileFromName(String name) {
        // Example: name "pump" gives <systemDir>/graphics/lvl5/pump.jsp.
        return new File(Core.getSystemDirectory()+File.separator+"graphics"+File.separator+"lvl5"+File.separator+name+".jsp");
    }

    public static String getInteropGraphicsName(CoreNode node) {
        if (node.hasAttribute(CoreNode.ACTION_SET)) {
            ActionSetFileManager asfm = new ActionSetFileManager(node);
            List jspGraphics = asfm.getFilteredActionInfo(ActionSetFileInfo.TYPE_JSP, null, "graphics", null);
            if (jspGraphics.size() > 0) {
                ActionInfo actionInfo = (ActionInfo)jspGraphics.get(0);
                String graphicName = actionInfo.getBaseUrl();
                // Takes the text between the last '/' and the last ".jsp". Example:
                // "/x/graphics/pump.jsp" gives "pump".
                return graphicName.substring(graphicName.lastIndexOf('/')+1,graphicName.lastIndexOf(".jsp"));
            }
        }
        return "";
    }


    public static String getGraphicsNames(CoreNode node) {
        StringBuffer returnBuffer = new StringBuffer("");
        // Only the two listed node type values, or nodes in the GEO tree, are examined. Every
        // other node yields an empty string.
        if (node.getNodeType() == 302
            || node.getNodeType() == 207
            || node.getTreeType() == TreeType.GEO)  {
            int startOfFileExtensionIndex = -1;
            if (node.hasAttribute(CoreNode.ACTION_SET)) {
                ActionSetFileManager asfm = new ActionSetFileManager(node);

                List graphics = asfm.getFiles();
                for(int index=0;index<graphics.size();index++){

                    File file = ((ActionSetFileInfo)graphics.get(index)).getFile();
                    if (file != null && isViewFile(file)) {
                        String graphicName = file.getName();
                        // Drops everything from the first dot onward. Example: "pump.view" gives
                        // "pump".
                        if ((startOfFileExtensionIndex = graphicName.indexOf('.')) > -1)
                            returnBuffer.append(graphicName.substring(0,startOfFileExtensionIndex));
                        else
                            returnBuffer.append(graphicName);
                        // The separator depends on the position in the full file list, not on how
                        // many view files remain.
                        if((index+1)<graphics.size())
                            returnBuffer.append(", ");
                    }
                }
            }
        }
        return returnBuffer.toString();
    }

    public static boolean isViewFile(File file){
        boolean file_is_view = false;
        String fileName = file.getName();
        // Stops at the first suffix that matches.
        for(int index=0;index<VIEW_EXTENSIONS.length && !file_is_view;index++){
            if(fileName.endsWith(VIEW_EXTENSIONS[index]))
                file_is_view = true;
        }
        return file_is_view;
    }
}
