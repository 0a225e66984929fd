/*
 * Renders a Properties table as JSON object text whose keys and values are all strings, one
 * tab-indented pair per line, each escaped through escape.
 */
package org.velravel.common;

import java.util.Map;
import java.util.Properties;

public class JSONProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{\n");
		// first suppresses the comma before the first pair; an empty table yields "{" and "}"
		// separated by two newlines.
		boolean first = true;
		for (Map.Entry<Object,Object> entry : this.entrySet()) {
			String key = escape(entry.getKey().toString());
			String value = escape(entry.getValue().toString());
			if (!first)
				buffer.append(",\n");
			else
				first = false;
			buffer.append("\t\"");
			buffer.append(key);
			buffer.append("\"");
			buffer.append(": \"");
			buffer.append(value);
			buffer.append("\"");
		}
		buffer.append("\n}");
		return buffer.toString();
	}

	/** A JSON string's content: quotes, backslashes and control characters escaped */
	static String escape(String text) {
		StringBuffer escaped = new StringBuffer();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				escaped.append('\\').append(c);
			else if (c < ' ')
				escaped.append(String.format("\\u%04x", (int) c));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}
}
