/*
 * Keeps a reference count per object id in a static map shared by every instance. acquireLock
 * creates a Lock with count 1 or increments an existing one and never blocks. releaseLock
 * decrements the count, wakes one thread waiting on that Lock, and removes the entry once the
 * count reaches zero. A release must follow an acquire for the same id, since releasing an absent
 * id throws InvalidLockException. process only passes the message through.
 */
package org.velravel.agent;

import java.util.HashMap;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;

/**
 * this object makes sure that lock on objects are maintained. It has also the responsibility
 * of releasing a lock
 *
 */
public class ObjectLocker implements Processor {

	private class Lock {
		
		/**
		 * Starts at 1 because a Lock is only created for the first acquirer.
		 */
		private int count;
		
		public Lock() {
			count = 1;
		}
		public synchronized void increase() {
			count++;
		}
		public synchronized void decrease() {
			count--;
		}
		public synchronized boolean isZero() {
			return count == 0;
		}
	}
	
	static Logger logger = Logger.getLogger(ObjectLocker.class);

	// shared by every instance, guarded by itself
	static final HashMap<String, Lock> locksMap = new HashMap<String, ObjectLocker.Lock>();

	public ObjectLocker() {
	}

	public void process(Exchange exchange) {

		Message in = exchange.getIn();
		Message out = exchange.getOut();

		// The out message gets the in message's body and headers, so the exchange passes through
		// unchanged.
		out.copyFrom(in);
	}

	/**
	 * All callers for one id get the same Lock instance; e.g. two acquires leave its count at 2.
	 */
	public Lock acquireLock(@Header(value = "objectId") String id,
			String lockerId) {
		Lock result = null;

		synchronized (locksMap) {

			Lock objectLock = locksMap.get(id);
			if (objectLock == null) {
				objectLock = new Lock();
				locksMap.put(id, objectLock);
			} else {
				objectLock.increase();
			}

			result = objectLock;
		}

		return result;
	}

	public void releaseLock(@Header(value = "objectId") String id)
			throws InvalidLockException {

		synchronized (locksMap) {
			Lock objectLock = locksMap.get(id);

			if (objectLock != null) {

				objectLock.decrease();
				// notify() requires holding the lock's own monitor
				synchronized (objectLock) {
					objectLock.notify();
				}
			
				// After two acquires and two releases the entry is removed, so a later acquire
				// starts a fresh Lock at 1.
				if (objectLock.isZero())
					locksMap.remove(id);

			} else {
				logger
						.warn("Trying to unlock an object that is not in the locksMap. object-id : "
								+ id);
				throw new InvalidLockException("Lock does not exist");

			}
		}

	}
}
