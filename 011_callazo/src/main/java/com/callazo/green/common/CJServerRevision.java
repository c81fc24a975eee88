/*
 * Loads the revision property file from the classpath once, during class initialization, into a
 * list of server-revision and product-version pairs sorted by revision, and caches the highest
 * revision. getServerRevision returns that cached value, or -1 if the file is missing or
 * unreadable or yields no pairs. getProductVersion and getServerVersion translate between the two
 * numbers by a linear search of the same list.
 */
package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads the known server revisions and product versions from the revision property file.
 */
public final class CJServerRevision {

    private static final CJTrace trace = new CJTrace( CJServerRevision.class );
    private static final String REVISION_PROPERTY_FILE = CJServerRevision.class.getSimpleName()+".properties";
    /**
     * Must be declared before serverRevision: static fields initialize in text order, and
     * readServerRevision fills this list, which would still be null if it were declared later.
     */
    private static final List<VersionInfo> versionInfoList = new ArrayList<VersionInfo>();
    private static final int serverRevision = readServerRevision();
    private static final String TOTAL_VERSIONS = "totalVersions";
    private static final String VERSION_PREFIX = "version_";

    private static int readServerRevision()
    {
        // The resource name has no leading slash, so it is looked up in this class's own package
        // directory.
        InputStream propStream = CJServerRevision.class.getResourceAsStream( REVISION_PROPERTY_FILE );
        try
        {
            if( propStream == null )
            {
                trace.error("Revision property file '" + REVISION_PROPERTY_FILE +"' is missing!");
                return -1;
            }

            Properties props = new Properties();
            try
            {
                props.load( propStream );
                String totalVersionsString = props.getProperty( TOTAL_VERSIONS );
                // totalVersions must be present and an integer; otherwise a NumberFormatException
                // leaves this method, since only IOException is caught, and class initialization
                // fails.
                int totalVersion = Integer.parseInt( totalVersionsString );
                int index = 0;
                while (index <  totalVersion)
                {
                    // Reads version_0 through version_(totalVersions-1); entries that fail to
                    // parse are logged and skipped, so the list may hold fewer pairs than
                    // totalVersions.
                    readPropertyVersion(index, props);
                    index++;
                }
                if (versionInfoList.isEmpty())
                {
                    trace.error("Error reading revision property file "+REVISION_PROPERTY_FILE+"', found no versions! ");
                    return -1;
                }
                Collections.sort(versionInfoList, new Comparator<VersionInfo>()
                {
                    @Override
                    public int compare(VersionInfo o1, VersionInfo o2)
                    {
                        return new Integer(o1.serverRevision).compareTo(o2.serverRevision);
                    }
                });
                // The sort is ascending by revision, so the last element holds the maximum; for
                // revisions 110, 120 and 115 this returns 120.
                return versionInfoList.get(versionInfoList.size()-1).serverRevision; //return max server version
            }
            catch( IOException e )
            {
                trace.error("Error reading revision property file "+REVISION_PROPERTY_FILE+"'! ", e);
                return -1;
            }
        }
        finally
        {
            if ( propStream  != null )
            {
                try
                {
                    propStream.close();
                }
                catch( IOException e )
                {
                }
            }
        }
    }

    private static void readPropertyVersion(int index, Properties props)
    {
        try
        {
            String line = props.getProperty( VERSION_PREFIX +index);
            // Each line has the form "revision,productVersion", so "120,3.5" gives revision 120
            // and version 3.5; a missing key makes line null, and that NullPointerException is
            // caught along with the parse errors below.
            String[] pieces = line.split("\\,");
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.serverRevision = Integer.parseInt(pieces[0]);
            versionInfo.productVersion = Float.parseFloat(pieces[1]);
            versionInfoList.add(versionInfo);
        }
        catch(Throwable e)
        {
            trace.error("Failed to read line of revision property: "+index);
            e.printStackTrace();
        }
    }

    public static int getServerRevision()
    {
        return serverRevision;
    }

    public static void main(String[] args)
    {
        System.out.println(getServerRevision());
    }

    /**
     * Returns the productVersion for the specified server revision.
     * @param serverRevision to find productVersion for
     * @return the productVersion or -1 if serverRevision is unknown
     */
    public static float getProductVersion(int serverRevision)
    {
        Iterator<VersionInfo> iterator = versionInfoList.iterator();
        while(iterator.hasNext())
        {
            VersionInfo versionInfo = iterator.next();
            // Returns the first match in sorted order; the sort is stable, so among duplicate
            // revisions the one read first wins.
            if( versionInfo.serverRevision == serverRevision)
                return versionInfo.productVersion;
        }
        return -1;
    }

    /**
     * Returns the serverRevision for the specified productVersion.
     * @param productVersion to find serverRevision for
     * @return the serverRevision or -1 if productVersion is unknown
     */
    public static int getServerVersion(float productVersion)
    {
        Iterator<VersionInfo> iterator = versionInfoList.iterator();
        while(iterator.hasNext())
        {
            VersionInfo versionInfo = iterator.next();
            // Exact float comparison against the value parsed from the file, so the caller must
            // pass the same float, such as 3.5f for "3.5".
            if( versionInfo.productVersion == productVersion)
                return versionInfo.serverRevision;
        }
        return -1;
    }

    public static class VersionInfo
    {
        /**
         * Set only by readPropertyVersion, which the enclosing class can reach despite private
         * access.
         */
        private int serverRevision;
        private float productVersion;

        public int getServerRevision()
        {
            return serverRevision;
        }

        public float getProductVersion()
        {
            return productVersion;
        }

        @Override
        public String toString()
        {
            return "serverRevision=" + serverRevision + " productVersion=" + productVersion;
        }
    }
}
