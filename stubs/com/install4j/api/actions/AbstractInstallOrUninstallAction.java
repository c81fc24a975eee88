// Stand-in for install4j's com.install4j.api.actions.AbstractInstallOrUninstallAction, not the real thing.
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public abstract class AbstractInstallOrUninstallAction extends AbstractInstallAction
{
    public abstract boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
