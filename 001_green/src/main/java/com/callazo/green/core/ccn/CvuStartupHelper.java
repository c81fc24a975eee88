/*
 * Pushes the network settings from CvuSettings into the core database at startup, then turns on
 * SSL and makes sure the HTTPS key store matches the host. insertCvData reads the address, mask,
 * gateway, hostname and DNS values and writes them onto the connection nodes and the integrator
 * device node, then commits. Only after a successful commit does it call enableSSL and then
 * generateCvuHttpsCertificate. Nothing runs when the product is not set to insert database values,
 * or when CvuSettings fell back because init.info could not be read.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJKeyTool;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ServerConfiguration;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.util.Date;

public class CvuStartupHelper
{
    private static final CJTrace trace = new CJTrace(CvuStartupHelper.class);
    private static String BOTH = "Both";

    // toplevel entry point - this function must not throw an exception
    public static void insertCvData()
    {
        if (!CoreProduct.doesInsertDBValues())
            return;

        CvuSettings cVuStartupProps = new CvuSettings();
        // In fallback the getters return local-host or fixed values, which are never written to
        // the database.
        if (!cVuStartupProps.isFallenBackToProxy())
        {
            String serverAddr = cVuStartupProps.getServerIpAddress();
            String subnetMask = cVuStartupProps.getSubnetMask();
            String gatewayAddr = cVuStartupProps.getGatewayAddress();
            String hostName = cVuStartupProps.getHostname();
            String dnsName = cVuStartupProps.getDns();

            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);

                // Update the IP settings of the BACnet/IP and CCN/IP connections.
                CoreNode connections = session.getRoot().evalToNode("/trees/config/connections");

                CoreNode bacnetIp = connections.getChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");
                bacnetIp.getChild("subnetmask").setValueString(subnetMask);
                bacnetIp.getChild("ip_address").setValueString(serverAddr);
                CoreNode ccnIp = connections.getChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
                ccnIp.getChild("ip_address").setValueString(serverAddr);
                ccnIp.getChild("gateway_address").setValueString(gatewayAddr);

                CoreNode netTree = session.getRoot().evalToNode("$net");
                CoreNode site = netTree.getChildByType((short) 105);
                CoreNode bacNet = site.getChildByType((short) 202);

                // The integrator node's definition path depends on whether this is an embedded
                // product, the same choice CvuUtility.getIntegrator makes; its MAC address
                // attribute is set to the gateway address.
                CoreNode ivui = bacNet.getChildByAttribute(CoreNode.DEFINITION, CJProduct.isEmbeddedCvu() ? "/defs/bacnet/carrier/devicetypes/device-router/ivuexpi" : "/defs/bacnet/carrier/devicetypes/device-router/ivui", true);
                ivui.setAttribute(CoreNode.MAC_ADDRESS, gatewayAddr);
                session.commit();

                // These run only after the commit succeeds. An exception from the database steps
                // skips them and is logged below, so it never reaches the caller.
                enableSSL();
                generateCvuHttpsCertificate(serverAddr,hostName, dnsName);

            } catch (Exception e)
            {
                CJProduct.logFault("Unexpected Exception: ", e);
            }
            finally
            {
                if( session != null )
                    session.close();
            }
        }
    }

    private static void enableSSL()
    {
        try
        {
            ServerConfiguration config = new ServerConfiguration();
            config.loadConfig();
            // The comparison ignores case, so an existing "both" already counts as set, and the
            // configuration file is rewritten only when the mode differs.
            if( !BOTH.equalsIgnoreCase(config.getSSLString()) )
            {
                config.setSSLString(BOTH);
                config.writeConfig();
            }
        }
        catch( ServerConfiguration.CJConfigurationException e )
        {
            if( trace.on ) trace.error("Encountered error while writing server configuration", e);
        }
    }

    private static void generateCvuHttpsCertificate(String serverIpAddr, String serverHostName, String serverDnsName)
    {
        String pw =  new ServerConfiguration().getPasswordString();
        CJKeyTool.CJKeyStore cVuCertStore = new CJKeyTool.CJKeyStore(pw);
        String[] commonNames = new String[] {serverHostName, serverIpAddr, serverDnsName};
        // The backup sits beside the key file and is named after it plus an underscore and the
        // current time in milliseconds written in base 36, so each run gets a new name.
        File backupCertFile = new File(CJKeyTool.KEY_FILE.getParent(), CJKeyTool.KEY_FILE.getName() + '_' + Long.toString((new Date()).getTime(),36) );
        try {
            // A new key is made when the store is not valid or not current for the hostname, IP
            // address and DNS name. Otherwise the existing key file is left as it is.
            if (!cVuCertStore.isValid() || !cVuCertStore.isCurrent(commonNames))
            {
                CJKeyTool.KEY_FILE.renameTo(backupCertFile);
                CJKeyTool.createKey(pw, CJProduct.getName(), CJKeyTool.KEY_FILE, commonNames, "cVuOrg", "cVuUnit", "cVuCity", "cVuState", "cVuCountry");
            }
        } catch (Exception e) {
            // If key creation fails after the old file was moved aside, the new key file is
            // deleted and the backup is moved back into place.
            if (backupCertFile.exists())
            {
                CJKeyTool.KEY_FILE.delete();
                backupCertFile.renameTo(CJKeyTool.KEY_FILE);
            }
        } finally {
            // After a successful regeneration this discards the old key. After a restore the
            // backup no longer exists, so nothing is deleted.
            if (backupCertFile.exists())
            {
                backupCertFile.delete();
            }
        }
    }
}
