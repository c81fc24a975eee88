/*
 * Stand-in for the Salamander host program (the tool that implements SalamanderService), not the
 * real thing. Its folders lie under the system property "salamander.home" (default: the working
 * folder's "salamander"); it holds no licence, so it starts no server product, and the services
 * only the host can give are refused.
 */
package com.callazo.salamander.standin;

import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;
import com.callazo.salamander.api.service.SalFileOutputProxy;
import com.callazo.salamander.api.service.SalFileProxy;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;
import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.api.service.SalamanderService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class StandInSalamanderService implements SalamanderService {
    private static File home() {
        return new File(System.getProperty("salamander.home", new File(System.getProperty("user.dir"), "salamander").getPath()));
    }

    private static UnsupportedOperationException notHere(String what) {
        return new UnsupportedOperationException(what + " needs the Salamander host, which this stand-in is not");
    }

    public String getSecuredProperty(String propertyName) {
        return null;
    }

    public String getWebServerPropertyName() {
        return "salamander.webserver";
    }

    public void initializeServerProduct(boolean b) throws SalException {
        throw new SalException("No licensed server product in the stand-in host");
    }

    public File getPropertiesDirectory() {
        return new File(home(), "properties");
    }

    public File getSalsDirectory() {
        return new File(home(), "sals");
    }

    public File getWebrootDirectory() {
        return new File(home(), "webroot");
    }

    public File getStylesheetDirectory() {
        return new File(home(), "stylesheets");
    }

    public File getTempDirectory() {
        return new File(home(), "temp");
    }

    public List<File> getRecursiveFileList(File directory, FileFilter fileFilter, boolean forEdits) {
        List<File> result = new ArrayList<File>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    result.addAll(getRecursiveFileList(file, fileFilter, forEdits));
                else if (fileFilter == null || fileFilter.accept(file))
                    result.add(file);
            }
        }
        return result;
    }

    public Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public SalamanderResources getSalamanderResources() {
        throw notHere("Resources");
    }

    public SalFileProxy proxyFile(File file) throws IOException {
        final ZipFile zip = new ZipFile(file);
        return new SalFileProxy() {
            public InputStream getStream(String resourceName) {
                try {
                    ZipEntry entry = zip.getEntry(resourceName);
                    return entry == null ? null : zip.getInputStream(entry);
                } catch (IOException e) {
                    return null;
                }
            }

            public void close() {
                try {
                    zip.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        };
    }

    public SalFileOutputProxy proxyOutputFile(File file) throws IOException {
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        return new SalFileOutputProxy() {
            public void writeEntry(String resourceName, byte[] writeBuffer) throws Exception {
                zip.putNextEntry(new ZipEntry(resourceName));
                zip.write(writeBuffer);
                zip.closeEntry();
            }

            public void close() throws IOException {
                zip.close();
            }
        };
    }

    public SymbolLocalizer createSymbolLocalizer(byte[] resourceBytes, Locale appLocale) {
        throw notHere("Symbol localization");
    }

    public boolean isNormalEquipment(String xmlReferenceTag) {
        throw notHere("Equipment classification");
    }

    public boolean isDiscoveredDriver(String equipmentType) {
        throw notHere("Equipment classification");
    }

    public boolean isApplicationType(String xmlReferenceTag) {
        throw notHere("Equipment classification");
    }

    public int maxEquipmentNameLength() {
        throw notHere("Equipment naming");
    }

    public void logFault(String message) {
        System.err.println("Salamander: " + message);
    }

    public SalamanderEquipmentGroup createEquipmentGroup(String groupReferenceName, String groupDisplayName, List<SalamanderEquipmentItem> equipmentList) {
        throw notHere("Equipment menus");
    }

    public SalamanderEquipmentGroup createEquipmentGroup(String groupReferenceName, String groupDisplayName, String hardwarePicType, List<SalamanderEquipmentItem> equipmentList) {
        throw notHere("Equipment menus");
    }

    public SalamanderEquipmentItem createEquipmentItem(String equipmentReferenceName, String equipmentDisplayName, String pictureType, boolean showPictureAtExportWizard, String version) {
        throw notHere("Equipment menus");
    }

    public SalamanderEquipmentItem createEquipmentItem(String equipmentReferenceName, String equipmentDisplayName, String pictureType, String version, boolean systemFamousaurus, String restrictionName) {
        throw notHere("Equipment menus");
    }
}
