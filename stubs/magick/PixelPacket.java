/*
 * Stand-in for JMagick's magick.PixelPacket (replacement of the JMagick
 * library on ImageMagick's command-line tools, see README): a named colour.
 */
package magick;

public class PixelPacket {

	String color;

	PixelPacket(String color) {
		this.color = color;
	}

	public static PixelPacket queryColorDatabase(String name) throws MagickException {
		return new PixelPacket(name);
	}
}
