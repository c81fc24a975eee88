/*
 * Deletes database nodes named by a path evaluated relative to the current working node. A path
 * without '*' must resolve to one node, which is deleted. A path with '*' is expanded to every
 * matching node, and each is deleted in list order. Database, expression and locked-node errors
 * are reported on stderr and return an error code.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class Rmn extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();


    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Remove Node from database.";
        info.usage = "rmn <path>  : removes node specified by <path>\r\n" +
                "  the <path> is evaluated relative to the current working node";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {

        String path = nextStringArg(null);
        // A missing path argument produces the usage error, and nothing is evaluated.
        if (path == null) return usageError();

		try {
            // no wildcard, delete the single node
            if (path.indexOf('*') == -1) {
                CoreNode node = getCurrentNode().evalToNode(path);
                node.delete();
            } else {
                // must be a wildcard, find all matching entries
                List<CoreNode> nodes = getCurrentNode().evalToNodes(path);
                Iterator<CoreNode> nodeIterator = nodes.iterator();
                // The first exception thrown by a delete leaves the loop, so later matches are not
                // attempted.
                while (nodeIterator.hasNext()) {
                    CoreNode node = nodeIterator.next();
                    node.delete();
                }
            }
        } catch (CoreDatabaseException e) {
            stderr.println("database error: " + e.getMessage());
            return CoreProcess.EXEC_ERROR;
        } catch (CoreExpressionException e) {
            stderr.println("expression error: " + e.getMessage());
            return CoreProcess.EXEC_ERROR;
        } catch (CoreNodeLockedException e) {
            stderr.println("node locked error: " + e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
        return CoreProcess.EXEC_OK;
    }
}
