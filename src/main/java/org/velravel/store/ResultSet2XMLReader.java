/*
 * Streams one page of a JDBC result set as an XML object-list document, in which each row becomes
 * one VelraVel object element with one attribute, named after its column label, per non-null
 * value. The constructor positions the cursor on the first row of the page. Each read call first
 * drains pending text and, only once that text is empty, serializes one more row or the closing
 * tag.
 */
package org.velravel.store;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * this class serialize a result set into an XML document on the fly 
 *
 */
public class ResultSet2XMLReader extends Reader {

	ResultSet rs;
	String[] columns;
	/**
	 * Rows per page, with page numbers starting at 1.
	 */
	int pageSize=10;
	int itemsBufferized=0;
	boolean done;
	StringBuffer buffer;
	/** an error of the constructor, reported by read */
	Exception error;
	
	public ResultSet2XMLReader(ResultSet rs, int page) {
		try {
			ResultSetMetaData rsMeta=rs.getMetaData();
			int cols = rsMeta.getColumnCount();
			columns=new String[cols];
			for (int i=1;i<=cols;i++)
				columns[i-1]=rsMeta.getColumnLabel(i);
			// Page p starts at row 1+10*(p-1), so page 3 starts at row 21; if that row does not
			// exist, marking the page full makes the first read close the list at once.
			if (!rs.absolute(1+pageSize*(page-1)))
				itemsBufferized=pageSize; // no row on this page
		} catch (Exception e) {
			itemsBufferized=pageSize;
			error=e;
		}
		buffer=new StringBuffer("<?xml version='1.0' ?><oml:object-list xmlns:oml=\"http://velravel.org/ns/200905/VelraVel\">");
		this.rs=rs;
		this.done=false;
		
	}
	
	@Override
	public void close() throws IOException {
		try {
			rs.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
		
	}

	@Override
	public int read(char[] output, int offset, int length) throws IOException {
		if (error != null)
			throw new IOException(error);
		// The loop returns as soon as any text is buffered, so one call hands out at most one
		// serialized row or a piece of it; -1 comes only after the closing tag has been queued and
		// fully handed out.
		while (!done || buffer.length()>0)
		{
			if (buffer.length()>length)
			{
				for (int i=0;i<length;i++) output[i+offset]=buffer.charAt(i);
				buffer.delete(0, length);
				return length;
			}
			else if (buffer.length()>0)
			{
				for (int i=0;i<buffer.length();i++) output[i+offset]=buffer.charAt(i);
				int read = buffer.length();
				buffer.delete(0, read);
				return read;
			}
			else
			{
				try {
					// The list closes after the last row or after pageSize rows; done then lets
					// the loop hand out the closing tag before it ends.
					if (rs.isAfterLast()
							|| itemsBufferized>=this.pageSize)
					{
						buffer.append("</oml:object-list>");
						done=true;
						continue;
					}
					if (!rs.isAfterLast())
					{
						buffer.append("<oml:object");
						for (int i=0;i<columns.length;i++)
						{
							String data=rs.getString(i+1);
							if (data != null )
							{
								buffer.append(" ");
								buffer.append(columns[i]);
								buffer.append("=\"");
								// '&' first so the other entities are not escaped twice
								data = data.replaceAll("&", "&amp;");
								data = data.replaceAll("\"", "&quot;");
								data = data.replaceAll("'", "&apos;");
								data = data.replaceAll(">", "&gt;");
								data = data.replaceAll("<", "&lt;");
								
								buffer.append(data);
								buffer.append("\"");
							}
						}
						buffer.append(" />");
						itemsBufferized++;
						// Moving past the final row makes isAfterLast true, which closes the list
						// on the next pass that finds the buffer empty.
						rs.next();
					}
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		}
		return -1;
	}
	

}
