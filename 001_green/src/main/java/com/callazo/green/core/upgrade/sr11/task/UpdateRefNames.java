package com.callazo.green.core.upgrade.sr11.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;

import java.util.List;

public class UpdateRefNames implements Task
{

    public UpdateRefNames()
    {
    }

    public void execute(CoreNode node)
  /*++++++++++++++++++
  If the reference name of the node is "dsdates", rename children in order.
  --------------------*/
    {
        // Children are renumbered from 1 in sorted order, e.g. three children become date1, date2,
        // date3, whatever their old names.
        if (node.getReferenceName().equals("dsdates")) {
            int index = 1;
            List<CoreNode> dsDates = node.getSortedChildren();
            for (CoreNode dsDate : dsDates) {
                dsDate.setReferenceName("date" + index);
                index++;
            }
        }
    }

  /*
  Matches every node; execute() itself checks the reference name.
  */

    public boolean isMatch(CoreNode node)
    {
        return true;
    }

}
