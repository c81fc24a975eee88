/*
 * Targets a local SQL Server Express instance, reusing MSDEBridge behaviour and reaching its
 * master database over ODBC with trusted authentication.
 */
package com.callazo.green.core.database;

/**
 * Interface to MS SQL Express database.
 */
public class SQLServerExpressBridge extends MSDEBridge {

	String getType() {
		return "SQLServerExpress";
	}

	protected String getMasterConnectString() {
		return "jdbc:odbc:Driver={SQL Server};"
			+ "Server=(local)\\SQLExpress;"
			+ "Database=master;"
			+ "Trusted_Connection=yes";
	}
}
