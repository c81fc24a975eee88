/*
 * Defines property keys naming each product's library list, plus a lookup of supported libraries
 * that can fail with a SalConnectionException.
 */
package com.callazo.salamander.common.license;

import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

public interface LicensePreferences {
	public final static String EQUIPMENTBUILDER = "product.config.equipmentbuilder.libraries";
	public final static String APPLICATIONBUILDER = "product.config.applicationbuilder.libraries";
	public final static String FACTORY_TOOL = "product.config.factorytool.libraries";

	public List<String> getSupportedLibraries() throws SalConnectionException;
}
