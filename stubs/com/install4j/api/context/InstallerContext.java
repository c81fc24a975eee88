// Stand-in for install4j's com.install4j.api.context.InstallerContext, not the real thing.
package com.install4j.api.context;

import java.io.File;

public interface InstallerContext extends Context
{
    void setInstallationDirectory(File directory);

    boolean isCancelling();

    boolean installFile(File sourceFile, File destinationFile) throws UserCanceledException;

    void registerUninstallFile(File file);

    void triggerReboot(boolean reboot);
}
