/*
 * Service-pack manifest that reuses the patch manifest's XML layout. It redeclares the same tag
 * constants and repeats the patch logic for the description and the working dist-install lookup.
 * It differs from PatchManifestImpl in the type set by the no-argument constructor and in routing
 * applyUpdate to the service-pack handler of the shared updateInfoFile.
 */
package com.callazo.green.update.types.servicepack;

import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.ManifestException;
import com.callazo.green.update.manifest.ServicePackManifest;
import com.callazo.green.update.types.patch.PatchManifestImpl;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class ServicePackManifestImpl extends PatchManifestImpl implements ServicePackManifest {
    /**
     * These fields hide PatchManifestImpl's constants with identical values, so both classes
     * address the same element and attribute names.
     */
    protected static final String DESCRIPTION_TAG = "DESCRIPTION";
    protected static final String IS_WORKING_ATTR = "is-working";
    protected static final String DIST_INSTALL_SUPPORTED_TAG = "DIST-INSTALL-SUPPORTED";

    public ServicePackManifestImpl() {
        // The implicit super() call first sets the type to Patch; this later call overwrites it
        // with ServicePack.
        setType(UpdateType.ServicePack);
    }

    public ServicePackManifestImpl(@NotNull final Document doc) {
        super(doc);
    }

    @Override
    protected void validate() throws ManifestException {
        // The chained call runs PatchManifestImpl.validate, which already checks the description,
        // before this check runs again.
        super.validate();
        if (getText(DESCRIPTION_TAG) == null) {
            throw new ManifestException("Description missing");
        }
    }

    @Override
    public void applyUpdate() {
        updateInfoFile.applyServicePackUpdate(this);
    }

    @Override
    public void setDescription(@NotNull String description) {
        setText(DESCRIPTION_TAG, description);
    }

    @Override
    public void setWorkingDistInstall(final String distInstall) {
        // Flags only the first child whose trimmed text equals distInstall and leaves existing
        // flags in place.
        for (final Element elem : (List<Element>)root().getChildren(DIST_INSTALL_SUPPORTED_TAG)) {
            if (elem.getTextTrim().equals(distInstall)) {
                elem.setAttribute(IS_WORKING_ATTR, "true");
                break;
            }
        }
    }

    @Override
    public String getWorkingDistInstall() {
        // Returns null when there are no children. When none carries is-working="true", it falls
        // back to the first child.
        final List<Element> distInstalls = root().getChildren(DIST_INSTALL_SUPPORTED_TAG);
        if (distInstalls.isEmpty()) {
            return null;
        }
        for (final Element elem : distInstalls) {
            final String isWorking = elem.getAttributeValue(IS_WORKING_ATTR);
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
        return getText(DESCRIPTION_TAG, "Description missing");
    }
}
