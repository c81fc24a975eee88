/*
 * Install action that does no work of its own and always reports success, so the installer simply
 * carries on.
 */
package com.callazo.installer.actions;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public class UnzipFilesAction extends AbstractInstallAction
{
  public boolean install(InstallerContext ctx) throws UserCanceledException
  {
    return true;
  }
}
