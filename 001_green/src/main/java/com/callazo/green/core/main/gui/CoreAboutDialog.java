package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;
import com.callazo.green.core.main.Core;

public class CoreAboutDialog
        extends CJAboutDialog
{
    private boolean inited;
    private boolean isJedi;

    /**
     * The title follows the current run mode description.
     */
    protected String getTitleString()
    {
        return Core.getRunModeDescription();
    }

    protected CJLogo.LogoId getLogoId()
    {
        if(!inited)
            init();

        return isJedi ? CJLogo.SITEBUILDER_LOGO : CJLogo.WEBSERVER_LOGO;
    }

    protected long getUptime()
    {
        if(!inited)
            init();
        // SiteBuilder reports -1 as its uptime.
        return isJedi ? -1 : Core.getSystemUptime();
    }

    /**
     * The run mode is detected from the description text ending in "SiteBuilder", so renaming it
     * changes the logo and uptime shown.
     */
    private void init()
    {
        // TODO: this is a lousy way to determine which application we're running, but it will have to do
        isJedi = Core.getRunModeDescription().endsWith("SiteBuilder");
        inited = true;
    }
}
