/*
 * Re-sorts the definition of an equipment node by handing the node to ResortDefinition.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.ResortDefinition;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * An upgrade processor to re-sort the microblocks of an equipment.
 */
public class ResortMicroblocks implements Processor {

  public void execute(CoreNode node) {
    ResortDefinition resortDefinition = new ResortDefinition();
    try {
      // Because of the cast, the node must be equipment. A ClassCastException is caught below like
      // any fixup error and becomes an UpgradeFailedException that carries only the original
      // message.
      resortDefinition.fixupDefinition((CoreEquipmentNode)node, null);
    }
    catch(Exception e) {
      throw new UpgradeFailedException("Resorting definiton failed: " + e.getMessage());
    }

  }
}
