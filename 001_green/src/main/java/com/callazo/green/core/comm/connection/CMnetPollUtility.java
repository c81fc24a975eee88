package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for finding pollable CMnet gateways and querying connection site information.
 */
public class CMnetPollUtility
{

    private static final CJTrace trace = new CJTrace(CMnetPollUtility.class);

    private CMnetPollUtility()
    {
    }

    /**
     * Find all cnet devices that are bound to the given connection.  For each of them remember the address
     * data.
     *
     * @param conn the connection to check
     * @return the list of CMnetAddressInfo objects gathered (may be empty)
     */
    public static List findPollableIPGateways(Connection conn)
    {
        // Stays null if the session cannot be opened, so the database catch blocks can return null
        // rather than an empty list when the failure comes before the list is built.
        List cmnetAddressInfoList = null;
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            // get the cnet nodes
            if (trace.detail)
                trace.info("creating list of cnet nodes.");
            // Only nodes of this type are looked at; the cast to CoreHWDevice below relies on
            // every node of the type being a hardware device.
            List nodes = session.selectNodesByType((short)305);
            cmnetAddressInfoList = new ArrayList(nodes.size());
            for (Iterator iter = nodes.iterator(); iter.hasNext();)
            {
                // we're definitely going to need the real device data for this one
                CoreHWDevice node = (CoreHWDevice)iter.next();
                // the gateway template and device definitions have no connection point
                if (!node.isInTree(TreeType.NET))
                    continue;

                // Out-of-service devices are skipped before their connection point is looked up,
                // so they never reach the connection comparison.
                if (node.isOutOfService())
                {
                    if (trace.verbose)
                            trace.info("Device " + node + " is marked as out-of-service and therefore will not be polled.");
                    continue;
                }
                else
                {
                    // is it our thing?
                    Connection thisConnection = ConnectionManager.getConnection(node.findMyConnectionPoint());
                    // Reference comparison: a node matches only if ConnectionManager returns this
                    // same Connection object, not an equal one.
                    if (conn == thisConnection)
                    {
                        // A fresh info object per node, because getSGMP fills it in place and each
                        // one is stored in the list.
                        CmnetAddressInfo info = new CmnetAddressInfo();
                        try
                        {
                            // use this as a side effect
                            node.getSGMP(info);
                            if (trace.detail)
                                trace.info("Node found: " + node + " Storing: " + info);
                            // Only nodes whose SGMP lookup succeeds are added; a
                            // CoreNotFoundException drops just that node and the loop goes on.
                            cmnetAddressInfoList.add(info);
                        }
                        catch (CoreNotFoundException e)
                        {
                            if (trace.general)
                                trace.error("Node found but couldn't get SGMP. " + node);
                        }

                    }
                }
            }
            return cmnetAddressInfoList;

        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Could not get database. ", e);
            // Returns whatever was gathered before the failure, or null if the failure came before
            // the list was created.
            return cmnetAddressInfoList;
        }
        catch (ConnectionException e)
        {
            if (trace.general)
                trace.error("Invalid connection point.", e);
            // A bad connection point on any one node ends the whole search, returning only the
            // nodes gathered so far.
            return cmnetAddressInfoList;
        }
        finally
        {
            // The session is closed on every path, including the early returns in the catch
            // blocks.
            if (session != null)
                session.close();
        }
    }

    /**
     * find the gateways in the database for the given site number.  Return a list of Cmnet address info objects
     * 
     * @param site the site to search for.
     * @return a list of CmnetAddressInfo objects
     */
    public static List findPollableGateways(int site)
    {
        // As in findPollableIPGateways, null is returned if the database fails before the list
        // exists.
        List cmnetAddressInfoList = null;
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            // get the cnet nodes
            if (trace.detail)
                trace.info("creating list of cnet nodes.");
            // Unlike the connection search, out-of-service nodes are not skipped here; matching is
            // by site number alone.
            List nodes = session.selectNodesByType((short)305);
            cmnetAddressInfoList = new ArrayList(nodes.size());
            for (Iterator iter = nodes.iterator(); iter.hasNext();)
            {
                CoreNode node = (CoreNode)iter.next();
                CmnetAddressInfo info = new CmnetAddressInfo();
                try
                {
                    // use this as a side effect
                    node.getSGMP(info);
                    // The site is only known after getSGMP fills info, so every node of the type
                    // is read before filtering.
                    if (info.site == site)
                    {
                        if (trace.detail)
                            trace.info("Node found: " + node + " Storing: " + info);
                        cmnetAddressInfoList.add(info);
                    }
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("Node found but couldn't get SGMP. " + node);
                }
            }
            return cmnetAddressInfoList;
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Could not get database. ", e);
            return cmnetAddressInfoList;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Ask the gateway to send us its gateway info
     *
     * @param conn the connection to use
     * @return a CMnetWRUContainer (or it throws an exception)
     * @throws ConnectionException if there is any communications problem with the connected gateway.
     */
    public static CMnetWRUContainer getInfoFromDevice(Connection conn) throws ConnectionException
    {
        try
        {
            // Constructor arguments are taken as given; the container both builds the request and
            // parses the reply.
            CMnetWRUContainer wruc = new CMnetWRUContainer(-1, 0);
            // ask for service response
            CMnetBuffer buffer = wruc.execute(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC));
            // parse response into container
            wruc.parse(buffer);
            return wruc;
        }
        catch (CommException e)
        {
            String msg = "Exception getting Info for connected gateway on " + conn;
            if (trace.general)
                trace.error(msg, e);
            // Only the message text of the CommException is carried into the ConnectionException;
            // the cause itself is not attached.
            throw new ConnectionException(msg + " " + e.getMessage());
        }
    }

    /**
     * get a site number from an existing connection in the database
     *
     * @param conn the connection to get the site number from
     * @param session the data session to use for DB access.
     * @return the site for the given connection.
     * @throws ConnectionException if there is not exactly one site associated with a given connection.
     */
    public static int getSiteFromConnection(Connection conn, CoreDataSession session) throws ConnectionException
    {
        // Stays 0 only until the site attribute is read; every failing path throws instead of
        // returning it.
        int site = 0;

        List connPoints = conn.findMyConnectionPoints(session);

        // Exactly one connection point is required: none gives no site, and several could give
        // conflicting sites.
        if (connPoints.size() == 0)
            throw new ConnectionException("Connection is not used anywhere.  Can not determine a site number.");
        if (connPoints.size() > 1)
        {
            // Lists every connection point path in the message, each followed by ", ", so the user
            // can see which ones share this connection.
            StringBuffer str = new StringBuffer();
            for (int i = 0; i < connPoints.size(); i++)
                str.append(((CoreNode)connPoints.get(i)).getFullPath() + ", ");
            throw new ConnectionException("Connection is used by multiple sites. " +
                    "Can not determine site number. Connection points using this connection are (" + str.toString() + ").");
        }

        // go through the CoreNode that represents the cmnet connection point and extract the site number from it.
        // the config tree is structure such that the comm folder is a child of the site, and the connection is a child of the comm folder
        CoreNode node = (CoreNode)connPoints.get(0);
        // get the display container, since this is the one that is the child of the site
        CoreNode siteNode = node.getParent().getParent();
        // Depends on the tree shape connection point -> comm folder -> site; a different nesting
        // would read the attribute from the wrong node.
        site = siteNode.getIntAttribute(CoreNodeConstants.SITE_NUMBER);
        return site;
    }

    /**
     * Validate the name given against the system name stored in the database.
     *
     * @param name name to validate
     * @return the system name from the database
     * @throws ConnectionException if the results of the validation impacts the connection process
     */
    private static String validateSystemName(String name) throws ConnectionException
    {
        try
        {
            String systemName = CoreDataSession.getAttribute("/trees/config/system/system_id", CoreNode.VALUE);
            // A missing system name is an error rather than a pass, so validation cannot succeed
            // without a stored name.
            if (systemName == null)
                throw new ConnectionException("System Name does not exist in database.  Can not validate connection. ");
            // Case is ignored, so names that differ only in case still count as a match.
            if (!systemName.equalsIgnoreCase(name))
                throw new ConnectionException("System Name in database does not match gateway system name.  " +
                        "If this is expected, change your connection to allow connect anyway.");
            return systemName;
        }
        catch (CoreDatabaseException e)
        {
            // can't even connect to the DB
            throw new ConnectionException("Database not available to check system name.");
        }
    }

    /**
     * Check whether the network tree has a child with the given site number.
     *
     * @param site the site
     * @return true if the site exists, false if not or if the database is unavailable
     */
    public static boolean doesSiteExist(int site)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode netNode = session.getExpectedNode("/trees/network");
            // The site number is compared as a string attribute, so it is converted with
            // CJIO.numToString first.
            return netNode.hasChildByAttribute(CoreNode.SITE_NUMBER, CJIO.numToString(site));
        }
        catch (CoreDatabaseException e)
        {
            // A database failure is reported the same as an absent site.
            return false;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }




}
