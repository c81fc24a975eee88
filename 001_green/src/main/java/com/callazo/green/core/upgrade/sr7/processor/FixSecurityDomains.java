/*
 * Prepares the security tree for change tracking. The ~security root gets its tree change handler
 * attribute set to clear_cache, and then a walker marks the root and every descendant as a tree
 * change observer. Calling this on any other node is an upgrade failure.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixSecurityDomains implements Processor {
  public void execute(CoreNode node) {
    // The name match ignores case, so ~Security also qualifies.
    if (node.getReferenceName().toLowerCase().equals("~security")) {
      try {
        node.setAttribute(CoreNode.TREE_CHANGE_HANDLER, "clear_cache");
      } catch (CJDataValueException e) {
        throw new UpgradeFailedException("Failed to upgrade security domain at location " + node.getFullPath(), e);
      }

      // Mark every node of the tree as a tree change observer
      TreeWalker myWalker = new MyTreeWalker();
      try {
        myWalker.start(node);
      } catch (TreeWalkerException e) {
        throw new UpgradeFailedException("Failed to upgrade security domain at location " + node.getFullPath(), e);
      }
    } else {
      throw new UpgradeFailedException("FixSecurityDomains task should be executed only for ~security node.");
    }
  }

  private class MyTreeWalker extends TreeWalker {
    protected MyTreeWalker() {
      super(true);
    }

    @Override
    protected void process(CoreNode node) throws Exception {
      // Each node is flagged before its children are walked, so the recursion covers the whole
      // subtree.
      node.setFlag(CoreNode.IS_TREE_CHANGE_OBSERVER, true);
      walkChildrenList(node.getChildren());
    }
  }
}
