// Stand-in for install4j's com.install4j.api.actions.AbstractInstallAction, not the real thing.
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public abstract class AbstractInstallAction
{
    public abstract boolean install(InstallerContext context) throws UserCanceledException;

    public void rollback(InstallerContext context)
    {
    }
}
