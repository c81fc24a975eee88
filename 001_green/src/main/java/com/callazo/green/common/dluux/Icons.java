/*
 * Defines a fixed set of shared icon constants, each loading a GIF from the classpath once when
 * the class initializes. getTheIcon returns the loaded ImageIcon, or null when the resource is
 * absent.
 */
package com.callazo.green.common.dluux;

import java.net.URL;

import javax.swing.ImageIcon;

public class Icons {

    public static final Icons ICON_ADD =
            new Icons("/com/callazo/green/common/dluux/images/add.gif");

    public static final Icons ICON_DELETE =
            new Icons("/com/callazo/green/common/dluux/images/delete.gif");

    public static final Icons ICON_MOVE_UP =
            new Icons("/com/callazo/green/common/dluux/images/move_up.gif");

    public static final Icons ICON_MOVE_DOWN =
            new Icons("/com/callazo/green/common/dluux/images/move_down.gif");

    public static final Icons ICON_ADD_PRESSED =
            new Icons("/com/callazo/green/common/dluux/images/addpressed.gif");

    public static final Icons ICON_DELETE_PRESSED =
            new Icons("/com/callazo/green/common/dluux/images/deletepressed.gif");

    public static final Icons ICON_MOVE_UP_PRESSED =
            new Icons(
                    "/com/callazo/green/common/dluux/images/move_uppressed.gif");

    public static final Icons ICON_MOVE_DOWN_PRESSED =
            new Icons(
                    "/com/callazo/green/common/dluux/images/move_downpressed.gif");

    public static final Icons ICON_BROWSE_FOR_FILE =
            new Icons(
                    "/com/callazo/green/common/dluux/images/browse_for_file.gif");

    private String iconResource;

    private ImageIcon theIcon;

    /**
     * The image is loaded eagerly in the constructor, so each constant holds its icon from class
     * initialization onward; the protected constructor lets subclasses define further icons.
     */
    protected Icons(String iconResource) {
        this.iconResource = iconResource;
        theIcon = loadImage();
    }

    private ImageIcon loadImage() {
        // The leading slash makes Class.getResource resolve the path from the classpath root
        // rather than from this class's package.
        URL imageURL = getClass().getResource(iconResource);
        if (imageURL != null) {
            return new ImageIcon(imageURL);
        } else {
            return null;
        }
    }

    public ImageIcon getTheIcon() {
        return theIcon;
    }
}
