/*
 * Keeps one Spring application context per package name. Packages named by service-loaded
 * descriptors get a context built from their config classes when the class initializes. Any other
 * package gets a context by scanning that package on first request. Every getBean overload finds
 * its context through getAppContext.
 */
package com.callazo.green.modulesupport.context;

import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ApplicationContextFactory {
    private static final ConcurrentHashMap<String, ApplicationContext> contexts = new ConcurrentHashMap<>();
    static {
        ServiceLoader<ModuleContextDescriptor> contextLoader = ServiceLoader.load(ModuleContextDescriptor.class);
        for (ModuleContextDescriptor contextDesc : contextLoader) {
            String pkgName = contextDesc.getPackage().getName();
            // The first descriptor for a package wins, and later duplicates are skipped before
            // their context is built.
            if(!contexts.containsKey(pkgName)) {
                Class<?>[] configClasses = contextDesc.getConfigClasses();
                AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext((Class[]) configClasses);
                if (!contexts.containsKey(pkgName)) {
                    contexts.put(pkgName, context);
                }
            }
        }
    }

    public static ApplicationContext getAppContext(Package pkg){
        String pkgName = pkg.getName();
        ApplicationContext appContext = contexts.get(pkgName);
        if(appContext == null){
            // No registered descriptor: scan the package itself for configuration
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(pkgName);
            // putIfAbsent settles a race between threads: if another context was stored first,
            // that one is returned and the new one stays unused.
            appContext = contexts.putIfAbsent(pkgName, context);
            if (appContext == null) {appContext = context;}
        }
        return appContext;
    }

    public static <T> T getBean(Package pkg, Class<T> requiredType) {
        return getAppContext(pkg).getBean(requiredType);
    }
    public static <T> T getBean(Class<T> requiredType) {
        return getAppContext(requiredType.getPackage()).getBean(requiredType);
    }

    /**
     * requiredType only types the cast, and the bean is looked up by name and args.
     */
    public static <T> T getBean(Package pkg, Class<T> requiredType, String name, Object... args){
        return (T) getAppContext(pkg).getBean(name, args);
    }
    /**
     * The package comes from requiredType, but the bean is chosen by name.
     */
    public static <T> T getBean(Class<T> requiredType, String name, Object... args){
        return (T) getAppContext(requiredType.getPackage()).getBean(name, args);
    }

}
