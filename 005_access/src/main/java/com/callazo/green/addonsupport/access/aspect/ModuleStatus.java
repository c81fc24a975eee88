package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

import org.jetbrains.annotations.NotNull;

/**
 * Aspect exposing a module's status report text.
 */
public interface ModuleStatus extends Aspect
{
    /**
     * Get text from the ModuleStatus. It's dependent upon the type of module
     *
     * @return text from ModuleStatus
     */
    @NotNull
    public String getReportText();
}
