package com.callazo.green.update.types.help;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.HelpManifest;
import com.callazo.green.update.manifest.ManifestAbstract;
import com.callazo.green.update.manifest.ManifestException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Manifest for a help update, carrying a positive help version and a list of old directories to
 * remove before installing.
 */
public class HelpManifestImpl extends ManifestAbstract implements HelpManifest {
// ----------------------------- Help-specific XML tags -----------------------------------------------
    protected static final String HELP_VERSION_TAG = "HELP-VERSION";
    protected static final String DIRECTORIES_TO_DELETE_TAG = "DIRECTORIES-TO-DELETE";
    protected static final String DIRECTORY_TAG = "DIRECTORY";

// ----------------------------- Constructors -------------------------------------------------------

    public HelpManifestImpl() {
        setType(UpdateType.Help);
    }

    public HelpManifestImpl(@NotNull Document doc) {
        super(doc);
    }

// ----------------------------- Validation methods -------------------------------------------------------

    @Override
    protected void validate() throws ManifestException {
        super.validate();
        long version = getHelpVersion();
        // getHelpVersion returns -1 for a missing or non-numeric version, so zero, negative and
        // unparsable values are all rejected.
        if (version <= 0) {
            throw new ManifestException("Help version missing");
        }
        // The element must be present even when it lists no directories, because
        // getDirectoriesToDelete dereferences it without a null check.
        if (root().getChild(DIRECTORIES_TO_DELETE_TAG) == null) {
            throw new ManifestException("Missing directories to delete tag");
        }
    }

// ----------------------------- Setters and getters -----------------------------------------------------

    /**
     * Applies Help update to the UpdateInfoFile
     */
    @Override
    public void applyUpdate() {
        updateInfoFile.applyHelpUpdate(this);
    }

    /**
     * Returns the directories to delete as part of the Help installation. It does not delete them
     *
     * @return the directories to delete
     */
    public List<String> getDirectoriesToDelete() {
        List<String> listOfDirectoriesToDelete = new ArrayList<String>();
        Element directoriesToDelete = root().getChild(DIRECTORIES_TO_DELETE_TAG);
        // Throws NullPointerException if the manifest has no DIRECTORIES-TO-DELETE element;
        // validate guarantees it exists.
        List<Element> list = directoriesToDelete.getChildren(DIRECTORY_TAG);
        for (Element element : list) {
            listOfDirectoriesToDelete.add(element.getValue());
        }
        return listOfDirectoriesToDelete;
    }

    /**
     * Adds a list of directories to delete from an old help installation if we're updating to a newer install
     *
     * @param directoriesToDelete the old help directories to delete before installing new
     */
    public void setDirectoriesToDelete(@NotNull List<String> directoriesToDelete) {
        // Adds a new element on each call, so calling this twice leaves two DIRECTORIES-TO-DELETE
        // elements and only the first is read back.
        Element directoriesToDeleteTag = JDomHelper.addChild(root(), DIRECTORIES_TO_DELETE_TAG);
        for (String directory : directoriesToDelete) {
            JDomHelper.addChildWithText(directoriesToDeleteTag, DIRECTORY_TAG, directory);
        }
    }

    /**
     * Returns the Help version as a long
     *
     * @return the Help version as a long
     */
    @Override
    public long getHelpVersion() {
        // An absent element leaves an empty string, which fails parsing and yields -1.
        String versionStr = "";
        Element element = root().getChild(HELP_VERSION_TAG);
        if (element != null) {
            versionStr = element.getValue();
        }
        try {
            return Long.parseLong(versionStr);
        }
        catch (NumberFormatException e) {
            // -1 marks a missing or invalid version, for example "abc" or "1.2".
            return -1;
        }
    }

    /**
     * Sets the Help version
     *
     * @param version the help version
     */
    public void setHelpVersion(long version) {
        setHelpVersion(String.valueOf(version));
    }

    /**
     * Sets the Help version
     *
     * @param version the Help version as a string
     */
    public void setHelpVersion(@NotNull String version) {
        setText(HELP_VERSION_TAG, version);
    }
}
