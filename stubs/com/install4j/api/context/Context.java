// Stand-in for install4j's com.install4j.api.context.Context, not the real thing.
// Members called by the installer's actions and screens only.
package com.install4j.api.context;

import java.io.File;

public interface Context
{
    boolean isConsole();

    boolean isUnattended();

    ProgressInterface getProgressInterface();

    WizardContext getWizardContext();

    Object getVariable(String name);

    void setVariable(String name, Object value);

    String getCompilerVariable(String name);

    File getInstallationDirectory();

    File getInstallerFile();
}
