package org.velravel.util;

import java.io.File;
import java.util.UUID;

/**
 * This implements a file object that will get purged of disk if it's garbage collected
 *
 */
class TempFile extends File {
	private static final long serialVersionUID = 6661999456581462799L;
	private boolean ready = false;
	
	public TempFile(File directory, boolean ready) {

		this(directory, UUID.randomUUID()+".tmp", ready);
	}

	public void setReady(boolean ready){
		this.ready=ready;
	}
	public boolean isReady(){
		return this.ready;
	}
	
	public TempFile(File directory, String filename, boolean ready) {
		super(directory, filename);
		this.deleteOnExit();
		this.ready=ready;
	}
	
	@Override
	public void finalize(){
		FileManager.logger.debug("Purging temp file "+this.getAbsolutePath());
		this.delete();
	}
}
