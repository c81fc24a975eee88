// Stand-in for install4j's com.install4j.api.context.UninstallerContext, not the real thing.
package com.install4j.api.context;

public interface UninstallerContext extends Context
{
}
