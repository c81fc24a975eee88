package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the criteria of an alarm view; {@link #create()} freezes them into a filter that the
 * alarm manager turns into its query.
 */
class AlarmFilterFactoryImpl extends AlarmFilterFactory {
    private Location location;
    private final Set<AlarmCategory> included = new HashSet<AlarmCategory>();
    private final Set<AlarmCategory> excluded = new HashSet<AlarmCategory>();
    private Date fromDate;
    private Date toDate;
    private Alarm fromAlarm;
    private Alarm toAlarm;
    /**
     * Both limits stay inclusive until a from() or to() call sets them.
     */
    private Clusive fromClusivity = Clusive.Inclusive;
    private Clusive toClusivity = Clusive.Inclusive;
    private Date activeAt;
    private final EnumSet<AlarmTransitionState> fromStates = EnumSet.noneOf(AlarmTransitionState.class);
    private final EnumSet<AlarmTransitionState> toStates = EnumSet.noneOf(AlarmTransitionState.class);
    private boolean acknowledgePending;
    private boolean returnToNormalPending;
    private boolean closed;
    /**
     * Null until isCritical is called, then true or false.
     */
    private Boolean critical;

    /**
     * Replaces every criterion with the filter's and discards earlier calls, so a filter can be
     * edited and created again.
     */
    @NotNull
    public AlarmFilterFactory copy(@NotNull AlarmFilter filter) {
        location = filter.getLocation();
        included.clear();
        included.addAll(filter.getIncludedCategories());
        excluded.clear();
        excluded.addAll(filter.getExcludedCategories());
        fromDate = filter.getFromDate();
        toDate = filter.getToDate();
        fromAlarm = filter.getFromAlarm();
        toAlarm = filter.getToAlarm();
        fromClusivity = filter.getFromClusivity();
        toClusivity = filter.getToClusivity();
        activeAt = filter.getActiveAt();
        fromStates.clear();
        fromStates.addAll(filter.getFromTransitionStates());
        toStates.clear();
        toStates.addAll(filter.getToTransitionStates());
        acknowledgePending = filter.getAcknowledgePending();
        returnToNormalPending = filter.getReturnToNormalPending();
        closed = filter.getClosed();
        critical = filter.getIsCritical();
        return this;
    }

    @NotNull
    public AlarmFilterFactory from(@NotNull Date date, Clusive limitClusivity) {
        // The date is copied, so later changes to the caller's Date do not move the limit.
        fromDate = new Date(date.getTime());
        fromClusivity = limitClusivity;
        return this;
    }

    @NotNull
    public AlarmFilterFactory to(@NotNull Date date, Clusive limitClusivity) {
        toDate = new Date(date.getTime());
        toClusivity = limitClusivity;
        return this;
    }

    @NotNull
    public AlarmFilterFactory from(@NotNull Alarm alarm, Clusive limitClusivity) {
        // The alarm is held as given, not copied.
        fromAlarm = alarm;
        fromClusivity = limitClusivity;
        return this;
    }

    @NotNull
    public AlarmFilterFactory to(@NotNull Alarm alarm, Clusive limitClusivity) {
        toAlarm = alarm;
        toClusivity = limitClusivity;
        return this;
    }

    @NotNull
    public AlarmFilterFactory activeAt(@NotNull Date date) {
        activeAt = new Date(date.getTime());
        return this;
    }

    @NotNull
    public AlarmFilterFactory at(@NotNull Location location) throws IllegalArgumentException {
        // A null location is rejected. Only copy() from a filter without a location clears it
        // again.
        if (location == null) throw new IllegalArgumentException("No location to filter by");
        this.location = location;
        return this;
    }

    @NotNull
    public AlarmFilterFactory include(@NotNull AlarmCategory... categories) {
        // Categories add up across calls. Nothing here removes a category from the other set.
        included.addAll(Arrays.asList(categories));
        return this;
    }

    @NotNull
    public AlarmFilterFactory exclude(@NotNull AlarmCategory... categories) {
        excluded.addAll(Arrays.asList(categories));
        return this;
    }

    @NotNull
    public AlarmFilterFactory toTransitionState(@NotNull AlarmTransitionState... toTransitionStates) {
        // States add up across calls, and the EnumSet drops repeats.
        toStates.addAll(Arrays.asList(toTransitionStates));
        return this;
    }

    @NotNull
    public AlarmFilterFactory fromTransitionState(@NotNull AlarmTransitionState... fromTransitionStates) {
        fromStates.addAll(Arrays.asList(fromTransitionStates));
        return this;
    }

    @NotNull
    public AlarmFilterFactory byAcknowledgePending() {
        // The pending and closed flags can only be switched on. copy() is the only way to switch
        // them off.
        acknowledgePending = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory byReturnToNormalPending() {
        returnToNormalPending = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory byClosed() {
        closed = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory isCritical(boolean critical) {
        this.critical = critical;
        return this;
    }

    @NotNull
    public AlarmFilter create() {
        // Each call takes a snapshot of the current criteria. The factory can go on being changed
        // to make further filters.
        return new Filter(this);
    }

    /**
     * The criteria as they stood when the filter was created; later calls on the factory do not
     * change it.
     */
    static class Filter implements AlarmFilter {
        private final Location location;
        private final Set<AlarmCategory> included;
        private final Set<AlarmCategory> excluded;
        private final Date fromDate;
        private final Date toDate;
        private final Alarm fromAlarm;
        private final Alarm toAlarm;
        private final Clusive fromClusivity;
        private final Clusive toClusivity;
        private final Date activeAt;
        private final Set<AlarmTransitionState> fromStates;
        private final Set<AlarmTransitionState> toStates;
        private final boolean acknowledgePending;
        private final boolean returnToNormalPending;
        private final boolean closed;
        private final Boolean critical;

        Filter(AlarmFilterFactoryImpl f) {
            location = f.location;
            // The category sets are copied, so later include, exclude or copy calls on the factory
            // do not reach this filter.
            included = Collections.unmodifiableSet(new HashSet<AlarmCategory>(f.included));
            excluded = Collections.unmodifiableSet(new HashSet<AlarmCategory>(f.excluded));
            // The getters hand out copies of the dates, so callers cannot change the stored ones.
            fromDate = f.fromDate;
            toDate = f.toDate;
            // The alarms and the location are shared as they are.
            fromAlarm = f.fromAlarm;
            toAlarm = f.toAlarm;
            fromClusivity = f.fromClusivity;
            toClusivity = f.toClusivity;
            activeAt = f.activeAt;
            // EnumSet.copyOf accepts an empty EnumSet. Copying a plain empty collection this way
            // would throw IllegalArgumentException.
            fromStates = Collections.unmodifiableSet(EnumSet.copyOf(f.fromStates));
            toStates = Collections.unmodifiableSet(EnumSet.copyOf(f.toStates));
            acknowledgePending = f.acknowledgePending;
            returnToNormalPending = f.returnToNormalPending;
            closed = f.closed;
            critical = f.critical;
        }

        @Nullable public Location getLocation() { return location; }
        @NotNull public Set<AlarmCategory> getIncludedCategories() { return included; }
        @NotNull public Set<AlarmCategory> getExcludedCategories() { return excluded; }
        @Nullable public Date getFromDate() { return fromDate == null ? null : new Date(fromDate.getTime()); }
        @Nullable public Date getToDate() { return toDate == null ? null : new Date(toDate.getTime()); }
        @Nullable public Alarm getFromAlarm() { return fromAlarm; }
        @Nullable public Alarm getToAlarm() { return toAlarm; }
        @NotNull public Clusive getFromClusivity() { return fromClusivity; }
        @NotNull public Clusive getToClusivity() { return toClusivity; }
        @Nullable public Date getActiveAt() { return activeAt == null ? null : new Date(activeAt.getTime()); }
        @NotNull public Set<AlarmTransitionState> getFromTransitionStates() { return fromStates; }
        @NotNull public Set<AlarmTransitionState> getToTransitionStates() { return toStates; }
        public boolean getAcknowledgePending() { return acknowledgePending; }
        public boolean getReturnToNormalPending() { return returnToNormalPending; }
        public boolean getClosed() { return closed; }
        @Nullable public Boolean getIsCritical() { return critical; }
    }
}
