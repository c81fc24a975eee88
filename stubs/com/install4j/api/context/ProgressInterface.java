// Stand-in for install4j's com.install4j.api.context.ProgressInterface, not the real thing.
package com.install4j.api.context;

public interface ProgressInterface
{
    void setStatusMessage(String message);

    void setPercentCompleted(int percent);

    void setIndeterminateProgress(boolean indeterminate);
}
