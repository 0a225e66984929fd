package org.velravel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Properties;

import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.ThumbnailGenerator;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

import standin.WebServicesStandIn;

/**
 * Test data made on the fly: JPEG images with EXIF tags, store factories on a temporary directory.
 */
public class TestData {

	/**
	 * Makes a JPEG of the given size with ImageMagick, carrying EXIF DateTimeOriginal 2011:07:14 10:20:30
	 * and GPS position N 48/1, 51/1, 2400/100 - E 2/1, 21/1, 0/1
	 */
	public static File makeJpeg(File file, int width, int height) throws Exception {
		// Layout of the sums: 8-byte header; IFD0 at 8 ends at 38 (2 + 2×12 + 4); the EXIF IFD at
		// 38 ends at 56; its 20-byte string runs to 76; the GPS IFD at 76 ends at 130 (2 + 4×12 +
		// 4); 12 ints run to 178. Every offset below hangs on these sums.
		ByteBuffer tiff = ByteBuffer.allocate(178);
		// "MM" declares big-endian, which is ByteBuffer's default order. The offsets count from
		// this header, not from the Exif prefix written later.
		tiff.put("MM".getBytes()).putShort((short) 42).putInt(8);
		// IFD0: pointers to the EXIF and GPS IFDs
		tiff.putShort((short) 2);
		entry(tiff, 0x8769, 4, 1).putInt(38);
		entry(tiff, 0x8825, 4, 1).putInt(76);
		tiff.putInt(0);
		// EXIF IFD: DateTimeOriginal
		tiff.putShort((short) 1);
		entry(tiff, 0x9003, 2, 20).putInt(56);
		tiff.putInt(0);
		tiff.put("2011:07:14 10:20:30\0".getBytes());
		// GPS IFD
		tiff.putShort((short) 4);
		// A two-byte ASCII value fits in the four value bytes, so it sits inline, padded with
		// zeros.
		entry(tiff, 1, 2, 2).put("N\0\0\0".getBytes());
		// Three rationals take 24 bytes, too many to inline, so they are stored by offset:
		// latitude at 130, longitude at 154.
		entry(tiff, 2, 5, 3).putInt(130);
		entry(tiff, 3, 2, 2).put("E\0\0\0".getBytes());
		entry(tiff, 4, 5, 3).putInt(154);
		tiff.putInt(0);
		for (int value : new int[] { 48, 1, 51, 1, 2400, 100, 2, 1, 21, 1, 0, 1 })
			tiff.putInt(value);
		File exif = File.createTempFile("exif-", ".bin");
		try (FileOutputStream os = new FileOutputStream(exif)) {
			// The APP1 payload starts with the Exif identifier, then the TIFF block.
			os.write("Exif\0\0".getBytes());
			os.write(tiff.array());
		}
		run("convert", "-size", width + "x" + height, "gradient:red-blue", "-profile", "APP1:" + exif, file.getAbsolutePath());
		exif.delete();
		return file;
	}

	/**
	 * Writes the tag, type and count; the caller writes the four value-or-offset bytes.
	 */
	static ByteBuffer entry(ByteBuffer buffer, int tag, int type, int count) {
		return buffer.putShort((short) tag).putShort((short) type).putInt(count);
	}

	/** @return what the command printed */
	public static String run(String... command) throws IOException, InterruptedException {
		// Merging stderr into stdout puts the tool's message into the exception. Reading all
		// output before waitFor keeps a full pipe from stalling the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(org.apache.commons.io.IOUtils.toByteArray(process.getInputStream()), "UTF-8");
		if (process.waitFor() != 0)
			throw new IOException(String.join(" ", command) + ": " + output);
		// trim drops the trailing newline, so a result such as "120x80" compares as is.
		return output.trim();
	}

	/** @return "WxH" as identify reads it */
	public static String size(File image) throws IOException, InterruptedException {
		return run("identify", "-format", "%wx%h", image.getAbsolutePath());
	}

	public static File tempDir() throws IOException {
		return Files.createTempDirectory("oml-test").toFile();
	}

	static WebServicesStandIn webServices;
	public static File documents, mail;

	/**
	 * The web services stand-in on ports 80 and 443, where the hosts file of the tests
	 * (stubs/standin/hosts) sends the hosts the code names; started once for all tests
	 */
	public static synchronized WebServicesStandIn webServices() throws Exception {
		if (webServices == null) {
			documents = tempDir();
			mail = tempDir();
			webServices = new WebServicesStandIn(80, 443, documents, mail, "SIGN_KEY_PLACEHOLDER", "ENC_KEY_PLACEHOLDER");
			webServices.start();
		}
		return webServices;
	}

	/** Stores and indexes the object in the store, returns its store-id */
	public static String index(StoreCollectionBackend store, String xml) throws Exception {
		Element object = XMLHelper.parse(xml).getDocumentElement();
		store.storeObject(object);
		store.openIndexWriter();
		// The index writer is opened and closed around this single object. The store-id is read
		// from the element after storeObject.
		store.indexObject(object);
		store.closeIndexWriter();
		return object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");
	}

	/** A store factory on the given data directory, with the image converter, as the program creates it */
	public static StoreBackendFactory newFactory(File dataDirectory) throws Exception {
		StoreBackendFactory factory = new StoreBackendFactory();
		Properties props = new Properties();
		// The same key that AgentsTest.start hands to the agents, so both see one data directory.
		props.setProperty("com.zalsanex.store.dataDirectory", dataDirectory.getAbsolutePath());
		factory.setConfigProperties(props);
		factory.setImageConverter(new ThumbnailGenerator());
		return factory;
	}
}
