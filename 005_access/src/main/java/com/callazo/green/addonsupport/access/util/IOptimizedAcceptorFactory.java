package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Builds AspectAcceptor instances for one aspect class, limited to the listed child persistent
 * names.
 */
interface IOptimizedAcceptorFactory {

	/**
	 * Creates an acceptor for the specified aspect class that accepts child
	 * locations by the supplied names.
	 *
	 * @param aspectClass the aspect class for the returned aspect acceptor
	 * @param childNames an array of persistentNames to include in the acceptor
	 * @param <T> aspect class
	 */
	@NotNull
	<T extends Aspect> AspectAcceptor<T> create(@NotNull Class<T> aspectClass, @NotNull String[] childNames);

	/**
	 * Creates an acceptor for the specified aspect class that accepts child
	 * locations by the supplied names, combined with the supplied acceptors.
	 *
	 * @param aspectClass the aspect class for the returned aspect acceptor
	 * @param childNames an array of persistentNames to include in the acceptor
	 * @param acceptors further acceptors for the child objects
	 */
	@NotNull
	<T extends Aspect> AspectAcceptor<T> create(@NotNull Class<T> aspectClass, @NotNull String[] childNames, @NotNull AspectAcceptor<T>... acceptors);
}
