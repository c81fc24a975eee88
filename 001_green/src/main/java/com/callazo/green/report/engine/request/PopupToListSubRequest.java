/*
 * Writes the recipients of a popup notification parameter node as a "popup-to-list" element. It
 * has one "list-item" per entry, giving the user or group name, whether it is a group, and its
 * must-notify flag. Nothing is written unless the node has a "to" child with the expected
 * definition.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"unchecked", "JavaDoc"})
class PopupToListSubRequest extends SubRequest
{
    private final Field userGroup = createField("user-group", STRING, EvaluationCost.LOW, null, null);
    private final Field isGroup = createField("is-group", BOOLEAN, EvaluationCost.LOW, null, null);
    private final Field mustNotify = createField("must-notify", BOOLEAN, EvaluationCost.LOW, null, null);

    public PopupToListSubRequest(Request parent)
    {
        super(parent);
    }


    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        final CoreNode paramNode = (CoreNode) targetObject;
        if(paramNode.hasChild("to")) {
            final CoreNode toNode = paramNode.getChild("to");
            final String definition = toNode.getAttribute(CoreNode.DEFINITION);
            // A missing or different definition returns before anything is written, so no empty
            // list element appears.
            if(definition == null || !definition.equals("#notificationclones/popupra/parameters/to")) {
                return;
            }

            List items = toNode.getSortedChildren();

            // The wrapper element is opened before the loop and closed after it, so every
            // list-item nests inside it.
            Context.DeferredWriteData deferred = context.writeDeferredItem(null, "popup-to-list", null);

            for (Iterator it = items.iterator(); it.hasNext();)
            {
                final CoreNode itemNode = (CoreNode) it.next();
                // Each item is expected to have user_group and must_notify children; the display
                // name comes from the user_group child's TARGET node.
                final CoreNode userNode = itemNode.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
                final boolean notify = itemNode.getChild("must_notify").getBooleanAttribute(CoreNode.VALUE);


                userGroup.setValue(userNode.getDisplayName());
                // is-group is true only when the target node has type 31.
                isGroup.setValue(userNode.getNodeType() == 31);
                mustNotify.setValue(notify);

                testAndOutput(context, "list-item", location, itemNode);
            }

            context.endDeferredItem(deferred);
        }
    }
}
