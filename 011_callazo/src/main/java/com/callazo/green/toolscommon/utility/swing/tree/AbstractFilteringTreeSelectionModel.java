/*
 * Tree selection model that lets a subclass veto paths: every set or add call passes its paths
 * through canBeSelectedTogether before the default model sees them.
 */
package com.callazo.green.toolscommon.utility.swing.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public abstract class AbstractFilteringTreeSelectionModel extends DefaultTreeSelectionModel {
    @Override
    public void setSelectionPath(TreePath path) {
        // A rejected single path leaves the current selection untouched rather than clearing it.
        if (canBeSelectedTogether(null, path))
            super.setSelectionPath(path);
    }

    @Override
    public void setSelectionPaths(TreePath[] pPaths) {
        super.setSelectionPaths(filterSlection(null, pPaths));
    }

    @Override
    public void addSelectionPath(TreePath path) {
        // An added path is tested against the first currently selected path.
        if (canBeSelectedTogether(getFirstSelection(), path))
            super.addSelectionPath(path);
    }

    @Override
    public void addSelectionPaths(TreePath[] pPaths) {
        super.addSelectionPaths(filterSlection(getFirstSelection(), pPaths));
    }

    private TreePath getFirstSelection() {
        if (selection == null)
            return null;
        return selection[0];
    }

    /**
     * Each candidate is tested against the last accepted path, starting from firstSelection.
     * Example: for A, B, C where B is rejected after A, C is then tested against A. Null input
     * stays null.
     */
    protected TreePath[] filterSlection(TreePath firstSelection, TreePath[] pPaths) {
        if (pPaths == null)
            return null;
        List<TreePath> filteredPaths = new ArrayList<TreePath>();
        TreePath previousFirstSelection = firstSelection;
        for (int index = 0; index < pPaths.length; index++) {
            TreePath treePath = pPaths[index];
            if (!canBeSelectedTogether(previousFirstSelection, treePath))
                continue;
            filteredPaths.add(treePath);
            previousFirstSelection = treePath;
        }
        return filteredPaths.toArray(new TreePath[filteredPaths.size()]);
    }

    protected abstract boolean canBeSelectedTogether(TreePath firstSelection, TreePath pPath);
}
