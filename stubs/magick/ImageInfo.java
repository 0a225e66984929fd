/*
 * Stand-in for JMagick's magick.ImageInfo (replacement of the JMagick
 * library on ImageMagick's command-line tools, see README): the file an image
 * is read from or written to, and its border colour.
 */
package magick;

public class ImageInfo {

	String fileName;
	PixelPacket borderColor;

	public ImageInfo() {
	}

	public ImageInfo(String fileName) {
		this.fileName = fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setBorderColor(PixelPacket borderColor) {
		this.borderColor = borderColor;
	}
}
