package org.velravel.util;

import java.util.HashMap;

/**
 * This is a settings responder that is based on a Hashmap - so can be
 * safely/easily constructed inside the Spring Beans config file.
 *
 */
public class SpringSettings extends Settings {

	
	
	HashMap<String, String> properties;
	
	@Override
	public String getRawProperty(String key, String def) {

		String res = properties.get(key);
		if (res!=null)
			return res;
		else
			return def;

	}
	
	public void setProperties(HashMap<String, String> props) {
		properties = props;
	}
	
	public HashMap<String, String> getProperties(){
		return properties;
	}

}
