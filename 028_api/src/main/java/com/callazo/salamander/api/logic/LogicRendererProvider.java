/*
 * Holds the factory list that the loader finds once, when the class is initialized, and hands out
 * renderers by type. Each provide method looks up the first factory whose supports() accepts its
 * LogicRendererType and asks it for a new renderer. If no factory matches, a RuntimeException is
 * thrown at call time rather than at startup.
 */
package com.callazo.salamander.api.logic;

import java.util.ArrayList;
import java.util.List;

public class LogicRendererProvider {
    /**
     * Eager singleton, so the ServiceLoader scan runs once, when the class is first initialized,
     * and is never repeated.
     */
    private static final LogicRendererProvider instance = new LogicRendererProvider(new LogicRendererFactoryLoader());

    public static LogicRendererProvider instance() {
        return instance;
    }
    private List<LogicRendererFactory> factories = new ArrayList<LogicRendererFactory>();

    /**
     * Package-private, so only code in this package can pass in a different loader.
     */
    LogicRendererProvider(LogicRendererFactoryLoader loader) {
        factories = loader.load();
    }

    public LogicRendererAPI provideEquipmentBuilderWebLogicRenderer() {
        return findFactoryFor(LogicRendererType.equipmentBuilderWeb).createLogicRenderer();
    }

    public LogicRendererAPI provideEquipmentBuilderStandaloneLogicRenderer() {
        return findFactoryFor(LogicRendererType.equipmentBuilderStandalone).createLogicRenderer();
    }

    public LogicRendererAPI provideDiscoveryLogicRenderer() {
        return findFactoryFor(LogicRendererType.discovery).createLogicRenderer();
    }

    public LogicRendererAPI provideOpenToolsLogicRenderer() {
        return findFactoryFor(LogicRendererType.openTools).createLogicRenderer();
    }

    public LogicRendererAPI provideFactoryToolLogicRenderer() {
        return findFactoryFor(LogicRendererType.factoryTool).createLogicRenderer();
    }

    /**
     * Order matters here: when two factories support the same type, the one listed first wins.
     */
    private LogicRendererFactory findFactoryFor(LogicRendererType type) {
        for (LogicRendererFactory factory : factories) {
            if (factory.supports(type)) {
                return factory;
            }
        }
        throw new RuntimeException("Unable to find a LogicRendererFactory implementation for type: " + type);
    }
}
