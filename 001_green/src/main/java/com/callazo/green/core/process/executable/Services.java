/*
 * Lists the running services as returned, already sorted, by Core. Without flags it prints a
 * fixed-width table of name, state, status and queue size. With "-v" it delegates to the static
 * print method, which writes one line per service. With "-s" added, print also writes each queued
 * request for services that expose their queue.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * List the running services
 * <p/>
 */
public class Services extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();


    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "List the running services.";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // "-v" is tested before "-s". The "-s" flag matters only when "-v" is also set, because
        // the table branch ignores it.
        boolean verbose = nextStringArgIs("-v");
        boolean special = nextStringArgIs("-s");

        if (verbose)
            print(stdout, special);
        else {
            List services = Core.getSortedServices();

            // The widths passed to formatToLength below (21, 11, 33 and 8) match the underline
            // segments, with a two-space gap between columns.
            stdout.println("Service Name           State        Status                             Queue Sz");
            stdout.println("=====================  ===========  =================================  ========");
            Iterator it = services.iterator();
            while (it.hasNext()) {
                CJService service = (CJService) it.next();

                stdout.print(CJIO.formatToLength(service.getServiceName(), 21, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(service.getServiceStateString(), 11, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(service.getStatus(), 33, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(CJIO.numToString(service.getQueueSize()), 8, false));
                stdout.println();
            }
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * The method is public and static and takes any PrintWriter, so it can write the same listing
     * somewhere other than this command's stdout.
     */
    public static void print(PrintWriter pw, boolean printQueueContents) {
        List services = Core.getSortedServices();

        Iterator it = services.iterator();
        while (it.hasNext()) {
            CJService service = (CJService) it.next();

            pw.println(service.getServiceName() + " -- is " + service.getServiceState()
                    + ". Status: " + service.getStatus() + ". Size=" + service.getQueueSize());
            if (printQueueContents) {
                // Only services of this base type offer a queue view. Other services get just
                // their summary line, even when queue contents are requested.
                if (service instanceof CJServiceImplBase) {
                    List queue = ((CJServiceImplBase) service).viewQueue();
                    Iterator iter = queue.iterator();
                    while (iter.hasNext()) {
                        CJServiceRequest r = (CJServiceRequest) iter.next();
                        // Each request is tab-indented under its service, using the request's
                        // toString.
                        pw.println("\t" + r);
                    }
                }
            }
        }
    }

}
