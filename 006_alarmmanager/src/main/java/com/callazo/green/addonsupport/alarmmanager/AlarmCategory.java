package com.callazo.green.addonsupport.alarmmanager;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Indicates what type of alarm is generated.</p>
 * Default provided categories are (see also {@link AlarmCategories}):
 * <li><code>system_info</code></li>
 * <li><code>system_error</code></li>
 * <li><code>system_critical_error</code></li>
 * <li><code>unknown</code></li>
 * <li><code>module_alarm</code></li>
 */
public interface AlarmCategory extends Comparable<AlarmCategory> {

    /**
     * Obtains the category name for the category; using the locale of the user context
     * @return <code>String</code> containing the alarm category name
     */
    @NotNull
    String getCategoryName();

    /**
     * Obtains the category name for the category in the specified locale
     * @param locale of message
     * @return <code>String</code> containing the alarm category name formatted in the specified locale
     */
    @NotNull
    String getCategoryName(@NotNull Locale locale);

    /**
     * The reference name of the category.
     * @return <code>String</code> containing the reference name
     */
    @NotNull
    String getReferenceName();

    /**
     * The image path to the category's icon image.
     * @return <code>String</code> containing the image path of the icon image.
     */
    @NotNull
    String getIconImagePath();

}
