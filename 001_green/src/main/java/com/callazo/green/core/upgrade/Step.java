/*
 * Step is one unit of upgrade work, run once by StepList.
 */
package com.callazo.green.core.upgrade;

public interface Step {
    void execute();
}
