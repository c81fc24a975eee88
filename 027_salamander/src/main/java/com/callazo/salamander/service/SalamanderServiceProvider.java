/*
 * Eagerly builds one singleton that looks up a SalamanderService through ServiceLoader and caches
 * it, so provide() returns the same instance on each call.
 */
package com.callazo.salamander.service;

import com.callazo.salamander.api.service.SalamanderService;

import java.util.Iterator;
import java.util.ServiceLoader;

public class SalamanderServiceProvider {
	 private final static SalamanderServiceProvider instance = new SalamanderServiceProvider();
	 private final SalamanderService service;
	 public static final SalamanderServiceProvider instance() { return instance; }

	 private SalamanderServiceProvider() {
		 service = loadService();
	 }
	 
	 public SalamanderService provide() {
		 return service;
	 }
	 
	 private SalamanderService loadService() {
			ServiceLoader<SalamanderService> loadedServices = ServiceLoader.load(SalamanderService.class);
			Iterator<SalamanderService> services = loadedServices.iterator();
			// Takes only the first implementation found; if there is none, the throw happens
			// during class initialization, so the first call to instance() fails.
			if (services.hasNext()) {
				SalamanderService service = services.next();
				return service;
				
			} else {
				throw new RuntimeException("Unable to find SalamanderService implementation.");
			}
		}
}
