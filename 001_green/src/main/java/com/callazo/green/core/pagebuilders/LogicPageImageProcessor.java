package com.callazo.green.core.pagebuilders;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/*
 * LogicPageImageProcessor processes images for logic pages.
 */
public class LogicPageImageProcessor
{

    /**
     * Reduces the colors in the image and darkens any color that
     * exceeds the lightness threshold in each r,g,b component to
     * ensure that no r,g,b component exceeds the threshold.
     * @param image The image to process
     * @param transparentColor the color of the image to make transparent
     * @return the image with it's color palette cleaned up.
     */
    public BufferedImage processImage(BufferedImage image, int transparentColor)
    {
        // Palette entries or pixels whose red, green and blue all exceed this value are pulled
        // down so no such component stays above it; 220 is the ceiling.
        BufferedImage newImage = image;
        int lightnessThreshold = 220;
        if (image.getColorModel() instanceof IndexColorModel)
        {
            IndexColorModel indColor =(IndexColorModel) image.getColorModel();
            int rgbs[] = new int[indColor.getMapSize()];
            indColor.getRGBs(rgbs);
            // Stays -1 when no darkened entry matches transparentColor, which gives the new model
            // no transparent pixel.
            int indexOfTransparent = -1;
            for(int i=0; i<rgbs.length; i++)
            {
                // The match is tested after darkening, so a transparentColor lighter than the
                // threshold on all three channels is never found.
                rgbs[i] = darkenIfLight(rgbs[i],lightnessThreshold);
                // Remember what index tranparentColor is so we can
                // be sure to make it transparent.
                if(rgbs[i] == transparentColor)
                    indexOfTransparent = i;
            }
            // Keeps the source map size so existing pixel indices still point at the same, now
            // darkened, entries; the raster is copied unchanged below.
            IndexColorModel newModel = new IndexColorModel(8, indColor.getMapSize(), rgbs, 0,true, indexOfTransparent, 0);
            newImage = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_INDEXED, newModel);
            newImage.setData(image.getRaster());
        }
        else
        {
            // Reads every pixel as ARGB in row order, with the scanline stride equal to the width.
            int rgbDataArray[] = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            for(int i=0; i<rgbDataArray.length; i++)
            {
                rgbDataArray[i] = darkenIfLight(rgbDataArray[i],lightnessThreshold);
            }
            // Asks for at most 255 entries; the helper fixes black at index 0, so at most 254
            // other colors fit.
            int rgbs[] = reduceColorPalette(rgbDataArray, 255, 0);
            // Looks for the color in the reduced palette, so a transparentColor changed by
            // darkening or reduction gives -1 and no transparency.
            int indexOfTransparent = findColor(transparentColor, rgbs, rgbs.length);
            IndexColorModel newModel = new IndexColorModel(8, rgbs.length, rgbs, 0,true, indexOfTransparent, 0);
            newImage = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_INDEXED, newModel);
            // setRGB maps each pixel onto the indexed model; the data already holds exact palette
            // colors, so each pixel gets its own entry.
            newImage.setRGB(0, 0, image.getWidth(),image.getHeight(),rgbDataArray, 0,image.getWidth());
        }
        return newImage;
    }

    /**
     * Updates the passed in rgb values using a reduced color palette.
     * The reduced color palette will have no more than requestedPaletteSize colors
     * but could have less depending on the amount of colors that remain after removing
     * colors that are only off by a few r,g,b values.
     * @param rgbData The color data array to reduce.
     * @param requestedPaletteSize The maximum size the reduced palette can have
     * @param reduction The number of values away from other colors that each color must be to remain in the palette.
     *                  It is increased until the reduced colors fit in the palette.
     * @return The reduced color palette
     */
    private int[] reduceColorPalette(int rgbData[], int requestedPaletteSize, int reduction)
    {
        // Entries past the last color used stay zero and are still returned, which sets the map
        // size for the caller.
        int []newPalette = new int[requestedPaletteSize];
        // Each pass rounds the colors down harder until the distinct colors fit; for example
        // reduction 0, then 5, then 10. The first pass uses the caller's value.
        while(!reduceColorPaletteHelper(rgbData, reduction, newPalette))
        {
            // Gradually increase the reduction factor
            reduction+=5;
        }
        return newPalette;
    }
    /**
     * Returns false as soon as a new distinct color would overflow the palette. It rewrites
     * rgbData as it goes, so a failed pass leaves the data partly reduced, and the next pass
     * reduces those values again.
     */
    private boolean reduceColorPaletteHelper(int rgbData[], int reduction, int[] newPalette)
    {
        //Make sure black is in the palette and at index 0
        newPalette[0] = 0xFF000000;
        int nextColorIndex=1;
        for(int x=0;x<rgbData.length;x++)
        {
            int rgb = reduceColor(rgbData[x],reduction);
            int newIndex = findColor(rgb, newPalette, nextColorIndex);
            if(newIndex == -1)
            {
                // Checked only for a color not yet in the palette, so repeated colors never
                // overflow.
                if(nextColorIndex==newPalette.length)
                {
                    return false;
                }
                newPalette[nextColorIndex++] = rgb;
            }
            rgbData[x] = rgb;
        }
        return true;
    }

    /**
     * Rounds each of red, green and blue down to a multiple of reduction and rounds alpha up
     * toward opaque, at most 255; for
     * example red 0xD7 (215) with reduction 10 becomes 210. A reduction of 0 returns the color
     * unchanged and avoids modulo by zero.
     */
    private int reduceColor(int color, int reduction)
    {
        if(reduction==0)
            return color;
        else
        {
            int alpha = (color >> 24) & 0xFF;
            int red = (color >> 16) & 0xFF;
            int green =(color >> 8) & 0XFF;
            int blue = (color >> 0) & 0xFF;
            if((red % reduction) != 0) red  -= (red % reduction);
            if((green % reduction) != 0) green -= (green % reduction);
            if((blue % reduction) != 0) blue -= (blue % reduction);
            if((alpha % reduction) != 0) alpha = Math.min(255, alpha + reduction - (alpha % reduction));
            // Values are masked to 0..255, so the sum packs into ARGB without carries.
            return (alpha<<24) + (red<<16) + (green<<8) + blue;
        }
    }
    
    /**
     * Only colors with all three channels above the threshold change; alpha is kept.
     */
    private int darkenIfLight(int rgb, int lightnessThreshold)
    {
        int alpha = (rgb >> 24) & 0xFF;
        int red = (rgb >> 16) & 0xFF;
        int green =(rgb >> 8) & 0XFF;
        int blue = (rgb >> 0) & 0xFF;
        if(red > lightnessThreshold && green > lightnessThreshold && blue > lightnessThreshold)
        {
            // A pure gray goes straight to the threshold on every channel; for example 240,240,240
            // becomes 220,220,220.
            if(red ==green && green == blue ) {
                red = lightnessThreshold;
                green = lightnessThreshold;
                blue = lightnessThreshold;
            } else {
                // scale RGB down proportionally so the lightest component reaches the threshold
                double lightest = Math.max(Math.max(red,green),blue);
                // For example 250,230,240 gives factor 220/250 = 0.88 and becomes 220,202,211
                // after truncation, which keeps the hue.
                double factor = lightnessThreshold/lightest;
                red = Math.max((int)(red*factor),0);
                green = Math.max((int)(green*factor),0);
                blue = Math.max((int)(blue*factor),0);
            }
        }
        return (alpha<<24) + (red<<16) + (green<<8) + blue;
    }

    /**
     * Searches only the first currentIndex entries, the filled part of the palette; returns -1 if
     * the color is not there.
     */
    private int findColor(int color,int colorArray[], int currentIndex)
    {
        for(int i=0;i<currentIndex;i++)
        {
            if(color == colorArray[i])
            {
                return i;
            }
        }
        return -1;
    }

}
