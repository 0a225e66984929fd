/*
 * Handles one file message at a time. A directory becomes one new file message per child, sent
 * back to this agent, so the tree is walked message by message rather than by direct recursion.
 * Plain files are dispatched by extension: JPG images are wrapped as an object reference and XML
 * files are sent as they are, both tagged with the target collection. Any other file is skipped.
 */
package org.velravel.agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.velravel.messages.MessageFactory;
import org.velravel.util.ObjectManager;

/**
 * Walks the files and directories given by incoming messages.
 * Directories are expanded through self publishing; JPG files are published as image objects
 * and XML files as their content, to the target collection.
 */
public class FileWalkerAgent extends AbstractSelfPublishingAgent {
    private String targetCollection = null;

    /**
     * Without an argument, results go to the collection named default.
     */
    public FileWalkerAgent(){
        this("default");
    }
    
    public FileWalkerAgent(String collection){
        this.targetCollection = collection;
    }
    @Override
    public void onMessage(Message inFileMessage) {
        try {
            File file = MessageFactory.getContentAsFile(inFileMessage);
            if (file.isDirectory()) {
                logger.info("Adding items from "+file.getAbsolutePath());

                for(File child:file.listFiles()) {
                    Message message = MessageFactory.makeFileMessage(controlSession,child);
                    // This will be handled via onMessage
                    selfPublish(message);
                }
            } else {
                String filename = file.getName();
                logger.info("Processing file"+file.getAbsolutePath());
                // The extension must be all upper or all lower case: photo.jpg and photo.JPG
                // match, but photo.Jpg and photo.jpeg do not.
                if (Pattern.matches(".*\\.(JPG|jpg)$",filename)) {
                    String fileId = ObjectManager.getResourceGUID(file);
                    logger.info("Pushing image object with id "+fileId);
                    
                    // The id and the path are both escaped for XML because they land inside
                    // single-quoted attributes. The image is referenced by its absolute path, not
                    // embedded.
                    Message message = controlSession.createTextMessage("<oml:object xmlns:oml=\"http://velravel.org/ns/200905/VelraVel\" oml:category='img' xmlns:img='urn:temp' oml:id='"+StringEscapeUtils.escapeXml10(fileId)+"'><img src='"+StringEscapeUtils.escapeXml10(file.getAbsolutePath())+"' /></oml:object>");
                    message.setStringProperty("collection", targetCollection);
                    this.publishResult(message);
                } else if (Pattern.matches(".*\\.(XML|xml)$",filename)) {

                    StringWriter sw = new StringWriter();
                    // FileReader decodes with the platform default charset, and the finally block
                    // closes it even when the copy fails.
                    FileReader fr = new FileReader(file);
                    try {
                        IOUtils.copy(fr, sw);
                    } finally {
                        fr.close();
                    }
                    String content = sw.toString();
                    
                    Message message = controlSession.createTextMessage(content);
                    message.setStringProperty("collection", targetCollection);
                    this.publishResult(message);                    
                }
            }
            // Reached only after any publish above has succeeded, and also for skipped file types.
            // When an exception is caught, the message stays unacknowledged.
            inFileMessage.acknowledge();
        } catch (JMSException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

}
