/*
 * Starts at most one console process that reads System.in and writes System.out, but only when the
 * core has no GUI. A loginprompt process is created unstarted, given a tty built on the JVM's
 * standard streams, and then started; with debug init, a "debug init" process is run and awaited
 * first. Failures are printed to standard output.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreReader;
import com.callazo.green.core.process.CoreTerminalLineDiscipline;
import com.callazo.green.core.process.CoreTty;
import com.callazo.green.core.process.CoreWriter;

public class CoreSystemTerminal
{
    private static final CJTrace trace = new CJTrace(CoreSystemTerminal.class);

    private CoreSystemTerminal()
    {
    }

    /**
     * Set only after a console has started, so a failed attempt can be tried again.
     */
    private static boolean created = false;

    public static void createSystemTerminal()
    {
        createSystemTerminal(false);
    }

    public static void createSystemTerminalWithDebugInit()
    {
        createSystemTerminal(true);
    }

    public static void createSystemTerminal(boolean withDebugInit)
    {
        // A second call after a successful start only reports the error.
        if(created) {
            if(trace.general) trace.error("Error: can't start two system consoles");
            System.out.println("Error: can't start two system consoles");
            return;
        }
        if(Core.hasGUI()) { // Better NOT to attempt to do I/O if we launched with GUI
            if(trace.general)trace.info("System I/O console disabled - no System.in");
            return;
        }
        try {
            if(withDebugInit) {
                // START_AND_WAIT makes the debug initialization finish before the login prompt
                // exists.
                CoreProcess.init.exec("debug", new String[]{"debug", "init"},
                                            null, CoreProcess.START_AND_WAIT);
            }
            // NO_START leaves the process unstarted so its streams can be replaced before it runs.
            CoreProcess child = CoreProcess.init.exec("loginprompt", new String[]{"loginprompt", "2000"},
                                                      null, CoreProcess.NO_START);
            // stdin, stdout and stderr all come from this one tty.
            child.ctty = new CoreTty(new CoreReader(System.in, "system.in"), new CoreWriter(System.out, "system.out", CoreWriter.Type.TEXT));
            child.stdin = child.ctty.getReader();
            child.stdin.setLineDiscipline(new CoreTerminalLineDiscipline(child.stdin, child.stdout));
            child.stdout = child.ctty.getWriter();
            child.stderr = child.ctty.getWriter();
            child.start();
            created = true;
        }
        catch(CoreProcessNotFoundException e) {
            System.out.println("Error: can't start system console: " + e);
        }
        catch(CoreProcessCreationException e) {
            System.out.println("Error: can't start system console: " + e);
        }
        catch(InterruptedException e) {
            System.out.println("Error: can't start system console: " + e);
        }
    }
}
