/*
 * Stand-in for JMagick's magick.MagickException (replacement of the JMagick
 * library on ImageMagick's command-line tools, see README): a failure of a tool.
 */
package magick;

public class MagickException extends Exception {
	private static final long serialVersionUID = 1L;

	public MagickException(String message) {
		super(message);
	}
}
