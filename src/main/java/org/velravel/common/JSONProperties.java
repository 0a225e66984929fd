package org.velravel.common;

import java.util.Map;
import java.util.Properties;

public class JSONProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{\n");
		boolean first = true;
		for (Map.Entry<Object,Object> entry : this.entrySet()) {
			String key = entry.getKey().toString().replace("\"","\\\"");
			String value = entry.getValue().toString().replace("\"", "\\\"");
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
}
