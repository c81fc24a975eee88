/*
 * Gathers every LogicRendererFactory registered with ServiceLoader into a list, in discovery
 * order, for LogicRendererProvider to search.
 */
package com.callazo.salamander.api.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/*
 * Loads the available LogicRendererFactory implementations through ServiceLoader.
 */
class LogicRendererFactoryLoader {

    public List<LogicRendererFactory> load() {
        List<LogicRendererFactory> result = new ArrayList<LogicRendererFactory>();
        // Iterating makes ServiceLoader instantiate each registered factory; if none is
        // registered, the result is an empty list.
        for (LogicRendererFactory factory : ServiceLoader.load(LogicRendererFactory.class)) {
            result.add(factory);
        }
        return result;
    }
}
