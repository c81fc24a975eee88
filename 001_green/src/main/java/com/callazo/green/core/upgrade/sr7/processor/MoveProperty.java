/*
 * Copies a core property's value into a node found by an expression. The property-source and
 * node-destination children of the configuring element name the property and the expression.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class MoveProperty implements Processor {
  Element source;

  public MoveProperty(Element sourceElem) {
    source = sourceElem;
  }

  public void execute(CoreNode node) {
    String property = source.getChild("property-source").getText();
    String value = Core.getProperty(property);
    // An unset property leaves the tree untouched, and the destination expression is never read.
    if (value == null)
      return;

    String destinationExpression = source.getChild("node-destination").getText();
    try {
      // The expression is evaluated relative to the processed node, and a bad expression aborts
      // the upgrade.
      CoreNode child = node.evalToNode(destinationExpression);
      child.setValueString(value);
    } catch (CoreExpressionException e) {
      throw new UpgradeFailedException("Destination expression <" + destinationExpression +
                                       "> invalid: ", e);
    }
  }
}
