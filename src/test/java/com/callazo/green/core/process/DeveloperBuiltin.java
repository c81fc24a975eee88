package com.callazo.green.core.process;

import com.callazo.green.core.ui.UserSession;

import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Runs a developer-only shell builtin (ccn, db, ...) behind the developer check that
 * CoreProcess.createProcess makes, as the shell starts a builtin: a shell on the user's session
 * (a data session of its own, builtins allowed, at a node) makes the command's process its child,
 * starts it and waits for it; the builtin works in the shell's session and current node and writes
 * to the shell's output, which comes back as text.
 */
public final class DeveloperBuiltin extends CoreCommandBase
{
    public static String run(UserSession user, String nodePath, Class<? extends CoreBuiltinBase> command, String... args) throws Exception
    {
        StringWriter out = new StringWriter();
        // instantiateProcess is not public, hence the reflection. A null parent makes this the
        // top-level shell.
        CoreProcess shell = instantiate(null, DeveloperBuiltin.class);
        shell.setUser(user);
        // One writer for both streams, so error text also comes back in the result.
        shell.stdout = shell.stderr = new CoreWriter(out, "builtin", CoreWriter.Type.TEXT);
        // The layout is shell, node path, command class name, then the command's arguments. run(u,
        // "/x", Db.class, "a") gives ["shell", "/x", "<Db's name>", "a"].
        String[] shellArgs = new String[args.length + 3];
        shellArgs[0] = "shell";
        shellArgs[1] = nodePath;
        shellArgs[2] = command.getName();
        System.arraycopy(args, 0, shellArgs, 3, args.length);
        shell.args = shellArgs;
        shell.start();
        // join waits until commandMain returns, so out holds all of the output.
        shell.join();
        return out.toString();
    }

    private static CoreProcess instantiate(CoreProcess parent, Class<?> type) throws Exception
    {
        Method instantiate = CoreProcess.class.getDeclaredMethod("instantiateProcess", CoreProcess.class, Class.class);
        instantiate.setAccessible(true);
        return (CoreProcess) instantiate.invoke(null, parent, type);
    }

    public int commandMain()
    {
        // The session has to be open before the current node can change. It is closed in finally
        // on every path.
        openDataSession();
        allowBuiltins();
        try
        {
            if (!changeCurrentNode(args[1]))
                throw new IllegalArgumentException("no node " + args[1]);
            // Making this shell the parent is what lets the builtin use the shell's session, node
            // and output.
            CoreProcess child = instantiate(this, Class.forName(args[2]));
            // Drops "shell" and the node path, and puts the simple class name in place of the full
            // one as argument 0. ["shell", "/x", "a.b.Db", "y"] becomes ["Db", "y"].
            String[] childArgs = new String[args.length - 2];
            childArgs[0] = child.getClass().getSimpleName();
            System.arraycopy(args, 3, childArgs, 1, args.length - 3);
            child.args = childArgs;
            child.start();
            return child.waitFor();
        }
        catch (Exception e)
        {
            // commandMain declares no checked exceptions, so they are wrapped.
            throw new IllegalStateException(e);
        }
        finally
        {
            closeDataSession();
        }
    }
}
