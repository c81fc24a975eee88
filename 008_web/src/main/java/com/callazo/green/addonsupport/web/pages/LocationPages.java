package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.web.ItemLocator;
import com.callazo.green.addonsupport.web.ItemTree;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The pages of one location as the web server shows them: its actions in order, each with its tabs
 * in order. The server puts in its own pages (the default placements) and then hands this to each
 * LocationPageProvider; a page added at a placement that has one already takes its place.
 */
public class LocationPages extends ItemTree<LocationPages.Page> implements LocationPageManager, LocationPageContext {
    public enum Kind {
        PAGE, EMBEDDED, COMPATIBLE, VIEW
    }

    public static final class Page {
        @NotNull private final PagePlacement placement;
        @NotNull private final String url;
        @NotNull private final Kind kind;

        Page(@NotNull PagePlacement placement, @NotNull String url, @NotNull Kind kind) {
            this.placement = placement;
            this.url = url;
            this.kind = kind;
        }

        @NotNull
        public PagePlacement getPlacement() {
            return placement;
        }

        @NotNull
        public String getUrl() {
            return url;
        }

        @NotNull
        public Kind getKind() {
            return kind;
        }
    }

    @NotNull private final Location location;
    @NotNull private final Operator operator;
    @NotNull private final Set<PagePlacement> defaults;

    /**
     * @param serverPages the server's own pages of the location, by placement, in order
     */
    public LocationPages(@NotNull Location location, @NotNull Operator operator, @NotNull Map<PagePlacement, String> serverPages) {
        this.location = location;
        this.operator = operator;
        // Server pages go in first, as Kind.PAGE, in the map's iteration order. That order becomes
        // the order of actions and tabs.
        for (Map.Entry<PagePlacement, String> page : serverPages.entrySet())
            add(page.getValue(), page.getKey(), Kind.PAGE);
        // The defaults are taken in the same order and cannot be changed. They still list a
        // placement after a provider replaces its page.
        defaults = Collections.unmodifiableSet(new LinkedHashSet<PagePlacement>(serverPages.keySet()));
    }

    /** The id of a tab among the tabs of its action. */
    @NotNull
    public static String tabId(@NotNull PagePlacement placement) {
        // The action is not part of the id, since tabs sit under their action. Category "default",
        // instance "default" and tab "view" give "default/default/view".
        return placement.getCategory().getName() + "/" + placement.getInstance().getName() + "/" + placement.getTab().getName();
    }

    @NotNull
    private PagePlacementLocator add(@NotNull String url, @NotNull PagePlacement placement, @NotNull Kind kind) {
        String actionName = placement.getAction().getName();
        // An action's item is made with its first page and goes after the actions already present.
        Item<Page> action = getRoot().getChild(actionName);
        if (action == null)
            action = getRoot().add(actionName, null);
        Page page = new Page(placement, url, kind);
        Item<Page> tab = action.getChild(tabId(placement));
        // A new tab is added at the end of its action. An existing tab keeps its position and only
        // its page is replaced; that is how a provider overrides a server page.
        if (tab == null)
            tab = action.add(tabId(placement), page);
        else
            tab.setValue(page);
        // These locators let the caller move the tab within its action and the action among the
        // others.
        final ItemLocator tabLocator = new Locator<Page>(tab);
        final ItemLocator actionLocator = new Locator<Page>(action);
        return new PagePlacementLocator() {
            @NotNull
            public ItemLocator getTabLocator() {
                return tabLocator;
            }

            @NotNull
            public ItemLocator getActionLocator() {
                return actionLocator;
            }
        };
    }

    @NotNull
    public PagePlacementLocator addPage(@NotNull String url, @NotNull PagePlacement placement) {
        return add(url, placement, Kind.PAGE);
    }

    @NotNull
    public PagePlacementLocator addEmbeddedContent(@NotNull String url, @NotNull PagePlacement placement) {
        return add(url, placement, Kind.EMBEDDED);
    }

    @NotNull
    public PagePlacementLocator addCompatiblePage(@NotNull String url, @NotNull PagePlacement placement) {
        return add(url, placement, Kind.COMPATIBLE);
    }

    @NotNull
    public PagePlacementLocator addViewPage(@NotNull String url, @NotNull PagePlacement placement) {
        return add(url, placement, Kind.VIEW);
    }

    @NotNull
    public Set<PagePlacement> getDefaultPlacements() {
        return defaults;
    }

    @NotNull
    public LocationPageManager getLocationPageManager() {
        return this;
    }

    @NotNull
    public Location getLocation() {
        return location;
    }

    @NotNull
    public Operator getOperator() {
        return operator;
    }
}
