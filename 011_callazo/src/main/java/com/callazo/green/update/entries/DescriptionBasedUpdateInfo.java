package com.callazo.green.update.entries;

import org.jetbrains.annotations.NotNull;

/**
 * Applied-update record identified by a free-text description rather than a numeric version.
 */
public interface DescriptionBasedUpdateInfo extends UpdateInfo {
    /**Returns the update description, as entered by the Cameo developer who created
     * the update.
     * @return the update description, as entered by the Cameo developer who created
     * the update.
     */
    @NotNull
    String getDescription();
}
