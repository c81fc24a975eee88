/*
 * Replaces a tree's expand and collapse handle icons with images loaded from the classpath,
 * keeping the look-and-feel defaults if either image cannot be loaded.
 */
package com.callazo.green.toolscommon.utility.swing.tree;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;

public class TreeUtility {
    public static void setTreePlusMinusImages(JTree tree) {
        // The cast requires the tree's UI delegate to extend BasicTreeUI.
        BasicTreeUI basicTreeUI = (BasicTreeUI)tree.getUI();

        ImageIcon treeCollapsed = loadImage("/resources/tree/collapsed.gif");
        ImageIcon treeExpanded = loadImage("/resources/tree/expanded.gif");
        
        if (treeCollapsed == null || treeExpanded == null)
            return;
        
        basicTreeUI.setCollapsedIcon(treeCollapsed);
        basicTreeUI.setExpandedIcon(treeExpanded);
    }

    /**
     * Returns null when the resource is absent or reading fails, after printing the stack trace.
     */
    private static ImageIcon loadImage(String resourceKey) {
        try {
            InputStream resourceAsStream = TreeUtility.class.getResourceAsStream(resourceKey);
            if (resourceAsStream == null)
                return null;
            BufferedImage image = ImageIO.read(resourceAsStream);
            return new ImageIcon(image);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
