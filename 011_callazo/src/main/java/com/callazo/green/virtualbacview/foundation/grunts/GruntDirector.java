package com.callazo.green.virtualbacview.foundation.grunts;

import com.callazo.green.virtualbacview.foundation.Foundation;

import java.util.HashMap;

/**
 * Class which governs Grunts as specified in Grunt documentation.
 */
public class GruntDirector {

	public GruntDirector(Foundation foundation) {
		initGrunts(foundation);
	}

	/**
	 * Each grunt is keyed by its own class, so getGrunt callers can cast the result to that class.
	 */
	private HashMap<Class, Grunt> grunts = new HashMap<Class, Grunt>();

	private void initGrunts(Foundation foundation) {
		grunts.put(ExitGrunt.class, new ExitGrunt(foundation));
		grunts.put(RestartGrunt.class, new RestartGrunt(foundation));
	}

	public Grunt getGrunt(Class gruntClass) {
		//If this grunt is in the list, return the instance
		if (grunts.containsKey(gruntClass)) {
			return grunts.get(gruntClass);
		} else {
			// An unregistered class fails loudly instead of returning null.
			throw new RuntimeException("'" + gruntClass.getName() + "' missing from GruntDirector!");
		}
	}
}
