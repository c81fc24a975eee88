package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Convenience class for getting standard {@link AspectAcceptor}s.
 */
public class Acceptors {
    /**
     * One shared instance serves every aspect type; it holds no state and ignores its argument, so
     * the unchecked cast in acceptAll is harmless.
     */
    private static final AspectAcceptor<?> ALL_ACCEPTOR = new AspectAcceptor<Aspect>() {
        @Override
        public boolean accept(Aspect item) {
            return true;
        }
    };
    
    /**
     * No instances; only the static factory methods are meant to be used.
     */
    private Acceptors() { }

    /**
     * Get an acceptor that accepts all aspects.
     * @param <T> anything that extends {@link Aspect}
     * @return acceptor that accepts all aspects of any type
     */
    @NotNull
    @SuppressWarnings({"unchecked"})
    public static <T extends Aspect> AspectAcceptor<T> acceptAll() {
        // Erasure makes this cast unchecked but sound, because accept never touches the item's
        // type.
        return (AspectAcceptor<T>)ALL_ACCEPTOR;
    }

    /**
     * An acceptor that accepts any {@link TrendSource} that is enabled.
     * @return an acceptor that accepts any {@link TrendSource} that is enabled
     */
    @NotNull
    public static AspectAcceptor<TrendSource> enabledTrendSource() {
        return new AspectAcceptor<TrendSource>() {
            public boolean accept(TrendSource item) {
                // The item is dereferenced directly, so a null item throws NullPointerException.
                return item.isEnabled();
            }
        };
    }

    /**
     * An acceptor that accepts aspects of the specified type and name.
     *
     * @param aspectClass aspect type to accept
     * @param refNames aspect names to accept
     * @param <T> implementation type
     * @return an acceptor that accepts aspects of the specified type and name.
     */
    @NotNull
    @SuppressWarnings({"unchecked"})
    public static <T extends Aspect> AspectAcceptor<T> aspectByName(@NotNull Class<T> aspectClass, @NotNull String... refNames) {
        // The acceptor comes from the application context bean "optimizedNamedAspectAcceptor",
        // looked up relative to the DirectAccess package, with the class and names as constructor
        // arguments. A new bean is requested on every call.
        return ApplicationContextFactory.getBean(DirectAccess.class.getPackage(),
                AspectAcceptor.class,
                "optimizedNamedAspectAcceptor",
                new Object[]{aspectClass, refNames}
        );
    }

    /**
     * An acceptor that accepts any {@link TrendSource} that is enabled and whose name matches one of the specified
     * aspect names.
     * @param refNames names of aspects to accept
     * @return an acceptor that accepts any {@link TrendSource} that is enabled
     */
    @NotNull
    public static AspectAcceptor<TrendSource> enabledTrendSourceByName(@NotNull String... refNames) {
        // Matches TrendSource aspects by name, then accepts only those that are enabled.
        final AspectAcceptor<TrendSource> byName = aspectByName(TrendSource.class, refNames);
        return new AspectAcceptor<TrendSource>() {
            public boolean accept(TrendSource item) {
                return byName.accept(item) && item.isEnabled();
            }
        };
    }

    /**
     * An acceptor that accepts any {@link AlarmSource} that has an indication value source (i.e. a PRS object).
     * @return an acceptor that accepts any {@link AlarmSource} that has an indication value source (i.e. a PRS object).
     */
    @NotNull
    public static AspectAcceptor<AlarmSource> potentialAlarmSource() {
        return new AspectAcceptor<AlarmSource>() {
            public boolean accept(AlarmSource item) {
                // A null item throws NullPointerException here as well.
                return item.isPotential();
            }
        };
    }
}
