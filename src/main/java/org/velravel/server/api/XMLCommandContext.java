package org.velravel.server.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.velravel.xml.XMLException;
import org.w3c.dom.Document;

/**
 * Context for command processing
 * 
 **/
public interface XMLCommandContext {
	String getSubject();

	/**
	 * Get a variable for the current command.
	 * 
	 * 
	 * @param var
	 *            Name of the variable to fetch.
	 */
	String getVariable(String var);

	/**
	 * Get the command being processed, already split from the scope.
	 * 
	 * For instance, if given command is 'cache:toc', action is 'toc'.
	 * 
	 * @return
	 */
	String getAction();

	/**
	 * Name of the producer of the request
	 * 
	 * @return
	 */
	String getRequestor();

	/**
	 * Set the value of the named variable
	 * 
	 * @param var
	 */
	void setVariable(String var, String string);

	/**
	 * Access the input in the form of a XML {@link Document}.
	 * 
	 * Useful for command processors that want to modify or manually access it.
	 * 
	 * @return
	 * @throws XMLException
	 */
	Document getInDocument() throws XMLException;

	/**
	 * Access input in the form of a XML {@link Source}
	 * 
	 * Useful for pure-flow operations like copying or changing formats
	 * 
	 * @throws IOException
	 * @return
	 */
	Source getInSource() throws IOException;

	/**
	 * Access the input in the form of a {@link InputStream}
	 * 
	 * Useful for when the source is not XML
	 * 
	 * @return
	 * @throws IOException
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Get a empty document where the output will be built.
	 * 
	 * @return
	 * @throws IOException
	 */
	Document getOutDocument() throws IOException;

	/**
	 * Instance of {@link Result} for the response.
	 * 
	 * @return
	 * @throws IOException
	 */
	Result getOutResult() throws IOException;

	OutputStream getOutputStream() throws IOException;

	Writer getOutWriter() throws IOException;

	void cacheInputToFile(File file) throws IOException;

	void cacheOutputToFile(File file) throws IOException;
}
