// Stand-in for install4j's com.install4j.api.context.UserCanceledException, not the real thing.
package com.install4j.api.context;

public class UserCanceledException extends Exception
{
    public UserCanceledException()
    {
        super("The user canceled the installation");
    }
}
