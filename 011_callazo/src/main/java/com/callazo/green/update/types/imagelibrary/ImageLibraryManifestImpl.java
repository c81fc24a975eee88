package com.callazo.green.update.types.imagelibrary;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.ImageLibraryManifest;
import com.callazo.green.update.manifest.ManifestAbstract;
import com.callazo.green.update.manifest.ManifestException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Manifest for an image library update, carrying a positive library version and a list of old
 * directories to remove before installing.
 */
public class ImageLibraryManifestImpl extends ManifestAbstract implements ImageLibraryManifest {
// ----------------------------- Image Library-specific XML tags -----------------------------------------------
    protected static final String IMAGE_LIBRARY_VERSION_TAG = "IMAGE-LIBRARY-VERSION";
    protected static final String DIRECTORIES_TO_DELETE_TAG = "DIRECTORIES-TO-DELETE";
    protected static final String DIRECTORY_TAG = "DIRECTORY";

// ----------------------------- Constructors -------------------------------------------------------

    public ImageLibraryManifestImpl() {
        setType(UpdateType.Image);
    }

    public ImageLibraryManifestImpl(@NotNull Document doc) {
        super(doc);
    }

// ----------------------------- Validation methods -------------------------------------------------------

    @Override
    protected void validate() throws ManifestException {
        super.validate();
        long version = getImageLibraryVersion();
        // getImageLibraryVersion returns -1 for a missing or non-numeric version, so zero,
        // negative and unparsable values are all rejected.
        if (version <= 0){
            throw new ManifestException("Image Library version missing");
        }
        // The element must exist even when empty, because getDirectoriesToDelete reads it without
        // a null check.
        if (root().getChild(DIRECTORIES_TO_DELETE_TAG) == null) {
            throw new ManifestException("Missing directories to delete tag");
        }
    }

// ----------------------------- Setters and getters -----------------------------------------------------

    /**
     * Applies Image Library update to the UpdateInfoFile
     */
    @Override
    public void applyUpdate() {
        updateInfoFile.applyImageLibraryUpdate(this);
    }

    /**
     * Returns the directories to delete as part of the Image Library installation. It does not delete them
     *
     * @return the directories to delete
     */
    public List<String> getDirectoriesToDelete() {
        List<String> listOfDirectoriesToDelete = new ArrayList<String>();
        Element directoriesToDelete = root().getChild(DIRECTORIES_TO_DELETE_TAG);
        // Throws NullPointerException when the DIRECTORIES-TO-DELETE element is absent; validate
        // guarantees it is there.
        List<Element> list = directoriesToDelete.getChildren(DIRECTORY_TAG);
        for (Element element : list) {
            listOfDirectoriesToDelete.add(element.getValue());
        }
        return listOfDirectoriesToDelete;
    }

    /**
     * Adds a list of directories to delete from an old image library installation if we're updating to a newer install
     *
     * @param directoriesToDelete the old image library directories to delete before installing new
     */
    public void setDirectoriesToDelete(@NotNull List<String> directoriesToDelete) {
        // Each call appends another DIRECTORIES-TO-DELETE element; only the first one is read
        // back, so call this once.
        Element directoriesToDeleteTag = JDomHelper.addChild(root(), DIRECTORIES_TO_DELETE_TAG);
        for (String directory : directoriesToDelete) {
            JDomHelper.addChildWithText(directoriesToDeleteTag, DIRECTORY_TAG, directory);
        }
    }

    /**
     * Returns the Image Library version as a long
     *
     * @return the Image Library version as a long
     */
    @Override
    public long getImageLibraryVersion() {
        // An absent element leaves an empty string, which fails parsing and yields -1.
        String versionStr = "";
        Element element = root().getChild(IMAGE_LIBRARY_VERSION_TAG);
        if (element != null) {
            versionStr = element.getValue();
        }
        try {
            return Long.parseLong(versionStr);
        }
        catch (NumberFormatException e) {
            // -1 marks a missing or invalid version, for example an empty value or "2.0".
            return -1;
        }
    }

    /**
     * Sets the Image Library version
     *
     * @param version the Image Library version
     */
    public void setImageLibraryVersion(long version) {
        setImageLibraryVersion(String.valueOf(version));
    }

    /**
     * Sets the Image Library version
     *
     * @param version the Image Library version as a string
     */
    public void setImageLibraryVersion(@NotNull String version) {
        setText(IMAGE_LIBRARY_VERSION_TAG, version);
    }
}
