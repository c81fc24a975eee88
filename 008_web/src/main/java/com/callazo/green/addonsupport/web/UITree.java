package com.callazo.green.addonsupport.web;

/**
 * The tree view a Link targets.
 */
public enum UITree
{
	GEO,	// geographical view
	NET,	// network view
	CFG,	// configuration/developers view
	GRP;	// user defined group view
}
