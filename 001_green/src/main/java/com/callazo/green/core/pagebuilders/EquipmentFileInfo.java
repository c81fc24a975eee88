/*
 * Builds the action list and backing file for an equipment node. The constructor resolves the
 * node's "~equipment" node and takes its action infos from EquipmentPageMaker. It then gives every
 * one of them the display and reference name of the node at ACTION_INSTANCE_DEFAULT_NODE and makes
 * it non-editable. Finally it points file at a driver or equipment definition file under the
 * system directory. A CJException at any step leaves file null and the action list empty. The
 * other overrides return fixed answers or do nothing.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class EquipmentFileInfo extends ActionSetFileInfo {
    private static final CJTrace trace = new CJTrace(EquipmentFileInfo.class);

    public static final String ACTION_INSTANCE_DEFAULT_NODE = "/defs/ui/instances/equipment";
    /**
     * Constructs a new EquipmentFileInfo
     * @param fileNode - the node to create a new EquipmentFileInfo with
     */
    public EquipmentFileInfo(CoreNode fileNode){
        try {
            CoreEquipmentNode equipNode = (CoreEquipmentNode) fileNode.evalToNode("~equipment"); //this should always work
            setActionInfo(EquipmentPageMaker.getActionInfoForEquipment(equipNode));
            // determine the display label to use from the node "ACTION_INSTANCE_DEFAULT_NODE"
            CoreNode defaultNode = equipNode.evalToNode(ACTION_INSTANCE_DEFAULT_NODE);
            // Every action info gets the same display name and instance, taken from the one
            // default node, so they cannot be told apart by instance.
            Iterator iterator = getActionInfo().iterator();
            while (iterator.hasNext()) {
                ActionInfo actionInfo = (ActionInfo) iterator.next();
                actionInfo.setCanEdit(false);
                actionInfo.setDisplayName(defaultNode.getDisplayName());
                actionInfo.setActionInstance(defaultNode.getReferenceName());
            }
            if(trace.detail){
                trace.info("Created EquipmentFileInfo for "+equipNode.getFullPath());
            }

            // category 1048576 marks driver nodes
            if (equipNode.isInCategory(1048576)){
                // Both branches resolve a path from the definition name relative to
                // Core.getSystemDirectory(); only the builder method chosen differs.
                file = new File(Core.getSystemDirectory(), EquipmentDefinitionBuilder.getDriverFilePath(equipNode.getDefinitionName()));
            } else {
                file = new File(Core.getSystemDirectory(), EquipmentDefinitionBuilder.getEquipmentFilePath(equipNode.getDefinitionName()));
            }
        } catch (CJException e) {
            // A failure still yields a usable object: the action list is empty rather than null,
            // so iterating callers see no actions.
            trace.error("Failed to create EquipmentFileInfo", e);
            file = null;
            setActionInfo(new ArrayList<ActionInfo>(0));
        }
    }

    public ProcessType getType(){
        return TYPE_EQUIPMENT;
    }

    public void updateFileNode(CoreNode fileNode){
    }

    /**
     * Always throws, so callers must handle CoreNotFoundException for every action info of this
     * type.
     */
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException {
        throw new CoreNotFoundException("EquipmentFileInfo's do not have backing corenodes for action info");
    }

    public void generateDisplay() throws PageNotMadeException {

    }

    public void refresh(){
    }

    /**
     * Equipment files are never offered for removal.
     */
    public boolean canRemove(){
        return false;
    }

    public String getNameRelativeToHomeDirectory() {
        return file.getName();
    }

}
