/*
 * Runs the hidden delta command for delta nodes. gotomaster moves the process's current node to
 * the delta master of a delta master, delta child or delta blob child. showinfo dumps the delta
 * info of a delta master, using the root session's copy when this session's node has none.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.DeltaInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.PrintWriter;

/**
 * Test command for delta node stuff.
 */
public class Delta extends CoreBuiltinBase {

    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Delta node utilities";
        info.usage =
                "delta [gotomaster|showinfo]";
    }

    /**
     * Errors are printed, not returned, so both subcommands return EXEC_OK; only an unknown or
     * missing subcommand gives usageError's result.
     */
    public int builtinMain() {
        final String command = nextStringArg("");
        if (command.equalsIgnoreCase("gotomaster")) {
            try {
                if (currentNode.getIsDeltaMaster() ||
                        currentNode.getIsDeltaChild() ||
                        currentNode.getIsDeltaBlobChild()) {
                    // Replaces the process's current node, so later commands in the same process
                    // work from the master.
                    currentNode = ((BaseNode) currentNode).getDeltaMaster();
                } else {
                    stdout.println( "Cannot gotomaster from a non-delta node.");
                }
            } catch (CoreIntegrityException e) {
                stdout.println( e.toString());
            }
        } else if (command.equalsIgnoreCase("showinfo")) {
            if (! currentNode.getIsDeltaMaster()) {
                stdout.println( "Cannot showinfo on a non-delta-master node.");
            } else {
                DeltaInfo deltaInfo = ((BaseNode) currentNode).getDeltaInfo();
                // Null here means this session's copy holds no delta info.
                if (deltaInfo == null) {
                    // Have to get ourselves loaded into cache.
                    currentNode.getChildren();
                    // The same dbid is looked up in the root session, and its node's delta info is
                    // used instead.
                    Long deltaMasterDbid = currentNode.getDbidObject();
                    BaseNode rootSessionDeltaMaster =
                            (BaseNode) CoreDataSession.getRootSession().getExpectedNode( deltaMasterDbid.longValue());
                    deltaInfo = rootSessionDeltaMaster.getDeltaInfo();
                }
                // The dump goes to the command's stdout through a PrintWriter wrapper.
                deltaInfo.dump(new PrintWriter(stdout));
            }
        } else
            return usageError();

        return CoreProcess.EXEC_OK;
    }

}
