package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ViewInfoCache;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BacviewHelper {
    public static final String BACVIEW_EXTENSION = "bacview";
    public static final String S37_EXTENSION = "s37";

     public static FileFilter BACVIEW_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().toLowerCase().endsWith("." + BACVIEW_EXTENSION);
        }
    };

    public static FileFilter S37_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().toLowerCase().endsWith("." + S37_EXTENSION);
        }
    };

    /**
     * Returns a list of all available *.bacview/*.s37 files on this system
     * Paths are relative to the Core system directory.
     * @return A List of Strings of *.bacview/*.s37 filenames; zero length if
     * no files were found
     */
    public static List getAvailableBacviewPaths() {
        Vector fileList = new Vector();
        File[] bacviewFiles = ViewInfoCache.getAvailableSystemFiles("views",  BACVIEW_FILTER, true);
        File[] s37Files = ViewInfoCache.getAvailableSystemFiles("programs",  S37_FILTER, true);
        String fileName;

        int ii;
        if ((bacviewFiles != null) && (bacviewFiles.length != 0)) {
            for (ii = 0; ii < bacviewFiles.length; ++ii) {
                File file = bacviewFiles[ii];
                fileName = createRelativePath(file);

                // Paths containing "vti_cnf" are skipped, and a path already listed is not added
                // twice; the contains check makes this loop quadratic in the number of files.
                if ((fileName.indexOf("vti_cnf") == -1) && (!fileList.contains(fileName))) {
                    fileList.add(fileName);
                }
            }
        }

        // .s37 files are appended after all .bacview files, so the result keeps that grouping.
        if ((s37Files != null) && (s37Files.length != 0)) {
            for (ii = 0; ii < s37Files.length; ++ii) {
                File file = s37Files[ii];
                fileName = createRelativePath(file);

                if ((fileName.indexOf("vti_cnf") == -1) && (!fileList.contains(fileName))) {
                    fileList.add(fileName);
                }
            }
        }

        return fileList;
    }

     /**
      * Assign a screen file to a current device.
      * @param screen relative path from system root to screen file.
      * @param deviceNode device to assign screen to.
      * @param markForDownload not used
      */
    public static void setScreen(String screen, CoreHWDevice deviceNode, boolean markForDownload) {
        deviceNode.setScreenFileName(screen);
    }

    public static void setScreen(File screen, CoreHWDevice deviceNode, boolean markForDownload) {
        setScreen(createRelativePath(screen), deviceNode, markForDownload);
    }
    
    /**
     * Marks all devices that are using a particular BACview screen for download.
     * @param screen the file of the screen that needed to be updated.
     * @param cs the core data session.
     * @return the list of devices that were marked for download.
     */	
	public static List markAllDevicesWithScreen( File screen, CoreDataSession cs) {
		List allAffected = getDevicesWithScreen(screen, cs);
		
		// mark all for download
		for(Iterator iter = allAffected.iterator(); iter.hasNext();) {
			CoreHWDevice device = (CoreHWDevice) iter.next();
			device.markForMemoryDownload();
		}
		
		return allAffected;
	}

    /**
     * Gets a list of all devices using a particular BACview screen.
     * @param screenFile the file of the screen to look for.
     * @param cs the core data session.
     * @return the list of devices that are using the particular screen.
     */
    public static List getDevicesWithScreen(File screenFile, CoreDataSession cs) {
        List allDevices = CoreEquipmentNode.getAllDeviceInstances(cs);

        List devicesWithScreen = new ArrayList();
         for(Iterator iter = allDevices.iterator(); iter.hasNext();) {
            CoreNode driverNode = (CoreNode) iter.next();

            if (isSame(getScreenFromDriver(driverNode), screenFile)) {
                // The match is recorded on the driver node, but the device added is its parent,
                // which is also where the screen attribute is read.
                devicesWithScreen.add(driverNode.getParent());
            }
        }

        return devicesWithScreen;
    }

    /**
     * Gets all of the screen files that are used by at least one device.
     * @param cs the core data session.
     * @return the list of all screen files that are used.
     */
    public static List getUsedScreens( CoreDataSession cs) {
        List allDevices = CoreEquipmentNode.getAllDeviceInstances(cs);

        List devicesWithScreen = new ArrayList();
         for(Iterator iter = allDevices.iterator(); iter.hasNext();) {
            CoreNode driverNode = (CoreNode) iter.next();

			// One entry is added per device, so the list can hold duplicates and null for devices
			// with no screen set.
			devicesWithScreen.add(getScreenFromDriver(driverNode));
         }

        return devicesWithScreen;
    }

	private static String getScreenFromDriver(CoreNode driver) {
		return driver.getParent().getAttribute(CoreNode.SCREENFILE);
	}

	 /**
	 * Looks in the given list for the particular screen.
	 * @param screenFileName the screen to look for.
	 * @param bacviewFiles the list of screens to look in.
	 * @return the exact screen string in the list or null if not found.
	 */
	public static String getScreenFromList(String screenFileName, List bacviewFiles) {

		String selectionItem = null;
		for (int i = 0; i < bacviewFiles.size(); i++) {
			String compareFileName = (String) bacviewFiles.get(i);
			if (isSame(screenFileName, compareFileName)) {
				// Only the first match is returned, even if later entries would also match.
				selectionItem = compareFileName;
				break;
			}
		}

		return selectionItem;
	}
     
    /**
     * Checks to see if the supplied screen file name is the same
     * as the given screen file.   The supplied screen file name
     * does not have the directory in it so this method figures
     * what the relative path is and tests it.
     * @param screenFileName the screen file name to check.
     * @param file the screen file to compare against.
     * @return true if they are the same.
     */

    public static boolean isSame(String screenFileName, File file) {
		String compareFileName = createRelativePath(file);
		return isSame(screenFileName, compareFileName);
	}

	private static boolean isSame(String file1, String file2){
		// compare strings - a null name matches no file
		if (file1 == null) {
			return false;
		} else if (file1.equals(file2)) {
			return true;
		}

		// Also compare with the programs directory prepended
		String screenFileNameWithDirectory = "programs/" + file1;
		// The bare-name form matches ignoring case, so "x.s37" matches "Programs/X.S37"; the exact
		// comparison above is case sensitive.
		if (screenFileNameWithDirectory.equalsIgnoreCase(file2)) {
			return true;
		}

		return false;
	}

	/**
    * Creates a path for the file relative to the Core system directory,
    * using '/' as the separator. Files outside the system directory keep
    * their full canonical path.
    * @param fileToShorten the file to create the path for.
    * @return the String of the relative file name, or null if the canonical path could not be resolved.
    */
    public static String createRelativePath(File fileToShorten) {
        String result = null;

        try {
            String prefix = Core.getSystemDirectory().getCanonicalPath() + File.separator;
            int prefixLen = prefix.length();

            // The prefix ends in a separator so a sibling directory that shares the name's start
            // is not treated as inside the system directory.
            result = fileToShorten.getCanonicalPath().startsWith(prefix)
                ? fileToShorten.getCanonicalPath().substring(prefixLen) : fileToShorten.getCanonicalPath();

            //translate Windows file paths to Unix paths, too
            result = result.replace('\\', '/');
        }
        catch (IOException e) {
        }

        return result;
    }
}
