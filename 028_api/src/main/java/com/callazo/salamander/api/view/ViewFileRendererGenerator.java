package com.callazo.salamander.api.view;

import com.callazo.salamander.api.permissions.PermissionsFileType;

import java.io.File;

/**
 * Objects that implement this interface will handle the rendering of a view. These objects provide a mechanism to edit a viewfile.
 */
public interface ViewFileRendererGenerator {
    /**
     * Returns the ViewCreatorInteraction that the ViewRendererAPI calls whenever a new view is created to find out
     * what parameters the user picked for the new view.
     *
     * @return a ViewCreatorInteraction object
     */
    ViewCreatorInteraction getCreatorInteraction();

    // Returns the interaction used when the view is saved.
    ViewSaveInteraction getSaveInteraction();

    /**
     * Uses a ViewRendererAPI to display a view.
     *
     * @param renderer the renderer object to use for this view rendering
     * @return true or false depends if succeeded or failed.
     */
    boolean assembleViewScreen(ViewRendererAPI renderer) throws Exception;

    /**
     * Provides the file for any data or document actions.
     *
     * @return The file object pointed to the document being worked with.
     */
    File getViewFile();

    /**
     * Returns the vendors supported by this generator, as a single string.
     */
    String getSupportedVendorsString();

    /**
     * Each type of content generator is identified in the permissions system by this id.
     *
     * @return The id associated with the content generator.
     */
    String getPermissionsIdString();

    /**
     * Note that there needs to be an entry for the file found at the getViewFile() method.
     * @return a PermissionsFileType that represents the type of file this ViewFileRendererGenerator works with
     */
    PermissionsFileType getPermissionsFileType();

    /**
     * Inquires if the view should be saved in the file format used before version 5.0.
     */
    boolean shouldSaveAsPreFiveZeroVersion();

    /**
     * Queries whether the ViewBuilder user interface is shown while this generator works on the
     * view.
     */
    boolean isViewBuilderUIVisible();
}
