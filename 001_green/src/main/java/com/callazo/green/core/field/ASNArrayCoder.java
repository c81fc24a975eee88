/*
 * Reads and writes one element of a BACnet array property held as a node of type 502. Every other
 * node, and any call with sortOrder -1, goes to the ASNCoder superclass. A context of -1 means
 * untagged application data; any other context wraps the element in open and close tags of that
 * number. decodeSize reads an array length and returns 0 when none is present.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * Decodes array of ASN.1 data into array nodes and our other node types into simple nodes.
 */
public class ASNArrayCoder extends ASNCoder
{
    private static final CJTrace trace = new CJTrace(ASNArrayCoder.class);
    /**
     * Eager singleton; the private constructor makes getCoder the only way to get an instance.
     */
    private static ASNArrayCoder theCoder = new ASNArrayCoder();

    private ASNArrayCoder()
    {
    }

    public static ASNCoder getCoder()
    {
        return theCoder;
    }

    /**
     * Checks run in order. A NULL tag is consumed and gives 0. With no context, an enumerated tag
     * is decoded as the size. A matching context tag, or an unsigned tag when there is no context,
     * is decoded as unsigned. Anything else returns 0 without consuming the buffer.
     */
    protected int decodeSize(CoreNode node, ASNBuffer buffer) throws CJException
    {
        final AccessSpecifier access = node.getAccess();
        final int context = access.getContext();

        if (buffer.isTagType((byte) BACnet.DATATYPE_NULL)) // no arraySize for this property
        {
            buffer.decodeNull(context);
            return 0;
        }

        if(context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_ENUM))
            return buffer.decodeEnumerated(context);

        if((context != -1 && buffer.isContext(context))
            || (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_UNS))) // arraySize
            return buffer.decodeUnsigned(context);

        return 0;
    }

    public void decode(CoreNode node, ASNBuffer buffer, int sortOrder) throws CJException
    {
        final AccessSpecifier access = node.getAccess();
        // sortOrder is 1-based, so sortOrder 3 selects the child at sort position 2. That child is
        // then decoded recursively, which reaches the superclass unless the child is also type
        // 502.
        if (node.getNodeType() != 502 || sortOrder == -1)
        { // not array node -- decode normally
            super.decode(node, buffer, -1);
            return;
        }

        final int context = access.getContext();

        if (context != -1) // access arrayElement
            buffer.decodeOpen(context);

        // A close tag straight after the open means the element is empty, so no child is looked up
        // or created.
        if (!buffer.isClose(context))
        {
            CoreNode child = null;
            try
            {
                child = node.getChildBySort(sortOrder - 1);
            } catch (CoreNotFoundException e)
            {
                // extend array
                final CoreNode tempDef = node.getCoreNodeAttribute(CoreNode.DEFINITION);
                final CoreNode tempChild = tempDef.getChildren().get(0);
                final String tempName = node.makeUniqueRefName(tempChild.getReferenceName());

                child = tempChild.cloneWithTempNotification(node);
                child.setReferenceName(tempName);
                child.getSession().doTemporaryDirtyDataNotification();
            }
            decode(child, buffer, sortOrder);
        }

        if (context != -1)
            buffer.decodeClose(context);
    }


    /**
     * Writes size as an unsigned value under the node's context; encoding failures are traced and
     * rethrown unchanged.
     */
    protected void encodeSize(CoreNode node, ASNBuffer buffer, int poc, int size) throws CJException
    {
        final AccessSpecifier access = node.getAccess();
        final int context = access.getContext();

        try
        {
            buffer.encodeUnsigned(context, size);
        } catch (CommException e)
        {
            if (trace.general)
                trace.error("encodeSize: error: " + e);
            throw e;
        }
    }

    protected void encode(CoreNode node, ASNBuffer buffer, int sortOrder) throws CJException
    {
        final AccessSpecifier access = node.getAccess();
        final int context = access.getContext();

        if (node.getNodeType() != 502 || sortOrder == -1)
        {
            super.encode(node, buffer, -1);
            return;
        }

        // Both exception kinds are only traced here and then rethrown, so callers still see the
        // original failure.
        try
        {
            if (context != -1) // access arrayElement
                buffer.encodeOpen(context);

            processChildEncode(node, buffer, sortOrder);

            if (context != -1) // access arrayElement
                buffer.encodeClose(context);
        } catch (CommException e)
        {
            if (trace.general)
                trace.error("encodeAsn: error: " + e);
            throw e;
        } catch (CJDataValueException cve)
        {
            if (trace.general)
                trace.error("encodeAsn: error: " + cve);
            throw cve;
        }
    }

    /**
     * Encodes the child at sort position sortOrder - 1, so sortOrder 2 takes index 1. If the list
     * is shorter, or the child has no ACCESS attribute, nothing is written, which leaves only the
     * open and close tags for a context-tagged element.
     */
    private void processChildEncode(CoreNode node, ASNBuffer buffer, int sortOrder) throws CJException
    {
        final List children = node.getSortedChildren();
        if (children.size() > sortOrder - 1)
        {
            final CoreNode child = (CoreNode) children.get(sortOrder - 1);
            if (child.hasAttribute(CoreNode.ACCESS))
                encode(child, buffer, sortOrder);
        }
    }
}
