package com.callazo.green.core.data.fixup;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;

/**
 * Fixups provide methods to correct equipment definitions, depending on the old server revision.
 */
public interface EquipmentDefinitionFixup {
    /**
     * Check whether this fixup should be run based on the old server revision.
     *
     * @param serverRevision The old server revision
     * @return True if this fixup should be run for the old server revision
     */
    boolean isValid(int serverRevision);

    /**
     * Run this fixup against the given equipment definition
     *
     * @param eqDef   The CoreEquipmentNode for the corrections
     * @param context a context object
     * @throws Exception for whatever
     */
    void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception;

    /**
     * This context class passes in items that some fixers might need beyond those provided via the CoreEquipmentNode.
     */
    class Context {
        /**
         * All fields are final and set once. Each fixup reads only what it needs; ExtractCMnetFB
         * uses equipmentName and eqFile, while MakeEquipmentPages uses all four.
         */
        public final String equipmentName;
        public final EquipmentDefinitionBuilder defBuilder;
        public final MicroblockOrderHelper mbOrderHelper;
        public final ZippedFile eqFile;

        public Context(String equipmentName, EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper, ZippedFile eqFile) {
            this.equipmentName = equipmentName;
            this.defBuilder = defBuilder;
            this.mbOrderHelper = mbOrderHelper;
            this.eqFile = eqFile;
        }
    }
}
