package com.callazo.salamander.api.view;

import java.util.Locale;

/**
 * The ViewRendererGenerator calls methods in this interface to get information about what the user wants.
 * The client implements this interface once for each action the client system takes (i.e. once when a new view
 * is created, once when a view is saved).
 */
public interface ViewCreatorInteraction {

    /**
     * Asks for the type of the view to be created.
     * @return the ViewType that was chosen, or null if the user canceled.
     */
    ViewType requestedViewType();

    /**
     * Queries whether the view is opened for internal use.
     * @return true if the view is opened for internal use.
     */
    boolean isForInternalUse();

    /**
     * Query that indicates the creator of the view. The generator can then decide on the permissions
     * based on the creator of the view.
     * @return The creator of the view.
     */
    String getViewCreator();

    /**
     * Queries whether the view is locked from being edited by the user.
     *
     * @return true if view is locked from the User
     */
    boolean viewIsLockedFromUser();

    /**
     * This provides access to the locale so that logic can be based on the language currently set.
     * @return locale to be used
     */
    Locale getLocale();
}
