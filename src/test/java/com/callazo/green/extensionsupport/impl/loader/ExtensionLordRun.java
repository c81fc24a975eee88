package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.common.TimedEvent;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.function.Supplier;

/**
 * Runs the extension lord over the product folder (the working folder) as the server would, and
 * prints each add-on's state and what the started providers give; refusals go to the extension
 * provider log. Started by ExtensionLoadingTest
 * in its own JVM, so each run has its own product folder.
 */
public class ExtensionLordRun {
    public static void main(String[] args) throws InterruptedException {
        BasicExtensionLord<Supplier, String> lord = new BasicExtensionLord<Supplier, String>("server", Supplier.class, "demo-provider",
                new ExtensionLoaderFactory<Supplier, String>() {
                    public AbstractExtensionLoader<Supplier, String> create() {
                        return new AbstractExtensionLoader<Supplier, String>() {
                            protected List<String> extractProvidedObjects(Supplier provider, ExtensionProviderList<Supplier> list) {
                                return Collections.singletonList(list.getProviderExtension(provider).getName() + "=" + provider.get());
                            }
                        };
                    }
                },
                new FileExtensionEnabler(new File(args[0])));
        List<String> lines = new ArrayList<String>();
        for (ExtensionStatus status : lord.findEnabledAndDisabledExtensions())
            lines.add("status " + status + " enabled=" + status.isEnabled());
        Collections.sort(lines);
        for (String line : lines)
            System.out.println(line);
        lord.initialize();
        lines.clear();
        for (Object result : lord.loadedAddOns)
            lines.add("result " + result);
        Collections.sort(lines);
        for (String line : lines)
            System.out.println(line);
        lord.stopAllExtensions();
        // the extension provider log reaches its file when the Timed Event Thread closes it, 2 s after
        // the last line; that thread is no daemon, so it is stopped once the queue is empty
        SortedMap queue = TimedEvent.getPriorityQueue();
        synchronized (queue) {
            while (!queue.isEmpty())
                queue.wait(100);
        }
        TimedEvent.stopExecutionThread();
    }
}
