/*
 * Describes a drivers update as an XML manifest whose only field beyond the base manifest is a
 * DESCRIPTION text element. The no-argument constructor builds a new drivers manifest, while the
 * document constructor wraps an existing document. Validation adds a required-description check
 * after the base checks. Applying the update hands the manifest to the shared update info file.
 */
package com.callazo.green.update.types.drivers;

import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.DriversManifest;
import com.callazo.green.update.manifest.ManifestAbstract;
import com.callazo.green.update.manifest.ManifestException;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class DriversManifestImpl extends ManifestAbstract implements DriversManifest {
// ----------------------------- Drivers-specific XML tags -----------------------------------------------
    protected static final String DESCRIPTION_TAG = "DESCRIPTION";

// ----------------------------- Constructors -------------------------------------------------------

    public DriversManifestImpl() {
        // The type is set only on this path; the document constructor does not set it here.
        setType(UpdateType.Drivers);
    }

    public DriversManifestImpl(@NotNull Document doc) {
        super(doc);
    }

// ----------------------------- Validation methods -------------------------------------------------------

    @Override
    protected void validate() throws ManifestException {
        // Base checks run first, so a manifest failing them is rejected before the description is
        // examined.
        super.validate();
        // Validate that we have a description
        if (getText(DESCRIPTION_TAG) == null) {
            throw new ManifestException("Description missing");
        }
    }

// ----------------------------- Setters and getters -----------------------------------------------------

    @Override
    public void applyUpdate() {
        // Passes itself so the update info file records it as a drivers update.
        updateInfoFile.applyDriversUpdate(this);
    }

    public void setDescription(@NotNull String description) {
        setText(DESCRIPTION_TAG, description);
    }

    @Override
    @NotNull
    public String getDescription() {
        // Never returns null: an absent description yields the same text used as the validation
        // error.
        return getText(DESCRIPTION_TAG, "Description missing");
    }
}
