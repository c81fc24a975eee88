/*
 * Assigns an access method, and where needed a byte offset, to each accessed property under an
 * equipment node. updateAccess resets three running offsets, then walks the instance properties
 * with this object as the callback. gcpNodeCallback places each PAR, STAT or OSPC property at the
 * current offset for its type and advances that offset by size plus skip. The final PAR and STAT
 * offsets become the equipment's file-size attributes. The method is synchronized because the
 * offsets are instance fields shared by one whole walk.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.AccessTypeSpecifier;
import com.callazo.green.core.access.CMnetFileAccessMethod;
import com.callazo.green.core.access.CMnetMemAccessMethod;
import com.callazo.green.core.access.SubMethod;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockOrderHelper;

public class Exec6AccessComputer implements GcpWalker.NodeCallback {
    private final static CJTrace trace = new CJTrace(Exec6AccessComputer.class);

    private int parOffset;
    private int statOffset;
    private int ospcOffset;
    private boolean aligned;




    public synchronized void updateAccess(CoreNode equipment, MicroblockOrderHelper mbOrderHelper) throws CJException {
        if(trace.detail) trace.info("updating access for " + equipment);

        try {
            // The first PAR property lands at offset 8; one of size 2 and skip 0 moves the next to
            // 10.
            parOffset = 8;  // 8 bytes is reserved for blank id in .par file
            statOffset = 0;
            ospcOffset = 0;
            // Pad is added to the PAR and STAT offsets only while this is true.
            aligned = false;

            try {
                // see if we're inserting the color attribute
                CoreNode colorNode = equipment.evalToNode("legacy_fb/status/head/colr");
                colorNode.setAttribute(CoreNode.CACHE_ACCESS, "color");
            } catch (CJException ex) {
                // A missing color node is only logged; the offset computation still goes ahead.
                if(trace.general) trace.error("Can't add cache-access attribute to equipment: " + equipment, ex);
            }

            // Each property reached is passed to gcpNodeCallback, in the order set by
            // mbOrderHelper.
            GcpWalker.walkInstanceProperties(equipment, mbOrderHelper, this);

            // The running offsets, now past the last property, are the file sizes; the OSPC offset
            // is not stored.
            equipment.setAttribute(CoreNode.PARFILESIZE, Integer.toString(parOffset));
            equipment.setAttribute(CoreNode.STATFILESIZE, Integer.toString(statOffset));
        } catch(Exception e) {
            // Any failure is rethrown as a CJException naming the equipment path, keeping only the
            // message text.
            throw new CJException("computeOffsets() for " + equipment.getFullPath() + " : " + e.getMessage());
        }
    }



    public void gcpNodeCallback(CoreNode node) throws CJException {
        try {
            if(!node.hasAttribute(CoreNode.ACCESS))
                return;

            AccessSpecifierImpl access = (AccessSpecifierImpl)node.getAccess();
            AccessTypeSpecifier origAccessType = access.getAccessTypeSpec();
            AccessMethodSpecifier origAccessMethod = access.getAccessMethodSpec();
            // Without a type there is no offset to advance, so the node is skipped.
            if(origAccessType == null) {
                if(trace.verbose) trace.error("Access specifier exists but not valid for " + node + ": " + access);
                return;
            }
            // A node already set to SUB keeps that method and consumes no offset.
            if(origAccessMethod != null && origAccessMethod.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_SUB) {
                // it's SUB so we are OK.  User is always allowed to override
                if(trace.verbose) trace.info("Hey, we are sub already we have nothing to do for this node " + node);
                return;
            }
            if (origAccessType.isType(AccessType.ACCESS_TYPE_PAR)) {
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, parOffset);
                access.updateMethod(method);
                // With size 4, skip 2 and pad 0, a property at offset 8 leaves the next one at 14.
                parOffset += access.getSize() + access.getSkip();
                if (aligned) parOffset += access.getPad();
            }
            else if (origAccessType.isType(AccessType.ACCESS_TYPE_STAT)) {
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, statOffset);
                access.updateMethod(method);
                statOffset += access.getSize() + access.getSkip();
                if (aligned) statOffset += access.getPad();
            }
            else if(origAccessType.isType(AccessType.ACCESS_TYPE_OSPC)) {
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, ospcOffset);
                access.updateMethod(method);
                // OSPC offsets never add pad, even when aligned is true.
                ospcOffset += access.getSize() + access.getSkip();
            }
            else if(origAccessType.isType(AccessType.ACCESS_TYPE_ISPC)) {
                // ISPC's are special in that the microblock code is QSPC based so the offsets must align with that
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, origAccessType.getIndex() * 4);
                // The offset is the type's index times 4, so index 3 gives 12; no running offset
                // moves.
                access.updateMethod(method);
            }
            else if(origAccessType.isType(AccessType.ACCESS_TYPE_BIT)) {
                // BIT properties get a SubMethod with no offset.
                AccessMethodSpecifier method = new SubMethod();
                access.updateMethod(method);
            }
            else if(origAccessType.isType(AccessType.ACCESS_TYPE_SPECIAL)) {
                // SPECIAL properties use a memory access method built from the node alone.
                AccessMethodSpecifier method = new CMnetMemAccessMethod(node);
                access.updateMethod(method);
            }
            else
                return;
        } catch(Exception e) {
            // Failures are rethrown with the node path, so the walk stops at the first bad node.
            throw new CJException("gcpNodeCallback() for " + node.getFullPath() + " : " + e.getMessage());
        }
    }
}
