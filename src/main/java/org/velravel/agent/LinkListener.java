/*
 * Callback that receives each extracted link as source, target and type strings.
 */
package org.velravel.agent;

public interface LinkListener {
	public void linkExtracted(String source, String target, String type);
}
