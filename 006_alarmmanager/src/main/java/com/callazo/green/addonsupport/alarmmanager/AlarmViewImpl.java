package com.callazo.green.addonsupport.alarmmanager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A window of size alarms over the alarms of a filter, in the order of its orientation. The
 * position is the index of the first alarm in view, read again from the event database each time
 * the view's alarms are asked for.
 */
class AlarmViewImpl implements AlarmView {
    private final AlarmManagerImpl manager;
    private final AlarmFilter filter;
    /**
     * Copy-on-write, so listeners may add or remove themselves while a change is being fired.
     */
    private final List<AlarmViewListener> listeners = new CopyOnWriteArrayList<AlarmViewListener>();
    private Orientation orientation = Orientation.NEWEST_TO_OLDEST;
    private int size = 20;
    /**
     * Zero-based index into the ordered alarms; moveTo keeps it between 0 and count minus size.
     */
    private int position;

    AlarmViewImpl(AlarmManagerImpl manager, AlarmFilter filter) {
        this.manager = manager;
        this.filter = filter;
    }

    private List<Alarm> ordered() {
        return manager.select(filter, -1, orientation == Orientation.OLDEST_TO_NEWEST);
    }

    private void moveTo(int index, List<Alarm> ordered) {
        // With 50 alarms and size 20, the position stays within 0 to 30. With fewer alarms than
        // size it is always 0. Integer.MAX_VALUE therefore lands on the last window.
        position = Math.max(0, Math.min(index, ordered.size() - size));
        fireViewChanged();
    }

    public void setOrientation(@NotNull Orientation orientation) {
        if (this.orientation == orientation)
            return;
        // the same alarms stay in view, seen from the other end
        int count = ordered().size();
        this.orientation = orientation;
        moveTo(count - position - size, ordered());
    }

    @NotNull
    public Orientation getOrientation() {
        return orientation;
    }

    public void setSize(int size) {
        if (size < 1)
            throw new IllegalArgumentException("A view shows at least one alarm: " + size);
        this.size = size;
        moveTo(position, ordered());
    }

    public int getSize() {
        return size;
    }

    @NotNull
    public List<Alarm> getAlarmsInView() {
        List<Alarm> ordered = ordered();
        // The alarms are read again here and may have shrunk since the position was set, so both
        // ends of the window are clamped.
        int from = Math.min(position, ordered.size());
        return new ArrayList<Alarm>(ordered.subList(from, Math.min(from + size, ordered.size())));
    }

    public void setPosition(@NotNull Date date) {
        List<Alarm> ordered = ordered();
        int index = 0;
        // Finds the first alarm not past the date in the current direction. If there is none, the
        // index equals the count and moveTo clamps it to the last window.
        while (index < ordered.size() && (orientation == Orientation.OLDEST_TO_NEWEST
                ? ordered.get(index).getGenerationTime().before(date)
                : ordered.get(index).getGenerationTime().after(date)))
            index++;
        moveTo(index, ordered);
    }

    public void setPosition(@NotNull Alarm alarmAtPosition) {
        List<Alarm> ordered = ordered();
        int index = ordered.indexOf(alarmAtPosition);
        if (index < 0)
            throw new IllegalArgumentException(alarmAtPosition + " is not in the view's alarms");
        moveTo(index, ordered);
    }

    public void setPositionToOldest() {
        moveTo(orientation == Orientation.OLDEST_TO_NEWEST ? 0 : Integer.MAX_VALUE, ordered());
    }

    public void setPositionToNewest() {
        moveTo(orientation == Orientation.NEWEST_TO_OLDEST ? 0 : Integer.MAX_VALUE, ordered());
    }

    public void adjustPositionNewer(int steps) {
        moveTo(orientation == Orientation.OLDEST_TO_NEWEST ? position + steps : position - steps, ordered());
    }

    public void adjustPositionOlder(int steps) {
        moveTo(orientation == Orientation.OLDEST_TO_NEWEST ? position - steps : position + steps, ordered());
    }

    public void addListener(@NotNull AlarmViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull AlarmViewListener listener) {
        listeners.remove(listener);
    }

    private void fireViewChanged() {
        // Skips reading the alarms when nobody listens. Otherwise every move fires, even when the
        // position is unchanged.
        if (listeners.isEmpty())
            return;
        List<Alarm> content = getAlarmsInView();
        for (AlarmViewListener listener : listeners)
            listener.viewChanged(content);
    }
}
