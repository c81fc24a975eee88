// Stand-in for install4j's com.install4j.api.windows.RegistryView, not the real thing.
package com.install4j.api.windows;

public enum RegistryView
{
    DEFAULT, BIT32, BIT64
}
