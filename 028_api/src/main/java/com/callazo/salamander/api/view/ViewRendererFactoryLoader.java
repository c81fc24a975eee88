/*
 * Discovers every registered ViewRendererFactory implementation through Java's ServiceLoader and
 * returns them in a fresh list on each call.
 */
package com.callazo.salamander.api.view;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class ViewRendererFactoryLoader {
    public List<ViewRendererFactory> load() {
        final List<ViewRendererFactory> factories = new ArrayList<ViewRendererFactory>();
        // Providers are instantiated lazily as this loop iterates.
        for (ViewRendererFactory factory : ServiceLoader.load(ViewRendererFactory.class)) {
            factories.add(factory);
        }
        return factories;
    }
}
