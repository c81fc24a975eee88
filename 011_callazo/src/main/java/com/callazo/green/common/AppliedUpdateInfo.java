package com.callazo.green.common;

import java.util.List;

/**
 * The contents of a single entry in an updates info file: an update applied to the system.
 */
public class AppliedUpdateInfo {
	public String description;
	/**
	 * Dates are held as plain strings; no format is imposed here.
	 */
	public String appliedDate;
	public String createdDate;
	public List<String> updateNotes;
}
