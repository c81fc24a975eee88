package com.callazo.green.core.utility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *  This class is used to bundle together XML files
 *  used for either the BACInterop/ModBusInterop View service (.xml) or
 *  BACNet/ModBus Equipment (.xml, _parameters.xml, _status.xml, .equipment)
 *  and record graphics (.png)
 *  or python code (.native) into a single file (.equipment), and to 
 *  unbundle a file created with the bundling tool.
 */

public final class Bundle implements FileFilter {
	private final static int BUFFER_SIZE = 4096;
	private final static String bundleExtension = ".equipment";
	private final static String graphicExtension = ".png";
	private final static String nativeExtension = ".native";
	private final static String propertiesExtension = ".properties";
	private final static String xmlExtension = ".xml";
	public final static String parametersExtension = "_parameters.xml";
	public final static String statusExtension = "_status.xml";
	
	private final static String[] EXT_TO_DELETE =
	{
		xmlExtension, 
		graphicExtension,
		parametersExtension,
		statusExtension
	};	

    private File currentDir = null;
    private File currentFile = null;
    private String currentFileName = null;
    private File zipFile = null;
    
    /**
	 * Construct a bundle using equipmentFileName to get the base file name.
	 */
	public Bundle(final String equipmentFileName) 
	{
		File tempFile = new File(equipmentFileName);
		String tempFileName = tempFile.getName();
		// The name must contain a '.', otherwise lastIndexOf gives -1 and substring throws; only
		// the last extension is stripped, so "a.b.xml" gives "a.b".
		currentFileName = 
			tempFileName.substring(0, tempFileName.lastIndexOf("."));
		currentDir = tempFile.getAbsoluteFile().getParentFile();
		
		currentFile = new File(currentDir, currentFileName);
		// The bundle sits next to the inputs, e.g. "dir/pump.xml" gives "dir/pump.equipment".
		zipFile = new File(currentFile + bundleExtension);    	  	
	}

	/**
	 * Gets the files whose name starts with the currentFileName, and zips 
	 * them into a file named ______.equipment to allow transfer of equipment
	 * files as one unit. Also takes any files named ______.native so python
	 * programs can be zipped as well.
	 */
    public void zipFiles() throws Exception         
    {
        // listFiles returns null if currentDir is not a readable directory, which makes the length
        // check throw.
        File[] fileList = currentDir.listFiles(this);
    	
		if(fileList.length == 0)
		{
            System.err.println("Could not find any files with the name " +
			                    currentFileName + " in " + currentDir +
								". Exiting.");
			return;		        
		}
		try
		{
            ZipOutputStream out = openZipOutputStream(zipFile);
			try
			{
				for(int i = 0; i < fileList.length; ++i)
				{
					File file = fileList[i];
					makeZipEntry(file, out, 
									!file.getName().endsWith(nativeExtension));
				}
			} 
			finally 
			{
				out.close();
			}
		} catch(IOException e) {
			//delete zipFile.
			zipFile.delete();
			throw e;
		}
       
        // Source files are deleted only after the zip is closed without error; on failure the
        // partial zip is removed and the inputs stay.
        deleteFiles();
    }
    
    /**
     * 	Gets the currentFileName.xml, and zips them into a file named 
     *  currentFileName.equipment to allow transfer of properties xml files to
     *  interface equipment.
     */
    private void zipInteropFiles() throws Exception         
    {
		try
		{
            ZipOutputStream out = openZipOutputStream(zipFile);
			try
			{
				// .xml first, followed by parameters and status
				makeZipEntry(new File(currentDir, currentFileName + xmlExtension), out, true);
				makeZipEntry(new File(currentDir, currentFileName + parametersExtension), out, true);
				makeZipEntry(new File(currentDir, currentFileName + statusExtension), out, true);
			} 
			finally 
			{
				out.close();
			}
		} catch(IOException e) {
			//delete zipFile.
			zipFile.delete();
			throw e;
		}
		deleteFiles();
    }
    
    
    /**
     * Unzip all files from zipfile and put it in current working directory (as named
     * .equipment file)
     */

    private void unzipAllFiles() throws IOException
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entryName;
        
        while((entryName = in.getNextEntry()) != null)
        {
            // Each entry name is checked so that names with ".." or absolute paths cannot write
            // outside currentDir.
            writeFile(resolveEntry(entryName.getName()),
                      in);
        }
        in.close();
    }

	private File resolveEntry(String name) throws IOException
	{
		File target = new File(currentDir, name);
		// With no parent directory the working directory is the base, matching how new File(null,
		// name) resolves.
		File base = (currentDir == null ? new File(".") : currentDir).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops "dir2" from passing as inside "dir".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!target.getCanonicalPath().startsWith(basePath))
			throw new IOException("Entry is outside of the target directory: " + name);
		return target;
	}

	/**
	 * Unzip the file passed in as an argument if it exists in the zipFile.
	 * @param file - name of file to unzip
	 */
	private void unzipFile(String file)
		throws FileNotFoundException, IOException 
	{
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry entryName;

		while ((entryName = in.getNextEntry()) != null) 
		{
			if (entryName.getName().equals(file)) 
			{
				// Unlike unzipAllFiles, this name is not checked with resolveEntry; only an entry
				// whose name equals the requested one is written.
				writeFile(new File(currentDir, file), in);
				break;
			} 
		}
		in.close();
	}

	// Just a convenience method to delete the files that we are
	// supposedly bundling.
	private void deleteFiles() 
	{
		for (int i = 0; i < EXT_TO_DELETE.length; i++) 
		{
			File fileToBeDeleted = new File(
				currentDir + File.separator + currentFileName
						+ EXT_TO_DELETE[i]);
			// Only the listed extensions are removed; .native and other bundled files stay on
			// disk.
			fileToBeDeleted.delete();
		}
	}

    /**
     *  Main routine, takes two command line arguments. -z zips currentFileName
     *  files into filename.equipment. -u unzips the .equipment file into its
     *  separate component files, including .native files.
     *  Currently just using System.err.println to spit out errors and warnings.
     */
    public static void main(String[] args) 
    {
    	String usage = "USAGE: \n";
    	usage += "      bundle [-zuj] filename\n";
    	usage += "      -z zip files.\n";
    	usage += "      -u unzip files.\n";
		usage += "      -j unzip jpg.\n";
        // The option must be exactly two characters starting with '-'; anything else prints usage.
        if((args.length < 2) || (args[0].charAt(0) != '-') ||
           ((args[0].length() == 1) || (args[0].length() > 2))) 
        {
            System.err.println("Usage: " + usage);
            return;
        }
        try 
		{	
            Bundle bundler = new Bundle(args[1]);
            char option = args[0].toLowerCase().charAt(1);
           
            switch(option) 
            {
                // The 'i' option is accepted though the usage text does not list it.
                case 'i':
                    bundler.zipInteropFiles();
                    break;
                case 'j' : 
                    bundler.unzipFile(bundler.currentFileName + graphicExtension);
                    break;
				case 'u':
				    bundler.unzipAllFiles();
				    break;
				case 'z':
				    bundler.zipFiles();
				    break;
				default:
     	            System.err.println("Incorrect option: "+args[0]+" given.");
	            	System.err.println("Usage: " + usage);
                    break;	       
			}
        } catch(Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
    }
    
    /**
     * Implemented FileFilter interface method using currentFileName to check.
     * NOTE: this method assumes that the file extension will follow the filename
     * using '.' as a delimeter. For example, if a file is named cow.db then the filename is cow.
     * If a file is named cow.txt then the filename is cow. If a file is named cow_1.txt then the filename is cow_1.
     * So, cow.txt would match cow.db's filename, but cow_1.txt would not.
     */
    public boolean accept(File pathname) 
    {
    	//if it ends in .native, then these are wildcarded on currentFileName.
		String name = pathname.getName();
		if (name.endsWith(nativeExtension)) 
		{
			// .native files match "<name>_" as a prefix ignoring case, so "pump_a.native" is
			// picked for "pump".
			return name.toLowerCase().startsWith(currentFileName.toLowerCase() + "_");
		} else {
        	//if it ends in properties or equipment, then we also don't care
        	if (name.endsWith(propertiesExtension) || name.endsWith(bundleExtension))
        		return false;
        	
    		//for all other files, currentFileName must be the same as the filename portion of the file
        	//using '.' as the delimiter.
    		String lowerFileName = name.toLowerCase();
    		// The device's "pump_parameters.xml" and "pump_status.xml" go in by their whole names,
    		// as deleteFiles removes them.
    		if (lowerFileName.equalsIgnoreCase(currentFileName + parametersExtension) || lowerFileName.equalsIgnoreCase(currentFileName + statusExtension))
    			return true;
    		// The first '.' splits the name, so "pump.v2.xml" gives "pump".
    		int period = lowerFileName.indexOf('.');
    		String filename = period == -1 ? lowerFileName : lowerFileName.substring(0, period);
    		return currentFileName.equalsIgnoreCase(filename);
		}
    }
    
    private static ZipOutputStream openZipOutputStream(File zipFile)
    	throws IOException
    {
        // Any existing bundle is deleted first so a new one replaces it entirely.
        if(zipFile.exists())
        	zipFile.delete();
        return new ZipOutputStream(new FileOutputStream(zipFile));
    }
    
    private static void makeZipEntry(File file,
    								 ZipOutputStream out,
									 boolean forceLowerCase) 
    	throws FileNotFoundException, IOException
    {
        byte data[] = new byte[BUFFER_SIZE];
        FileInputStream in = new FileInputStream(file);
        ZipEntry entryName;
        // Forced lowercase entry names let the bundle be unpacked the same way on case-sensitive
        // file systems.
        if (forceLowerCase) entryName = new ZipEntry(file.getName().toLowerCase());
        else entryName = new ZipEntry(file.getName());
        
        out.putNextEntry(entryName);
        
        int count;
        while ((count = in.read(data)) != -1)
        {
            out.write(data, 0, count);
        }
        in.close();
    }
    
    private static void writeFile(File file, ZipInputStream in) 
            throws FileNotFoundException, IOException
    {
        byte data[] = new byte[BUFFER_SIZE];
        FileOutputStream out = new FileOutputStream(file);
        
        int count;
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1)
        {
            out.write(data, 0, count);
        }
        out.close();
    }
}
