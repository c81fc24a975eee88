/*
 * Implements a command that starts or stops one shared timed event, which on each run writes a
 * date line and then the output of every enabled collector to the "stats" file log. Collectors sit
 * in a static list filled once at class load, each keyed by an option letter. On start,
 * builtinMain resets delay to 300 and enables every collector, then lets -delay and -stats change
 * them before scheduling. The event reads the static delay and enabled flags at run time and
 * reschedules itself after each run.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Collectstats extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Periodically collects statistics about the server and writes them to a log file.";
        info.usage =
                "collectstats stop|start [-delay <delay_in_secs>] [-stats <stat_options>]\r\n" +
                        "  If -delay is not specified then 300 (5 minutes) is used.\r\n" +
                        "  If -stats is not specified then everything is logged.\r\n" +
                        "  <stat_options> can be one or more of:\r\n" +
                        "    m......................memory usage statistics\r\n" +
                        "    s......................service states and queue sizes\r\n" +
                        "    c......................core node statistics (corestat)\r\n";

    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Pairs an option letter with an output routine; builtinMain sets enabled on start and the
     * timed event reads it on every run.
     */
    private static abstract class Collector {
        public char code;
        public boolean enabled;

        Collector(char code) {
            this.code = code;
        }

        public abstract void collect(PrintWriter out);
    }

    /**
     * List order fixes the order of output in each log entry: memory, then services, then core
     * statistics.
     */
    private static final List<Collector> collectors = new ArrayList<Collector>();

    static {
        // each collector is selected by its option letter
        collectors.add(new Collector('m') {
            public void collect(PrintWriter out) {
                Memory.doShow(out);
            }
        });

        collectors.add(new Collector('s') {
            @Override
            public void collect(PrintWriter out) {
                Services.print(out, false);
            }
        });

        collectors.add(new Collector('c') {
            @Override
            public void collect(PrintWriter out) {
                Corestat.writeCoreStatistics(out);
            }
        });

    }

    /**
     * Seconds between runs, following the usage text; start sets it to 300 and a valid -delay
     * replaces it.
     */
    public static int delay;

    /**
     * A single static event shared by all invocations, so stop and start both test and change this
     * one schedule.
     */
    private static TimedEvent event = new TimedEvent() {
        public String getName() {
            return "Statistics Collector";
        }

        public void run() {
            try {
                FileLogger log = FileLogger.getLogger("stats");
                log.println("Current Date: " + new Date());

                // Collectors take a PrintWriter, so the logger is wrapped here; the date line
                // above is written to the logger directly.
                PrintWriter out = new PrintWriter(log);
                for (Collector collector : collectors)
                    if (collector.enabled)
                        collector.collect(out);
                log.println();
            } catch (IOException e) {
                CJProduct.logFault("Error logging stats", e);
            }
            // The event repeats only because each run reschedules itself; with the default of 300
            // the next entry comes five minutes later.
            reschedule(delay);
        }
    };


    @Override
    public int builtinMain() {

        // If checkDefaultOptions reports true, the command ends here without starting or stopping
        // anything.
        if (checkDefaultOptions()) return CoreProcess.EXEC_OK;

        // A missing subcommand yields the empty string, which falls through to the unknown-command
        // branch.
        String subcommand = nextStringArg("");
        if (subcommand.equals("stop")) {
            if (!event.isScheduled())
                stdout.println("Stat saving not started - cannot stop");
            else {
                event.unschedule();
                stdout.println("Stat saving stopped");
            }
        } else if (subcommand.equals("start")) {
            if (event.isScheduled())
                stdout.println("Stat saving already started - cannot start");
            else {
                // default delay to 5 minutes
                delay = 300;
                // enable all collectors default
                for (Collector c : collectors) {
                    c.enabled = true;
                }
                // Results of all options are OR-ed, so every bad option is reported before
                // scheduling is refused.
                boolean error = false;
                while (hasMoreArgs()) {
                    String option = nextStringArg("");
                    // Options other than -delay and -stats are skipped silently; a -delay with no
                    // number gets the 0 default, which processDelay rejects.
                    if (option.equals("-delay"))
                        error |= processDelay(nextIntArg(0));
                    else if (option.equals("-stats"))
                        error |= processStats(nextStringArg(""));
                }
                // On error nothing is scheduled, and the parsed delay and flags stay until the
                // next start resets them.
                if (!error) {
                    event.schedule();
                    stdout.println("Stat saving started");
                }
            }
        } else
            stderr.println("Unknown command: " + subcommand);
        // EXEC_OK is returned on every path, errors included; failures show only on stderr.
        return CoreProcess.EXEC_OK;
    }

    /**
     * Returns true on error, to match the OR-ing in builtinMain: -delay 60 sets delay to 60 and
     * returns false, while -delay -5 prints a message and returns true with delay unchanged.
     */
    private boolean processDelay(int arg) {
        if (arg <= 0) {
            stderr.println("Invalid delay (" + arg + ") specified.");
            return true;
        }
        delay = arg;
        return false;
    }

    /**
     * Clears every flag first so that only the listed letters end up enabled; for example "ms"
     * turns on memory and services and leaves core off, and "mx" turns on memory, reports x and
     * returns true. A repeated letter does no harm.
     */
    private boolean processStats(String arg) {
        if (arg.length() == 0) {
            stderr.println("Empty set of statistics requested.");
            return true;
        }
        for (Collector c : collectors)
            c.enabled = false;
        boolean error = false;
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (!enableCollector(c)) {
                stderr.println("Invalid stat option (" + c + ") specified.");
                error = true;
            }
        }
        return error;
    }

    /**
     * Linear search by letter; returns false when no collector has this code.
     */
    private boolean enableCollector(char c) {
        for (Collector collector : collectors) {
            if (collector.code == c) {
                collector.enabled = true;
                return true;
            }
        }
        return false;
    }
}
