// Stand-in for install4j's com.install4j.api.context.WizardContext, not the real thing.
package com.install4j.api.context;

public interface WizardContext
{
    void pressNextButton();
}
