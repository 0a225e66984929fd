package org.velravel.util;

import java.applet.Applet;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * This class defines a an abstract "settings" object - this object simply gives properties that can be used widely, across web
 * applications/applets/command-line utilities/etc.
 * 
 */
public abstract class Settings {
	static Logger logger = Logger.getLogger(Settings.class);
	File baseDirectory;

	public abstract String getRawProperty(String name, String def);

	public String getProperty(String name, String def) {
		String value = this.getRawProperty(name, def);
		logger.debug("settings['" + name + "']=" + value);
		return value;
	}

	public File getBaseDirectory() {
		if (baseDirectory == null) {
			baseDirectory = new File(".").getAbsoluteFile();
		}
		return baseDirectory;
	}

	public void setBaseDirectory(File dir) {
		baseDirectory = dir;
	}

	public String getProperty(String name) {
		return getProperty(name, null);
	}

	public boolean containsKey(String name) {
		return getProperty(name) != null;
	}

	/**
	 * Get a property as string. Will return null if not set
	 */
	public String getStringProperty(String name) {
		return getProperty(name, null);
	}

	/**
	 * Get a property as string. Will return defaultValue if not set
	 */
	public String getStringProperty(String name, String defaultValue) {
		return getProperty(name, defaultValue);
	}

	/**
	 * Get a property as long. Will return defaultValue if not set
	 */
	public long getLongProperty(String name, long defaultValue) {
		String propertyValueStr = getStringProperty(name);
		long propertyValue = defaultValue;
		if (propertyValueStr != null) {
			propertyValue = Long.parseLong(propertyValueStr);
		}
		return propertyValue;
	}

	/**
	 * Get a property as int. Will return defaultValue if not set
	 */
	public int getIntProperty(String name, int defaultValue) {
		String propertyValueStr = getStringProperty(name);
		int propertyValue = defaultValue;
		if (propertyValueStr != null) {
			propertyValue = Integer.parseInt(propertyValueStr);
		}
		return propertyValue;
	}

	/**
	 * Gets a File from a settings property, resolving relative paths against
	 * the base directory. Will return null if the property is not defined
	 */
	public File getFileProperty(String name) {
		return getFileProperty(name, (File) null);
	}

	/**
	 * Get a property as a File. If the property value is not an absolute path,
	 * then it will be assumed to be relative to the base directory
	 */
	public File getFileProperty(String name, File defaultValue) {
		File propertyValue = defaultValue;
		String propertyValueStr = getStringProperty(name);
		if (propertyValueStr != null) {
			propertyValue = new File(propertyValueStr);
			if (!propertyValue.isAbsolute()) {
				propertyValue = new File(getBaseDirectory(), propertyValueStr);
			}
		}
		return propertyValue;
	}

	/**
	 * Get a property as a File. If the property value is not an absolute path,
	 * then it will be assumed to be relative to the base directory
	 * 
	 * @param defaultValue
	 *            path relative to the base directory used if the property is not set
	 */
	public File getFileProperty(String name, String defaultValue) {
		return getFileProperty(name, new File(getBaseDirectory(), defaultValue));
	}

	/**
	 * Get a property as a File. If the property value is not an absolute path,
	 * then it will be assumed to be relative to the base directory. If
	 * ensureExists is true, then the directory will be created if it is missing
	 */
	public File getFileProperty(String name, File defaultValue, boolean ensureExists) {
		File dir = getFileProperty(name, defaultValue);
		if (ensureExists) {
			dir.mkdirs();
		}
		return dir;
	}

	public String[] getStringArray(String property) {
		if (this.containsKey(property)) {
			return this.getProperty(property).split("[;]");
		} else {
			return new String[0];
		}
	}

	public HashMap<String, String> getHashMapProperty(String property) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (this.containsKey(property)) {
			String[] parts = this.getStringArray(property);
			for (String curPart : parts) {
				int equalIndex = curPart.indexOf('=');
				if (equalIndex > 0) {
					String key = curPart.substring(0, equalIndex);
					String value = curPart.substring(equalIndex + 1);
					map.put(key, value);
				}
			}
		}

		return map;
	}

	/**
	 * Do a quick conversion of a Properties object to a Settings object
	 * 
	 * @param props
	 *            the properties object that will backstop the settings object
	 */
	public static Settings wrapProperties(Properties props) {
		return new PropertySettings(props);
	}

	/**
	 * Wraps the parameters returned by an Applet. Settings that aren't set
	 * fall back to the given default
	 */
	public static Settings wrapAppletParameters(final Applet applet) {
		return new Settings() {

			@Override
			public String getRawProperty(String name, String def) {
				String val = applet.getParameter(name);
				return val == null ? def : val;
			}
		};
	}

	/**
	 * Wraps the getInitParameter of a ServletContext. Settings that aren't set
	 * fall back to the given default. Also sets the base directory based on the
	 * ServletContext.
	 */
	public static Settings wrapServletContext(final ServletContext context) {
		Settings settings = new Settings() {
			@Override
			public String getRawProperty(String name, String def) {
				String val = context.getInitParameter(name);
				return val == null ? def : val;
			}
		};
		// Set the base directory based on the servlet context
		settings.setBaseDirectory(new File(context.getRealPath(".")));
		return settings;
	}

	/**
	 * Wraps the getInitParameter of a ServletConfig - first checking the
	 * parameter on that servlet, and then checking the parameter in the
	 * servlet's context
	 * 
	 * This also sets the base directory
	 */
	public static Settings wrapServletConfig(final ServletConfig config) {
		Settings settings = new Settings() {
			@Override
			public String getRawProperty(String name, String def) {
				String propertyValue = config.getInitParameter(name);
				if (propertyValue == null) {
					propertyValue = config.getServletContext().getInitParameter(name);
				}
				if (propertyValue == null) {
					propertyValue = def;
				}
				return propertyValue;
			}
		};
		// Set the base directory based on the servlet context
		settings.setBaseDirectory(new File(config.getServletContext().getRealPath(".")));
		return settings;
	}

	/**
	 * Wraps the getInitParameter of a FilterConfig - first checking the
	 * parameter on that filter, and then checking the parameter in the
	 * servlet context
	 * 
	 * This also sets the base directory
	 */
	public static Settings wrapFilterConfig(final FilterConfig config) {
		Settings settings = new Settings() {
			@Override
			public String getRawProperty(String name, String def) {
				String propertyValue = config.getInitParameter(name);
				if (propertyValue == null) {
					propertyValue = config.getServletContext().getInitParameter(name);
				}
				if (propertyValue == null) {
					propertyValue = def;
				}
				return propertyValue;
			}
		};
		// Set the base directory based on the servlet context
		settings.setBaseDirectory(new File(config.getServletContext().getRealPath(".")));
		return settings;
	}

}
