package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderLogger;
import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the names of the enabled add-ons in a text file, one a line. Without the file every add-on
 * found is enabled. An add-on whose licence requirements fail is left out, and the reason logged.
 */
public class FileExtensionEnabler implements ExtensionEnabler {
    private final File enabledListFile;

    public FileExtensionEnabler(File enabledListFile) {
        this.enabledListFile = enabledListFile;
    }

    public Set<Extension> getEnabledExtensions(ExtensionManager extensionManager) {
        // Sorted by the extensions' compareTo, type then name. Two extensions that compare equal
        // are kept once.
        Set<Extension> enabled = new TreeSet<Extension>();
        for (Extension extension : extensionManager.findAddons(readNames())) {
            // Re-run on every call, so a licence that was put right since the last call takes
            // effect.
            extension.verifyLicenseRequirements(false);
            // Extensions of other classes have no problem to read here and are always enabled.
            String problem = extension instanceof BaseExtensionImpl ? ((BaseExtensionImpl) extension).getLicenseProblem() : null;
            if (problem == null)
                enabled.add(extension);
            else
                ExtensionProviderLogger.getForExtension(extension).println("not started: " + problem);
        }
        return enabled;
    }

    public void enableExtensions(Set<Extension> extensionsToEnable) {
        // Keeps the set's order and writes a name shared by two extensions only once.
        Set<String> names = new LinkedHashSet<String>();
        for (Extension extension : extensionsToEnable)
            names.add(extension.getName());
        try {
            // Overwrites the whole file. An empty set writes an empty file, which enables no
            // add-on, unlike a missing file, which enables all.
            Files.write(enabledListFile.toPath(), names, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save the enabled add-ons to " + enabledListFile, e);
        }
    }

    /**
     * @return the names in the file, or null (all add-ons) when there is no file
     */
    private List<String> readNames() {
        if (!enabledListFile.isFile())
            return null;
        try {
            List<String> names = new ArrayList<String>();
            for (String line : Files.readAllLines(enabledListFile.toPath(), StandardCharsets.UTF_8)) {
                // Blank lines are skipped and names are trimmed, so stray spaces in the file do
                // not change a name.
                if (line.trim().length() > 0)
                    names.add(line.trim());
            }
            return names;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the enabled add-ons from " + enabledListFile, e);
        }
    }
}
