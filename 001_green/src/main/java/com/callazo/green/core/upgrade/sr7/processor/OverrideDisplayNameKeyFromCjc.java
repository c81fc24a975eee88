package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

/**
 * Updates the display name key attribute for the given node to be the same as its definition's
 * display name key attribute. This applies only to nodes whose definitions are under
 * {@code /defs/bacnet} or {@code /defs/cmnet}.
 */
public class OverrideDisplayNameKeyFromCjc implements Processor {
  /**
   * Both mount lookups run first, before any per-node checks.
   */
  public void execute(CoreNode node) {
    final CoreNode bacnetMount = node.getSession().getExpectedNode("/defs/bacnet");
    final CoreNode cmnetMount = node.getSession().getExpectedNode("/defs/cmnet");
    try {
      final CoreNode defNode = node.getCoreNodeAttribute(CoreNode.DEFINITION);
      if (bacnetMount.isAncestorOf(defNode) || cmnetMount.isAncestorOf(defNode)) {
        final String key = defNode.getAttribute(CoreNode.DISPLAY_NAME_KEY);
        // A definition with no key never clears a key the node already has.
        if (key != null) {
          node.setAttribute(CoreNode.DISPLAY_NAME_KEY, key);
        }
      }
    } catch (CJException ignored) {
      // Nothing to do here.
    }
  }
}
