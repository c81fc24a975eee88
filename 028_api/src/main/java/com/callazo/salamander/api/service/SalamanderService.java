/*
 * Exposes host services to the API: secured properties, fixed directories, recursive file listing,
 * locale and UI resources, proxies for reading and writing files, symbol localizers,
 * equipment-type checks, the maximum equipment name length, fault logging, and factories for
 * equipment groups and items.
 */
package com.callazo.salamander.api.service;

import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SalamanderService {
    /*
     * Get the "secured" property.
     */
    String getSecuredProperty(String propertyName);

    String getWebServerPropertyName();

    void initializeServerProduct(boolean b) throws SalException;

    File getPropertiesDirectory();

    File getSalsDirectory();

    File getWebrootDirectory();

    File getStylesheetDirectory();

    File getTempDirectory();

    /**
     * Per the annotations, directory must not be null, while fileFilter may be null.
     */
    List<File> getRecursiveFileList(@NotNull File directory, @Nullable FileFilter fileFilter, boolean forEdits);

    Locale getCurrentLocale();

    SalamanderResources getSalamanderResources();

    /**
     * Both proxy methods declare IOException, so opening a file can fail before any entry is read
     * or written.
     */
    SalFileProxy proxyFile(File file) throws IOException;

    SalFileOutputProxy proxyOutputFile(File file) throws IOException;

    SymbolLocalizer createSymbolLocalizer(byte[] resourceBytes, Locale appLocale);

    boolean isNormalEquipment(String xmlReferenceTag);

    boolean isDiscoveredDriver(String equipmentType);

    boolean isApplicationType(String xmlReferenceTag);

    int maxEquipmentNameLength();

    void logFault(String message);

    SalamanderEquipmentGroup createEquipmentGroup(String groupReferenceName, String groupDisplayName, List<SalamanderEquipmentItem> equipmentList);

    /**
     * This overload adds a hardware picture type to the group's reference name, display name and
     * item list.
     */
    SalamanderEquipmentGroup createEquipmentGroup(String groupReferenceName, String groupDisplayName, String hardwarePicType, List<SalamanderEquipmentItem> equipmentList);

    SalamanderEquipmentItem createEquipmentItem(String equipmentReferenceName, String equipmentDisplayName, String pictureType, boolean showPictureAtExportWizard, String version);

    /**
     * Unlike the overload above, this one takes a systemFamousaurus flag and a restriction name
     * instead of the export wizard picture flag.
     */
    SalamanderEquipmentItem createEquipmentItem(String equipmentReferenceName, String equipmentDisplayName, String pictureType, String version, boolean systemFamousaurus, String restrictionName);
}
