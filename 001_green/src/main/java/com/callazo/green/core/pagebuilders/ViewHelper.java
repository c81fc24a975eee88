package com.callazo.green.core.pagebuilders;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class contains helpful methods to assist in view file operations.
 */
public class ViewHelper
{
   /**
    * This method generates a list of view and graphics files that can be added
    * to Green UI targets.
    * @param picked list of already selected graphic and view files. The
    *            graphic and view file information may also be anotated with
    *            custom UI settings.
    * @return a list of AvailableViewInfo objects
    */
   public static List createAvailableFilesAsList(List picked){
      // Views are collected first and graphics appended after, so callers see every view before
      // any graphic.
      Vector fileList = new Vector();
      // The views directory is searched recursively; graphics below are listed from one flat
      // directory only.
      File[] files = ViewInfoCache.getAvailableSystemFiles("views", new ViewFilenameFilter(), true);
      if (files != null && files.length != 0){
         for(int index = 0; index < files.length; index++){
            File currentFile = files[index];
            String displayString = ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(currentFile);
            // Entries holding "vti_cnf" in their path are skipped, as are names already picked,
            // compared case-insensitively and with or without a trailing UI suffix.
            if (displayString.indexOf("vti_cnf") == -1 && !fileList.contains(displayString)){
               if (!doesExistInList(displayString, picked)){
                  fileList.add( new AvailableViewInfo(currentFile) );
               }
            }
         }
      }
      // The cast holds because the graphics helper builds a Vector or returns null; null means no
      // graphic files were found.
      Vector toAdd = (Vector)getAvailableGraphicFilesAsList(picked);
      if (toAdd != null)
         fileList.addAll(toAdd);
      return fileList;
   }
   
   
   /**
    * This method generates a list of graphics and view files that can be added
    * to Green UI targets. The thread will block until all object information has been gathered.
    * @param updateListener should never be null. This is an interface for the caller
    *            to be notified after each entry is checked.
    * @param picked list of already selected graphic and view files. The
    *            graphic and view file information may also be anotated with
    *            custom UI settings.
    * @return a list of ACE compatable graphic and view action set files
    *         on the current Green system.
    */
   public static List getAvailViewFilesAsListWait(ViewInfoUpdateInterface updateListener, List picked){
      // Validation runs on the calling thread, so every entry has its info or validity set before
      // the list is returned.
      List fileList = ViewHelper.createAvailableFilesAsList(picked);
	  viewValidation(updateListener, fileList);
	  return fileList;
   }
   
   
   /**
    * This method generates a list of graphics and view files that can be added
    * to Green UI targets. A separate thread will be launched for view file
    * analisis. For each check performed the provided update interface will be called.
    * @param updateListener should never be null. This is an interface for the caller
    *            to be notified after each entry is checked.
    * @param picked list of already selected graphic and view files. The
    *            graphic and view file information may also be anotated with
    *            custom UI settings.
    * @return an unwaited list of ACE compatable graphic and view action set files
    *         on the current Green system.
    */
   public static List getAvailableViewFilesAsList(ViewInfoUpdateInterface updateListener, List picked){
      List fileList = ViewHelper.createAvailableFilesAsList(picked);
	  // The list is returned at once while a background thread fills in each entry, so callers
	  // must wait for the listener calls before trusting getInfo or isValid.
	  launchViewValidation(updateListener, fileList);
	  return fileList;
   }
   
   
   /**
    * Every element must be an AvailableViewInfo; the listener is called once per entry, even when
    * parsing fails.
    */
   private static void viewValidation(ViewInfoUpdateInterface updateListener, final List viewInfoList) {
      Iterator iterator = viewInfoList.iterator();
      /*
       * getFileInfo method throws an exception. We should prevent this exception and only
       * indicate that the view entry is not valid.
       */
      while(iterator.hasNext()){
         AvailableViewInfo viewInfo = (AvailableViewInfo)iterator.next();
         try{
            ActionSetFileInfo actionSetFileInfo = ActionSetFileInfo.getFileInfo(viewInfo.getFile());
            viewInfo.setInfo(actionSetFileInfo);
         }
         catch(CJInvalidFileException e){
            // An invalid file keeps a null info and is marked not valid instead of being dropped
            // from the list.
            viewInfo.setValid(false);
         }
         finally{
            // Always make sure that the update interface is notified.
            updateListener.updateViewInfo();
         }
      }
   }
   
   private static void launchViewValidation(final ViewInfoUpdateInterface updateListener, final List viewInfoList) {
      // The list is read and its entries changed on this new thread while the caller already holds
      // the same list.
      Thread t = new Thread() {
         public void run() {
            viewValidation(updateListener, viewInfoList);
         }
      };
      t.start();
   }
   
   /**
    * Matches are compared by bare file name, not by path, so picked entries must use the plain
    * graphic file name.
    */
   private static List getAvailableGraphicFilesAsList(List picked) {
      Vector fileList = new Vector();
      File[] files = ViewInfoCache.getAvailableSystemFiles("graphics" + File.separator + "lvl5", new GraphicFilenameFilter());
      if (files != null && files.length != 0){
         for(int index = 0; index < files.length; index++){
            File currentFile = files[index];
            String currentFileName = currentFile.getName();
            if (currentFileName.indexOf("vti_cnf") == -1 && !fileList.contains(currentFileName)){
               if (!doesExistInList(currentFileName, picked)){
                  fileList.add(new AvailableViewInfo(currentFile));
               }
            }
         }
         return fileList;
      }
      // An empty directory gives null rather than an empty list, and the caller checks for this.
      return null;
   }

   /**
    * Returns false for a null list or a null search string; every list element is cast to String.
    */
   private static boolean doesExistInList(String search, List list){
      if (list != null){
         for(int i = 0; i < list.size(); i++){
            // Both the whole entry and the entry with its UI suffix removed are checked, so
            // "a.view" matches "a.view" and "a.view lvl5".
            if (search != null && search.equalsIgnoreCase((String)list.get(i)))
               return true;
            else if (search != null && search.equalsIgnoreCase(extractUiInfo((String)list.get(i))))
               return true;
         }
      }
      return false;
   }
   
   /**
    * This method parses the relative path from a graphics or view file.
    * The method assumes that the viewAndUiInfo parameter is of the following form
    * "{relative view or graphic file path} {UiType}{UiILevel}" or "{relative view or graphic file path}"
    * If the viewAndUiInfo parameter does not resember the requested form described above
    * the parameter is returned as is.
    * @param viewAndUiInfo a view or graphics file followed by an option ui info string String.
    * @return the relative path of the graphics or view file specified in the provided viewAndUiInfo parameter.
    */
   public static String extractUiInfo(String viewAndUiInfo) {
      // The index comes from the trimmed string but is applied to the untrimmed one, so leading
      // spaces shift the cut point.
      int uitargetInfoStart = viewAndUiInfo.trim().lastIndexOf(" ");
      String viewPath = viewAndUiInfo;
      if (uitargetInfoStart > -1){
         // For "views/a.view lvl5" the space is at 12, giving "views/a.view"; a string with no
         // space comes back unchanged.
         viewPath = viewAndUiInfo.substring(0, uitargetInfoStart);
      }
      return viewPath;
   }
   
   /**
    * Filter class for handling JSP files
    */
   static class GraphicFilenameFilter implements FileFilter {
      @Override
	  public boolean accept(File file) {
         return ViewHelper.isGraphicFile(file);
      }
   }
 
   /**
    * Filter class for handling view files
    */
   static class ViewFilenameFilter implements FileFilter {
      @Override
	  public boolean accept(File file) {
         return ViewHelper.isViewFile(file);
      }
   }
 
   /**
    * Convenience method for verifying that a file is a graphic file.  Checks
    * the file name to make sure it ends in .jsp.
    * @return Returns true, if the file name ends in .jsp
    * @return Returns false if not a graphic file
    * @param file the file to check
    */
   public static boolean isGraphicFile(File file) {
      // The check is case-insensitive, so "Page.JSP" counts as a graphic.
      if (file.getName().toLowerCase().endsWith(".jsp"))
         return true;
      return false;
   }
   
   /**
    * Convenience method for verifying that a file is a View file.  Checks
    * the file name to make sure it ends in .view.
    * @return Returns true, if the file name ends in .view
    * @return Returns false if not a View file
    * @param file the file to check
    */
   public static boolean isViewFile(File file) {
      // The check is case-insensitive, so "Floor.VIEW" counts as a view.
      if (file.getName().toLowerCase().endsWith(".view"))
         return true;
      return false;
   }
   
   /**
    * This class is used to contain view information
    */
   public static class AvailableViewInfo{
      /**
       * Entries start valid and only become invalid when parsing the file fails.
       */
      private boolean isValid = true;
      private ActionSetFileInfo info = null;
      public File file = null;
      public AvailableViewInfo(File file){
         this.file = file;
      }
      public void setValid(boolean isValid){
         this.isValid = isValid;
      }
      public void setInfo(ActionSetFileInfo info){
         this.info = info;
      }
      public ActionSetFileInfo getInfo(){
         return info;
      }
      public File getFile(){
         return file;
      }
      public boolean isValid(){
         return isValid;
      }
      
      /*
       * Equality is only based on the fact that
       * two file handles equals each other.
       */
      public boolean equals(Object o){
	     if(o instanceof AvailableViewInfo){
		    AvailableViewInfo that = (AvailableViewInfo) o;
			return this.getFile().equals(that.getFile());
		 }
		 return false;
	  }

	  public int hashCode() {
         return getFile().hashCode();
	  }
   }
   
   /**
    * This interface must be indemented by the caller of the getAvailableViewFilesAsList method above.
    */
   public interface ViewInfoUpdateInterface{
      /**
       * This method is called whenever a request for the contents of a view file has
       * returned.
       */
      public void updateViewInfo();
   }
   
}
