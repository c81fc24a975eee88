package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Acceptors that take aspects of one class whose locations have one of the given reference names.
 */
class IOptimizedAcceptorFactoryImpl implements IOptimizedAcceptorFactory {

    @NotNull
    public <T extends Aspect> AspectAcceptor<T> create(@NotNull Class<T> aspectClass, @NotNull String[] childNames) {
        // With no further acceptors, only the class and name tests decide.
        return new NamedAspectAcceptor<T>(aspectClass, childNames);
    }

    @NotNull
    public <T extends Aspect> AspectAcceptor<T> create(@NotNull Class<T> aspectClass, @NotNull String[] childNames, @NotNull AspectAcceptor<T>... acceptors) {
        return new NamedAspectAcceptor<T>(aspectClass, childNames, acceptors);
    }

    /**
     * Knows the names it accepts, so a tree walk can look those children up by name instead of
     * offering every child.
     */
    static class NamedAspectAcceptor<T extends Aspect> implements AspectAcceptor<T> {
        private final Class<T> aspectClass;
        private final Set<String> childNames;
        private final AspectAcceptor<T>[] acceptors;

        @SafeVarargs
        NamedAspectAcceptor(Class<T> aspectClass, String[] childNames, AspectAcceptor<T>... acceptors) {
            this.aspectClass = aspectClass;
            // The names are copied into an unmodifiable set. Duplicate names collapse, and later
            // changes to the caller's array do not reach it.
            this.childNames = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(childNames)));
            this.acceptors = acceptors;
        }

        public Class<T> getAspectClass() {
            return aspectClass;
        }

        public Set<String> getChildNames() {
            return childNames;
        }

        public boolean accept(T item) {
            // The class and name tests run before any further acceptor. The first rejection ends
            // the test.
            if (!aspectClass.isInstance(item)) return false;
            if (!childNames.contains(item.getLocation().getReferenceName())) return false;
            // Every further acceptor must accept. With none given, the loop passes.
            for (AspectAcceptor<T> acceptor : acceptors) {
                if (!acceptor.accept(item)) return false;
            }
            return true;
        }
    }
}
