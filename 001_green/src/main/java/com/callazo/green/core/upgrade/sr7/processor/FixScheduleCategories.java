/*
 * Widens the bit string of every level in one schedule category by two bits during the upgrade,
 * and the category's reference name decides which pair is appended. Any data error while reading
 * the category becomes an UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;

public class FixScheduleCategories implements Processor {
  public void execute(CoreNode node) {
    try {
      final ScheduleCategory cat = new ScheduleCategory(node);
      // While most categories we want zeros in the new values, occupancy gets 1,0
      String addBitString = "00";
      if (cat.getReferenceName().equals("occupancy")) {
        addBitString = "10";
      }
      for (Iterator it = cat.getLevels().iterator(); it.hasNext();) {
        CoreNode level = (CoreNode) it.next();
        try {
          CoreBitStringNode bits = (CoreBitStringNode)level.getChild("bits");
          String value = bits.getValueString();
          // The pair goes at the end, so existing bits keep their positions. For example, a level
          // holding 0101 becomes 010100, or 010110 for occupancy.
          bits.setValueString(value + addBitString);
        } catch(CoreNotFoundException e) {
          // A level with no bits child fails the whole category instead of being skipped.
          throw new UpgradeFailedException("Failed to upgrade schedule category "+cat.getDisplayName(), e);
        }
      }
    } catch (CJException e) {
      throw new UpgradeFailedException("Failed to upgrade schedule category "+node.getDisplayName(), e);
    }
  }
}
