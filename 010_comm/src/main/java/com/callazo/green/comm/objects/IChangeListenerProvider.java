/*
 * Lets an object register and remove change listeners.
 */
package com.callazo.green.comm.objects;

public interface IChangeListenerProvider
{
	void registerListener(IObjectChangeListener listener);
	void unregisterListener(IObjectChangeListener listener);
}
