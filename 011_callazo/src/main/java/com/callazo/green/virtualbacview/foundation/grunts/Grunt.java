package com.callazo.green.virtualbacview.foundation.grunts;

/**
 * Interface which repersents something that is a grunt.
 * Grunts are constructed all at once in the GruntDirector and handed out to the objects which
 * need their services.  Grunt is basically as singleton service agent.
 */
public interface Grunt {
}
