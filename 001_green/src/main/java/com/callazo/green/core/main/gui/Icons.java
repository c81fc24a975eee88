/*
 * Declares the shared image constants for the core GUI, each built from a classpath resource path
 * handed to IconsBase. All are created once when the class loads; the private constructor limits
 * instances to these constants.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.IconsBase;

/** Helper to load the core GUI gif images */
public class Icons extends IconsBase
{
    public final static Icons SERVER_SMALL_ICON  = new Icons("/resources/core/server_smallicon.gif");
    public final static Icons JEDI_SMALL_ICON    = new Icons("/resources/general/sitebuilder16.gif");

    public final static Icons SERVER_SMALL_LOGO = new Icons("/resources/core/logo_server_small.gif");
    public final static Icons CLEAR_DOC         = new Icons("/resources/core/cleardoc.gif");
    public final static Icons START_CONNECTION  = new Icons("/resources/core/startconn.gif");
    public final static Icons STOP_CONNECTION   = new Icons("/resources/core/stopconn.gif");
    public final static Icons CONNECTION_STATS  = new Icons("/resources/core/connstats.gif");
    public final static Icons NOTIFY_USER       = new Icons("/resources/core/notifyuser.gif");
    public final static Icons NOTIFY_ALL_USERS  = new Icons("/resources/core/notifyallusers.gif");
    public final static Icons LOGOFF_USER       = new Icons("/resources/core/logoffuser.gif");

    public final static Icons TELNET_USERSESSION = new Icons("/resources/core/telnet_usersession.gif");
    public final static Icons WEB_USERSESSION    = new Icons("/resources/core/web_usersession.gif");
    public final static Icons WAP_USERSESSION    = new Icons("/resources/core/wap_usersession.gif");
    /**
     * An alias: the Jedi user session and the Jedi small icon are the same instance, and it is
     * declared after JEDI_SMALL_ICON so that it is already set.
     */
    public final static Icons JEDI_USERSESSION   = Icons.JEDI_SMALL_ICON;


    private Icons(String filename)
    {
        super(filename);
    }
}
