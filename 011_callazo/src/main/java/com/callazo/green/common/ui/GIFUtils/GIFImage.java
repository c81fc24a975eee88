package com.callazo.green.common.ui.GIFUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * A GIF file read frame by frame through javax.imageio, keeping each frame's graphic control
 * extension so it can be changed and the file written again.
 */
public class GIFImage {
	/**
	 * Native metadata format names of the JDK's GIF plugin. Frame trees and the stream tree are
	 * read and merged in these formats.
	 */
	private static final String GIF_IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
	private static final String GIF_STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
	/**
	 * The disposal method names of javax.imageio's GIF metadata, by their number in the GIF
	 * specification.
	 */
	private static final String[] DISPOSAL_METHODS = {
		"none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious",
		"undefinedDisposalMethod4", "undefinedDisposalMethod5", "undefinedDisposalMethod6", "undefinedDisposalMethod7"
	};

	/** The frames (TableBasedImage), in file order. */
	public List tableBasedImages = new ArrayList();
	private IIOMetadata streamMetadata;

	/**
	 * @param readAllImages false reads the first frame only
	 */
	public GIFImage(GIFInputStream in, boolean readAllImages) throws IOException {
		ImageReader reader = getReader();
		ImageInputStream imageInputStream = ImageIO.createImageInputStream(in);
		try {
			// Metadata must not be ignored, because each frame's graphic control extension is read
			// from it.
			reader.setInput(imageInputStream, false, false);
			streamMetadata = reader.getStreamMetadata();
			int index = 0;
			// With readAllImages false, the loop ends after frame 0.
			while (readAllImages || index == 0) {
				BufferedImage image;
				try {
					// Reading past the last frame throws IndexOutOfBoundsException, which ends the
					// loop, so the frame count need not be known first. A stream with no frame
					// gives an empty list.
					image = reader.read(index);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				tableBasedImages.add(new TableBasedImage(image, reader.getImageMetadata(index)));
				index++;
			}
		} catch (IOException e) {
			// Any I/O failure while reading is rethrown as GIFFormatException, keeping the
			// original as cause.
			GIFFormatException formatException = new GIFFormatException("Not a readable GIF image: " + e.getMessage());
			formatException.initCause(e);
			throw formatException;
		} finally {
			// The reader and stream are released whether reading succeeds or fails.
			reader.dispose();
			imageInputStream.close();
		}
	}

	public int countImages() {
		return tableBasedImages.size();
	}

	/**
	 * Writes every frame with its (possibly changed) graphic control extension.
	 */
	public void write(GIFOutputStream out) throws IOException {
		Iterator writers = ImageIO.getImageWritersByFormatName("gif");
		// Takes the first GIF writer; with none installed, next() throws NoSuchElementException.
		ImageWriter writer = (ImageWriter) writers.next();
		ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(imageOutputStream);
			// Starts from the writer's defaults and merges the stream metadata that was read over
			// them. streamMetadata is null when the reader gave none.
			IIOMetadata writerStreamMetadata = writer.getDefaultStreamMetadata(null);
			if (streamMetadata != null) {
				writerStreamMetadata.mergeTree(GIF_STREAM_FORMAT, streamMetadata.getAsTree(GIF_STREAM_FORMAT));
			}
			// Writing as a sequence puts every frame into one file; a single write would give one
			// image.
			writer.prepareWriteSequence(writerStreamMetadata);
			for (Iterator iterator = tableBasedImages.iterator(); iterator.hasNext();) {
				TableBasedImage tableBasedImage = (TableBasedImage) iterator.next();
				// Each frame's metadata is rebuilt from its kept tree, so changes to
				// graphicControlExtension are written.
				writer.writeToSequence(new IIOImage(tableBasedImage.image, null, tableBasedImage.getMetadataFor(writer)), null);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			imageOutputStream.close();
		}
	}

	private static ImageReader getReader() throws IOException {
		Iterator readers = ImageIO.getImageReadersByFormatName("gif");
		if (!readers.hasNext()) {
			throw new IOException("No GIF reader");
		}
		return (ImageReader) readers.next();
	}

	private static IIOMetadataNode findChild(Node parent, String name) {
		// Only direct children are searched, and the first match wins.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(name)) {
				return (IIOMetadataNode) child;
			}
		}
		return null;
	}

	/**
	 * One frame: its pixels, its metadata, and its graphic control extension (null when the frame
	 * has none).
	 */
	public static class TableBasedImage {
		public BufferedImage image;
		public GraphicControlExtension graphicControlExtension;
		private IIOMetadataNode metadataTree;

		TableBasedImage(BufferedImage image, IIOMetadata metadata) {
			this.image = image;
			// The tree is kept rather than the reader's metadata object, so getMetadataFor can
			// merge it into metadata of the writer's own.
			this.metadataTree = (IIOMetadataNode) metadata.getAsTree(GIF_IMAGE_FORMAT);
			IIOMetadataNode node = findChild(metadataTree, "GraphicControlExtension");
			if (node != null) {
				graphicControlExtension = new GraphicControlExtension(node);
			}
		}

		private IIOMetadata getMetadataFor(ImageWriter writer) throws IOException {
			if (graphicControlExtension != null) {
				// Changes to the public fields reach the file only here, by copying them back into
				// the tree before it is merged.
				graphicControlExtension.storeIn(findChild(metadataTree, "GraphicControlExtension"));
			}
			// The writer's default metadata for this image's type is the base, and the frame's
			// tree is merged over it.
			IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
			metadata.mergeTree(GIF_IMAGE_FORMAT, metadataTree);
			return metadata;
		}
	}

	/**
	 * The fields of a frame's graphic control extension; disposalMethod is the number of the GIF
	 * specification (0 none, 1 do not dispose, 2 restore to background, 3 restore to previous).
	 */
	public static class GraphicControlExtension {
		public int disposalMethod;
		public boolean userInputFlag;
		public boolean transparentColorFlag;
		/**
		 * In hundredths of a second, as in the GIF file: 10 is a tenth of a second.
		 */
		public int delayTime;
		public int transparentColorIndex;

		GraphicControlExtension(IIOMetadataNode node) {
			String disposal = node.getAttribute("disposalMethod");
			// A name not in the table leaves disposalMethod at 0, none.
			for (int i = 0; i < DISPOSAL_METHODS.length; i++) {
				if (DISPOSAL_METHODS[i].equals(disposal)) {
					disposalMethod = i;
				}
			}
			// parseBoolean gives true only for "true" in any case, so a missing attribute reads as
			// false.
			userInputFlag = Boolean.parseBoolean(node.getAttribute("userInputFlag"));
			transparentColorFlag = Boolean.parseBoolean(node.getAttribute("transparentColorFlag"));
			// Both numbers must be present; Integer.parseInt throws NumberFormatException on an
			// empty or non-numeric value.
			delayTime = Integer.parseInt(node.getAttribute("delayTime"));
			transparentColorIndex = Integer.parseInt(node.getAttribute("transparentColorIndex"));
		}

		void storeIn(IIOMetadataNode node) {
			// & 7 keeps the index within the eight names, so 9 is written as doNotDispose, number
			// 1, and -1 as number 7.
			node.setAttribute("disposalMethod", DISPOSAL_METHODS[disposalMethod & 7]);
			node.setAttribute("userInputFlag", Boolean.toString(userInputFlag));
			node.setAttribute("transparentColorFlag", Boolean.toString(transparentColorFlag));
			node.setAttribute("delayTime", Integer.toString(delayTime));
			node.setAttribute("transparentColorIndex", Integer.toString(transparentColorIndex));
		}
	}
}
