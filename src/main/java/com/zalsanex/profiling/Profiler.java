/*
 * Hands out one shared profiler per resource type, created on first request and cached in a static
 * map. Only "image" ever gets a profiler, so any other type returns null.
 */
package com.zalsanex.profiling;

import java.io.File;
import java.util.HashMap;

public abstract class Profiler {
	static HashMap<String, Profiler> defaultProfilers = new HashMap<String, Profiler>();

	public abstract void extractProfile(File sourceImage,
			ProfileListener listener) throws ProfilingException;

	public static Profiler getProfiler(String resourceType) {
		if (!defaultProfilers.containsKey(resourceType)) {
			if ("image".equals(resourceType))
				defaultProfilers.put(resourceType, new ImageProfiler());
		}

		return defaultProfilers.get(resourceType);
	}
}
