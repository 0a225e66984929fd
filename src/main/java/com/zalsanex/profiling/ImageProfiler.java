/*
 * Reads one image file with JMagick and reports each EXIF attribute it holds, plus the pixel width
 * and height, to a listener as properties. The loaded image and its ImageInfo are kept in instance
 * fields between loadImage and disposeImage, so extractProfile is synchronized to run one
 * extraction at a time per instance. A failure on one attribute is logged and the loop moves on. A
 * MagickException becomes a ProfilingException, and the finally block releases the image if the
 * normal path did not.
 */
package com.zalsanex.profiling;

import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Field;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.apache.log4j.Logger;
import org.velravel.ns.EXIF;
import org.velravel.util.StopWatch;

public class ImageProfiler extends Profiler {
	Logger logger = Logger.getLogger(ImageProfiler.class);
	ImageInfo sourceInfo = null;
	MagickImage image = null;

	private void loadImage(File filename) throws MagickException {
		if (this.sourceInfo == null)
			this.sourceInfo = new ImageInfo();
		this.sourceInfo.setFileName(filename.getAbsolutePath());

		this.image = new MagickImage(sourceInfo, true);
	}

	private void disposeImage() {
		this.sourceInfo = null;
		this.image.destroyImages();
		this.image = null;
	}

	@Override
	public synchronized void extractProfile(File sourceImage,
			ProfileListener listener) throws ProfilingException {
		StopWatch watch = new StopWatch();
		watch.start();

		try {
			this.loadImage(sourceImage);

			watch.printStep("loading done");
			// Each public field name of EXIF.Attributes is looked up as "exif:" plus that name,
			// and a null value means the image lacks it, so nothing is sent.
			for (Field fld : EXIF.Attributes.class.getFields()) {
				try {
					String attr = fld.getName();
					String rawValue = this.image
							.getImageAttribute("exif:" + attr);
					if (rawValue != null) {
						String cleanedValue = EXIF.normalize(attr, rawValue);
						listener.setProperty("http://velravel.org/ns/exif/", "exif", attr,
								cleanedValue);
					}
				} catch (Exception e) {
					logger.error("Error profiling image", e);

				}
			}

			Dimension dim = this.image.getDimension();
			listener.setProperty("http://velravel.org/ns/201103/media/", "media", "width", ""
					+ dim.width);
			listener.setProperty("http://velravel.org/ns/201103/media/", "media", "height", ""
					+ dim.height);

			this.disposeImage();
			watch.printStep("extraction done");
		} catch (MagickException e) {
			throw new ProfilingException(e);
		} finally {
			// disposeImage sets image to null, so this only runs when an exception skipped the
			// call above, and it never destroys the same image twice.
			if (this.image != null) // an error came after loading
				this.disposeImage();
			watch.stop();
		}
	}
}
