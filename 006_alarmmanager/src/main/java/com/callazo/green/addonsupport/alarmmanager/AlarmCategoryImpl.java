package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An alarm category over its node under the system's event categories (#eventCategories), the
 * "alarmCategory" bean; a category without a node is named by its reference name, as the event
 * records name it then.
 */
class AlarmCategoryImpl implements AlarmCategory {
    static final String CATEGORIES_PATH = "#eventCategories";

    private final String referenceName;

    AlarmCategoryImpl(String referenceName) {
        this.referenceName = referenceName;
    }

    /**
     * Reads one value from the category's node, inside a session that read() opens and closes.
     */
    private interface Reader<T> {
        T read(CoreNode categoryNode);
    }

    /**
     * Returns the fallback when no session opens or the system has no node of this name. The
     * getters then give the reference name or an empty string instead of failing.
     */
    private <T> T read(Reader<T> reader, T fallback) {
        CoreDataSession session;
        try {
            session = CoreDataSession.open();
        } catch (CoreDatabaseException e) {
            return fallback;
        }
        try {
            CoreNode node = findNode(session, referenceName);
            return node == null ? fallback : reader.read(node);
        } finally {
            session.close();
        }
    }

    /**
     * The category's node, or null if the system has none by that name.
     */
    @Nullable
    static CoreNode findNode(CoreDataSession session, String referenceName) {
        try {
            // For example, the reference name "fire" evaluates "#eventCategories/fire".
            return session.getRoot().evalToNode(CATEGORIES_PATH + "/" + referenceName);
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    @NotNull
    public String getCategoryName() {
        return read(new Reader<String>() {
            public String read(CoreNode categoryNode) {
                return categoryNode.getDisplayName();
            }
        }, referenceName);
    }

    @NotNull
    public String getCategoryName(@NotNull final Locale locale) {
        return read(new Reader<String>() {
            public String read(CoreNode categoryNode) {
                return categoryNode.getDisplayName(locale);
            }
        }, referenceName);
    }

    @NotNull
    public String getReferenceName() {
        return referenceName;
    }

    @NotNull
    public String getIconImagePath() {
        return read(new Reader<String>() {
            public String read(CoreNode categoryNode) {
                String icon = categoryNode.getAttribute(CoreNodeConstants.ALT_ICON);
                // A node without an icon attribute gives an empty string, as a missing node does.
                return icon == null ? "" : icon;
            }
        }, "");
    }

    /**
     * Equal to any AlarmCategory with the same reference name, whatever its class. hashCode also
     * uses the name alone, so the two stay consistent.
     */
    public boolean equals(Object o) {
        return o instanceof AlarmCategory && referenceName.equals(((AlarmCategory) o).getReferenceName());
    }

    public int hashCode() {
        return referenceName.hashCode();
    }

    /**
     * Ordered by reference name, case-sensitive.
     */
    public int compareTo(AlarmCategory o) {
        return referenceName.compareTo(o.getReferenceName());
    }

    public String toString() {
        return "AlarmCategory{" + referenceName + "}";
    }
}
