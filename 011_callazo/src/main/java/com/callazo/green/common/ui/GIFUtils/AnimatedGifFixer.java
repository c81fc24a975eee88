/*
 * Walks a directory tree and checks each .gif file that holds more than one image, flagging it
 * when any image's graphic control extension has a disposal method other than 1. fixBadAnimatedGif
 * sets those disposal methods to 1 and rewrites the file in place. The counters add up across all
 * calls on one instance.
 */
package com.callazo.green.common.ui.GIFUtils;

import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AnimatedGifFixer {

	/**
	 * These counters are never reset, so they total every file checked through this instance. For
	 * example, a 3-image file with one non-1 disposal adds 1 to both animatedGifCount and
	 * animatedGifBadCount.
	 */
	int animatedGifCount;
	int animatedGifBadCount;
	int standardGifCount;
	private static final CJTrace trace = new CJTrace(AnimatedGifFixer.class);



	public void findBadAnimatedGifs(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the directory can't be listed, and that case is skipped
		// without a message.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					findBadAnimatedGifs(file);
				} else {
					try {
						checkAnimatedGif(file);
					} catch (IOException e) {
						// Reporting the failure here lets one unreadable file pass without
						// stopping the walk.
						System.out.println("Failed to read " + file);
					}
				}
			}
		}
	}

	public boolean checkAnimatedGif(File imageFile) throws IOException {
		if (imageFile.getName().endsWith(".gif")) {
			InputStream fios = new FileInputStream(imageFile);
			try {
				GIFInputStream gis = new GIFInputStream(fios);
				GIFImage gi = new GIFImage(gis, true);
				int imageCount = gi.countImages();
				if(imageCount > 1 ) {	//an animated gif
					animatedGifCount++;
					for(int i=0; i < imageCount; i++) {
						GIFImage.TableBasedImage tbi = ((GIFImage.TableBasedImage)gi.tableBasedImages.get(i));
						// Images with no graphic control extension count as fine. The method
						// returns at the first bad image, so later images aren't checked.
						if (tbi.graphicControlExtension != null && tbi.graphicControlExtension.disposalMethod != 1) {
							animatedGifBadCount++;
							return true;
						}
					}
					return false;
				}
				else{
					standardGifCount++;
					return false;
				}
			} catch (GIFFormatException e) {
				String msg = "Failed to render view's gif image: " + imageFile.getName();
				if (trace.general)
					trace.error(msg, e);

			}
			finally {
				fios.close();
			}
		}
		return false;
	}

	public boolean fixBadAnimatedGif(File imageFile) throws IOException {
		boolean needsFix = false;
		if (imageFile.getName().endsWith(".gif")) {
			InputStream fios = new FileInputStream(imageFile);
			try {
				GIFInputStream gis = new GIFInputStream(fios);
				GIFImage gi = new GIFImage(gis, true);
				int imageCount = gi.countImages();
				if(imageCount > 1 ) {	//an animated gif
					for(int i=0; i < imageCount; i++) {
						GIFImage.TableBasedImage tbi = ((GIFImage.TableBasedImage)gi.tableBasedImages.get(i));
						if (tbi.graphicControlExtension != null && tbi.graphicControlExtension.disposalMethod != 1) {
							// Unlike the check, this changes every offending image, not just the
							// first.
							tbi.graphicControlExtension.disposalMethod = 1;
							needsFix = true;
						}
					}
				}

				if (needsFix) {
					// The original file is overwritten only when at least one image was changed.
					OutputStream out = new FileOutputStream(imageFile);
					GIFOutputStream gos = new GIFOutputStream(out);
					gi.write(gos);
                                        out.close();

				}
			}
			finally {
				fios.close();
			}
		}
		return needsFix;
	}
}
