package com.callazo.green.common.ui.print.dialog;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLordInstance;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.foundation.print.PrintableEx;

/**
 * Builds the setup panel headless, on a printer of this test's own that offers two sizes and two
 * trays, in a JVM of its own: PrintInfo reads the JDK's print names, which need
 * --add-opens java.desktop/sun.print.resources=ALL-UNNAMED.
 */
public class SetupPanelTest {
    @Test
    public void aPrinterChangeKeepsTheListedPaperSizeInTheRequest() throws Exception {
        ProcessBuilder java = new ProcessBuilder(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.desktop/sun.print.resources=ALL-UNNAMED",
                "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"),
                SetupPanelTest.class.getName()));
        java.redirectErrorStream(true);
        Process process = java.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(bytes);
        }
        String output = bytes.toString().trim();
        assertEquals(output, 0, process.waitFor());
        // the panel's texts are not installed here, so the last line is the one printed below
        assertEquals("na-letter", output.substring(output.lastIndexOf('\n') + 1));
    }

    /**
     * Changes the printer, which refills both lists, and prints the media that the request set
     * holds after it.
     */
    public static void main(String[] args) throws Exception {
        final PrintService printer = new TestPrinter();
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[] {printer};
            }
            public PrintService[] getPrintServices() {
                return new PrintService[] {printer};
            }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }
            public PrintService getDefaultPrintService() {
                return printer;
            }
        });
        LanguageInfo english = new LanguageInfo(new ResourceLordInstance(),
                new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.ENGLISH));
        PrintInfo printInfo = new PrintInfo(new OnePage(), english);
        // a machine whose own default printer comes first still prints to this one
        printInfo.setCurrentService(printer);
        new SetupPanel(printInfo, english);
        // a printer change refills both lists, each selecting its first entry
        printInfo.setCurrentService(printer);
        SwingUtilities.invokeAndWait(() -> {});
        System.out.println(printInfo.getPrintAttributeSet().get(Media.class));
        System.exit(0);
    }

    private static class OnePage implements PrintableEx {
        public String getName() { return "page"; }
        public void setPrintScale(double printScale) {}
        public double getPrintScale() { return 1; }
        public int calculateNumberOfPages(Rectangle2D.Double pageBounds) { return 1; }
        public int numberOfPagesWide(Rectangle2D.Double pageBounds) { return 1; }
        public int numberOfPagesTall(Rectangle2D.Double pageBounds) { return 1; }
        public Rectangle getBounds() { return new Rectangle(0, 0, 300, 200); }
        public Rectangle getCurrentView() { return getBounds(); }
        public void setClipping(boolean clip) {}
        public void print(Graphics pg, Rectangle2D.Double pageBounds, int pageIndex) {}
    }

    private static class TestPrinter implements PrintService {
        public String getName() { return "test printer"; }
        public DocPrintJob createPrintJob() { return null; }
        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {}
        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {}
        public PrintServiceAttributeSet getAttributes() { return new HashPrintServiceAttributeSet(); }
        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) { return null; }
        public DocFlavor[] getSupportedDocFlavors() { return new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PRINTABLE}; }
        public boolean isDocFlavorSupported(DocFlavor flavor) { return DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor); }
        public Class<?>[] getSupportedAttributeCategories() { return new Class<?>[] {Media.class, OrientationRequested.class}; }
        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) { return category == Media.class || category == OrientationRequested.class; }
        public Object getDefaultAttributeValue(Class<? extends Attribute> category) { return null; }
        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            if (category == Media.class) {
                return new Media[] {MediaSizeName.NA_LETTER, MediaSizeName.ISO_A4, MediaTray.MAIN, MediaTray.MANUAL};
            }
            return new OrientationRequested[] {OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE};
        }
        public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) { return true; }
        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) { return null; }
        public ServiceUIFactory getServiceUIFactory() { return null; }
    }
}
