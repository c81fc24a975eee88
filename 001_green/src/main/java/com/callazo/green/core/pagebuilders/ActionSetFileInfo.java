package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides access to information contained within an action set file.
 * It does not attempt to check for actual data contained within these files.  For .jsp
 * files there may be more than one ActionSpecification.
 */
public abstract class ActionSetFileInfo{
    private static final CJTrace trace = new CJTrace(ActionSetFileInfo.class);
    private boolean versionMismatch;
    private boolean showVersionMismatchError;

    /**
     * Ids are saved as the PROCESS_TYPE attribute and matched again in getFileInfo(CoreNode).
     */
    public static class ProcessType extends Constant {
        public ProcessType(String id)
        {
            super(id);
        }
    }

    public static final ProcessType TYPE_EQUIPMENT = new ProcessType("equip");
    public static final ProcessType TYPE_VIEW = new ProcessType("view");
    public static final ProcessType TYPE_JSP = new ProcessType("jsp");
    public static final ProcessType TYPE_SERVLET = new ProcessType("servlet");
    public static final ProcessType TYPE_ACTION = new ProcessType("action");

    public static final String EXTENSION_EQUIPMENT = "equipment";
    public static final String EXTENSION_DRIVER = "driver";
    public static final String EXTENSION_VIEW = "view";
    public static final String EXTENSION_JSP = "jsp";


    private List actionInfoList;
    protected File file;

    public abstract ProcessType getType();

    /**
     *
     * @return List
     */
    public List getActionInfo(){
        return actionInfoList;
    }


    /**
     * @param url
     * @return ActionInfo with the given base url, possible null if not found
     */
    public ActionInfo getActionInfoFor(String url){
        Iterator it = actionInfoList.iterator();
        while(it.hasNext()){
            ActionInfo actionInfo = (ActionInfo)it.next();
            // Every entry must have a non-null base URL, or this throws.
            if(actionInfo.getBaseUrl().equals(url)){
                return actionInfo;
            }

        }
        return null;
    }

    /**
     * Method setActionInfo.
     * @param actionInfoList List to set
     */
    protected void setActionInfo(List actionInfoList){
        // This replaces the list, so it must run before addActionInfo or addActionInfoElement,
        // which add to the existing list.
        this.actionInfoList = new ArrayList<ActionInfo>(actionInfoList.size());
        Iterator iterator = actionInfoList.iterator();
        while(iterator.hasNext()){
            ActionInfo actionInfo = (ActionInfo)iterator.next();
            addActionInfoElement(actionInfo);
        }
    }


    /**
     * Method addActionInfo.
     * @param actionInfoList List to add
     */
    protected void addActionInfo(List actionInfoList){
        Iterator iterator = actionInfoList.iterator();
        while(iterator.hasNext()){
            ActionInfo actionInfo = (ActionInfo)iterator.next();
            addActionInfoElement(actionInfo);
        }
    }

    /**
     * Method addActionInfoElement.
     * @param actionInfo ActionInfo to add
     */
    protected void addActionInfoElement(ActionInfo actionInfo){
        // Links the entry back to this file, which takes ownership of it.
        actionInfo.setFileInfo(this);
        actionInfoList.add(actionInfo);
        // Only the first mismatching entry decides whether the error is shown; later ones leave
        // both flags unchanged.
        if((actionInfo.hasVersionMismatch())&&(!versionMismatch)){
            versionMismatch=true;
            showVersionMismatchError=actionInfo.showVersionMismatchError();
        }
    }

    public File getFile(){
        return file;
    }

    public String getSupportedUiString(){
        StringBuffer uitargets = new StringBuffer();

        Iterator iterator = actionInfoList.iterator();
        while(iterator.hasNext()){
            ActionInfo actInfo = (ActionInfo)iterator.next();
            List uiTypes = actInfo.getUiTypes();
            Iterator uiIterator = uiTypes.iterator();
            while(uiIterator.hasNext()){
                String uitarget = (String)uiIterator.next();
                // This is a substring test, so a target contained in one already listed, such as
                // "web" after "webx", is left out.
                if(uitargets.indexOf(uitarget) == -1){
                    if(uitargets.length() > 0){
                        uitargets.append(",");
                    }
                    uitargets.append(uitarget);
                }
            }
        }

        return uitargets.toString();
    }

    /**
     * @throws PageNotMadeException
     */
    public abstract void generateDisplay() throws PageNotMadeException;

    public abstract void updateFileNode(CoreNode fileNode) throws CJInvalidFileException;

    /**
     * Method getBackingCoreNodeForActionInfo.
     * @param actionInfo ActionInfo
     * @return CoreNode
     */
    public abstract CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode parentNode) throws CoreNotFoundException;
    public abstract void refresh() throws CJInvalidFileException;

    /**
     * Method canRemove.
     * @return boolean
     */
    public abstract boolean canRemove();

    /**
     * Tries to make some rational guess about what the name might be
     * @return relativePath
     */
    public abstract String getNameRelativeToHomeDirectory();


    /**
     * Compute the portable path of the file.
     * @return relativePath
     */
    public String getNameRelativeToRoot(){
        return PlatformUtility.makePortablePath(file);
    }


    public static String retrieveViewNameRelativeToHomeDirectory(File file){
        String result = file.getName();
        try{
            String extension = getExtension(file);
            if(extension.equals(EXTENSION_VIEW)){
                result = ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(file);
            }
        }catch(CJInvalidFileException ife){

        }
        return result;
    }

    /**
     * Method getFileInfo.
     * @param file File
     * @return ActionSetFileInfo
     */
    public static ActionSetFileInfo getFileInfo(File file) throws CJInvalidFileException{
        return getFileInfo(file, false);
    }

    /**
     * Method getFileInfo.
     * @param file File
     * @return ActionSetFileInfo
     */
    public static ActionSetFileInfo getFileInfo(File file,boolean isServlet) throws CJInvalidFileException{
        String extension = "";

        // If the passed qualifier indicates a servlet, just go ahead and make a servlet file info.
        if(isServlet) return new ServletFileInfo(file);

        // First we must determine what kind of file we have - i.e. equip, driver, view, or jsp
        extension = getExtension(file);

        // For JSP files a JspFileInfo object is created
        if(extension.equals(EXTENSION_JSP)){
            return new JspFileInfo(file);
        }
        // For View files a ViewFileInfo object is created
        else if(extension.equals(EXTENSION_VIEW)){
            try{
                return new ViewFileInfo(file);
            }catch(CJException e){
                String msg = "Could not create ActionSetFileInfo for .view file " + file.getPath() + ": ";
                trace.error(msg, e);
                // The original exception is logged here, since only its message is carried on.
                throw new CJInvalidFileException(e.getMessage());
            }
        }else if(extension.equals(EXTENSION_EQUIPMENT)){
            throw new CJInvalidFileException("Can't add a equipment as a file " + extension);
        }else if(extension.equals(EXTENSION_DRIVER)){
            throw new CJInvalidFileException("Can't add a driver as a file " + extension);
        }else{
            // If this point is reached, the file provided was not an Eqipment, Driver, View, or JSP file.  An exception
            // will be thrown
            throw new CJInvalidFileException("Invalid file type" + extension);
        }
    }


    /**
     * Method getFileInfo.
     * @param fileNode CoreNode
     * @return ActionSetFileInfo
     */
    public static ActionSetFileInfo getFileInfo(CoreNode fileNode){
        // 47 is the FILE node type
        if(fileNode.getNodeType() != 47){
            throw new CJRuntimeException("Incorrect node type " + fileNode.getNodeType() + " must be of type FILE");
        }else{
            //*** Determine the type of actionset FILE node.
            String fileType = fileNode.getAttribute(CoreNode.PROCESS_TYPE);
            if(TYPE_JSP.toString().equals(fileType)){
                return new JspFileInfo(fileNode);
            }else if(TYPE_EQUIPMENT.toString().equals(fileType)){
                return new EquipmentFileInfo(fileNode);
            }else if(TYPE_VIEW.toString().equals(fileType)){
                return new ViewFileInfo(fileNode);
            }else if(TYPE_SERVLET.toString().equals(fileType)){
                return new ServletFileInfo(fileNode);
            }else if(TYPE_ACTION.toString().equals(fileType)){
                return new FacetFileInfo(fileNode);
            }else{
                // Node types are resolved only by the stored PROCESS_TYPE, not by the file
                // extension.
                throw new CJRuntimeException("Unknown type " + fileType + " on actionset FILE node at " + fileNode.getFullPath());
            }
        }
    }


    /**
     * Method getExtension.
     * @param file File
     * @return String
     */
    private static String getExtension(File file) throws CJInvalidFileException{
        String extension = null;
        int index = file.getName().lastIndexOf('.');
        // index > 0 rejects names with no dot and names starting with a dot, so ".jsp" is invalid,
        // while "a." gives the empty extension and fails later as an invalid type.
        if(index > 0){
            extension = file.getName().substring(index + 1);
        }

        if(extension == null){
            throw new CJInvalidFileException("Invalid file " + file.getPath());
        }

        return extension;
    }

    public boolean hasVersionMismatch(){
        return versionMismatch;
    }

    public boolean showVersionMismatchError(){
        return showVersionMismatchError;
    }

    /**
     *
     * @return boolean true if a phantom fileinfo object, false if the actionset exists in the filesystem
     */
    public boolean isPhantom(){
        return false;
    }
}
