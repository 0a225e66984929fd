/*
 * A StreamSource over a file whose content is also copied to os as it is read through getReader or
 * getInputStream. Each call wraps the same file stream in a new tee, and getReader decodes with
 * the platform default charset.
 */
package org.velravel.tests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.input.TeeInputStream;

public class TeeStreamSource extends StreamSource {

	OutputStream os;

	public TeeStreamSource(File file, OutputStream os) throws FileNotFoundException {
		super(file);
		// the stream that the tee copies: a file source has none of its own
		setInputStream(new FileInputStream(file));
		this.os = os;
	}

	@Override
	public Reader getReader() {
		return new InputStreamReader(new TeeInputStream(super.getInputStream(),
				os));
	}

	@Override
	public InputStream getInputStream() {
		return new TeeInputStream(super.getInputStream(), os);
	}

}
