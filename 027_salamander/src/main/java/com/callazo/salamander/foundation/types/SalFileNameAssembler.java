package com.callazo.salamander.foundation.types;

/**
 * Assembles the .sal file name as
 * productFamily-productVersion[-applicationName][-appendedText]-libraryVersion followed by the file extension,
 * ex: ivu-7.7.8-applicationbuilder-20140513.sal
 * The application name and appended text are left out when null or empty.
 */
public class SalFileNameAssembler
{
    public static final String SEPARATOR = "-";
    private String productFamily;
    private String productVersion;          // i.e. 7.6.1
    private String applicationName;
    private String libraryVersion;          // ex: 20080425
    /**
     * Same value as SalFileConstants.FILE_EXT_SAL.
     */
    private String fileExtension = ".sal";
    private String appendedText;            // Additional text to append to end of file name


    /**
     * productVersion, libraryVersion and appendedText start as null and need setting before
     * getSalFileName.
     */
    public SalFileNameAssembler(String productFamily, String applicationName)
    {
        this.applicationName = applicationName;
        this.productFamily = productFamily;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getLibraryVersion()
	{
		return libraryVersion;
	}

	public void setLibraryVersion(String libraryVersion)
	{
		this.libraryVersion = libraryVersion;
	}

	public String getProductFamily()
	{
		return productFamily;
	}

	public void setProductFamily(String productFamily)
	{
		this.productFamily = productFamily;
	}

	public String getProductVersion()
	{
		return productVersion;
	}

	public void setProductVersion(String productVersion)
	{
		this.productVersion = productVersion;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public String getAppendedText()
	{
		return appendedText;
	}

	public void setAppendedText(String appendedText)
	{
		this.appendedText = appendedText;
	}


	/**
	 * Assemble the Sal file name.
	 * @return The name of the Sal file.
	 */
	public String getSalFileName()
	{
		// productFamily must not be null, because the StringBuffer constructor throws on null.
		// productVersion and libraryVersion are not checked; a null one is written as the text
		// null.
		StringBuffer salNameBuffer = new StringBuffer(productFamily);
		salNameBuffer.append(SEPARATOR);

		salNameBuffer.append(productVersion);

		// An empty application name is skipped, so family ahub gives ahub-7.7.8-20140513.sal.
		if (applicationName != null && applicationName.length() > 0)
		{
			salNameBuffer.append(SEPARATOR);
			salNameBuffer.append(applicationName);
		}
		if (appendedText != null && appendedText.length() > 0)
		{
			salNameBuffer.append(SEPARATOR);
			salNameBuffer.append(appendedText);
		}

		salNameBuffer.append(SEPARATOR);
		salNameBuffer.append(libraryVersion);
		salNameBuffer.append(fileExtension);

		return salNameBuffer.toString();
	}


}
