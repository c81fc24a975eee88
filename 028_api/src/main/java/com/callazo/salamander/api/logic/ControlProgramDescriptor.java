package com.callazo.salamander.api.logic;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Abstraction over one control program being built or edited. Microblocks, text, resources and
 * value sets are appended to it, then it is validated and compiled.
 */
public interface ControlProgramDescriptor {

    /*
     * Set margins used on the logic page.
     * This is not in points but based on some "size" value where parts of the logic
     * grow based on that.
     */
    void setMargins(int hSize, int vSize);

    void appendSymbol(InputStream source, int itemId);

    MicroblockDescriptor appendMicroblock(String definitionName, int itemId);

    /*
     * Places formatted text on the logic page.
     */
    void appendText(String outputText, int size, Color color, int alignment, Locale locale);

    MicroblockDescriptor getMicroblock(String referenceName);

    List<MicroblockDescriptor> getMicroblocks();

    /*
     * Returns the list of microblocks by microblock definition name.  This is used when dealing
     * with "cross property" rules.  When one MB property gets rendered it needs to update other MBs
     * of the same kind.
     */
    List<MicroblockDescriptor> getMicroblocksByDefinition(String microblockDefinitionName);

    /*
     * Evaluates the "Rules" which exist by looking at the microblocks and resources to actually
     * update property rendering values (and "locks").
     */
    void evaluateConditionalLogic();

    /**
     * Writes the program to outputFile. Rule evaluation and validation are separate calls, so a
     * caller wanting current rendering values and errors runs those first.
     */
    void compile(File outputFile, boolean allInternal, String outputFileName, boolean forDownload,
                 boolean firmwareRequired);

    /**
     * Ends use of this program. Callers should not use the descriptor after this.
     */
    void close();

    List<RenderError> validateForZN();

    List<RenderError> validate();

    List<RenderError> getPropertyErrors();

    /*
     * Add to property errors.
     */
    void addPropertyError(RenderError error);

    /**
     * Reference names used by more than one microblock, for reporting before compile.
     */
    List<String> getDuplicateReferenceNames();

    /*
     * This is the equipment classification int.
     */
    void setEquipmentClassification(int equipmentClassification);

    void setMetric(boolean metric);

    /*
     * Creates a new "value set", i.e. set of property values to use as
     * per localization and units.
     */
    ValueSet createValueSet(String valueSetName, Locale locale, boolean metric);

    ValueSet getValueSet(String name);

    /**
     * Value set used when a property is read or set without naming one.
     */
    ValueSet getDefaultValueSet();

    List<ValueSet> getValueSets();

    /*
     * Sets the name of the document.
     */
    void setName(String name);

    /*
     * This allows for equipment to be loaded from another equipment.
     *
     * @Parameter shouldPortBinaryData When set to true this goes ahead and moves the binary
     *                                 data of the equipment.
     */
    void appendPoint(InputStream source, int itemId, String referenceTag,
                     boolean allInternal, boolean shouldPortBinaryData) throws Exception;

    /*
     * Sign both the equipment and any default logic resources with
     * the ZN security algorithm.
     */
    void signForZN();

    /*
     * This marks the logic as being locked from the user.
     */
    void lockFromUser();

    /*
     * Add a "logic resource".  Resource is basically stuff like sequence of operations.
     *
     *
     * @return final reference name of resource.  May be different than input.
     */
    String addResource(byte[] resourceData, String resourceName, String referenceName,
                       boolean compress, LogicResourceType resourceType);

    /*
     * Retrieves the resource data as bytes.
     */
    byte[] getResource(String referenceName);
    /*
     * returns list of the "referenceName" of the resources of the given
     * type (or null)
     */

    List<String> getResources(LogicResourceType resourceType);

    /*
     * Retrieves the logon name of who created the program.
     */
    String getCreatedBy();

    /*
     * Overrides who is recorded as having created the program.
     */
    void overrideCreatedBy(String userLogonName);

    String getLastEditedBy();

    void setLastEditedBy(String userLogonName);

    /*
     * Returns a null object if the preview image could not be nicely generated.
     * @return null or the image.
     */
    PreviewInfo generatePreviewInfo();

    void setUseUnitaryNaming(boolean useUnitaryNaming);

    /**
     * Getter and setter share a name and differ only by the argument.
     */
    boolean suppressLogicPage();

    void suppressLogicPage(boolean suppressLogicPage);

    /*
     *
     * Render out the logic pages as a SAL symbol.
     */
    void saveAsSymbol(File outputFile, boolean showErrors, boolean useHTML);

    /*
     * See if there are any LON mappings that could be injected into the equipment
     * and if there are then add them.
     */
    void injectLonMappings(InputStream data);

    /*
     * Offset and image of a generated preview.
     */
    public class PreviewInfo {
        public Point offset;
        public BufferedImage image;

        public PreviewInfo(Point offset, BufferedImage image) {
            this.offset = offset;
            this.image = image;
        } // PreviewInfo() //
    }
} // ControlProgramDescriptor //
