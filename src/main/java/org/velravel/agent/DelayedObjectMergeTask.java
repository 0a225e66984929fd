/*
 * Batches XML objects for one collection and publishes them as a single grouped message after a
 * debounce delay. Each addObject pushes the run to minDelay after the newest object, but never
 * past maxDelay after the object that opened the batch. When the task runs, it removes its name
 * from the shared container map and then groups, serializes and sends the batch with the
 * collection property. Callers therefore stop finding it there before it publishes.
 */
package org.velravel.agent;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.velravel.messages.Publisher;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;

class DelayedObjectMergeTask implements Runnable {
    String collection;
    Vector<XMLObject> mergeCollection;
    Publisher publisher;
    //Time within which we would like to have a run
    long minDelay = 5000;
    //Interval in which a run we will be forced to run
    long maxDelay = 15000;
    long currentRunTime = -1;
    long expirationTime = -1;
    ScheduledFuture<DelayedObjectMergeTask> futureTask;
    String name;

    Map<String, DelayedObjectMergeTask> container;

    public DelayedObjectMergeTask(String name, Publisher publisher, Map<String, DelayedObjectMergeTask> container,
            String collection) {
        this.name = name;
        this.publisher = publisher;
        this.container = container;
        this.mergeCollection = new Vector<XMLObject>();
        this.collection = collection;
    }

    public void addObject(XMLObject object, ScheduledThreadPoolExecutor scheduler) {
        this.mergeCollection.add(object);
        
        //update expiration and current run time
        long currentTime = System.currentTimeMillis();
        long wantedRunTime = currentTime+minDelay;
        // A task that is not pending, because this is the first add or it has already run, opens a
        // new window. For an add at 0 the task expires at 15000 and runs at 5000.
        if (! scheduler.getQueue().contains(this.futureTask)) {
            SuggestionAccumulator.logger.debug("Creating a new task "+this.name+" !!");
            this.expirationTime=currentTime+maxDelay;
            this.currentRunTime=wantedRunTime;
        } else {
            // Example: adds at 0, 4000 and 8000 move the run to 13000. An add at 11000 wants
            // 16000, which is past 15000, so the second branch moves the run to 15000. An add at
            // 12000 then changes nothing because the run already equals the expiration.
            if (wantedRunTime < this.expirationTime) {
                //Perfect we are in the interval, so use the minimum wanted time
                SuggestionAccumulator.logger.debug("Canceling (1) task "+this.name+" !!");
                // Removing the pending run makes the contains check below fail, which triggers
                // rescheduling at the new time.
                scheduler.remove((Runnable) this.futureTask);
                this.currentRunTime=wantedRunTime;
            } else if (this.currentRunTime < this.expirationTime) {
                //Interval is OK, but not enough
                SuggestionAccumulator.logger.debug("Canceling (2) task "+this.name+" !!");
                scheduler.remove((Runnable) this.futureTask);
                this.currentRunTime=this.expirationTime;
            }
        }
        
        //Schedule with new runtime maybe
        if (! scheduler.getQueue().contains(this.futureTask)) {
            SuggestionAccumulator.logger.debug("adding an object to task " + this.name+ "\n current time " + currentTime + "\n expiration time "+expirationTime+"\n current run time "+currentRunTime+"\n wanted run time "+wantedRunTime);
            SuggestionAccumulator.logger.debug("Scheduling task "+this.name+" !!");
            // The delay is relative to the currentTime read above.
            futureTask = (ScheduledFuture<DelayedObjectMergeTask>) scheduler.schedule(this,
                    this.currentRunTime-currentTime, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {
        // Locks the container map itself, the same object callers share.
        synchronized (container) {
            this.container.remove(this.name);
        }
        SuggestionAccumulator.logger.debug("running task " +this.name+" !!");
        try {
            XMLObject mergeObject = XMLObject.group(this.mergeCollection);
            TextMessage message = publisher.createTextMessage();
            message.setStringProperty("collection", this.collection);
            message.setText(XMLHelper.serialize(mergeObject.getDocument()));
            // XML and JMS errors are only logged; the batch is then lost because the task has
            // already left the container.
            publisher.send(message);
        } catch (XMLException e) {
            SuggestionAccumulator.logger.error(e);
        } catch (JMSException e) {
            SuggestionAccumulator.logger.error(e);
        }
    }

}
