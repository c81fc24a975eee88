/*
 * Patch-update manifest backed by an XML document. Validation requires a DESCRIPTION element, and
 * that text is exposed as the description. It tracks which DIST-INSTALL-SUPPORTED child is flagged
 * as working through an is-working attribute: setWorkingDistInstall writes the flag that
 * getWorkingDistInstall later reads. applyUpdate hands the manifest to the shared updateInfoFile.
 */
package com.callazo.green.update.types.patch;

import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.ManifestAbstract;
import com.callazo.green.update.manifest.ManifestException;
import com.callazo.green.update.manifest.PatchManifest;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * JDOM's getChildren returns a raw List, so the List<Element> casts and assignments below are
 * unchecked.
 */
@SuppressWarnings("unchecked")
public class PatchManifestImpl extends ManifestAbstract implements PatchManifest {
    protected static final String DESCRIPTION_TAG = "DESCRIPTION";
    protected static final String IS_WORKING_ATTR = "is-working";
    protected static final String DIST_INSTALL_SUPPORTED_TAG = "DIST-INSTALL-SUPPORTED";

    /**
     * The no-argument form is used to build a manifest from scratch, so it sets the type itself;
     * the Document form does not call setType.
     */
    public PatchManifestImpl() {
        setType(UpdateType.Patch);
    }

    public PatchManifestImpl(@NotNull final Document doc) {
        super(doc);
    }

    @Override
    protected void validate() throws ManifestException {
        super.validate();
        // A null from getText counts as a missing element and fails validation.
        if (getText(DESCRIPTION_TAG) == null) {
            throw new ManifestException("Description missing");
        }
    }

    @Override
    public void applyUpdate() {
        updateInfoFile.applyPatchUpdate(this);
    }

    public void setDescription(@NotNull final String description) {
        setText(DESCRIPTION_TAG, description);
    }

    public void setWorkingDistInstall(final String distInstall) {
        // Only the first child whose trimmed text equals distInstall gets the flag, and other
        // flags are not cleared; a null or unmatched argument changes nothing.
        for (final Element elem : (List<Element>)root().getChildren(DIST_INSTALL_SUPPORTED_TAG)) {
            if (elem.getTextTrim().equals(distInstall)) {
                elem.setAttribute(IS_WORKING_ATTR, "true");
                break;
            }
        }
    }

    /**
     * For children "a" and "b" with no flag the result is "a"; after setWorkingDistInstall("b") it
     * is "b". With no children it is null.
     */
    public String getWorkingDistInstall() {
        final List<Element> distInstalls = root().getChildren(DIST_INSTALL_SUPPORTED_TAG);
        if (distInstalls.isEmpty()) {
            return null;
        }
        for (final Element elem : distInstalls) {
            final String isWorking = elem.getAttributeValue(IS_WORKING_ATTR);
            // The match on "true" is exact and case-sensitive, and the first flagged child in
            // document order wins.
            if ("true".equals(isWorking)) {
                return elem.getTextTrim();
            }
        }
        // None marked as working: fall back to the first entry
        final Element elem = distInstalls.get(0);
        return elem.getTextTrim();
    }

    @Override
    @NotNull
    public String getDescription() {
        // Passes "Description missing" as the fallback text.
        return getText(DESCRIPTION_TAG, "Description missing");
    }
}
