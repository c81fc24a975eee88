/*
 * Checks the signature of the current node when it is a CoreEquipmentNode and reports the result.
 * Nodes in category 1048576 get a single pass line; other equipment prints its autoversion and
 * classification instead. A failed check surfaces as a CJException whose message is written to
 * stderr. Any other node type gets a usage message, and the command returns EXEC_OK in every case.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Checksig extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Checks the signature of a node (currently for equ defs only).";
        info.usage = "checksig                     must be on a CoreEquipmentNode or DriverNode";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        if (currentNode instanceof CoreEquipmentNode)
        {
            CoreEquipmentNode equipment = (CoreEquipmentNode)currentNode;
            try
            {
                equipment.checkSignature();
                if (equipment.isInCategory(1048576))
                    stdout.println("driver signature passed");
                else
                {
                    stdout.println("Equipment autoversion is " + equipment.getEquipmentAutoversion());
                    stdout.print("Equipment is classified as ");
                    stdout.println(equipment.getEquipmentClassification().toString());
                }
            }
            catch (CJException e)
            {
                // Printed without a trailing newline.
                stderr.print(e.getMessage());
            }
        }
        else
            stdout.println("Don't know how to check signature for current node.  You must be on an equipment or a driver node.");

        return CoreProcess.EXEC_OK;
    }

}
