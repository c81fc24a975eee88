package com.callazo.green.core.pagebuilders;

/**
 * Records the version a .cjv requires and the version the system supports, and whether the
 * mismatch is an error or only a warning.
 */
public class CjvVersionMismatchInfo
{
	private String mustHaveVersion;
	private String supportsVersion;

	// If true, then we want to show an error and allow access to the error/info only.
	// If false, then we want to show a warning and allow access to all features.
	private boolean errorOrWarning;

	public CjvVersionMismatchInfo()
	{
	}

	public CjvVersionMismatchInfo(String mustHaveVersion, String supportsVersion, boolean isError)
	{
		this.mustHaveVersion = mustHaveVersion;
		this.supportsVersion = supportsVersion;
		this.errorOrWarning = isError;
	}

	public String getMustHaveVersion()
	{
		return mustHaveVersion;
	}

	public String getSupportsVersion()
	{
		return supportsVersion;
	}

	public void setMustHaveVersion(String mustHaveVersion)
	{
		this.mustHaveVersion = mustHaveVersion;
	}

	public void setSupportsVersion(String supportsVersion)
	{
		this.supportsVersion = supportsVersion;
	}

	/**
	 * Warning and error are mutually exclusive, since both come from the same flag.
	 */
	public boolean showMismatchWarning()
	{
		return !errorOrWarning;
	}

	public boolean showMismatchError()
	{
		return errorOrWarning;
	}

	public boolean isErrorOrWarning()
	{
		return errorOrWarning;
	}

	public void setErrorOrWarning(boolean errorOrWarning)
	{
		this.errorOrWarning = errorOrWarning;
	}
}
