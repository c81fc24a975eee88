/*
 * Holds one provider per started extension that names a class under the given XML element. Each
 * provider is wrapped in a context-class-loader proxy for providerType plus any extra interfaces.
 * ExtensionManager drives the list through extensionStarted and extensionStopping, which update an
 * identity map keyed by factory and the array that iteration reads, then notify listeners. Adding
 * or removing a provider builds a new array, so an iterator already obtained keeps walking the
 * array it began with.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.ListenerList;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Container of providers, managed based on extension start and shutdown events.
 *
 */
public class ExtensionProviderList<T> implements Iterable<T> {
    /**
     * Shared empty sentinel; addProvider checks for it by identity and then builds a one-element
     * array directly.
     */
    private static final Object[] ZERO_SIZE_ARRAY = new Object[0];
    private static final ContextClassLoaderProxyFactory contextClassLoaderProxyFactory = new ContextClassLoaderProxyFactory();

    private final String xmlElementName;
    private final Class<T> providerType;

    /**
     * Factories are matched by reference, not equals, so only the same factory object counts as a
     * duplicate start or a matching stop.
     */
    private final Map<ExtensionProviderClassFactory, T> providersByExtensionMap = new IdentityHashMap<ExtensionProviderClassFactory, T>();
    private final ListenerList<Listener<T>> listeners = new ListenerList<Listener<T>>();

    /**
     * Interfaces that each new proxy also declares when its instance implements them.
     */
    private Class[] extraTypes = new Class[0];
    private T[] providers = (T[]) ZERO_SIZE_ARRAY;

    /**
     * Constructs the list container for providers of type {@code providerType} from extensions defining {@code xmlElementName}
     * @param xmlElementName XML element name that defines the provider class
     * @param providerType Class type of the provider interface
     */
    public ExtensionProviderList(String xmlElementName, Class<T> providerType) {
        if (!providerType.isInterface())
            throw new IllegalArgumentException("The providerType must be an interface");
        this.xmlElementName = xmlElementName;
        this.providerType = providerType;
    }

    /**
     * @return true if there are no providers
     */
    public boolean isEmpty() {
        return providers.length == 0;
    }

    /**
     * Check if the proxied objects will also implement this type
     * @param type interface type to check for
     * @return true if it will be proxied by this type
     */
    public boolean hasExtraType(Class type){
        return Arrays.asList(extraTypes).contains(type);
    }

    /**
     * Add an interface type to the proxy objects
     * @param type the interface type to be added
     */
    public void addExtraType(Class type){
        if (!type.isInterface())
            throw new IllegalArgumentException("The type must be an interface");

        if (!hasExtraType(type)){
            // Appends the type, then re-proxies each existing provider. A provider whose instance
            // lacks the type comes back unchanged; the others get a new proxy declaring
            // providerType and every extra type the instance implements.
            extraTypes = Arrays.copyOf(extraTypes, extraTypes.length + 1);
            extraTypes[extraTypes.length - 1] = type;

            // Need to add the extraType to all of the proxies currently in the list.
            // New providers get proxies declaring all extra types when they are created.
            for (int i=0; i<providers.length; i++){
                providers[i] = contextClassLoaderProxyFactory.addExtraType(providers[i], type, providerType, extraTypes);
            }
        }
    }

    public Iterator<T> iterator() {
        return Arrays.asList(providers).iterator();
    }

    /**
     * Searches linearly using Extension.equals and returns null when no extension in this list
     * matches.
     */
    public T getProvider(Extension extension) {
        for (Map.Entry<ExtensionProviderClassFactory, T> entry : providersByExtensionMap.entrySet()) {
            if (entry.getKey().getExtension().equals(extension))
                return entry.getValue();
        }
        return null;
    }

    public Extension getProviderExtension(Object providerInstance) {
        return ExtensionManager.getProviderExtension(providerInstance);
    }

    public void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    private void fireListenersProviderAdded(T provider) {
        for (Listener<T> listener : listeners) {
            listener.providerAdded(provider);
        }
    }

    private void fireListenersProviderRemoved(T provider) {
        for (Listener<T> listener : listeners) {
            listener.providerRemoved(provider);
        }
    }

    synchronized void extensionStarted(ExtensionProviderClassFactory extensionClassFactory) {
        // A factory already in the map is ignored, so a repeated start never adds a second
        // provider.
        if (providersByExtensionMap.containsKey(extensionClassFactory))
            return;

        try {
            Class<T> providerClass = extensionClassFactory.getProviderClass(xmlElementName);
            // Null means the extension has no such element, and nothing is added.
            if (providerClass != null) {
                // A class that does not implement providerType is not logged; the
                // ClassCastException propagates to the caller.
                if (!providerType.isAssignableFrom(providerClass))
                    throw new ClassCastException(providerClass + " is not an instance of " + providerType);

                try {
                    // The instance is created with its own loader set as the context loader. The
                    // map, the array and then the listeners are updated in that order, so a
                    // listener already finds the provider when it iterates.
                    T provider = contextClassLoaderProxyFactory.createProxy(providerType,
                            providerClass,
                            extraTypes);
                    providersByExtensionMap.put(extensionClassFactory, provider);
                    addProvider(provider);
                    fireListenersProviderAdded(provider);
                } catch (InstantiationException e) {
                    ExtensionProviderLogger.getForExtension(extensionClassFactory.getExtension()).println(e);
                } catch (IllegalAccessException e) {
                    ExtensionProviderLogger.getForExtension(extensionClassFactory.getExtension()).println(e);
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing class is reported on standard error and in the extension's log, and the
            // start ends without a provider.
            e.printStackTrace();
            ExtensionProviderLogger.getForExtension(extensionClassFactory.getExtension()).println(e);
        }
    }

    synchronized void extensionStopping(ExtensionProviderClassFactory extensionClassFactory) {
        // Listeners hear of a removal only after the provider is out of the array.
        T provider = providersByExtensionMap.remove(extensionClassFactory);
        if (provider != null) {
            removeProvider(provider);
            fireListenersProviderRemoved(provider);
        }
    }
 
    private void addProvider(T provider) {
        if (providers == ZERO_SIZE_ARRAY) {
            providers = (T[]) new Object[]{provider};
        } else {
            int i = providers.length;
            T[] tmp = (T[]) new Object[i + 1];
            System.arraycopy(providers, 0, tmp, 0, i);
            tmp[i] = provider;
            providers = tmp;
        }
    }

    /**
     * Removes a match by identity, searching from the end. With [A, B, C] and B at i = 1, tmp
     * receives A, then C is copied into tmp[1]. A provider that is not present leaves the array
     * unchanged.
     */
    private void removeProvider(T listener) {
        if (providers.length == 1) {
            if (providers[0] == listener)
                providers = (T[]) ZERO_SIZE_ARRAY;
            return;
        }

        for (int i = providers.length - 1; i >= 0; i--) {
            if (providers[i] == listener) {
                T[] tmp = (T[]) new Object[providers.length - 1];
                System.arraycopy(providers, 0, tmp, 0, i);
                if (i < tmp.length)
                    System.arraycopy(providers, i + 1, tmp, i, tmp.length - i);
                providers = tmp;
                break;
            }
        }
    }

    public interface Listener<T> {
        void providerAdded(T provider);

        void providerRemoved(T provider);
    }

}
