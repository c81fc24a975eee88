// Stand-in for install4j's com.install4j.api.screens.AbstractInstallerOrUninstallerScreen, not the real thing.
package com.install4j.api.screens;

import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;

import javax.swing.JComponent;

public abstract class AbstractInstallerOrUninstallerScreen
{
    private InstallerContext context;

    public void setInstallerContext(InstallerContext context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public InstallerContext getInstallerContext()
    {
        return context;
    }

    public abstract JComponent createComponent();

    public abstract String getTitle();

    public abstract String getSubTitle();

    public boolean isFillVertical() { return false; }

    public boolean isFillHorizontal() { return false; }

    public boolean hasTitlePanel() { return true; }

    public boolean isNextVisible() { return true; }

    public boolean isPreviousVisible() { return true; }

    public boolean isCancelVisible() { return true; }

    public boolean isHidden() { return false; }

    public void activated() { }

    public boolean next() { return true; }

    public boolean handleUnattended() { return true; }
}
