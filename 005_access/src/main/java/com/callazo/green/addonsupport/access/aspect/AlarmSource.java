package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect allows interaction with an Alarm Source.
 *
 * <p>An Alarm Source is a microblock that can generate alarm events under some set of conditions. An Alarm Source
 * may or may not actually have the alarm function enabled in it. This aspect allows checking
 * the enabled state.
 */
public interface AlarmSource extends Aspect
{
    /**
     * <p>Returns true if this AlarmSource is capable of generating an alarm; that is, has the function enabled in it.
     *
     * @return true if alarm generating capable, otherwise false.
     */
    boolean isPotential();

    /**
     * <p>Returns the category for this microblock. The returned String is the reference name (which is static,
     * unlike the display name).
     *
     * @return the reference name for this microblock's assigned category.
     */
    @NotNull
    String getCategoryReferenceName();
}
