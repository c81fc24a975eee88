// Stand-in for install4j's com.install4j.api.windows.RegistryRoot, not the real thing.
package com.install4j.api.windows;

public enum RegistryRoot
{
    HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
}
