/*
 * Stand-in for JMagick's magick.MontageInfo (replacement of the JMagick
 * library on ImageMagick's command-line tools, see README): the geometry and
 * tile handed to ImageMagick's montage.
 */
package magick;

public class MontageInfo {

	String geometry;
	String tile;
	String fileName;

	public MontageInfo(ImageInfo info) {
		this.fileName = info.fileName;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public void setTile(String tile) {
		this.tile = tile;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
