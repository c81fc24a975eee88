/*
 * Implements the js command, which runs JavaScript with the Mozilla Rhino engine from a file, from
 * redirected stdin, from a one-line expression, or from an interactive "js> " prompt. Each
 * evaluation enters a Rhino Context and exits it in a finally block. The scope comes from
 * getScope, which caches it on the user under "process.js.scope", so variables defined in one run
 * remain visible to later js runs by the same user.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBufferedReader;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreShellBase;

import java.io.PrintWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class Js extends CoreShellBase {
    public static final CoreProcInfo info;
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "javascript: scripts, expressions, or interactive shell";
        info.usage = "js [<options>]\r\n" +
                     "   starts an interactive shell\r\n" +
                     "js [<options>] '<expression>'  \r\n" +
                     "   evaluates expression, prints results, and exits (use quotes as needed)\r\n"+
                     "js [<options>] -f <filename> \r\n" +
                     "   executes a javascript script from file then exits\r\n" +
                     "js [<options>] <with redirected or piped input>\r\n" +
                     "   executes a javascript script from stdin then exits\r\n" +
                     "<options> = [-b] \r\n" +
                     "  -b         = use builtin mode (uses parent's enviromnent)\r\n" ;
    }
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Inputs are tried in this order: -b, then -f with a file name, then redirected stdin, then
     * the rest of the arguments as one expression, and only if those are empty the interactive
     * prompt.
     */
    public int shellMain() {
        // this process is exposed to the javascript code as the "process" object.
        if (nextStringArgIs("-b"))
          claimBuiltinMode();
        else
          openDataSession();

        allowBuiltins();

        if (nextStringArgIs("-f"))
            return doFileInput(nextStringArg("(no file name given)"));

        if (isStdinRedirected()) return interpretFileInput(stdin);
            String restOfLine = nextArgs();
        if (restOfLine.length() != 0) return interpretUserCommandLine(restOfLine);
        return interpretUserInput();
    }

    protected String makePromptString() {
        return "js> ";
    }

    protected int interpretFileInput(CoreBufferedReader reader) {
        Scriptable scope = getScope();
        Context context = Context.enter();
        if (scope == null || context == null) {
            stderr.println("js error: couldn't get an execution environment (scope).");
            return 2;
        }
        try {
            // args[0] is passed to Rhino as the source name for error messages, and line numbering
            // starts at 0.
            Script script = context.compileReader(scope, reader, args[0], 0, null);
            script.exec(context, scope);
        } catch (Exception ex) {
                stderr.println("js evaluation exception: " + ex);
                return 2;
        } finally {
            Context.exit();
        }
        return 0;
    }

    protected int interpretCommandLine(String commandLine) {


        if (commandLine.startsWith("#"))
            return 0; // ignore the "comment" #! header line from the script file...

        Scriptable scope = getScope();
        Context context = Context.enter();
        if (scope == null || context == null) {
            stderr.println("js error: couldn't get an execution environment (scope).");
            return 2;
        }
        try {
            // The value of the last expression is printed with a "result: " prefix, e.g. the line
            // "1+2" prints "result: 3".
            Object result = context.evaluateString(scope, commandLine, "<process>", 0, null);
            stdout.println("result: " + Context.toString(result));
        } catch (Exception ex) {
                stderr.println("js evaluation exception: " + ex);
                ex.printStackTrace(new PrintWriter(stderr));
                // Any evaluation error returns 2 after printing the message and stack trace to
                // stderr.
                return 2;
        } finally {
            Context.exit();
        }

        return 0;
    }
    /**
     * Builds the user's scope with Rhino's standard objects the first time and caches it. Each
     * call then rebinds "process" to the current process, so a cached scope never refers to the
     * process of an earlier run.
     */
    private Scriptable getScope() {
        Scriptable scope = (Scriptable) getUser().get("process.js.scope");
        if ( scope == null) {
            Context context = Context.enter();
            scope = context.initStandardObjects(null);
            getUser().put("process.js.scope",scope);
            Context.exit();
        }
        scope.put("process",scope, Context.toObject(this,scope));
        return scope;
    }
}
