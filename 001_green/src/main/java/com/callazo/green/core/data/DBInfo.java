package com.callazo.green.core.data;

/**
 * Instances of this class contain information about a particular database.
 */
public class DBInfo
{
    private String dbType;
    private String dbConnStr;
    private String dbDriver;
    private String systemDir;
    private String user;
    private String passwd;

    /**
     * Create an DBInfo object for a Database that does not specify a SystemDirectory, a user, and/or password.
     *
     * @param dbType the database type
     * @param dbConnStr the JDBC connect url
     * @param dbDriver the JDBC driver
     */
    public DBInfo( String dbType, String dbConnStr, String dbDriver )
    {
    	this(dbType, dbConnStr, dbDriver, null, null, null);
    }

    public DBInfo( String dbType, String dbConnStr, String dbDriver, String systemDir )
    {
    	this(dbType, dbConnStr, dbDriver, systemDir, null, null);
    }
    
    public DBInfo( String dbType, String dbConnStr, String dbDriver, String user, String passwd)
    {
    	this(dbType, dbConnStr, dbDriver, null, user, passwd);
    }
    
    /**
     * Create an DBInfo object for a Database
     *
     * @param dbType the database type
     * @param dbConnStr the JDBC connect url
     * @param dbDriver the JDBC driver
     * @param systemDir the SystemDirectory for the database
     * @param user the database user (for database requiring a user and password) 
     * @param passwd the database password (for database requiring a user and password)
     */
    public DBInfo( String dbType, String dbConnStr, String dbDriver, String systemDir, String user, String passwd )
    {
        // A null type, connect string or driver is rejected, since equals and hashCode dereference
        // them.
        if (dbType == null || dbConnStr == null || dbDriver == null) 
        	throw new IllegalArgumentException("Cannot construct incomplete DBInfo object"); 
        this.dbType = dbType;
        this.dbConnStr = dbConnStr;
        this.dbDriver = dbDriver;
        this.systemDir = systemDir;
        this.user = user;
        this.passwd = passwd;
    }
    
    public void setUser(String user) {
    	this.user = user;
    }
 
    public void setPassword(String password) {
    	this.passwd = password;
    }

    public void setSystemDir(String systemDir) {
    	this.systemDir = systemDir;
    }
 
    /**
     * Changing the connect string changes hashCode, so do not call this while the object is a key
     * in a hash collection.
     */
    public void setConnectString(String connStr) {
    	this.dbConnStr = connStr;
    }

    public void setDriver(String driver) {
    	this.dbDriver = driver;
    }

    public String getType()
    {
        return this.dbType;
    }

    public String getConnStr()
    {
        return this.dbConnStr;
    }

    public String getDriver()
    {
        return this.dbDriver;
    }

    public String getSystemDir()
    {
        return this.systemDir;
    }
    
    /**
     * A null user falls back to a built-in default.
     */
    public String getUser() {
    	if(this.user!=null)
    		return this.user;
    	// hard coded default, used when none is given.
    	return "svweb";
    }
    
    /**
     * A null password falls back to a built-in default.
     */
    public String getPassword() {
    	if(this.passwd!=null)
    		return this.passwd;
    	// hard coded default, used when none is given.
    	return "PASSWORD_PLACEHOLDER";
    }
    
    @Override
    public boolean equals( Object other )
    {
        if ( other instanceof DBInfo )
        {
            DBInfo otherDBInfo = (DBInfo)other;
            // User and password are not compared, so entries differing only in credentials are
            // equal.
            if ( getType().equals( otherDBInfo.getType()) && getConnStr().equals( otherDBInfo.getConnStr()) && getDriver().equals(otherDBInfo.getDriver()) && (systemDir == null ? otherDBInfo.systemDir == null : systemDir.equals(otherDBInfo.systemDir)))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Only the connect string is hashed, which is consistent with equals because that field is
        // part of equality.
        return getConnStr().hashCode();
    }

    @Override
    public String toString()
    {
        return "DBInfo[type:" + getType() + ",connstr:" + getConnStr() + ",driver:" + getDriver() +"]";
    }

    /**
     * Groups the four databases the system uses.
     */
    public static class Set
    {
        public DBInfo coreDb;
        public DBInfo auditDb;
        public DBInfo eventDb;
        public DBInfo trendDb;
    }
}
