package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DatabaseProperties {
  private static final CJTrace trace = new CJTrace(DatabaseProperties.class);
  public static final String DB_PROPERTIES_FILENAME = "db.properties";
  private static CJProperties databaseProperties = null;


  public static CJProperties getProperties() {
    if (databaseProperties == null) {
      databaseProperties = new CJProperties();
      try {
        databaseProperties.load(new BufferedInputStream(new FileInputStream(new File(CJProduct.baseDir, "database.properties"))));
      }
      catch (IOException e) {
        final String msg = "Exception loading database properties: ";
        if (trace.on)
          trace.error(msg, e);
        ErrorManager.logError(ErrorNumber.INTERNAL_ERROR, msg + e);
      }
    }
    return databaseProperties;
  }


  public static DBInfo.Set getDBInfoSet(String systemDir) throws CoreDatabaseException {
    DBInfo.Set set = new DBInfo.Set();
    set.coreDb = getCoreDBInfo(systemDir);
    set.eventDb = getEventDBInfo(systemDir);
    set.trendDb = getTrendDBInfo(systemDir);
    set.auditDb = getAuditDBInfo(systemDir);
    return set;
  }

  public static DBInfo getCoreDBInfo(File dbPropFile) throws CoreDatabaseException {
    return getDBInfoHelper(dbPropFile, BaseDB.CORE_DB.toString().toLowerCase());
  }

  public static DBInfo getCoreDBInfo(String systemDir) throws CoreDatabaseException {
    return getDBInfoHelper(systemDir, BaseDB.CORE_DB.toString().toLowerCase());
  }

  public static DBInfo getTrendDBInfo(String systemDir) throws CoreDatabaseException {
    return getDBInfoHelper(systemDir, BaseDB.TREND_DB.toString().toLowerCase());
  }

  public static DBInfo getEventDBInfo(String systemDir) throws CoreDatabaseException {
    return getDBInfoHelper(systemDir, BaseDB.EVENT_DB.toString().toLowerCase());
  }

  public static DBInfo getAuditDBInfo(String systemDir) throws CoreDatabaseException {
    return getDBInfoHelper(systemDir, BaseDB.AUDIT_DB.toString().toLowerCase());
  }

  private static DBInfo getDBInfoHelper(String systemDir, String type) throws CoreDatabaseException {
    File systemRoot = new File(CJProduct.webrootDir, systemDir);
    File propFile = new File(systemRoot, DB_PROPERTIES_FILENAME);
    if (!propFile.exists())
      throw new CoreDatabaseException("Cannot find " + DB_PROPERTIES_FILENAME + " for system: " + systemDir);

    return getDBInfoHelper(propFile, type);
  }

  private static DBInfo getDBInfoHelper(File propFile, String type) throws CoreDatabaseException {
    InputStream istream = null;
    try {
      //Load and parse the properties file for connection info
      istream = new FileInputStream(propFile);
      Properties dbProperties = new Properties();
      dbProperties.load(istream);
      String dbType = dbProperties.getProperty(type + ".dbtype");
      if (dbType == null || dbType.length() == 0)
        throw new CoreDatabaseException("The " + type + " database type is not specified in the properties file.");
      dbType = dbType.trim();
      String dbConnStr = dbProperties.getProperty(type + ".connectstring");
      if (dbConnStr == null || dbConnStr.length() == 0)
        throw new CoreDatabaseException("The " + type + " database connection string is not specified in the properties file.");
    
      String dbDriver = dbProperties.getProperty(type + ".driver");
      if (dbDriver == null || dbDriver.length() == 0)
        throw new CoreDatabaseException("The " + type + " database driver is not specified in the properties file.");
      dbDriver = dbDriver.trim();

      String dbUser = dbProperties.getProperty("database.user");
      if (dbUser == null) {
        dbUser = "svweb";
      }
      String dbPassword = dbProperties.getProperty("database.password");
      if (dbPassword == null) {
        dbPassword = "<password>";
      } else {
        dbPassword = CJIO.decode(dbPassword);
      }
      DBInfo info = new DBInfo(dbType, dbConnStr, dbDriver, propFile.getParentFile().getName(), dbUser, dbPassword);

      fixupForNewStyleConnectString(info, type);
      return info;
    } catch (Exception ex) {
      String msg = "A problem occurred opening " + propFile.getParentFile().getName() + ".  " + ex.getLocalizedMessage();
      if (trace.on)
    	  trace.error(msg,ex);
      throw new CoreDatabaseException(msg);
    } finally {
      try {
        if (istream != null)
          istream.close();
      } catch (IOException e) {
        // ignored
      }
    }

  }

  public static void fixupForNewStyleConnectString(DBInfo.Set dbSet) {
    fixupForNewStyleConnectString(dbSet.coreDb, BaseDB.CORE_DB);
    fixupForNewStyleConnectString(dbSet.eventDb, BaseDB.EVENT_DB);
    fixupForNewStyleConnectString(dbSet.trendDb, BaseDB.TREND_DB);
    fixupForNewStyleConnectString(dbSet.auditDb, BaseDB.AUDIT_DB);
  }

  public static void fixupForNewStyleConnectString(DBInfo info, BaseDB.DBType type) {
    fixupForNewStyleConnectString(info, type.toString().toLowerCase());
  }

  private static void fixupForNewStyleConnectString(DBInfo info, String type) {
    if (info.getType().equalsIgnoreCase("Access") ||
            info.getType().equalsIgnoreCase("MSDE")) {
      info.setConnectString(getProperties().getProperty(info.getType().toLowerCase() + ".30." + type + "_cs"));
      info.setDriver(getProperties().getProperty(info.getType().toLowerCase() + ".driver"));
    } else if (info.getType().equalsIgnoreCase("HSQL")) {
      info.setConnectString(getProperties().getProperty(info.getType().toLowerCase() + ".41." + type + "_cs"));
      info.setDriver(getProperties().getProperty(info.getType().toLowerCase() + ".driver"));      
    }
  }

  public static void createDbProperties(String systemDir, DBInfo.Set dbSet) throws CoreDatabaseException {
    // First, set up property file
    Properties dbProperties = new Properties();
    createDbPropertiesHelper(dbProperties, dbSet.coreDb, BaseDB.CORE_DB.toString().toLowerCase());
    createDbPropertiesHelper(dbProperties, dbSet.trendDb, BaseDB.TREND_DB.toString().toLowerCase());
    createDbPropertiesHelper(dbProperties, dbSet.eventDb, BaseDB.EVENT_DB.toString().toLowerCase());
    createDbPropertiesHelper(dbProperties, dbSet.auditDb, BaseDB.AUDIT_DB.toString().toLowerCase());
 
    // Second, write property file
    File systemRoot = new File(CJProduct.webrootDir, systemDir);
    File propFile = new File(systemRoot, DB_PROPERTIES_FILENAME);

    try {
      OutputStream out = null;
      try {
        out = new FileOutputStream(propFile);
        dbProperties.store(out, "DO NOT EDIT -- system generated file");
      } finally {
        if (out != null)
          out.close();
      }
    } catch (Exception ex) {
      String msg = "Exception while creating property file (" + propFile.getAbsolutePath() + "): ";
      if (trace.on)
        trace.error(msg, ex);
      throw new CoreDatabaseException(msg + ex.getMessage());
    }
  }

  private static void createDbPropertiesHelper(Properties dbProperties, DBInfo dbInfo, String type) {
    dbProperties.setProperty(type + ".dbtype", dbInfo.getType());
    dbProperties.setProperty(type + ".connectstring", dbInfo.getConnStr());
    dbProperties.setProperty(type + ".driver", dbInfo.getDriver());
    String dbUser = dbInfo.getUser();
    String dbPasswd = dbInfo.getPassword();
    if (!dbUser.equals("svweb")) {
      dbProperties.setProperty("database.user", dbUser);
    }
    if (!dbPasswd.equals("<password>")) {
      dbProperties.setProperty("database.password", CJIO.encode(dbPasswd));
    }
  }

  public static List<String> getSystemDirs(boolean ignored) {
    File[] files = CJProduct.webrootDir.listFiles();
    if (files == null) {
      return new ArrayList<String>();
    }
    List<String> systemDirs = new ArrayList<String>(files.length);
    for (File file : files) {
      if (CoreDatabaseServer.doesFileRepresentSystem(file)) {
        systemDirs.add(file.getName());
      }
    }
    return systemDirs;
  }

  public static List getSupportedDatabaseNames(String operation) {
    List returnList = new ArrayList();
    CJProperties props = DatabaseProperties.getProperties();
    Iterator it = props.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      if (key.endsWith(".name")) {
        String dbName = (String) props.get(key);
        if (CoreProduct.suppportsDB(dbName)) {
          String platformsKey = key.substring(0, key.lastIndexOf(".name")) + ".platforms";
          String platformsList = (String) props.get(platformsKey);
          if (platformsList != null && platformsList.indexOf(CJProduct.getOS().toLowerCase()) != -1) {
            String operationsKey = key.substring(0, key.lastIndexOf(".name")) + ".operations";
            String operationsList = (String) props.get(operationsKey);
            if (operation != null) {
              if (operationsList.indexOf(operation) == -1)
                continue;
            }
            returnList.add(dbName);
          }
        }
      }
    }
    return returnList;
  }
}
