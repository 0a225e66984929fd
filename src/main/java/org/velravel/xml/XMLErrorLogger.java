/*
 * Serves as both transformer and SAX error listener. Every warning, error and fatal error is
 * logged at the matching level and then rethrown, so even a warning stops processing.
 */
package org.velravel.xml;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * catch and reraise all errors reported by the xml parser
 *
 */
class XMLErrorLogger implements ErrorListener, ErrorHandler {

	/**
	 * Shared instance, built on the first getInstance call and reused after.
	 */
	static private XMLErrorLogger errorLogger;
	
	Logger logger;
	
	public XMLErrorLogger() {
		// Logs under XMLHelper's category, not this class's own.
		logger = Logger.getLogger(XMLHelper.class);
	}
	
	@Override
	public void warning(TransformerException exception)
			throws TransformerException {
		logger.warn(exception);
		throw exception;
	}

	@Override
	public void fatalError(TransformerException exception)
			throws TransformerException {
		logger.fatal(exception);
		throw exception;
	}

	@Override
	public void error(TransformerException exception)
			throws TransformerException {
		logger.error(exception);
		throw exception;
	}

	@Override
	public void warning(SAXParseException exception)
			throws SAXException {
		logger.warn(exception);
		throw exception;
	}

	@Override
	public void fatalError(SAXParseException exception)
			throws SAXException {
		logger.fatal(exception);
		throw exception;
	}

	@Override
	public void error(SAXParseException exception)
			throws SAXException {
		logger.error(exception);
		throw exception;
	}
	
	/**
	 * Returns the shared instance, creating it when none exists yet.
	 */
	static public XMLErrorLogger getInstance() {
		if (errorLogger == null) {
			errorLogger = new XMLErrorLogger();
		}
		return errorLogger;
	}


}
