/*
 * Creates manifests of the concrete class named by the TYPE element, either empty ones for an
 * UpdateType or parsed ones from an XML stream. read parses with a Xerces SAX builder that does
 * not load external entities or DTDs, then checks the root tag. createManifest(Document) reads the
 * type, builds the matching class, attaches the document with init and validates it. readAndClose
 * calls read and closes the stream whatever the outcome.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.common.FileHelper;
import com.callazo.green.update.NonClosingInputStream;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.types.drivers.DriversManifestImpl;
import com.callazo.green.update.types.help.HelpManifestImpl;
import com.callazo.green.update.types.imagelibrary.ImageLibraryManifestImpl;
import com.callazo.green.update.types.langpack.LangPackManifestImpl;
import com.callazo.green.update.types.patch.PatchManifestImpl;
import com.callazo.green.update.types.servicepack.ServicePackManifestImpl;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

public class ManifestFactory {
    private ManifestFactory() {
    }

    public static Manifest createManifest(UpdateType type) {
        Manifest manifest;
        // Each listed UpdateType maps to one implementation class, and any other value yields
        // null.
        switch (type) {
            case Patch:
                manifest = new PatchManifestImpl();
                break;
            case ServicePack:
                manifest = new ServicePackManifestImpl();
                break;
            case Drivers:
                manifest = new DriversManifestImpl();
                break;
            case Image:
                manifest = new ImageLibraryManifestImpl();
                break;
            case LangPack:
                manifest = new LangPackManifestImpl();
                break;
            case Help:
                manifest = new HelpManifestImpl();
                break;
            default:
                manifest = null;
        }
        return manifest;
    }

    public static Manifest createManifest(Document doc) throws ManifestException {
        // check that the document is valid and get the type
        String typeValue = doc.getRootElement().getChildTextTrim(ManifestAbstract.TYPE_TAG);
        if (typeValue == null) {
            throw new ManifestException("Type missing");
        }
        UpdateType updateType;
        try {
            updateType = UpdateType.valueOf(typeValue);
        }
        catch (IllegalArgumentException e) {
            // Any name that isn't an exact UpdateType constant is reported as a ManifestException.
            throw new ManifestException("Unknown type " + typeValue);
        }
        ManifestAbstract manifest = (ManifestAbstract) createManifest(updateType);
        // init swaps in the parsed document so that validate checks that document and not the new
        // instance's own.
        manifest.init(doc);
        manifest.validate();
        return manifest;
    }

    @NotNull
    public static Manifest readAndClose(@NotNull InputStream is) throws IOException {
        try {
            return read(is);
        }
        finally {
            // The stream is closed in finally, so it is also closed when parsing or validation
            // throws.
            FileHelper.closeQuiet(is);
        }
    }

    @NotNull
    public static Manifest read(@NotNull InputStream is) throws IOException, ManifestException {
        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        // do not resolve external entities or DTDs from manifest files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {
            Document doc = builder.build(new NonClosingInputStream(is));
            // A document with another root element is rejected as an IOException before its type
            // is looked up.
            if (!doc.getRootElement().getName().equals("UPDATE-INFO")) {
                throw new IOException("Invalid manifest file.  Root tag was " + doc.getRootElement().getName() + " but expected UPDATE-INFO.");
            }
            Manifest result = createManifest(doc);
            return result;
        }
        catch (JDOMException e) {
            // JDOM parse errors are rethrown as IOException, keeping the original as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }
}
