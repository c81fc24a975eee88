/*
 * Deletes a node only when it is a delta blob child whose reference name matches the event
 * category or event template name, ignoring case. Every other node passes through unchanged.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * Remove unused event category and event template parameters.
 */
public class RemoveUnusedEventParameters implements Processor {
  public void execute(CoreNode node) {
    // Only remove delta blob children.
    if (node.getIsDeltaBlobChild()) {
      final String refName = node.getReferenceName();
      if (refName.equalsIgnoreCase(RefName.EQ_EVENT_CATEGORY.toString())
              || refName.equalsIgnoreCase(RefName.EQ_EVENT_TEMPLATE.toString())) {
        try {
          node.delete();
        } catch (CoreDatabaseException e) {
          // A database error on delete stops the upgrade and reports the child's name and its
          // parent's full path.
          throw new UpgradeFailedException("Cannot delete unused event paramter :" + node.getReferenceName() + " for " + node.getParent().getFullPath(), e);
        }
      }
    }
  }
}
