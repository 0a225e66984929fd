package org.velravel.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Generates a uniquish ID for a resource by combining the absolute path to the file on
 * the current machine with a host identifier and the current user's name.
 */
public final class ObjectManager {

	private static String hostId = null;
	private static String userId = null;

	public static String getResourceGUID(File file) {
		String filePath;
		try {
			filePath = file.getCanonicalFile().getAbsolutePath();
		} catch (IOException e) {
			filePath = file.getAbsolutePath();
		}
		return "omlres://" + getUserId() + "@" + getHostId() + filePath;
	}

	public static String getUserId() {
		if (userId == null) {
			try {
				userId = URLEncoder.encode(System.getProperty("user.name"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	public static String getHostId() {
		if (hostId == null) {
			loadHostId();
		}
		return hostId;
	}

	private static void setHostId(String id) {
		hostId = id;
	}

	/**
	 * Sets the hostId to a random identifier if none is set yet.
	 */
	private static void loadHostId() {
		if (hostId == null) {
			setHostId(Misc.uuid());
		}
	}
	
}
