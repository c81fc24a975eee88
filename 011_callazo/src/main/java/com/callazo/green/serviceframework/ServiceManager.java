package com.callazo.green.serviceframework;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;


/**
 * Service manager is a registry for different active services
 * ServiceManager registers the services by name so they can be retrieved easily
 * via the lookup function. This enables service replacement to be easily done.
 * <p/>
 */
public class ServiceManager {
    private final static CJTrace trace = new CJTrace(ServiceManager.class);
    /**
     * One lock guards all the maps except shutdownStatistics; its condition wakes lookups waiting
     * for a service to be registered.
     */
    private static ReentrantLock registryLock = new ReentrantLock();
    private static Condition serviceFoundCondition = registryLock.newCondition();
    private static Map<String, Service> serviceRegistry = new HashMap<String, Service>();
    private static Map<String, ServiceFactory> serviceFactoryRegistry = new HashMap<String, ServiceFactory>();
    /**
     * This map is written in stop() outside the lock and read without it.
     */
    private static Map<String, Statistics> shutdownStatistics = Collections.synchronizedMap(new HashMap<String, Statistics>());

    /**
     * Lookup the service given name in the service registry.
     * Wait until the service is found.
     *
     * @param name name of the service to be retrieved.
     * @return the service.
     */
    public static Service lookupWait(String name) throws InterruptedException {
        Service retVal = null;

        try {
            registryLock.lock();
            // The loop re-checks after every wake-up, because signalAll fires for any service
            // added, not only the one named.
            while ((retVal = lookup(name)) == null) {
                serviceFoundCondition.await();
            }
        } catch (InterruptedException e) {
            throw (e);
        } finally {
            registryLock.unlock();
        }

        return retVal;
    }

    /**
     * Return the request processor for a given service. Timeout if service is not found.
     *
     * @param serviceName name of the service
     * @return the request processor
     * @throws InterruptedException If thread is interrupted before returning a valid processor
     *                              or exceeding the time specified.
     */
    public static RequestProcessor lookupProcessor(String serviceName, long milliSecsToWait) throws InterruptedException {
        Service serviceInstance = lookup(serviceName, milliSecsToWait);
        if (serviceInstance != null) {
            return serviceInstance.getRequestProcessor();
        } else {
            return null;
        }
    }

    /**
     * Null if not found.
     *
     * @param serviceName name of service to be looked up.
     * @return the request processor
     */
    public static RequestProcessor lookupProcessor(String serviceName) {
        Service serviceInstance = lookup(serviceName);
        if (serviceInstance != null) {
            return serviceInstance.getRequestProcessor();
        } else {
            return null;
        }
    }

    /**
     * Lookup the service given name in the service registry.
     * This method waits until the time has expired if the service is not yet found
     *
     * @param name name of the service to be retrieved.
     * @return the service, null if not found.
     * @throws InterruptedException Thread ws interrupted before finding the service.
     */
    public static Service lookup(String name, long milliSecsToWait) throws InterruptedException {
        Service retVal = null;

        try {
            registryLock.lock();
            long nanosLeft = TimeUnit.MILLISECONDS.toNanos(milliSecsToWait);
            // awaitNanos returns the time still left, so spurious or unrelated wake-ups do not
            // extend the total wait past milliSecsToWait.
            while ((retVal = lookup(name)) == null && nanosLeft > 0) {
                nanosLeft = serviceFoundCondition.awaitNanos(nanosLeft);
            }
        } catch (InterruptedException e) {
            throw (e);
        } finally {
            registryLock.unlock();
        }

        return retVal;
    }

    /**
     * Lookup the service given name in the service registry.
     * Always return whatever set, could be null if not found.
     *
     * @param name name of the service.
     * @return the service entry. Could be null if not found.
     */
    public static Service lookup(String name) {
        try {
            registryLock.lock();
            return (serviceRegistry.get(name));
        } finally {
            registryLock.unlock();
        }
    }


    /**
     * Check if the service is running. A service is running given a specific name if it exists
     * and the state is RUNNING
     *
     * @param name name of the service to check on
     * @return true if exists and is run. False if not found or not running.
     */
    public static boolean isServiceRunning(String name) {
        Service service = ServiceManager.lookup(name);
        return service != null && service.getState().get() == ServiceState.RUNNING;
    }

    /**
     * Add the service with the specific service name to the service registry
     * and wake up any threads waiting for a service lookup.
     *
     * @param serviceName   serviceName
     * @param serviceRunner the service
     */
    protected static void addService(String serviceName, Service serviceRunner) {
        try {
            registryLock.lock();
            // A service with the same name replaces the earlier entry without being shut down.
            serviceRegistry.put(serviceName, serviceRunner);
            serviceFoundCondition.signalAll();
        } finally {
            registryLock.unlock();
        }
    }


    /**
     * Add the service with passed in processor & queue without configuration dependency.
     * If the factory is not startable, null will be returned.
     *
     * @param componentFactory factory holding all the components
     * @return The service generated
     */
    public static Service addService(@NotNull ServiceFactory componentFactory) {
        Service newService = null;
        if (componentFactory.isStartable()) {
            try {
                // The lock is held during construction and startup so that waiters see the service
                // only once it is fully initialized; the lock is reentrant, which lets addService
                // take it again.
                registryLock.lock();
                newService = new ServiceImpl(componentFactory);
                addService(newService.getName(), newService);
                serviceFactoryRegistry.put(newService.getName(), componentFactory);
                newService.getRequestProcessor().initialize();
                newService.startup();
            } finally {
                registryLock.unlock();
            }
        }
        return newService;
    }

    /**
     * Starts the service requested
     *
     * @param componentFactory factory holding all the components
     * @return Service object
     */
    public static Service start(ServiceFactory componentFactory) {
        return addService(componentFactory);
    }

    /**
     * Stops the service given the name. Performs a shutdown on the service
     * and also takes it out of the registry
     *
     * @param serviceName name of service to stop
     */
    public static void stop(String serviceName) {

        // Shut down the service if it is running and remove it from the service registry
        Service service = null;
        try {
            registryLock.lock();
            // The service is removed under the lock, but shutdown runs outside it so a slow stop
            // of up to 30 seconds does not block lookups.
            service = serviceRegistry.remove(serviceName);
            if (service != null) {
                serviceFactoryRegistry.remove(serviceName);
            }
        } finally {
            registryLock.unlock();
        }
        if (service != null) {
            // Statistics are taken before shutdown, while the queue and state still reflect a
            // running service.
            Statistics stat = service.getStatistics();
            shutdownStatistics.put(serviceName, stat);
            // Shutdown the service
            service.shutdown();
        }
    }

    /**
     * Stop the ServiceRunner and its associated service instance and start another one
     * using the same factory.
     *
     * @param serviceName name of service to stop & start
     */
    public static void restart(String serviceName) {
        // TODO how to recreate and use the same service?
        throw new UnsupportedOperationException();
    }

    /**
     * @return A sorted list of all the service and the associated Service object
     */
    public List<Service> getSortedServices() {

        List<Service> serviceList;
        try {
            registryLock.lock();

            serviceList = new ArrayList<Service>(serviceRegistry.values());
        } finally {
            registryLock.unlock();
        }
        // Sorting happens on a copy made outside the lock, so the registry is not held while names
        // are compared.
        Collections.sort(serviceList, new Comparator<Service>() {
            public int compare(Service s1, Service s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });
        return serviceList;
    }

    public static Statistics getShutdownStatisticsForService(String serviceName) {
        return shutdownStatistics.get(serviceName);
    }

    public static void notifyFault(String serviceName, Throwable e) {
        // TODO Tag faults in their respective components
    }
}
