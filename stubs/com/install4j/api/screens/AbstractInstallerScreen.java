// Stand-in for install4j's com.install4j.api.screens.AbstractInstallerScreen, not the real thing.
package com.install4j.api.screens;

public abstract class AbstractInstallerScreen extends AbstractInstallerOrUninstallerScreen
{
}
