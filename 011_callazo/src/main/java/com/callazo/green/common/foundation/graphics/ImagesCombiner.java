/*
 * Packs a list of image files into one ARGB image and can turn the result into a byte container
 * and back. combine reads each file, sorts the images by height and places them in rows no wider
 * than the given maximum. It then draws them at their positions, so Results holds both the
 * combined image and the position of every subimage. createSingleFile writes three big-endian
 * 8-byte numbers (version 1, PNG length and XML length), then the PNG bytes, then an XML
 * descriptor. readSingleFile reverses this and cuts each subimage out of the decoded image.
 * Failures print a stack trace and return null.
 */
package com.callazo.green.common.foundation.graphics;

import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Combines a collection of image files into one large image file and generates an XML descriptor for
 *  extracting the subimages.
 */
public class ImagesCombiner {
    public static final String EXTENSION = ".combined";

	private static final String COMBINED_IMAGE = "combined-image";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

	private static final String NUMBER_OF_SUBIMAGES = "number-of-subimages";
	private static final String SUBIMAGE = "subimage";
	private static final String KEY = "key";
	private static final String X_OFFSET = "x-offset";
	private static final String Y_OFFSET = "y-offset";

    public class Results {
        public BufferedImage image;
        public List subimageInfoList;

        public Results(BufferedImage image, List subimageInfoList) {
            this.image = image;
            this.subimageInfoList = subimageInfoList;
        }
    }

	/**
	 * Returns null if no file could be read, or if a single image is wider than maximumWidth,
	 * since such an image could never fit on a row.
	 */
	public Results combine(List imageFiles, int maximumWidth) {
        List subimageInfoList = new ArrayList();

        // Fills subimageInfoList as a side effect and returns the widest width seen.
        int widestImage = getImageFiles(imageFiles, subimageInfoList);
		if (subimageInfoList.size() == 0)
			return null;

		if (widestImage > maximumWidth) {
			System.out.println("Suggestest maximum width " + maximumWidth + " is too small. The largest image is " + widestImage + "wide. Choose another width.");
			return null;
		}

		Dimension size = layoutSubimages(subimageInfoList, maximumWidth);

		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D) image.getGraphics();

		drawImages(graphics, subimageInfoList);
		graphics.dispose();

        return new Results(image, subimageInfoList);
    }

    private int getImageFiles(List imageFiles, List subimageInfoList) {
        int widestImage = 0;
        for (Iterator iterator = imageFiles.iterator(); iterator.hasNext();) {
			File imageFile = (File) iterator.next();
			try {
				BufferedImage bufferedImage = ImageIO.read(imageFile);
				// ImageIO.read returns null for a format it cannot decode, so getWidth then throws
				// and the catch below skips that file.
				widestImage = Math.max(bufferedImage.getWidth(), widestImage);
				// The key is the bare file name, so files with the same name from different
				// folders become separate entries with equal keys.
				subimageInfoList.add(new SubimageInfoInstance(imageFile.getName(), bufferedImage));
			} catch (Exception e) {
				System.out.println("Attempting to read " + imageFile.getAbsolutePath());
				e.printStackTrace();
			}
		}

        return widestImage;
    }

    private Dimension layoutSubimages(List subimageInfoList, int maximumWidth) {
        // sort cels by increasing heights
        Collections.sort(subimageInfoList, new Comparator() {
			public int compare(Object o1, Object o2) {
				SubimageInfo ii1 = (SubimageInfo) o1;
				SubimageInfo ii2 = (SubimageInfo) o2;

				if (ii1.getHeight() == ii2.getHeight())
					return 0;
				if (ii1.getHeight() < ii2.getHeight())
					return -1;
				return 1;
			}
		});

		// insert images into a row...running out of room, start a new row, etc.
		int currentX = 0, currentY = 0;						// upper-left corner of current row
		int tallestImageOnRow = 0;
		int widest = 0;
		for (Iterator iterator = subimageInfoList.iterator(); iterator.hasNext();) {
			SubimageInfoInstance imageResource = (SubimageInfoInstance) iterator.next();
			int width = imageResource.getWidth();
			int height = imageResource.getHeight();

			// The first image on a row never wraps, because combine has already rejected any image
			// wider than the maximum. With a maximum of 100, widths 60 and 50 and heights 10 and
			// 20, the second image wraps to (0,10).
			if (width + currentX > maximumWidth) {
				currentX = 0;
				// Because the heights ascend, the row just finished is as tall as its last image.
				currentY += tallestImageOnRow;
				tallestImageOnRow = 0;
			}
			imageResource.x = currentX;
			imageResource.y = currentY;

			tallestImageOnRow = Math.max(height, tallestImageOnRow);
			currentX += width;
			widest = Math.max(currentX, widest);
		}

		// Continuing that example, the canvas is 60 wide and 10 + 20 = 30 tall.
		return new Dimension(widest, currentY + tallestImageOnRow);
	}

	private void drawImages(Graphics2D graphics, List imageFiles) {
        for (Iterator iterator = imageFiles.iterator(); iterator.hasNext();) {
			SubimageInfoInstance imageResource = (SubimageInfoInstance) iterator.next();
			graphics.drawImage(imageResource.image, imageResource.x, imageResource.y, null);
		}
	}

    /**
     * Read-only view of one placed subimage, the type of the entries in Results.subimageInfoList.
     */
    public interface SubimageInfo {
        public int getX();
        public int getY();
        public int getWidth();
        public int getHeight();
        public String getKey();
        public BufferedImage getImage();
    }

	// utilities, no real work
	private class SubimageInfoInstance implements SubimageInfo {
		private String key;
		private BufferedImage image;
		/**
		 * combine sets these through layoutSubimages; readSingleFile sets them through the
		 * four-argument constructor.
		 */
		private int x, y;				
		public SubimageInfoInstance(String key, BufferedImage image) {
			this.key = key;
			this.image = image;
		}
		public SubimageInfoInstance(String key, BufferedImage image, int x, int y) {
			this.image = image;
			this.key = key;
			this.x = x;
			this.y = y;
		}
		public int getHeight() {
			return image.getHeight();
		}
		public String getKey() {
			return key;
		}
		public int getWidth() {
			return image.getWidth();
		}
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		public String toString() {
			return getKey();
		}
		public BufferedImage getImage() {
			return image;
		}
	}

    public byte[] createSingleFile(Results results) {
        try {
            // write the images
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The image goes out as PNG, which keeps the alpha channel of the ARGB canvas.
            ImageIO.write(results.image, "PNG", byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            // write the xml descriptor
            byteArrayOutputStream = new ByteArrayOutputStream();
            Document document = writeCombinedImageDocument(results);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            outputter.output(document, byteArrayOutputStream);
            byte[] domBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            // create the combined container
            byteArrayOutputStream = new ByteArrayOutputStream();
            // readSingleFile rejects any version other than 1, so the two values must change
            // together.
            writeLong(byteArrayOutputStream, 1);					// version
            writeLong(byteArrayOutputStream, imageBytes.length);
            writeLong(byteArrayOutputStream, domBytes.length);

            byteArrayOutputStream.write(imageBytes);
            byteArrayOutputStream.write(domBytes);
            byte [] bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            return bytes;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the value big-endian, the default byte order of the ByteBuffer that readSingleFile
     * uses: 300 becomes 0,0,0,0,0,0,1,44.
     */
    private void writeLong(ByteArrayOutputStream outputStream, long v) throws IOException {
		byte[] writeBuffer = new byte[8];
		writeBuffer[0] = (byte)(v >>> 56);
		writeBuffer[1] = (byte)(v >>> 48);
		writeBuffer[2] = (byte)(v >>> 40);
		writeBuffer[3] = (byte)(v >>> 32);
		writeBuffer[4] = (byte)(v >>> 24);
		writeBuffer[5] = (byte)(v >>> 16);
		writeBuffer[6] = (byte)(v >>> 8);
		writeBuffer[7] = (byte)(v >>> 0);
		outputStream.write(writeBuffer,0,8);
	}

    public Results readSingleFile(byte [] bytes) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

            // read the container info
            byte[] header = new byte[24];                                   //3 longs
            byteArrayInputStream.read(header);
            ByteBuffer buffer = ByteBuffer.wrap(header);
            long version = buffer.getLong();
            long imageLength = buffer.getLong();
            long domLength = buffer.getLong();
            if (version != 1)
                throw new RuntimeException("Wrong version of combined image! (" + version + ")");

            // read the image
            byte [] imageBytes = new byte[(int)imageLength];
            byteArrayInputStream.read(imageBytes);

            // read the xml possbile image map
            byte [] domBytes = new byte[(int)domLength];
            byteArrayInputStream.read(domBytes);
            byteArrayInputStream.close();

            // convert the bytes to the image
            byteArrayInputStream = new ByteArrayInputStream(imageBytes);
            BufferedImage combinedImage = ImageIO.read(byteArrayInputStream);
            byteArrayInputStream.close();

            // convert the xml document to results
            byteArrayInputStream = new ByteArrayInputStream(domBytes);
            SAXBuilder builder = new SAXBuilder();
            // the descriptor never needs external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(byteArrayInputStream);
            byteArrayInputStream.close();

            List subimageInfoList = readCombinedImageDocument(document, combinedImage);

            return new Results(combinedImage, subimageInfoList);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The root records the canvas size and the subimage count, and each child records a key,
     * offsets and size, which is all readCombinedImageDocument needs to cut the subimages back
     * out.
     */
    private Document writeCombinedImageDocument(Results results) {
        Element root = new Element(COMBINED_IMAGE);
        root.setAttribute(WIDTH, Integer.toString(results.image.getWidth()));
        root.setAttribute(HEIGHT, Integer.toString(results.image.getHeight()));
        root.setAttribute(NUMBER_OF_SUBIMAGES, Integer.toString(results.subimageInfoList.size()));

        for (Iterator iterator = results.subimageInfoList.iterator(); iterator.hasNext();) {
            SubimageInfo info = (SubimageInfo) iterator.next();
            Element subimageElement = new Element(SUBIMAGE);
            root.addContent(subimageElement);

            subimageElement.setAttribute(KEY, info.getKey());
            subimageElement.setAttribute(X_OFFSET, Integer.toString(info.getX()));
            subimageElement.setAttribute(Y_OFFSET, Integer.toString(info.getY()));
            subimageElement.setAttribute(WIDTH, Integer.toString(info.getWidth()));
            subimageElement.setAttribute(HEIGHT, Integer.toString(info.getHeight()));
        }

        return new Document(root);
    }

    /**
     * Only the subimage children are read; the root's size and count attributes are not checked
     * here.
     */
    private List readCombinedImageDocument(Document document, BufferedImage combinedImage) {
        List subImageInfoList = new ArrayList();

        Iterator iterator = document.getRootElement().getChildren(SUBIMAGE).iterator();
        while (iterator.hasNext()) {
            Element subimageElement = (Element) iterator.next();
            String key = subimageElement.getAttributeValue(KEY);
            int xOffset = JDomUtility.getAttributeAsInt(subimageElement, X_OFFSET, -1);
            int yOffset = JDomUtility.getAttributeAsInt(subimageElement, Y_OFFSET, -1);
            int width = JDomUtility.getAttributeAsInt(subimageElement, WIDTH, -1);
            int height = JDomUtility.getAttributeAsInt(subimageElement, HEIGHT, -1);

            // A missing attribute comes back as -1 and stops the whole read, and readSingleFile
            // then returns null.
            if (xOffset == -1 || yOffset == -1 || width == -1 || height == -1)
                throw new RuntimeException("Failed to read in legal offsets and/or sizes: " + xOffset + ", " + yOffset + ", " + width + ", " + height);

            // getSubimage shares pixel data with the combined image, so drawing on either one
            // changes the other.
            BufferedImage subimage = combinedImage.getSubimage(xOffset, yOffset, width, height);
            SubimageInfoInstance info = new SubimageInfoInstance(key, subimage, xOffset, yOffset);
            subImageInfoList.add(info);
        }

        return subImageInfoList;
    }
}
