/*
 * Base class for integrity-check tools that holds a description, a category, the current run mode
 * and a list of found Problems. A subclass must call initTool before adding or reading problems,
 * because the problem list stays null until then. A mode change is accepted only when the mode
 * appears in getPossibleModes. By default that array holds only the report mode, and the speed is
 * full.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;
import com.callazo.green.common.NumericConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTool {
    public static final NumericConstant MODE_REPORT = new NumericConstant("Report", 0);
    public static final NumericConstant MODE_AUTOFIX = new NumericConstant("Autofix", 1);
    public static final NumericConstant MODE_INTERACTIVE = new NumericConstant("Interactive", 2);

    public static final NumericConstant SPEED_QUICK = new NumericConstant("Quick", 0);
    public static final NumericConstant SPEED_FULL = new NumericConstant("Full", 1);

    private static final NumericConstant[] DEFAULT_MODES = new NumericConstant[] { MODE_REPORT };


    private String description;
    private String category;
    /**
     * Starts in report mode, which every subclass shown here includes in its possible modes.
     */
    private NumericConstant curMode = MODE_REPORT;

    private List problems;

    /**
     * Creates a fresh problem list each time it is called, so calling it again drops any problems
     * collected earlier.
     */
    protected void initTool(String description, String category) throws CJException
    {
        this.description = description;
        this.category = category;
        problems = new ArrayList();
    }

    //  Override this method to actually fix a problem.
    public abstract void fixProblem(Problem prob, UIPrompter interaction) throws Exception;

    public String getDescription()
    {
        return description;
    }

    public String getCategory()
    {
        return category;
    }


    protected abstract boolean isDeveloperOnly();

    public NumericConstant[] getPossibleModes()
    {
        return DEFAULT_MODES;
    }

    public NumericConstant getCurrentMode()
    {
        return curMode;
    }

    public NumericConstant getSpeed()
    {
        return SPEED_FULL;
    }

    /**
     * Unsupported modes are ignored silently, so the caller gets no error and the previous mode
     * stays in effect.
     */
    public void setCurrentMode(NumericConstant mode)
    {
        if (isSupportedMode(mode))
            curMode = mode;
    }

    public boolean isSupportedMode(NumericConstant mode)
    {
        // Membership is tested with List.contains, which relies on NumericConstant.equals against
        // the array returned by the subclass.
        final List modes = Arrays.asList(getPossibleModes());
        return modes.contains(mode);
    }

    //------------------------------------------------------------------------------------
    //  Things having to do with problems
    //------------------------------------------------------------------------------------
    protected void addProblem(Problem prob)
    {
        problems.add(prob);
    }

    public List getProblems()
    {
        // Returns a read-only view, so problems added later still show through it, but callers
        // cannot add to the list or remove from it.
        return Collections.unmodifiableList(problems);
    }

    protected void clearProblems()
    {
        problems.clear();
    }


    public String toString()
    {
        return description;
    }
}
