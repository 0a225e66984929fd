/*
 * Lets command processors read input and write output as streams, a UTF-8 writer, a DOM document
 * or a JAXP Source and Result, while subclasses supply only the raw streams. Input can first be
 * copied to a cache file so that later reads reopen it. Output can be sent to a cache file and
 * copied to the raw output stream when flushOutput runs. The output stream and writer are created
 * once and reused, so flushOutput belongs after all writing.
 */
package org.velravel.server.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public abstract class AbstractCommandContext implements XMLCommandContext {

	static Logger logger = Logger.getLogger(AbstractCommandContext.class);

	Document inputDocument;
	File inCacheFile;
	InputStream inputStream;

	Document outputDocument;
	File outCacheFile;
	OutputStream outputStream;
	Writer outputWriter;

	public void cacheInputToFile(File file) throws IOException {
		this.inCacheFile = file;
		InputStream is = getInputStream();
		// The copy uses up the stream, so from then on getInputStream opens the cache file
		// instead.
		FileUtils.copyInputStreamToFile(is, inCacheFile); // closes both streams
	}

	public void cacheOutputToFile(File file) throws IOException {
		outCacheFile = file;
	}

	public InputStream getInputStream() throws IOException {
		if (inCacheFile != null) {
			try {
				// Each call returns a new stream on the cache file; if the file is missing, the
				// raw input is returned uncached.
				return new FileInputStream(inCacheFile);
			} catch (FileNotFoundException e) {
				return this.getRawInputStream();
			}
		}
		if (inputStream != null) {
			return inputStream;
		}
		// The raw stream is kept and returned again on later calls, so without a cache file the
		// input can be read through only once.
		inputStream = getRawInputStream();
		return inputStream;
	}

	public abstract InputStream getRawInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException {
		if (outputStream != null) {
			return outputStream;
		}
		if (outCacheFile != null) {
			outputStream = new FileOutputStream(outCacheFile);
		} else {
			outputStream = getRawOutputStream();
		}
		return outputStream;
	}

	public abstract OutputStream getRawOutputStream() throws IOException;

	public Writer getOutWriter() throws IOException {
		if (outputWriter == null) {
			// Created once over the shared output stream, so the writer and the stream write to
			// the same target.
			outputWriter = new OutputStreamWriter(getOutputStream(), "UTF-8");
		}
		return outputWriter;
	}

	public Document getInDocument() throws XMLException {
		try {
			if (inputDocument == null) {
				inputDocument = XMLObject.wrapObject(getInputStream())
						.getDocument();
			}
			return inputDocument;
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	public Source getInSource() throws IOException {
		return new SAXSource(new InputSource(getInputStream()));
	}

	public Result getOutResult() throws IOException {
		return new StreamResult(getOutputStream());
	}

	public Document getOutDocument() {
		return outputDocument;
	}

	public void flushOutput() {
		try {
			// copy the cached results (if any) into the real result
			if (outputWriter != null) {
				// Closing the writer also closes the stream beneath it, so only one of the two is
				// closed.
				outputWriter.close();
			} else if (outputStream != null) {
				outputStream.close();
			}
			if (outCacheFile != null) {
				OutputStream os = getRawOutputStream();
				// If the cache file cannot be read, the raw output is closed with nothing written
				// to it.
				if (outCacheFile.canRead()) {
					InputStream is = new FileInputStream(outCacheFile);
					IOUtils.copy(is, os);
					is.close();
				}
				os.close();
			}
		} catch (IOException e) {
			// Failures are only logged, so callers never see an exception from flushing.
			logger.error(e);
		}
	}
}
