package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 *
 * Utility class to fetch CVU Startup/initialization properties
 * from /etc/cvu/init.info and the Mgt Tool Port from /mgt_tool/mtcommand.rb
 */
public class CvuSettings
{
    /**
     * Reading init.info happens once, in the constructor; later edits to the file are not seen by
     * an existing instance.
     */
    private static final CJTrace trace = new CJTrace(CvuSettings.class);

    // Keys read: serverAddr, subnetMask, gatewayAddr, hostname, dns
    Properties initInfoProps;
    private boolean fallenBackToProxy = false;

    public CvuSettings()
    {
        this.initInfoProps = getProperties();
    }

    /**
     * A readable file at the tmp path, when one is configured, wins over the real init.info, even if the real one
     * exists. On any read failure the returned Properties is empty and every getter switches to
     * its fallback value.
     */
    private Properties getProperties()
    {
        String initInfoPath = CJProduct.getProperty("init.info.path", "/etc/cvu/init.info");
        String tmpInitInfoPath = CJProduct.getProperty("tmp.init.info.path", null);

        File tmpInitInfo = tmpInitInfoPath == null ? null : new File(tmpInitInfoPath);
        File initInfo;
        if (tmpInitInfo != null && tmpInitInfo.exists())
        {
            System.out.println("Using TMP init.info");
            initInfo = tmpInitInfo;
        } else
        {
            System.out.println("Using REAL init.info");
            initInfo = new File(initInfoPath);
        }

        // Construct an empty java.util.Properties object to hold the data.
        Properties props = new Properties();

        InputStream is = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(initInfo));
            props.load(is);
        } catch (IOException e)
        {
            // Instead of throwing non-CJException exceptions, default to the Server's CJ Proxy/Tunnel
            CJProduct.logFault("Error reading init.info", e);
            // Every getter checks this flag, so after a failed load none of them reads the empty
            // Properties.
            fallenBackToProxy = true;
            if (trace.on)
            {
                trace.info("WARNING: cVu initialization not found or not readable - falling back to default values", e);
            }
        } finally
        {
            FileHelper.closeQuiet(is);
        }

        return props;
    }

    /**
     * returns dotted decimal of the server address found in init.info
     *
     */
    public String getServerIpAddress()
    {
        try
        {
            // With init.info loaded, this returns null if the file has no serverAddr key; only the
            // fallback path can return "".
            return isFallenBackToProxy() ? InetAddress.getLocalHost().getHostAddress() : initInfoProps.getProperty("serverAddr");
        } catch (UnknownHostException e)
        {
            return "";
        }
    }

    /**
     * returns the subnet mask found in init.info
     *
     */
    public String getSubnetMask()
    {
        // Fixed fallback values are returned whenever init.info could not be read.
        return isFallenBackToProxy() ? "255.255.0.0" : initInfoProps.getProperty("subnetMask");
    }

    /**
     * returns the IP Gateway address:
     *
     */
    public String getGatewayAddress()
    {
        return isFallenBackToProxy() ? System.getProperty("cvu.proxy.gateway", "192.168.0.1") : initInfoProps.getProperty("gatewayAddr");
    }

    public String getHostname()
    {
        try
        {
            return isFallenBackToProxy() ? InetAddress.getLocalHost().getHostName() : initInfoProps.getProperty("hostname");
        } catch (UnknownHostException e)
        {
            return "";
        }
    }

    /**
     * Does nothing in fallback mode, and does nothing for a null or empty hostname. Exceptions
     * from launching the process are logged, not thrown, and the child process is not waited on.
     */
    public void setHostname(String hostname)
    {
        if (!isFallenBackToProxy())
        {
            if (trace.on)
                trace.info("Attempting to set the hostname to " + hostname);

            try
            {
                if (hostname != null && hostname.length() > 0)
                {
                    if (trace.on)
                        trace.info("Setting the hostname to " + hostname);
                    // hostname is passed as a single argument so it cannot add further options
                    Runtime.getRuntime().exec(new String[] {"/ruby/bin/ruby", "-C", "/mgt_tool", "mtcommand.rb", "--hostname", hostname});
                }
            } catch (Exception e)
            {
                trace.error("Exception attempting to set hostname.", e);
            }
        }
    }

    public String getDns()
    {
        return isFallenBackToProxy() ? "" : initInfoProps.getProperty("dns");
    }

    /**
     * The port is taken from the first 5 bytes of the script's stdout. A port of up to five digits
     * fits; output such as "8443\n" trims to 8443. A single read may return fewer bytes, and
     * unread bytes stay zero. Any read or parse failure falls back to 8080, the same port used in
     * fallback mode.
     */
    public int getMgtToolPort()
    {
        if (!isFallenBackToProxy())
        {
            try
            {
                Process childProc = Runtime.getRuntime().exec("/ruby/bin/ruby -C /mgt_tool mtcommand.rb -m");
                InputStream istream = childProc.getInputStream();
                byte[] portVal = new byte[5];
                istream.read(portVal, 0, 5);
                return Integer.parseInt(new String(portVal).trim());
            } catch (IOException e)
            {
                trace.error("Exception attempting to get the management port.", e);
                return 8080;
            }
            catch (NumberFormatException e)
            {
                trace.error("Exception attempting to get the management port.", e);
                return 8080;
            }

        }

        // return CJ proxy port
        return 8080;
    }

    /**
     * A null or empty server address from init.info passes through to the URL constructor
     * unchanged.
     */
    public URL getMgtToolUrl() throws CJException
    {
        URL retVal = null;
        try
        {
            retVal = new URL("http", getServerIpAddress(), getMgtToolPort(), "");
            return retVal;
        } catch (MalformedURLException e)
        {
            if (trace.on)
                trace.error("Attempt to form the Mgt. Tool URL failed.", e);
            throw new CJException("Attempt to form the Mgt. Tool URL failed.", e);
        }
    }

    public boolean isFallenBackToProxy()
    {
        return fallenBackToProxy;
    }
}
