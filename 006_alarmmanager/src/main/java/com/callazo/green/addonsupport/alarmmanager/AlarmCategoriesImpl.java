package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemConnectionImpl;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The alarm categories of the system: the nodes under #eventCategories, and the built-in ones of
 * {@link AlarmCategories} that the event records use whether or not the system has nodes for them.
 */
class AlarmCategoriesImpl implements AlarmCategories {
    /**
     * Always listed first by getAll. get answers these names without opening a session.
     */
    private static final List<AlarmCategory> BUILT_IN = Arrays.asList(SYSTEM_INFO, SYSTEM_ERROR, SYSTEM_CRITICAL_ERROR,
                                                                      UNKNOWN, MODULE_ALARM);

    private final SystemConnectionImpl connection;

    AlarmCategoriesImpl(SystemConnectionImpl connection) {
        this.connection = connection;
    }

    @NotNull
    public Collection<AlarmCategory> getAll() {
        List<AlarmCategory> all = new ArrayList<AlarmCategory>(BUILT_IN);
        CoreDataSession session = connection.openSession(false);
        try {
            CoreNode root = session.getRoot().evalToNode(AlarmCategoryImpl.CATEGORIES_PATH);
            for (CoreNode child : root.getChildren()) {
                AlarmCategory category = new AlarmCategoryImpl(child.getReferenceName());
                // A node named like a built-in category is not listed twice, because
                // AlarmCategoryImpl equality goes by reference name alone.
                if (!all.contains(category))
                    all.add(category);
            }
        } catch (CoreExpressionException e) {
            // a system without configured categories has the built-in ones
        } finally {
            // Closed on every path, including when the categories path does not evaluate.
            session.close();
        }
        return all;
    }

    @NotNull
    public Collection<AlarmCategory> getViewable(@NotNull Location location) {
        // the categories are configured for the whole system, not per location
        return getAll();
    }

    @NotNull
    public AlarmCategory get(@NotNull String referenceName) throws UnknownAlarmCategoryException {
        // Built-in names are answered before any database lookup, so they never throw.
        for (AlarmCategory category : BUILT_IN)
            if (category.getReferenceName().equals(referenceName))
                return category;
        CoreDataSession session = connection.openSession(false);
        try {
            // The session serves only this existence check. The returned category later opens its
            // own session for each read.
            if (AlarmCategoryImpl.findNode(session, referenceName) == null)
                throw new UnknownAlarmCategoryException("No alarm category " + referenceName);
        } finally {
            session.close();
        }
        return new AlarmCategoryImpl(referenceName);
    }

    @NotNull
    public AlarmCategory[] getAvailable(@NotNull String... referenceNames) {
        List<AlarmCategory> available = new ArrayList<AlarmCategory>();
        for (String referenceName : referenceNames) {
            try {
                // Unknown names are dropped and the order of the arguments is kept. For example,
                // ("a", "x", "b") with "x" unknown gives two categories. Repeated names are kept.
                available.add(get(referenceName));
            } catch (UnknownAlarmCategoryException e) {
                // left out
            }
        }
        return available.toArray(new AlarmCategory[available.size()]);
    }
}
