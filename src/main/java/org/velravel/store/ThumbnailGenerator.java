/*
 * Scales images to bounded sizes through the ImageMagick Java binding, while makeThumbnailConvert
 * runs the external convert command instead. The other methods lead into the four-argument static
 * convertImage. It scales so the shorter side fits the wanted size, optionally center-crops, turns
 * the result upright from the EXIF orientation and writes the target file. namedSizes maps size
 * names to square dimensions.
 */
package org.velravel.store;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ThumbnailGenerator implements ImageConverter {

	static Logger logger = Logger.getLogger(ThumbnailGenerator.class);

	public static boolean makeThumbnail(File sourceImage, File targetThumbnail)
			throws MagickException {
		// Without cropping, the shorter side becomes 60 and the longer side keeps the aspect
		// ratio: a 1200x800 image comes out 90x60.
		return convertImage(sourceImage, targetThumbnail, new Dimension(60, 60),
				false);
	}

	public static boolean makeThumbnailConvert(File sourceImage,
			File targetThumbnail) throws IOException {

		List<String> command = new LinkedList<String>();

		command.add("convert");
		command.add("-thumbnail");
		command.add("96x96");
		command.add(sourceImage.getAbsolutePath());
		command.add(targetThumbnail.getAbsolutePath());

		ProcessBuilder procBuilder = new ProcessBuilder(command);

		// Merging stderr into stdout lets one copy drain all output, so convert cannot block on a
		// full pipe; the copy ends when the process closes its output.
		procBuilder.redirectErrorStream(true);
		logger.info("Running " + command);
		Process convertProcess = procBuilder.start();
		BufferedInputStream in = new BufferedInputStream(
				convertProcess.getInputStream());
		IOUtils.copy(in, System.err);
		logger.info(" done");
		try {
			convertProcess.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return false; // not known to be converted
		}
		// True only when convert exited with status 0.
		return convertProcess.exitValue() == 0;
	}

	public boolean convertImage(File origFile, File targetFile,
			Dimension wantedDimension) throws MagickException {
		return convertImage(origFile, targetFile, wantedDimension, true);
	}

	static HashMap<String, Integer> namedSizes = new HashMap<String, Integer>() {
		{
			put("large", 900);
			put("medium", 300);
			put("small", 96);
		}
	};

	public boolean convertImage(File origFile, File targetFile,
			String namedSize) throws MagickException {
		// namedSize must be a key of namedSizes; any other name gives null, which fails when it is
		// unboxed into the Dimension.
		Integer size = namedSizes.get(namedSize);

		Dimension dim = new Dimension(size, size);
		return convertImage(origFile, targetFile, dim, false);
	}

	public static boolean convertImage(File origFile, File targetFile,
			Dimension wantedDimension, boolean crop) throws MagickException {

		ImageInfo sourceInfo = new ImageInfo(origFile.getAbsolutePath());
		MagickImage image = new MagickImage(sourceInfo);
		Dimension orgDim = image.getDimension();
		double orgWidth = orgDim.getWidth();
		double orgHeight = orgDim.getHeight();

		double wantedWidth = wantedDimension.getWidth();
		double wantedHeight = wantedDimension.getHeight();

		double x = 0.0;
		double y = 0.0;

		double newHeight;
		double newWidth;

		// The shorter side is scaled to the wanted size, and the overflow on the longer side is
		// split evenly as the crop offset: 1200x800 to 96x96 scales to 144x96 with x = 24, y = 0.
		// Square images take the else branch.
		if (orgWidth > orgHeight) {
			newHeight = wantedHeight;
			newWidth = (orgWidth * newHeight) / orgHeight;
			x = (newWidth - wantedWidth) / 2;
		} else {
			newWidth = wantedWidth;
			newHeight = (orgHeight * newWidth) / orgWidth;
			y = (newHeight - wantedHeight) / 2;
		}

		MagickImage tmpImage = image.scaleImage((int) Math.round(newWidth),
				(int) Math.round(newHeight));

		MagickImage destImage;

		if (crop) {
			destImage = tmpImage.cropImage(new Rectangle((int) x, (int) y,
					(int) wantedWidth, (int) wantedHeight));
			// The scaled intermediate is released once the crop has produced its own image.
			tmpImage.destroyImages();
		} else {
			destImage = tmpImage;
		}
		destImage.setCompression(5);

		int orient;

		try {
			orient = Integer.parseInt(image
					.getImageAttribute("exif:Orientation"));
		} catch (Exception e) {
			logger.warn(e);
			orient = 1;
		}

		// Orientation 6 gets a 90-degree turn and 8 a 270-degree turn; every other value leaves
		// the image as it is.
		if (orient == 6) {
			tmpImage = destImage;
			destImage = tmpImage.rotateImage(90L);
			tmpImage.destroyImages();
		} else if (orient == 8) {
			tmpImage = destImage;
			destImage = tmpImage.rotateImage(270L);
			tmpImage.destroyImages();
		}

		destImage.setFileName(targetFile.getAbsolutePath());

		// The write reuses the source ImageInfo, and the target path comes from setFileName above.
		boolean status = destImage.writeImage(sourceInfo);
		image.destroyImages();
		destImage.destroyImages();
		return status;

	}
}
