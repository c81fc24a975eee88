package com.callazo.salamander.api.view;

import java.io.File;

/**
 * The ViewRendererGenerator calls methods in this interface to get information about what the user wants.
 * The client implements this interface once for each action the client system takes (i.e. once when a new view
 * is created, once when a view is saved).
 */
public interface ViewSaveInteraction {

    /**
     * Provides the path of the file that the document gets saved into.
     *
     * @return the save path.
     */
    String getSavePath();

    /**
     * Provides the flag that records who last edited the view.
     * @return the last edited by flag.
     */
    String getLastEditedByFlag();

    /**
     * Informs the user that we are not going to overwrite a view because someone else has that view opened with write permissions.
     *
     * @param documentPath the file path
     */
    void informUserDocumentIsAlreadyOpenCannotOverwrite(File documentPath);

    /**
     * Informs the user that we are not going to overwrite a view because it was read-only.
     *
     * @param documentPath the file path
     */
    void warnUserFileIsReadOnly(File documentPath);

    /**
     * This method informs the user that saving the given file failed.
     */
    void notifySaveFailed(File documentFile);

}
