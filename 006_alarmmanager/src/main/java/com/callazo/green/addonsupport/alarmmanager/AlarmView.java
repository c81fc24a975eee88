package com.callazo.green.addonsupport.alarmmanager;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A view on alarms.
 * <p>A listener can be used to be notified on view updates.</p>
 * @see AlarmViewListener
 */
public interface AlarmView {

    /**
     * Direction in which the view lists its alarms.
     */
    enum Orientation {
        OLDEST_TO_NEWEST,
        NEWEST_TO_OLDEST
    }

    void setOrientation(@NotNull Orientation orientation);

    @NotNull Orientation getOrientation();

    /**
     * Number of alarms the view holds at a time.
     */
    void setSize(int size);

    int getSize();

    /**
     *
     * @return the alarms currently in view
     */
    @NotNull
    List<Alarm> getAlarmsInView();

    // position functions
    void setPosition(@NotNull Date date);

    /**
     * Positions the view at the given alarm.
     */
    void setPosition(@NotNull Alarm alarmAtPosition);

    void setPositionToOldest();

    void setPositionToNewest();

    /**
     *
     * @param steps number of steps to move newer
     */
    void adjustPositionNewer(int steps);

    /**
     * Moves the view the given number of steps toward older alarms.
     */
    void adjustPositionOlder(int steps);

    // listeners
    void addListener(@NotNull AlarmViewListener listener);

    void removeListener(@NotNull AlarmViewListener listener);

    /**
     * Informs when an updated list of alarms is available.
     *
     * @see AlarmListener
     */
    interface AlarmViewListener {
        /**
         * Receives the whole new content of the view, not only the alarms that changed.
         */
        void viewChanged(@NotNull List<Alarm> newViewContent);
    }
}
