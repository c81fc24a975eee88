/*
 * Implements mbid, which shows the microblock name, file base name and id for the current node. It
 * follows a chain of definitions from the node's parent down to the microblock definition and
 * reads that definition's "exec" value. It then looks up the product property "mbid.<name>". Any
 * error along the way is printed, and the command still returns EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Mbid
        extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description =
                "Shows information about the current microblock";
        info.usage = "mbid";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            CoreNode location = getCurrentNode();
            CoreNode equip = location.getParent();

            // The category check is made on the parent, so the current node is taken to be a block
            // inside that parent.
            if (!equip.isInCategory(8192))
            {
                stdout.println("Sorry, your current node must be a microblock to use Mbid");
                return CoreProcess.EXEC_OK;
            }

            // follow the definitions down to the microblock definition
            CoreNode eqDef = equip.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            final CoreNode gcpDef = eqDef.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);

            final CoreNode blocks = gcpDef.getChild("blocks");
            // The block definition is found under the "blocks" child of the definition two levels
            // up, by the current node's reference name.
            final CoreNode cbsDef = blocks.getChild(location.getReferenceName());
            final CoreNode mbDef = cbsDef.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            String mbName = mbDef.eval("exec");
            // For example, an exec value of "foo" reads the property "mbid.foo".
            int mbid = CJProduct.getIntProperty("mbid." + mbName);
            stdout.println("Microblock name=" + mbDef.getReferenceName() + ", fileBase=" + mbName + ", mbid=" + mbid);
        }
        catch (Throwable th)
        {
            // Any exception or error anywhere in the definition chain ends here and is reported on
            // stdout rather than stderr.
            stdout.println("Error running Mbid - ex:" + th);
        }

        return CoreProcess.EXEC_OK;
    }
}
