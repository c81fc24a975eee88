package com.callazo.green.core.upgrade.tasks;

/**
 * Marker class used to reach the private tree walker's constructor.
 */
class AddExtendedAttributesClosure {}
