/*
 * Finds a zipped equipment or driver archive by a path relative to the system directory and opens
 * named entries from it as input streams. The path comes from a constructor: either built from a
 * name and a driver flag, or read from a node's file-path attribute with a programs fallback. Each
 * open first calls closeZipFileQuiet and then keeps the new archive or zip stream in a field, so
 * only the latest one stays open until the caller closes it. Icon lookup goes through a
 * signature-checking reader and turns any recorded signature failure into CJException.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Utility class used to encapsulate functionality related to Gcp files.
 */
public class GcpFile
{
	private String definitionName;
	/**
	 * Path relative to both the system directory and CJProduct.baseDir.
	 */
	private String relativeFilePath=null;
	public String getRelativeFilePath() 
	{
		return relativeFilePath;
	}

	/**
	 * Kept so closeZipFileQuiet can close it once the caller is done with the returned stream.
	 */
	ZippedFile zippedFile = null;
	ZipInputStream zippedInputStream = null;


	public GcpFile(String definitionName, boolean isDriver)
	{
		this.definitionName = definitionName;

		// For example, name "Boiler" with isDriver true gives "drivers/Boiler.driver".
		relativeFilePath = initializePathToDefinition(definitionName, isDriver);
	}
	
	public GcpFile(CoreNode gcpNode)
	{
		definitionName = gcpNode.getReferenceName();
		this.relativeFilePath = gcpNode.getAttribute(CoreNodeConstants.FILE_PATH);
		
		if (relativeFilePath == null)
		{
			// The node has no file-path attribute, so it is treated as a program, e.g.
			// "programs/Boiler.equipment".
			relativeFilePath = "programs/"+definitionName+".equipment";
		}
	}
	
	public String getDefinitionName()
	{
		return definitionName;
	}

	public boolean isOnDisk()
	{
		return isOnDisk(relativeFilePath);
	}

	private static boolean isOnDisk(String relativePath)
	{
		// A file that exists only in the base installation still counts as on disk.
		return new File(Core.getSystemDirectory(), relativePath).exists()    ||  // first check the system directory
		       new File(CJProduct.baseDir, relativePath).exists();		 // then check the base installation
	}

	private String initializePathToDefinition(String name, boolean isDriver)
	{
		if (isDriver)
		{
			return "drivers/"+name+".driver";
		}
		else
		{
			return "programs/"+name+".equipment";
		}

	}

	public InputStream getXMLInputStream() throws CJException
	{
		String path = definitionName+".xml";
		return getStreamHelper(path);
	}

	public InputStream getNativeResourceInputStream(String resourcePath) throws CJException
	{
		return getStreamHelper(resourcePath);
	}

	private InputStream getStreamHelper(String path) throws CJException
	{
		return getStreamFromEquipmentDriver(path);
	}

	/**
	 * Only the system directory is used, not the base installation; copyToSystemIfNecessary places
	 * the file here.
	 */
	public File getEquipmentFile()
	{
		return new File(Core.getSystemDirectory(), relativeFilePath);
	}


	private InputStream getStreamFromEquipmentDriver(String entryPath) throws CJException
	{
		try
		{
			closeZipFileQuiet(); // just in case getStreamFromEquipmentDriver is called twice in a row without a call to close in between
			// The archive is always opened from the system directory, even if isOnDisk found it
			// only in the base installation.
			zippedFile = new ZippedFile(Core.getSystemDirectory(), relativeFilePath);
			InputStream xmlInputStream = zippedFile.getInputStream(entryPath);
			return xmlInputStream;
		}
		catch (Exception e)
		{
			// Every failure, including a missing entry, becomes CJException, which lets
			// getLogicImageInputStream fall through to the next format.
			throw new CJException("Cannot load '"+entryPath+"' from '"+relativeFilePath+"': "+e.getMessage());
		}
	}

	/**
	 * The interaction records missing or mismatched signatures while the entry is read; the checks
	 * after the try turn a null result or any recorded failure into CJException.
	 */
	private InputStream getStreamFromLogic(String entryPath) throws CJException
	{
		SignatureInteraction interaction = new SignatureInteraction();
		DataInputter inputter;
		EntryInputStreamInfo inputStreamInfo;
		
		try
		{
			closeZipFileQuiet();
			InputStream inputStream = new FileInputStream(new File(Core.getSystemDirectory(), relativeFilePath));
			zippedInputStream = new ZipInputStream(inputStream);
			inputter = new SignedZipStreamDataInputter(zippedInputStream, interaction);
			inputStreamInfo = inputter.getInputStream(entryPath);
		}
		catch (Exception e)
		{
			throw new CJException("Cannot load '"+entryPath+"' from '"+relativeFilePath+"': "+e.getMessage());
		}
		if (inputStreamInfo == null)
		{
			throw new CJException("Logic for '"+relativeFilePath+"' has errors and cannot be used");
		}
		if (interaction.hasFailedSignatures())
		{
			throw new CJException("The data file '"+relativeFilePath+"' is corrupt.  The digital signature is invalid.");
		}

		return inputStreamInfo.inputStream;
	}

	private List<String> getEntriesFromLogic() throws CJException
	{
		// Unlike getStreamFromLogic, this reader is closed in finally, since only names are
		// returned; signature failures are recorded here but never checked.
		ZipInputStream zip = null;
		try
		{
			InputStream inputStream = new FileInputStream(new File(Core.getSystemDirectory(), relativeFilePath));
			zip = new ZipInputStream(inputStream);
			DataInputter inputter = new SignedZipStreamDataInputter(zip, new SignatureInteraction());
			return inputter.getEntryNames();
		}
		catch (Exception e)
		{
			throw new CJException("Cannot load entry names from "+relativeFilePath+"': "+e.getMessage());
		}
		finally
		{
			FileHelper.closeQuiet(zip);
		}
	}

	/**
	 * Tries .png, then .gif, then .jpg; only the .jpg failure reaches the caller.
	 */
	public InputStream getLogicImageInputStream() throws CJException
	{
		try
		{
			return getStreamFromEquipmentDriver(definitionName+ ".png");
		}
		catch (CJException e)
		{
			try
			{
				return getStreamFromEquipmentDriver(definitionName+ ".gif");
			}
			catch (CJException e1)
			{
				return getStreamFromEquipmentDriver(definitionName+ ".jpg");
			}
		}
	}

	public InputStream getIconImageInputStream() throws CJException
	{
		// The archive is read twice: once to list names, then again to open the chosen entry.
		return getStreamFromLogic("icon/"+getIconImageName());
	}

	public String getIconImageName() throws CJException
	{
		String iconPrefix = "icon/";
		List<String> list = getEntriesFromLogic();
		for (String entry : list)
		{
			// The length test skips the bare "icon/" entry, and the first match wins, so
			// "icon/a.png" gives "a.png".
			if(entry.startsWith(iconPrefix) && entry.length() > iconPrefix.length())
			{
				return entry.substring(iconPrefix.length());
			}
		}
		throw new CJException("Icon image not found");

	}
	
	/**
	 * Does nothing if the file is already in the system directory or is missing from the base
	 * installation.
	 */
	public void copyToSystemIfNecessary() throws IOException
	{
		File systemPath = new File(Core.getSystemDirectory(), relativeFilePath);
		
		if (systemPath.exists())
			return;
		
		File basePath = new File(CJProduct.baseDir, relativeFilePath);
		
		if (basePath.exists())
			FileHelper.fileCopy(basePath, systemPath, false, false);
	}

	public void closeZipFileQuiet()
	{
		FileHelper.closeQuiet(zippedFile);
		FileHelper.closeQuiet(zippedInputStream);
	}



	/**
	 * Collects the names whose signatures failed. A missing signature is recorded under the
	 * archive's own path, so it also counts as a failure.
	 */
	private class SignatureInteraction implements SignedZipStreamInputterInteraction
	{
		protected List<String> failedSignatures = new ArrayList<String>();

		public void noSignaturesFound()
		{
			failedSignatures.add(relativeFilePath);
		}

		public void signatureMismatch(String entryName)
		{
			failedSignatures.add(entryName);
		}

		public boolean hasFailedSignatures()
		{
			return !failedSignatures.isEmpty();
		}

		public void clearFailedSignatures()
		{
			failedSignatures.clear();
		}

		public boolean isValid()
		{
			return failedSignatures.isEmpty();
		}

		public List<String> getFailedSignatures()
		{
			return failedSignatures;
		}
	}



}
