package com.callazo.green.core.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This class provides utilities for working with files, urls, paths of types of
 * uis that may or may not be supported on the platform. The class includes
 * methods that return supported ui types, query for supported ui support, and
 * utilities for working with paths and urls to convert between the two.
 * </p>
 * <p>
 * Paths may be absolute with respect to the web root directory, or relative
 * to the system hierarchy, and can be used to construct URLs.
 * </p>
 */
public class PlatformUtility
{
  private static final String SUPPORTED_BROWSERS_DEF = "/trees/config/system/supportedbrowsers";

  /**
   * Gets and returns a List of all the UI Names that this server platform
   * possibly supports. It only returns a list of those possible ui type names,
   * and says nothing about the possibility that the possible ui types may not
   * be supported on this platform.
   * 
   * @return the reference names of the possible ui types
   */
  public static List getPossibleUINames()
  {
    // Each child of the supported browsers node is one possible UI, named by its reference name.
    List supportedUINodes = CoreDataSession.getRootSession().getExpectedNode(SUPPORTED_BROWSERS_DEF).getChildren();
    List supportedUINames = new ArrayList(supportedUINodes.size());
    for (Iterator types = supportedUINodes.iterator(); types.hasNext();)
    {
      CoreNode uiNode = (CoreNode) types.next();
      supportedUINames.add(uiNode.getReferenceName());
    }
    return supportedUINames;
  }

  /**
   * Determines whether or not that passed in ui type is supported on this
   * platform. If that ui type is not supported, then the return value is
   * false. If the passed in ui type is in the definition node that describes
   * the supported browsers, but the value of that object is "false" then the
   * ui type is also reported as not supported.
   * 
   * @param uiType
   *          The name of the uiType as listed in the definition node for the
   *          supported browsers
   * @return Whether or not that particular ui type is supported
   */
  public static boolean isUISupported(String uiType)
  {
    boolean isSupported;
    try {
      CoreNode supportedBrowsersNode = CoreDataSession.getRootSession().getRoot().evalToNode(SUPPORTED_BROWSERS_DEF);
      // A missing child or a missing boolean value means the UI is unsupported, instead of
      // throwing.
      try {
        isSupported = supportedBrowsersNode.getChild(uiType).getBooleanAttribute(CoreNode.VALUE);
      } catch (Exception e) {
        isSupported = false;
      }
    } catch (Exception ex)
    {
        return false;
    }
    return isSupported;
  }

  private PlatformUtility() {}

  /**
   * <p>
   * Converts a real file into a portable string representation that is
   * oriented either at the web root directory or at the system directory.
   * This means that the file must exist in one of those hierarchy contexts
   * and have a path that is generated out from one of those contexts.
   * </p>
   * <p>
   * If the file is under the system directory, the path is relative to the
   * system directory. Otherwise, if it is under the web root
   * (CJProduct.webrootDir), the path is absolute from the base of that
   * directory and starts with "/". If the file is under neither, an empty
   * string is returned.
   * </p>
   * 
   * @param file
   *          The path to convert to a portable representation
   * @return The portable string representation
   */
  public static String makePortablePath(File file)
  {
    if (file == null) return "";
    try
    {
      String portablePth = "";
      int lengthOfPthHierarchy = 0;
      // Made absolute so that the URL prefix lengths below line up with the prefix of the file.
      file = file.getAbsoluteFile();
      if (FileHelper.isDescendantOfFile(CJProduct.webrootDir, file))
      {
        // The system directory is checked inside the web root branch, so a system directory
        // outside the web root gives "".
        if (FileHelper.isDescendantOfFile(Core.getSystemDirectory(), file))
        {
            // The URL of a directory ends in "/", so cutting at its length leaves a relative path,
            // e.g. "programs/x.view".
            lengthOfPthHierarchy = Core.getSystemDirectory().getAbsoluteFile().toURL().getFile().length();
        } else
        {
          // keep the leading separator so the path is absolute from the web root
          lengthOfPthHierarchy = CJProduct.webrootDir.getAbsoluteFile().toURL().getFile().length();
          // One character shorter keeps the "/" before the remainder, giving a path such as
          // "/_common/a.view".
          lengthOfPthHierarchy--;
        }
        portablePth +=
            file.toURL().getFile().substring(lengthOfPthHierarchy);
      }
      return portablePth;
    } catch (IOException exception)
    {
      return "";
    }
  }

    /**
     * Creates and returns the file object from the portable path name.
     * A path starting with "/" is resolved against the web root, any
     * other path against the system directory.
     *
     * @param portablePathName A portable path name representation
     * @return a File Object whose path matches the name passed in.
     */
  public static File getFileFromPortablePath(String portablePathName)
  {
      // The inverse of makePortablePath: a leading "/" means the path is relative to the web root.
      if (portablePathName.startsWith("/"))
      {
          return new File(CJProduct.webrootDir, portablePathName.substring(1));
      }
      else
      {
          return new File(Core.getSystemDirectory(), portablePathName);
      }
  }

    /**
     * Creates and returns the URL path from the portable path name.
     *
     * @param portablePathName A portable path name representation
     * @return the URL path that matches the name passed in.
     */
    public static String getUrlFromPortablePath(String portablePathName)
    {
        if (portablePathName.startsWith("/"))
        {
            return portablePathName;
        }
        else
        {
            // Assumes the system directory is served as a top-level folder of the web root under
            // its own name.
            return "/" + Core.getSystemDirectory().getName() + "/" + portablePathName;
        }
    }
}
