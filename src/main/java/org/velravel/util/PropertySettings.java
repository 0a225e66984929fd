package org.velravel.util;

import java.util.Properties;

/**
 * This implements a settings object based on a provided Java Properties
 * collection
 * 
 */
public class PropertySettings extends Settings {
	Properties props;

	public PropertySettings() {
		props = new Properties();
	}

	public PropertySettings(Properties props) {
		this.props = props;
	}

	public void setProperties(Properties props) {
		this.props = props;
	}

	@Override
	public String getRawProperty(String name, String def) {
		return props.getProperty(name, def);
	}

	@Override
	public boolean containsKey(String name) {
		return props.containsKey(name);
	}

}
