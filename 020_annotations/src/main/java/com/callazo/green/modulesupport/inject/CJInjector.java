package com.callazo.green.modulesupport.inject;

import java.lang.reflect.Constructor;

/**
 * Creates the implementation of an API interface by name. A name is a class in the caller's own
 * package (so it may implement a package-private interface there); the first name that loads wins.
 */
public class CJInjector {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private CJInjector() {
    }

    public static Object create(String... names) {
        // The class that called create, not CJInjector; its package and class loader decide where
        // the names are looked up.
        Class<?> caller = WALKER.getCallerClass();
        String pkg = caller.getPackage().getName();
        ClassLoader loader = caller.getClassLoader();
        for (String name : names) {
            Class<?> implClass;
            try {
                // Only ClassNotFoundException moves on to the next name; a class that is found but
                // fails to initialize throws out of create.
                implClass = Class.forName(pkg + "." + name, true, loader);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Constructor<?> ctor = implClass.getDeclaredConstructor();
                // Lets a non-public no-argument constructor be used.
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + implClass.getName(), e);
            }
        }
        // Also reached when no names are given.
        throw new IllegalStateException("No implementation in " + pkg + " named " + String.join(", ", names));
    }
}
