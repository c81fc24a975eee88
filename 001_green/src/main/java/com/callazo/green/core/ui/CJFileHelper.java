/*
 * Finds files on disk that no node in the data tree uses, reports them split into system
 * (tools-locked) and user files, and deletes them, for three kinds: view files, bacview screens
 * and equipment definitions with their supporting files. Each kind follows the same path: a "used"
 * step opens a CoreDataSession, collects what nodes reference and closes the session in a finally
 * block; a "find unused" step subtracts that from what is available; the "info" methods classify
 * the result; the "delete" methods remove the files and record each one in an optional AuditLog.
 * If finding what is used fails with a CJException, the error is traced and nothing is reported or
 * deleted as unused. The class has only static members and cannot be instantiated.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.utility.BacviewHelper;
import com.callazo.green.core.utility.SystemFileIntrospector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CJFileHelper
{
    private static final CJTrace trace = new CJTrace(CJFileHelper.class);
    /**
     * Relative to the system directory and ending in a separator, so appending a view file's name
     * gives that view's generated folder; a view file named "lobby" maps to
     * generated/graphics/lobby.
     */
    private static final String graphicsDir = "generated" + File.separator + "graphics" + File.separator;
    /**
     * Language suffixes for the ".native" supporting files; both getSupportingFileCount and
     * deleteSupportingFiles loop over this array, so the files they count and the files they
     * delete stay the same. For example, "en_INT" gives programs/<def>_en_INT.native.
     */
    private static final String[] langExt = {"de", "en", "en_INT", "es", "fr", "it", "ko", "zh", "zh_TW"};

    /**
     * Walks the geographic tree and collects the File for every action-set child of type 47 that
     * has a type-48 child and a VALUE attribute. The value is a portable path, so a leading "/"
     * resolves against the web root and any other path against the system directory. The result is
     * a set, so several nodes pointing at one file give one entry.
     */
    public static Set<File> findAllViewFiles() throws CJException
    {
        final Set<File> viewFiles = new HashSet<File>();

        //walk the geographic tree to find all view file references

        TreeWalker treeWalker = new TreeWalker(true)
        {
            protected void process(CoreNode potentialViewUserCoreNode)
                    throws CJException
            {
                // Checked first so that only nodes with an action set reach getExpectedChild.
                if(potentialViewUserCoreNode.hasChild("~actions"))
                {
                  CoreNode fileSet = potentialViewUserCoreNode.getExpectedChild("~actions");
                    List fileChildren = fileSet.getChildrenByType((short) 47);

                        for (Iterator iterator = fileChildren.iterator(); iterator.hasNext();) {
                                  CoreNode fileChild = (CoreNode)iterator.next();
                                  // A file child counts as a use only when it has both a type-48
                                  // child and a value to resolve.
                                  if (fileChild.hasChildrenOfType((short) 48) && fileChild.hasAttribute(CoreNodeConstants.VALUE))
                            {
                                                    File viewFile = PlatformUtility.getFileFromPortablePath(fileChild.getValueString());
                                                    viewFiles.add(viewFile);
                                  }
                        }
                }

                // Only nodes of type 5 or 9 have their children walked; the subtrees below any
                // other node are not searched for view references.
                if (potentialViewUserCoreNode.getNodeType() == 5 || potentialViewUserCoreNode.getNodeType() == 9)
                {
                    try
                    {
                        // process may throw only CJException, so walk errors are wrapped here.
                        walkChildrenList(potentialViewUserCoreNode.getChildren());
                    } catch (TreeWalkerException e)
                    {
                        throw new CJException("Error finding view files: ", e);
                    }
                }
            }
        };

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            // The session is closed in the finally block even when the walk throws, and the
            // exception then reaches the caller.
            treeWalker.start(session.getRoot().evalToNode("/trees/geographic"));
        } finally
        {
            if (session != null) session.close();
        }
        return viewFiles;
    }

    /**
     * A callback that does nothing, passed to getAvailViewFilesAsListWait by findUnusedViewFiles.
     */
    protected static ViewHelper.ViewInfoUpdateInterface updateInterface = new ViewHelper.ViewInfoUpdateInterface()
        {
            public void updateViewInfo() {}
        };

  /**
   * For each unused view, this traces the deletion, adds it to the log when one is given, deletes
   * the file, then removes the generated graphics folder named after it. An error while removing
   * the folder is traced, and the loop goes on with the next view.
   */
  public static void deleteUnusedViewFiles( AuditLog log )
  {
    for( ActionSetFileInfo view : findUnusedViewFiles() )
    {
      String msg = "Deleted unused view file: " + view.getNameRelativeToRoot();
      if( trace.general ) trace.info(msg);
      if( log != null) log.addDetail( msg );
      view.getFile().delete();
  //delete folder: /generated/graphics/fileName
            File genFolder = new File(Core.getSystemDirectory(), graphicsDir + view.getFile().getName());
            if( genFolder != null && genFolder.exists() )
            {
                try
                {
                    if( trace.general ) trace.info( "Deleting generated graphics directory: " + genFolder.getName() );
                    FileHelper.deleteDirectory( genFolder );
                }
                catch( Exception e )
                {
                    trace.error( "Error while attempting to delete generated folder: " + genFolder.getName(), e );
                }
            }
    }
  }

  /**
   * Views reported by ViewHelper count as unused when their File is not in the used set.
   * File.equals compares pathnames, so a match needs both sides to build the same path.
   */
  public static Set<ActionSetFileInfo> findUnusedViewFiles()
  {
    Set<ActionSetFileInfo> unusedViewFiles = new HashSet<ActionSetFileInfo>();
    try
      {
        Set<File> usedViewFiles = findAllViewFiles();

        List<ViewHelper.AvailableViewInfo> viewFileList =  ViewHelper.getAvailViewFilesAsListWait(updateInterface, null);
        for (ViewHelper.AvailableViewInfo view : viewFileList)
        {
          // Invalid entries are skipped, so they are never reported as unused.
          if (view.isValid())
          {
            ActionSetFileInfo fileInfo = view.getInfo();
            if (! usedViewFiles.contains(fileInfo.getFile()))
            {
              unusedViewFiles.add(fileInfo);
            }
          }
        }
      }
      catch (CJException e)
      {
        if(trace.on) trace.error("Error while attempting to find unused view files: ", e);
      }
    return unusedViewFiles;
  }

    /**
     * Names are relative to the home directory. The supporting-file count is always 0 for views.
     */
    public static UnusedFileInfo findUnusedViewFileInfo()
    {
        List<String> unusedSystemFiles = new ArrayList<String>();
        List<String> unusedUserFiles = new ArrayList<String>();
        for (ActionSetFileInfo view : findUnusedViewFiles())
        {
            String fileName = view.getNameRelativeToHomeDirectory();
            if(isSystemFile(view.getFile()))
            {
                unusedSystemFiles.add(fileName);
            }
            else
            {
                unusedUserFiles.add(fileName);
            }
        }
        return new UnusedFileInfo(unusedSystemFiles, unusedUserFiles, 0);
    }

    public static UnusedFileInfo findUnusedBacviewFileInfo()
    {
        List<String> unusedSystemFiles = new ArrayList<String>();
        List<String> unusedUserFiles = new ArrayList<String>();
        // Files that do not exist fall into the user list, because isSystemFile is false for them.
        for (File bacview : findUnusedBacviewFiles())
        {
            String fileName = BacviewHelper.createRelativePath(bacview);
            if(isSystemFile(bacview))
            {
                unusedSystemFiles.add(fileName);
            }
            else
            {
                unusedUserFiles.add(fileName);
            }
        }
        return new UnusedFileInfo(unusedSystemFiles, unusedUserFiles, 0);
    }

  public static void deleteUnusedBacviewFiles( AuditLog log )
  {
    for( File bacview : findUnusedBacviewFiles() )
    {
      String msg = "Deleted unused view file: " + BacviewHelper.createRelativePath(bacview);
      if( trace.general ) trace.info(msg);
      if( log != null ) log.addDetail( msg );
      bacview.delete();
    }
  }

  /**
   * Used screens come from the namespace as a list, and available bacviews as relative path
   * strings. A path counts as used only when List.contains finds the same string, so both lists
   * must use the same form. Unused paths are then resolved against the system directory.
   */
  public static Set<File> findUnusedBacviewFiles()
  {
    Set<File> unusedViewFiles = new HashSet<File>();
    try
      {
        List usedViewFiles = Collections.emptyList();
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open();
                // retrieve the screens in use from the namespace
                usedViewFiles = BacviewHelper.getUsedScreens(session);
            } finally {
                if( session != null ) session.close();
            }

        List<String> bacviewFileList =  BacviewHelper.getAvailableBacviewPaths();
            for (String bacview : bacviewFileList)
        {
          if (! usedViewFiles.contains(bacview))
            unusedViewFiles.add(new File(Core.getSystemDirectory(), bacview));
        }
      }
      catch (CJException e)
      {
        if(trace.on) trace.error("Error while attempting to find unused view files: ", e);
      }
    return unusedViewFiles;
  }

  /**
   * For each unused definition, this deletes programs/<name>.equipment, then its .eiw file and
   * every language .native file. deleteFile skips files that are not there, so a definition with
   * only some of these files is handled.
   */
  public static void deleteUnusedEquipmentFiles( AuditLog log )
  {
    Set<String> unusedDefNames = findUnusedEquipmentDefs();

    for( String defName : unusedDefNames )
    {
      // For a definition named "pump" this gives programs/pump.equipment under the system
      // directory.
      StringBuffer eqPathName = new StringBuffer().append( "programs" ).append( File.separator ).append( defName ).append( ".equipment" );
      File eqFile = new File( Core.getSystemDirectory(), eqPathName.toString() );
      deleteFile( eqFile, log );

      deleteSupportingFiles( defName, log );

    }
  }

    /**
     * Counts the .eiw file and each language .native file that exist for one definition, from 0 up
     * to 1 + 9 = 10. It must build the same paths as deleteSupportingFiles.
     */
    private static int getSupportingFileCount(String eqDefName)
    {
        int supportingFileCount = 0;
        StringBuffer eikPathName = new StringBuffer().append( "programs" ).append( File.separator ).append( eqDefName ).append( ".eiw" );
            File eikonFile = new File(Core.getSystemDirectory(), eikPathName.toString());
        if (eikonFile.exists())
        {
            supportingFileCount++;
        }

        for ( String ext : langExt )
        {
            StringBuffer langPathName = new StringBuffer().append( "programs" ).append( File.separator ).append( eqDefName ).append( "_" ).append( ext ).append( ".native" );
            File langFile = new File(Core.getSystemDirectory(), langPathName.toString());
            if (langFile.exists())
            {
                supportingFileCount++;
            }
        }
        return supportingFileCount;
    }
    private static void deleteSupportingFiles(String eqDefName, AuditLog log)
    {
        StringBuffer eikPathName = new StringBuffer().append( "programs" ).append( File.separator ).append( eqDefName ).append( ".eiw" );
        File eikonFile = new File(Core.getSystemDirectory(), eikPathName.toString());
        deleteFile( eikonFile, log );

        for ( String ext : langExt )
        {
            StringBuffer langPathName = new StringBuffer().append( "programs" ).append( File.separator ).append( eqDefName ).append( "_" ).append( ext ).append( ".native" );
            File langFile = new File(Core.getSystemDirectory(), langPathName.toString());
            deleteFile( langFile, log );
        }
    }

    /**
     * Lists definition names, not paths, for definitions whose .equipment file exists. Supporting
     * files are counted for every unused definition, even one whose .equipment file is absent.
     */
    public static UnusedFileInfo findUnusedEquipmentFileInfo()
    {
        Set<String> unusedDefNames = findUnusedEquipmentDefs();
        List<String> unusedSystemFiles = new ArrayList<String>();
        List<String> unusedUserFiles = new ArrayList<String>();
        int supportingFileCount = 0;
        for (String defName : unusedDefNames)
        {
            StringBuffer eqPathName = new StringBuffer().append( "programs" ).append( File.separator ).append( defName ).append( ".equipment" );
            File eqFile = new File(Core.getSystemDirectory(), eqPathName.toString());
            if(eqFile.exists())
            {
                if(isSystemFile(eqFile))
                {
                    unusedSystemFiles.add(defName);
                }
                else
                {
                    unusedUserFiles.add(defName);
                }
            }
            supportingFileCount += getSupportingFileCount(defName);
        }
        return new UnusedFileInfo(unusedSystemFiles, unusedUserFiles, supportingFileCount);
    }

    /**
     * A file that does not exist is never a system file; only existing files are passed to the
     * tools-lock check.
     */
    private static boolean isSystemFile(File file)
    {
        return file.exists() && SystemFileIntrospector.isToolsLocked(file);
    }

    /**
     * If finding the used definitions fails, this returns an empty set, so no definition counts
     * as unused.
     */
    private static Set<String> findUnusedEquipmentDefs()
    {
        Set<String> unusedDefNames = new HashSet<String>();
        List allEqDefs = CoreEquipmentNode.getAvailableDefinitions();
        Set<String> usedDefNames = findUsedEquipmentDefs();
        // A null here means the lookup failed. An empty set would instead make every available
        // definition look unused.
        if (usedDefNames == null) return unusedDefNames;
        for (Object defName : allEqDefs)
        {
            // Names come from an untyped list and are cast to String only when added.
            if (!usedDefNames.contains(defName))
            {
                unusedDefNames.add((String) defName);
            }
        }
      return unusedDefNames;
    }

    /**
     * Only definitions in category 4202496 are counted as used, so a definition outside it is
     * still reported as unused. Returns null, not an empty set, on CJException.
     */
    private static Set<String> findUsedEquipmentDefs()
    {
        Set<String> usedDefNames = new HashSet<String>();

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            List<CoreEquipmentNode> usedEqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
            for (CoreEquipmentNode defNode : usedEqDefs)
            {
              if (defNode.isInCategory(4202496))
              {
                usedDefNames.add(defNode.getDefinitionName());
              }
            }
        } catch (CJException e)
        {
            if (trace.on) trace.error("Error while attempting to find used equipment files: ", e);
            return null;
        } finally
        {
            if (session != null) session.close();
        }

        return usedDefNames;
    }

    /**
     * Does nothing for a file that does not exist. The message names only the file, not its
     * directory.
     */
    private static void deleteFile(File file, AuditLog log)
    {
        if ( file.exists() )
        {
            String msg = "Deleting unused file: " + file.getName();
            if( trace.general ) trace.info(msg);
            if( log != null ) log.addDetail( msg );
            file.delete();
        }
    }

    //prevent instantiation
    private CJFileHelper()
    {
    }
}
