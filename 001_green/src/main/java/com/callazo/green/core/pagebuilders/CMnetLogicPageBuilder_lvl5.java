/*
 * Supplies the CMnet-specific parts of lvl5 HOA logic pages to LogicPageBuilder_lvl5: the
 * microblock path prefix, the generated logic image, and two JavaScript snippets the base builder
 * embeds. Instead of trusting an existing image, verifyImageFile regenerates the equipment's logic
 * graphic on every call and fails if the file still does not exist afterwards.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;
import com.callazo.green.core.main.Core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * This builds equipment-based HOA Logic pages for CMnet systems.
 */
@SuppressWarnings({"ClassNamePrefixedWithPackageName"})
public final class CMnetLogicPageBuilder_lvl5 extends LogicPageBuilder_lvl5 {
    private static final CJTrace trace = new CJTrace(CMnetLogicPageBuilder_lvl5.class);

    public CMnetLogicPageBuilder_lvl5() {
    }

    public CMnetLogicPageBuilder_lvl5(EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper) {
        super(defBuilder, mbOrderHelper);
    }

    @Override
    protected String getMicroblockPath(String microBlockName)
    {
        // Prefix legacy_fb/ospace matches the child chain used in getJumpLocationCode.
        return "legacy_fb/ospace/" + microBlockName;
    }


    @Override
    protected File verifyImageFile(final CoreNode imageNode, final String equipmentName)
            throws InvalidGCPNodeException
    {
        try {
            // A stale image is deleted first, so the existence check after drawing proves that
            // this call wrote the file.
            final File imageFile = getImageFile(equipmentName);
            if (imageFile.exists()) {
                imageFile.delete();
            }

            buildLogicPageGraphic(imageFile);

            if (!imageFile.exists()) {
                // getCanonicalPath can throw IOException, which the catch below turns into
                // InvalidGCPNodeException.
                final String pathToEquipment = Core.getSystemDirectory().getCanonicalPath() + File.separator +
                    EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);

                final String msg = "Error: image file \"" + imageFile + "\" does not exist either alone or in \"" +
                    pathToEquipment + "\". ";

                trace.error(msg);

                throw new CJMissingImageFileException(msg);
            }

            return imageFile;
        }
        catch (IOException ioex) {
            // Only the message is kept, not the original exception.
            throw new InvalidGCPNodeException(ioex.getMessage());
        }
    }

    /**
     * Draws the logic graphic for the equipment and saves it to the given file.
     * @param imageFile file to save image
     * @throws InvalidGCPNodeException if the graphic page could not be generated.
     */
    private void buildLogicPageGraphic(final File imageFile) throws InvalidGCPNodeException {
        LogicPageGraphicConverter logicPageGraphicConverter = new LogicPageGraphicConverter();
        // Uses the inherited equipmentName field, not the method argument, so that field must be
        // set before verifyImageFile runs.
        BufferedImage logicImage = logicPageGraphicConverter.drawLogicImage(equipmentName + ".equipment");
        BufferedImage transparentImage = processImageForPrintability(logicImage, 0xFF000000);
        logicPageGraphicConverter.saveImageAsFile(transparentImage, imageFile);
    }

    @Override
    String getFindBlocksCode()
    {
        // Returns script text ending in a semicolon that walks ~definition, then the logic info
        // child, then blocks, starting from this.location.
        return "this.location.getChild(\"~definition\").getChild(\"" + RefName.LOGIC_INFO + "\").getChild(\"blocks\");";
    }

    @Override
    String getJumpLocationCode()
    {
        // Two comma-separated argument texts: a location expression that uses a refName variable,
        // and the quoted popup set name logic-popup-set.
        return "location.getChild(\"legacy_fb\").getChild(\"ospace\").getChild(refName), \"logic-popup-set\"";
    }


}
