package com.callazo.green.common.ui.GIFUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class GIFImageRoundTripTest {
    /**
     * The standard GIF image metadata format of ImageIO, whose tree holds the
     * GraphicControlExtension node.
     */
    private static final String FORMAT = "javax_imageio_gif_image_1.0";

    /** An animated GIF of three frames whose disposal methods are given. */
    private static byte[] animatedGif(String... disposalMethods) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < disposalMethods.length; i++) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED);
            Graphics2D g = image.createGraphics();
            // Frames alternate red and blue, so frame 1 is blue.
            g.setColor(i % 2 == 0 ? Color.RED : Color.BLUE);
            g.fillRect(0, 0, 8, 8);
            g.dispose();
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);
            // The writer's default metadata already has this node; only its attributes change.
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            control.setAttribute("disposalMethod", disposalMethods[i]);
            // Delay is in hundredths of a second: 25 is 0.25 s.
            control.setAttribute("delayTime", "25");
            metadata.setFromTree(FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
        }
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    private static GIFImage read(byte[] bytes) throws Exception {
        return new GIFImage(new GIFInputStream(new ByteArrayInputStream(bytes)), true);
    }

    private static int disposal(GIFImage image, int index) {
        return ((GIFImage.TableBasedImage) image.tableBasedImages.get(index)).graphicControlExtension.disposalMethod;
    }

    @Test
    public void changedDisposalMethodsSurviveWritingAndReading() throws Exception {
        GIFImage image = read(animatedGif("doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"));
        assertEquals(3, image.countImages());
        // GIF disposal codes: doNotDispose is 1, restoreToBackgroundColor 2, restoreToPrevious 3.
        assertEquals(1, disposal(image, 0));
        assertEquals(2, disposal(image, 1));
        assertEquals(3, disposal(image, 2));

        ((GIFImage.TableBasedImage) image.tableBasedImages.get(1)).graphicControlExtension.disposalMethod = 1;
        // Frame 1 now says 1, and writing must carry the changed value out.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.write(new GIFOutputStream(bytes));

        GIFImage again = read(bytes.toByteArray());
        assertEquals(3, again.countImages());
        assertEquals(1, disposal(again, 1));
        // Frame 2 keeps its 3, so the change stayed in frame 1.
        assertEquals(3, disposal(again, 2));
        assertEquals(25, ((GIFImage.TableBasedImage) again.tableBasedImages.get(2)).graphicControlExtension.delayTime);
        // The pixels of frame 1 survive the round trip: still blue.
        assertEquals(Color.BLUE.getRGB(), ((GIFImage.TableBasedImage) again.tableBasedImages.get(1)).image.getRGB(3, 3));
    }

    @Test
    public void firstFrameOnlyWhenNotAllAreWanted() throws Exception {
        // With false, only the first frame is read.
        GIFImage image = new GIFImage(new GIFInputStream(new ByteArrayInputStream(animatedGif("none", "none"))), false);
        assertEquals(1, image.countImages());
    }

    @Test
    public void bytesThatAreNoGifRaiseAFormatException() throws Exception {
        try {
            // These bytes lack the GIF header.
            read("not a gif at all".getBytes());
            fail();
        } catch (GIFFormatException expected) {
        }
    }
}
