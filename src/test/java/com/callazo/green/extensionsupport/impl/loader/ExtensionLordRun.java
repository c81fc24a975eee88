package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.function.Supplier;

/**
 * Runs the extension lord over the product folder (the working folder) as the server would, behind
 * the licence check (the server core started as the core tests start it, without a licence) and
 * with the server's developer switch on (what "sudev" sets after its challenge); prints each
 * add-on's state, what the started providers give and what the server's add-on look-ups find;
 * refusals go to the extension provider log. Started by ExtensionLoadingTest
 * in its own JVM, so each run has its own product folder.
 */
public class ExtensionLordRun {
    /**
     * args[0] is the enabled-add-ons file that FileExtensionEnabler reads.
     */
    public static void main(String[] args) throws Exception {
        CoreTestInstalls.get();
        CJProduct.setDeveloper(true);
        // Both values are printed, so the test can confirm the switch is on while the licence is
        // not.
        System.out.println("developer switch=" + CJProduct.isDeveloper() + " developer licence=" + CJProduct.isDeveloperIgnoreOverride());
        // A lord for the server side, with Supplier providers named under the info key
        // demo-provider.
        BasicExtensionLord<Supplier, String> lord = new BasicExtensionLord<Supplier, String>("server", Supplier.class, "demo-provider",
                new ExtensionLoaderFactory<Supplier, String>() {
                    public AbstractExtensionLoader<Supplier, String> create() {
                        return new AbstractExtensionLoader<Supplier, String>() {
                            protected List<String> extractProvidedObjects(Supplier provider, ExtensionProviderList<Supplier> list) {
                                // One object per provider, in the form "name=loader", e.g.
                                // "exploded=ExtensionAwareURLClassLoader".
                                return Collections.singletonList(list.getProviderExtension(provider).getName() + "=" + provider.get());
                            }
                        };
                    }
                },
                new FileExtensionEnabler(new File(args[0])));
        List<String> lines = new ArrayList<String>();
        for (ExtensionStatus status : lord.findEnabledAndDisabledExtensions())
            lines.add("status " + status + " enabled=" + status.isEnabled());
        // Sorted so the output does not depend on the order the folders were found.
        Collections.sort(lines);
        for (String line : lines)
            System.out.println(line);
        // Statuses are read before initialize starts anything; results exist only afterwards.
        lord.initialize();
        lines.clear();
        for (Object result : lord.loadedAddOns)
            lines.add("result " + result);
        Collections.sort(lines);
        for (String line : lines)
            System.out.println(line);
        // the server's add-on look-ups (the add-on API's factory asks these)
        for (String name : new String[]{"exploded", "licensed"}) {
            Extension started = ExtensionManager.getStartedExtension(Extension.Type.addon, name);
            System.out.println("lookup " + name + "=" + (started == null ? null : started.getDisplayName()));
        }
        lord.stopAllExtensions();
        // the extension provider log reaches its file when the Timed Event Thread closes it, 2 s after
        // the last line; the thread is stopped once nothing is due soon
        SortedMap queue = TimedEvent.getPriorityQueue();
        synchronized (queue) {
            // the log files' daily expiry, scheduled once CJProduct is initialised, stays queued
            while (!queue.isEmpty() && ((java.util.Date) queue.firstKey()).getTime() < System.currentTimeMillis() + 60000)
                queue.wait(100);
        }
        // Stops the Timed Event Thread so it does not keep running after main returns.
        TimedEvent.stopExecutionThread();
    }
}
