/*
 * Checks how the collection store handles images. Each test gets a fresh temp directory, a backend
 * factory on it, the "alice" collection store and a generated 120x80 JPEG. Teardown destroys the
 * factory and then deletes the directory. The id that storeResource returns is what metadata
 * lookup, prepareResource and loadResource take.
 */
package org.velravel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.util.Misc;
import org.w3c.dom.Element;

public class ImageStoreTest {

	/**
	 * Namespace of the digest, MIME type, media type and dimension attributes on a resource's
	 * metadata element.
	 */
	static final String MEDIA = "http://velravel.org/ns/201103/media/";
	static final String EXIF = "http://velravel.org/ns/exif/";

	File dir;
	StoreBackendFactory factory;
	StoreCollectionBackend store;
	File jpeg;

	@Before
	public void setUp() throws Exception {
		dir = TestData.tempDir();
		factory = TestData.newFactory(dir);
		store = factory.getCollectionStore("alice");
		jpeg = TestData.makeJpeg(new File(dir, "photo.jpg"), 120, 80);
	}

	@After
	public void tearDown() throws Exception {
		factory.destroy();
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * Returns the new resource id; try-with-resources closes the file stream even when storing
	 * throws.
	 */
	String storeJpeg() throws Exception {
		try (InputStream is = new FileInputStream(jpeg)) {
			return store.storeResource(store.createMetaDataDocument("photo.jpg"), is, false);
		}
	}

	@Test
	public void storeResourceRecordsProfile() throws Exception {
		String id = storeJpeg();
		Element meta = store.lookupResourceMetaData(id).getDocument().getDocumentElement();
		// The expected md5 is computed here from the file's raw bytes, so it matches only if the
		// store digests exactly the bytes it received.
		assertEquals(Misc.digest2String(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jpeg.toPath()))),
				meta.getAttributeNS(MEDIA, "md5"));
		assertEquals("image/jpeg", meta.getAttributeNS(MEDIA, "mimeType"));
		assertEquals("image", meta.getAttributeNS(MEDIA, "mediaType"));
		assertEquals("120", meta.getAttributeNS(MEDIA, "width"));
		assertEquals("80", meta.getAttributeNS(MEDIA, "height"));
		assertEquals("2011-07-14T10:20:30", meta.getAttributeNS(EXIF, "DateTimeOriginal"));
		assertEquals("N", meta.getAttributeNS(EXIF, "GPSLatitudeRef"));
		assertEquals("48/1, 51/1, 2400/100", meta.getAttributeNS(EXIF, "GPSLatitude"));
	}

	@Test
	public void prepareResourceResizesOnceBySpec() throws Exception {
		String id = storeJpeg();
		// The requested MIME type picks the extension, so "small" asked as image/png is saved as
		// small.png.
		File small = store.prepareResource(id, "small", "image/png");
		assertEquals("small.png", small.getName());
		assertEquals("144x96", TestData.size(small));
		assertEquals("60x40", TestData.size(store.prepareResource(id, "60x40", "image/jpeg")));
		// A semicolon-separated key=value spec is named by its resulting size, so
		// width=30;height=30 becomes 30x30.png.
		File spec = store.prepareResource(id, "width=30;height=30", "image/png");
		assertEquals("30x30.png", spec.getName());
		assertEquals("30x30", TestData.size(spec));
		// a second call reuses the prepared file
		FileUtils.writeStringToFile(small, "prepared", "UTF-8");
		try (InputStream is = store.loadResource(id, "small", "image/png")) {
			assertEquals("prepared", IOUtils.toString(is, "UTF-8"));
		}
	}

	@Test
	public void thumbnails() throws Exception {
		File thumb = new File(dir, "thumb.png");
		// The two generators give different sizes from the same 120x80 source, 90x60 and 96x64,
		// each keeping its 3:2 shape.
		assertTrue(ThumbnailGenerator.makeThumbnail(jpeg, thumb));
		assertEquals("90x60", TestData.size(thumb));
		File converted = new File(dir, "converted.png");
		assertTrue(ThumbnailGenerator.makeThumbnailConvert(jpeg, converted));
		assertEquals("96x64", TestData.size(converted));
	}

	@Test
	public void defaultThumbnailIsFetched() throws Exception {
		TestData.webServices();
		File thumbnail = store.getDefaultThumbnail(new java.net.URI("http://velravel.org/ns/Categories/people"));
		assertEquals("64x64", TestData.size(thumbnail));
	}

	@Test
	public void prepareResourceOfNonImageFails() throws Exception {
		// Storing plain text succeeds; only preparing it as an image must throw StoreException.
		String id = store.storeResource(store.createMetaDataDocument("notes.txt"),
				new ByteArrayInputStream("just text".getBytes()), false);
		try {
			store.prepareResource(id, "small", "image/png");
			fail("a text resource was resized");
		} catch (StoreException e) {
			// expected
		}
	}
}
