package com.callazo.green.common.foundation.tipofday;

import java.awt.Image;
import java.util.List;

/**
 * Keeps the tip text for a tip and any nested images that the text has. The
 * indexes of the images indicate where in the tips text that the image should
 * be rendered.
 */
public class HTMLTipInfo implements TipInfo {
    private String tipName;
    /**
     * This is the same list the factory filled during replacement, not a copy of it.
     */
    private List<ImageReplacement> images;
    private String tipText;

    public HTMLTipInfo(String tipName, String tipText, List<ImageReplacement> images) {
        this.tipName = tipName;
        this.images  = images;
        this.tipText = tipText;
    }

    /**
     * The indexes are character offsets into the final tip text. The start is where the removed
     * marker began, and the end is where the marker used to end before it was removed.
     */
    public static class ImageReplacement {
        private Image image;
        private int  replacementStartingIndex;
        private int  replacementEndingingIndex;

        public ImageReplacement(Image image, int replacementStartingIndex, int replacementEndingingIndex) {
            this.image = image;
            this.replacementStartingIndex = replacementStartingIndex;
            this.replacementEndingingIndex = replacementEndingingIndex;
        }

        public Image getImage() {
            return image;
        }

        public int getReplacementStartingIndex() {
            return replacementStartingIndex;
        }

        public int getReplacementEndingingIndex() {
            return replacementEndingingIndex;
        }
    }

    public String getTipText() {
        return tipText;
    }

    public List<ImageReplacement> getImages() {
        return images;
    }

    public String getTipName() {
        return tipName;
    }
}
