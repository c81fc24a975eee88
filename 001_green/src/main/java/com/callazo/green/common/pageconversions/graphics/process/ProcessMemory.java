/*
 * Holds the state shared by one conversion of a source file and routes requests to helper
 * managers: a target collector that builds the output tree, a resource manager rooted at the
 * source file's directory, and style, table, hide/show conditional and optional color-map
 * managers. Rule responses push and pop output elements on a parent-context stack, so nested
 * source content attaches to the right output parent. verifyConditionals links conditional
 * references into the runtime traits. createViewFile then serializes the collector's root element
 * together with resource files, audit reports and view info into a temporary zip file.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.CJFatalGraphicsConversionException;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.GraphicsConversionManager;
import com.callazo.green.common.pageconversions.graphics.config.TransformationApp;
import com.callazo.green.common.pageconversions.graphics.process.hsconditionals.HideShowConditionalManager;
import com.callazo.green.common.pageconversions.graphics.process.hsconditionals.IHideShowConditionManager;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleManager;
import com.callazo.green.common.pageconversions.graphics.process.tables.ITableLayoutManager;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableLayoutManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ProcessMemory {
    private final ITargetCollector collector;
    private final IResourceManager resourceManager;
    /**
     * Stack of output elements opened by rule responses; the top is the parent new output attaches
     * to, and index 0 is the oldest entry.
     */
    private final Stack outputContainer = new Stack();
    private final IStyleManager styleManager;
    /**
     * Starts null and changes only through setColorMapManager, so getColorMapManager can return
     * null.
     */
    private IColorMapManager colorMapManager;
    private ITableLayoutManager tableManager;
    private IHideShowConditionManager conditionalManager;
    private XMLOutputter2 outputter;

    /**
     * The collector is built first because the style manager is handed the collector's
     * static-traits element to write into; the resource manager gets the source file's parent
     * directory and its name.
     */
    public ProcessMemory(final String collectorType, final Locale defaultLocale, final File sourceFile) throws CJFatalGraphicsConversionException {
        this.outputter = new XMLOutputter2();
        this.collector = new TargetElementCollector(collectorType, defaultLocale);
        this.resourceManager = new ResourceManager(sourceFile.getParentFile(), sourceFile.getName());
        this.styleManager = new StyleManager(collector.getStaticTraitsElement(), defaultLocale);
        this.colorMapManager = null;
        this.tableManager = new TableLayoutManager();
        this.conditionalManager = new HideShowConditionalManager();
    }

    public void addParentContext(Element outputElement) {
        outputContainer.push(outputElement);
    }

    public boolean hasParentContext() {
        return !outputContainer.empty();
    }

    /**
     * peek and pop throw EmptyStackException when nothing has been pushed, so check
     * hasParentContext first.
     */
    public Element retrieveParentContext() {
        return ((Element)outputContainer.peek());
    }

    public Element removeParentContext() {
        return ((Element)outputContainer.pop());
    }

    public Element getScreenElement() {
        return collector.getScreenElement();
    }

    public Element getRootElement() {
        return collector.getRootElement();
    }

    /**
     * Stored as the "instance" property of the attachment info.
     */
    public void setInstanceName(final String name) {
        collector.setAttachmentInfoProperty("instance", name);
    }

    public void addAttachmentInfoProperties(Map infoProperties) {
        collector.setAttachmentInfoProperties(infoProperties);
    }

    public Element getAttachmentInfoElement() {
        return collector.getAttachmentInfo();
    }

    public Locale getDefaultLocale() {
        return collector.getDefaultLocale();
    }

    public void addRawMarkupResourceFile(Element resourceRef) {
        collector.addRawMarkupResource(resourceRef);
    }

    public void handleResource(final String source, final Element target)
            throws ConversionException
    {
        resourceManager.handle(source, target);
    }

    private IResourceManager getResourceManager() {
        return resourceManager;
    }

    public IStyleManager getStyleManager() {
        return styleManager;
    }

    public File getFile(String s) {
        return resourceManager.getFile(s);
    }

    public boolean isSystemFile(File file) {
        return resourceManager.isSystemFile(file);
    }

    public boolean isInCurrentDirectory(File file) {
        return resourceManager.isInCurrentDirectory(file);}

    public String getResourceFileName(String s) {
        return resourceManager.getResourceFileName(s);
    }

    public IColorMapManager getColorMapManager() {
        return colorMapManager;
    }

    public void setColorMapManager(IColorMapManager cManager) {
        colorMapManager = cManager;
    }

     public void appendStaticTrait(Element staticTraitElement) {
        collector.getStaticTraitsElement().addContent(staticTraitElement);
    }

    public Element getStaticTraitElement(String elementId) {
        try {
            Element resultElement = (Element)XPath.selectSingleNode(collector.getStaticTraitsElement(), new StringBuffer("*[@id='").append(elementId).append("']").toString());
            return resultElement;
        } catch (JDOMException e) {
            e.printStackTrace();
        }
        throw new IllegalArgumentException(new StringBuffer("element id ").append(elementId).append(" is not valid").toString());
    }

    /**
     * Searches the parent-context stack from the top down and returns the innermost element whose
     * local name equals parentType, or null if none does. Example: with table, tr and td pushed in
     * that order, "table" checks td, then tr, then returns table. A null or empty parentType, or
     * an empty stack, throws before the search.
     */
    public Element findParentContext(final String parentType) {
        if (parentType == null)
            throw new NullPointerException("parentType must not be null");
        else if (parentType.length() == 0)
            throw new IllegalArgumentException("parentType must be invalid length (>0)");
        else if (!hasParentContext())
            throw new CJRuntimeException("Must have parent context");

        for (int i = outputContainer.size() - 1; i >= 0; i--) {
            final Element context = (Element)outputContainer.get(i);
            if (parentType.equals(context.getName()))
                return context;
        }
        return null;
    }

    public ITableLayoutManager getTableManager() {
        return tableManager;
    }

    public void handleTableInitialProcessing(Element table) {
        tableManager.handleInitialProcessing(table);
    }

    public PropertyResource findLanguageResources(String resource, Locale defaultLocale) throws ConversionException
    {
        return resourceManager.retrievePropertyResource(resource, defaultLocale);
    }

    public void registerConditional(String id, List trueTargets, List falseTargets) {
        this.conditionalManager.handleRegistration(id, trueTargets, falseTargets);
    }

    public void applyConditional(String id, Element outputElement) {
        this.conditionalManager.setConditionalReference(id, outputElement);
    }

    public void verifyConditionals() {
        try {
            // Collects every element under the screen element that has a conditional-idref
            // attribute, lets the conditional manager correct those references, then adds the
            // conditions to the runtime traits. A JDOMException is swallowed, which skips both
            // steps.
            final List conditionalElements = XPath.selectNodes(collector.getScreenElement(),
                                                               new StringBuffer("descendant::*[@").
                                                                                                  append("conditional-idref").
                                                                                                  append("]").toString());
            this.conditionalManager.correctConditionalReferences(conditionalElements);
            this.conditionalManager.appendConditions(collector.getRuntimeTraitsElement());
        } catch (JDOMException ex) {
        }
    }

    /**
     * Writes the output tree and its side files into a zip archive in a new temporary file, marked
     * for deletion when the JVM exits, and returns that file. In debug mode the file goes under
     * the xsl/lvl5/jsp2cjv folder of the product's XML directory instead of the default temp
     * directory.
     */
    public File createViewFile(GraphicsConversionManager.GraphicsConversionInteraction interaction) throws IOException, NoSuchAlgorithmException, Exception {
        File tempView;
        Document cjvXml = new Document();
        // The collector's root element becomes the root of a fresh document so the outputter can
        // serialize it as the source.cjv entry.
        cjvXml.setRootElement(getRootElement());
        if(TransformationApp.getInstance().isDebug())
            tempView = File.createTempFile("converted",".view", new File(CJProduct.xmlfilesDir, "xsl" + File.separator + "lvl5" + File.separator + "jsp2cjv"));
        else
            tempView = File.createTempFile("converted", ".view");
        tempView.deleteOnExit();

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempView)));
            // Entries are written in this order: source.cjv, the resource files, errors.txt and
            // warnings.txt only when the audit manager holds errors or warnings, then the view
            // info.
            out.putNextEntry(new ZipEntry("source.cjv"));
            outputter.output(cjvXml, out);
            out.closeEntry();

            getResourceManager().addResourceFiles(out);

            AuditManager manager = AuditManager.getInstance();
            if (manager.hasErrors()) {
                out.putNextEntry(new ZipEntry("errors.txt"));
                // The PrintWriter wrapping the zip stream is not closed, since closing it would
                // also close the archive before the later entries are written.
                manager.createErrorFile(this, new PrintWriter(out));
                out.closeEntry();
            }
            if (manager.hasWarnings()) {
                out.putNextEntry(new ZipEntry("warnings.txt"));
                manager.createAuditFile(this, new PrintWriter(out));
                out.closeEntry();
            }
            // Clear the shared audit state of the manager
            manager.restart();

            // The info records the temporary file's absolute path as the last saved filename.
            writeInfoXML(out, interaction, tempView );
        }
        catch (IOException ioEx) {
            throw ioEx;
        }
        finally {
            // Closing the zip stream finishes the archive and closes the file; it runs on failure
            // as well, so the file handle is always released.
            if (out != null)
                out.close();
        }
        return tempView;
    }

    private void writeInfoXML(ZipOutputStream outputStream, GraphicsConversionManager.GraphicsConversionInteraction interaction, File tempView) {
        // Writes through the caller's zip stream and leaves it open; createViewFile closes it
        // after this returns.
        ZipStreamDataOutputter infoOutputter = new ZipStreamDataOutputter(outputStream);

        SerializedViewInfo info = new SerializedViewInfo();
        info.internalViewType = interaction.getInternalViewType();
        info.isLockedFromUser = interaction.isLockedFromUser();
        info.createdBy = interaction.getCreatedBy();
        info.lastEditedBy = interaction.getLastEditedBy();
        info.lastSavedFilename = tempView.getAbsolutePath();

        info.writeInfo(infoOutputter);
    }

}
