/*
 * Keeps one eagerly built, process-wide provider whose factory list is loaded once; each
 * provideViewRenderer call has the first factory create a new renderer.
 */
package com.callazo.salamander.api.view;

import java.util.ArrayList;
import java.util.List;

public class ViewRendererProvider {

    private static final ViewRendererProvider instance =
            new ViewRendererProvider(new ViewRendererFactoryLoader());

    public static ViewRendererProvider instance() {
        return instance;
    }

    private List<ViewRendererFactory> factories = new ArrayList<ViewRendererFactory>();

    /**
     * Package-private so another loader can be supplied; its list replaces the empty default.
     */
    ViewRendererProvider(final ViewRendererFactoryLoader factoryLoader) {
        factories = factoryLoader.load();
    }

    public ViewRendererAPI provideViewRenderer() {
        return findFactory().createViewRenderer();
    }

    private ViewRendererFactory findFactory() {
        if (factories.isEmpty()) {
            throw new RuntimeException("Unable to find ViewRendererFactory implementation.");
        }
        // When several factories are registered, only the first in ServiceLoader discovery order
        // is used.
        return factories.get(0);
    }
}
