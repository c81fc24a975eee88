/*
 * Backs the constant categories declared in AlarmCategories: the reference name is kept locally,
 * while display names and icon path come from a category bean fetched from the application context
 * on first use and then cached. Equality, hashing and ordering use only the reference name, so a
 * constant matches any AlarmCategory with the same reference name.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

class ConstantAlarmCategoryImpl implements AlarmCategory {
    private final String referenceName;
    /**
     * Stays empty until ensureDelegate first stores a bean; the atomic holder lets concurrent
     * first calls settle on a single delegate.
     */
    private AtomicReference<AlarmCategory> delegateRef = new AtomicReference<>( );

    public ConstantAlarmCategoryImpl(String referenceName) {
        this.referenceName = referenceName;
    }

    // Lazily obtains the backing category bean; the first one stored wins.
    private AlarmCategory ensureDelegate() {
        AlarmCategory delegate = delegateRef.get();
        if (delegate != null) {
            return delegate;
        }

        // Racing threads may each fetch a bean, but re-reading after compareAndSet makes every
        // caller use the one that was stored.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(AlarmCategory.class, "alarmCategory",
                                                                          referenceName));
        return delegateRef.get();
    }

    @Override
    @NotNull
    public String getCategoryName() {
        return ensureDelegate().getCategoryName();
    }

    @Override
    @NotNull
    public String getCategoryName(@NotNull Locale locale) {
        return ensureDelegate().getCategoryName(locale);
    }

    @Override
    @NotNull
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    @NotNull
    public String getIconImagePath() {
        return ensureDelegate().getIconImagePath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any AlarmCategory implementation, not only this class, because the comparison
        // goes through getReferenceName.
        if (!(o instanceof AlarmCategory)) return false;

        AlarmCategory that = (AlarmCategory) o;

        return referenceName.equals(that.getReferenceName());
    }

    @Override
    public int hashCode() {
        return referenceName.hashCode();
    }

    @Override
    public int compareTo(AlarmCategory o) {
        return referenceName.compareTo(o.getReferenceName());
    }

    @Override
    public String toString() {
        // Reads delegateRef directly so printing never triggers the bean lookup; the delegate
        // shows as null before first use.
        return "ConstantAlarmCategoryImpl{" +
                "refName=" + referenceName +
                ", delegate=" + delegateRef.get() +
                '}';
    }
}
