package com.callazo.green.extensionsupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * This dynamic proxies for extension points. The proxy sets the thread context classloader during execution of the
 * method. The goal is to ensure the context classloader is set properly when calling into an extension while in the
 * middle of another extension or in the core (non-extension) code.
 */
public class ContextClassLoaderProxyFactory {

    /**
     * Creates a proxy that implements the interfaces.
     *
     *  Only those other interfaces that the instance class implements are declared by the proxy.
     *
     * @param interfaceToProxy the interface on which this provider is based
     * @param instanceClass the implementation class that we want to create and wrap
     * @param otherInterfaces any other interfaces that the implementation class implements
     * @param <T> the class of the interface
     * @return the proxied object
     * @throws IllegalAccessException thrown if thrown from instantiation
     * @throws InstantiationException thrown if there was a problem instantiating the instance class
     */
    public <T> T createProxy(Class<T> interfaceToProxy, Class<T> instanceClass, Class... otherInterfaces)
            throws IllegalAccessException, InstantiationException {
        // The instance is built with its own class loader as context loader, so a constructor that
        // looks up resources through the thread context finds the extension's, not the caller's.
        T instance;
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader instanceClassLoader = instanceClass.getClassLoader();
            Thread.currentThread().setContextClassLoader(instanceClassLoader);
            instance = instanceClass.newInstance();
        } finally {
            // Restored in finally so a failing constructor never leaves the caller's thread with
            // the extension's loader.
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
        return createProxy(interfaceToProxy, instance, otherInterfaces);
    }

    /**
     * The proxy is defined in the instance's loader so every interface it declares must be visible
     * from that loader.
     */
    private <T> T createProxy(Class<T> interfaceToProxy, T instance, Class... otherInterfaces) {
        ClassLoader classLoader = instance.getClass().getClassLoader();
        return (T) Proxy.newProxyInstance(classLoader, getSupportedTypes(instance, interfaceToProxy, otherInterfaces),
                new ContextClassLoaderInvocationHandler(classLoader, instance));
    }

    /**
     * The main interface always comes first; extra interfaces the instance does not implement are
     * dropped, so a method call through them could never reach a missing method.
     */
    private static Class[] getSupportedTypes(Object instance, Class iface, Class...extraIfaces) {
        List<Class> classes = new ArrayList<Class>();
        classes.add(iface);
        for (Class extraIface : extraIfaces) {
            // Example: with extras {A, B} and an instance implementing only B, the result is
            // {iface, B}.
            if (extraIface.isAssignableFrom(instance.getClass())) {
                classes.add(extraIface);
            }
        }
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * Add an additional (interface) type that this proxy will support.
     * @param provider the proxied provider
     * @param newType the class of the new type expected to be found
     * @param interfaceToProxy the interface that must be proxied
     * @param extraTypes the other types to be declared by the new proxy
     * @return the same provider or a new provider proxy
     */
    public <T> T addExtraType(T provider, Class newType, Class<T> interfaceToProxy, Class[] extraTypes) {
        // Only proxies from this factory carry the wrapped instance needed to rebuild a proxy with
        // more types.
        if (!Proxy.isProxyClass(provider.getClass())) {
            throw new IllegalArgumentException("Cannot add a type to a non-Proxy object");
        }
        InvocationHandler invocationHandler = Proxy.getInvocationHandler(provider);
        if (!(invocationHandler instanceof ContextClassLoaderInvocationHandler)) {
            throw new IllegalArgumentException("Cannot handle proxies created by a different factory");
        }
        ContextClassLoaderInvocationHandler handler = (ContextClassLoaderInvocationHandler) invocationHandler;
        Object instance = handler.instance;
        // If the instance does not implement the new type, the existing proxy is kept unchanged
        // rather than rebuilt.
        if (!newType.isAssignableFrom(instance.getClass())) {
            return provider;
        }
        // A new proxy and handler are built around the same instance; the old proxy stays usable
        // but lacks the new type.
        return createProxy(interfaceToProxy, (T) instance, extraTypes);
    }

    /**
     * Wraps every call so the extension's loader is the thread context loader for the call's
     * duration, then restores the caller's.
     */
    public static class ContextClassLoaderInvocationHandler implements InvocationHandler {
        private final ClassLoader classLoader;
        private final Object instance;

        public ContextClassLoaderInvocationHandler(ClassLoader classLoader, Object instance) {
            this.classLoader = classLoader;
            this.instance = instance;
        }

        public ClassLoader getClassLoader() {
            return classLoader;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Saved before switching so nested calls into other extensions unwind to the correct
            // loader.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(classLoader);
                // args is null for no-argument methods, which Method.invoke accepts.
                return method.invoke(instance, args);

            } catch (InvocationTargetException e) {
                // Rethrow the exception thrown by the provider itself
                throw e.getCause();
            } finally {
                // Restored even when the provider throws, so the caller's context never leaks the
                // extension's loader.
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
        }
    }
}
