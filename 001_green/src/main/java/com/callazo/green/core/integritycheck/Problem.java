/*
 * Holds one finding of an integrity tool: its description, severity, whether it can be fixed, and
 * tool-specific data that the tool's fixProblem later casts back, plus a resolution text recorded
 * once a fix runs.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.Constant;

public class Problem {
    private String description;
    private Constant severity;
    private boolean fixable;
    /**
     * Kept as Object so each tool can store its own type; SecurityCheckTool stores the offending
     * CoreNode here and reads it back in fixProblem.
     */
    private Object toolData;
    /**
     * Stays null until a fix calls setResolution.
     */
    private String resolution = null;

    public static Constant WARNING = new Constant("Warning");
    public static Constant ERROR = new Constant("Error");
    public static Constant CRITICAL_ERROR = new Constant("Critical Error");

    public Problem(String description,
                   Constant severity,
                   boolean fixable,
                   Object toolData) {
        this.description = description;
        this.severity = severity;
        this.fixable = fixable;
        this.toolData = toolData;
    }

    public String getDescription() {
        return description;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }


    public Constant getSeverity() {
        return severity;
    }

    public boolean isFixable() {
        return fixable;
    }

    protected Object getToolData(){
        return toolData;
    }

    //Just return the description, primarily for list display.
    public String toString() {
        return description;
    }
}
