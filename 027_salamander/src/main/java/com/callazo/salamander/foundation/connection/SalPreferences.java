package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.common.license.LicensePreferences;

import java.util.Locale;

public interface SalPreferences {

	/**
	 * Each constant prints as its lower-case reference name, which is what getUiType accepts back.
	 */
	public enum UiType {
		ADMIN("admin"),
		SPEC("spec"),
		ENGINEERING("engineering");

		private String referenceName;

		private UiType(String referenceName){
			this.referenceName = referenceName;
		}

		@Override
		public String toString() {
			return referenceName;
		}

		/**
		 * Exact, case-sensitive match; unknown or null input returns null, so callers must check
		 * the result before use.
		 */
		public static UiType getUiType(String referenceName){
			if ("admin".equals(referenceName)){
				return ADMIN;
			} else if ("spec".equals(referenceName)){
				return SPEC;
			} else if ("engineering".equals(referenceName)){
				return ENGINEERING;
			}

			// TODO need to handle error?
			return null;
		}
	}

	/**
	 *
	 * @return the user interface type
	 */
	public UiType getUiType();

	/**
	 * @return boolean for if old sal files should be deleted
	 */
	public boolean shouldDeleteOldSalFiles();

	/**
	 * @return boolean for if we should only load latest sals
	 */
	public boolean onlyLoadLatestSals();

	/**
	 * @return LicensePreferences object containing the supported libraries for each product
	 */
	public LicensePreferences getLicensePreferences();

	/**
	 * @return Locale object containing the correct regional settings
	 */
	public Locale getLocale();

	/**
	 * @return SalamanderResources object containing taglocalizations that correspond with tag values
	 */
	public SalamanderResources getResources();

}
