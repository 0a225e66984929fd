/*
 * Stand-in for JMagick's magick.MagickImage (replacement of the JMagick
 * library on ImageMagick's command-line tools, see README). An image is a file:
 * identify reads its dimensions and attributes, convert scales, crops, rotates,
 * borders and writes it, montage tiles a sequence of images. Intermediate images
 * are temporary MIFF files, removed by destroyImages().
 */
package magick;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MagickImage {

	static final String[] COMPRESSIONS = { "Undefined", "None", "BZip", "Fax", "Group4", "JPEG", "JPEG2000",
			"LosslessJPEG", "LZW", "RLE", "Zip" };

	List<File> files = new ArrayList<File>();
	boolean temporary;
	String fileName;
	String borderColor;
	String compression;

	public MagickImage(ImageInfo info) throws MagickException {
		this(info, false);
	}

	/**
	 * The ping argument is ignored in this stub, so the file is handled the same way either way,
	 * unlike JMagick, where true pings the file and reads its attributes without its pixel data.
	 */
	public MagickImage(ImageInfo info, boolean ping) throws MagickException {
		File file = new File(info.fileName);
		if (!file.canRead())
			throw new MagickException("Unable to read " + info.fileName);
		files.add(file);
		if (info.borderColor != null)
			borderColor = info.borderColor.color;
		getDimension();
	}

	public MagickImage(MagickImage[] images) {
		for (MagickImage image : images)
			files.addAll(image.files);
	}

	MagickImage(File file) {
		files.add(file);
		temporary = true;
	}

	static String run(List<String> command) throws MagickException {
		File errors = null;
		try {
			errors = File.createTempFile("magick-", ".err");
			Process process = new ProcessBuilder(command).redirectError(errors).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			if (process.waitFor() != 0)
				throw new MagickException(command.get(0) + " failed: "
						+ new String(Files.readAllBytes(errors.toPath()), "UTF-8").trim());
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new MagickException(command.get(0) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			throw new MagickException(command.get(0) + " interrupted");
		} finally {
			if (errors != null)
				errors.delete();
		}
	}

	String first() {
		return files.get(0).getAbsolutePath() + "[0]";
	}

	static File temporaryFile() throws MagickException {
		try {
			return File.createTempFile("magick-", ".miff");
		} catch (IOException e) {
			throw new MagickException(e.getMessage());
		}
	}

	MagickImage convert(String... options) throws MagickException {
		File target = temporaryFile();
		List<String> command = new ArrayList<String>();
		command.add("convert");
		command.add(first());
		command.addAll(Arrays.asList(options));
		command.add("miff:" + target.getAbsolutePath());
		run(command);
		MagickImage image = new MagickImage(target);
		image.borderColor = borderColor;
		return image;
	}

	public Dimension getDimension() throws MagickException {
		String[] size = run(Arrays.asList("identify", "-format", "%w %h", first())).trim().split(" ");
		return new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
	}

	/**
	 * @return the attribute (e.g. "exif:DateTimeOriginal"), null when the image has none
	 */
	public String getImageAttribute(String key) throws MagickException {
		String value = run(Arrays.asList("identify", "-format", "%[" + key + "]", first())).trim();
		return value.length() == 0 ? null : value;
	}

	public MagickImage scaleImage(int width, int height) throws MagickException {
		return convert("-scale", width + "x" + height + "!");
	}

	public MagickImage cropImage(Rectangle rectangle) throws MagickException {
		return convert("-crop", rectangle.width + "x" + rectangle.height + "+" + rectangle.x + "+" + rectangle.y,
				"+repage");
	}

	public MagickImage rotateImage(double degrees) throws MagickException {
		return convert("-rotate", "" + degrees);
	}

	public MagickImage borderImage(Rectangle rectangle) throws MagickException {
		return convert("-bordercolor", borderColor != null ? borderColor : "#dfdfdf", "-border",
				rectangle.width + "x" + rectangle.height);
	}

	public void setCompression(int compression) {
		this.compression = compression > 0 && compression < COMPRESSIONS.length ? COMPRESSIONS[compression] : null;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public MagickImage montageImages(MontageInfo info) throws MagickException {
		File target = temporaryFile();
		List<String> command = new ArrayList<String>();
		command.add("montage");
		for (File file : files)
			command.add(file.getAbsolutePath() + "[0]");
		if (info.geometry != null)
			command.addAll(Arrays.asList("-geometry", info.geometry));
		if (info.tile != null)
			command.addAll(Arrays.asList("-tile", info.tile));
		command.add("miff:" + target.getAbsolutePath());
		run(command);
		MagickImage montage = new MagickImage(target);
		montage.fileName = info.fileName;
		return montage;
	}

	/**
	 * Writes the image to its own file name, else to the one of the given info;
	 * the format follows the file's extension
	 */
	public boolean writeImage(ImageInfo info) throws MagickException {
		String target = fileName != null ? fileName : info.fileName;
		List<String> command = new ArrayList<String>();
		command.add("convert");
		command.add(first());
		if (compression != null)
			command.addAll(Arrays.asList("-compress", compression));
		command.add(target);
		run(command);
		return true;
	}

	public void destroyImages() {
		if (temporary)
			for (File file : files)
				file.delete();
	}
}
