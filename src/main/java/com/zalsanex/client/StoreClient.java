/*
 * Client for a JMS-based store backend that sends search, load, store, render and media transfer
 * requests, each to its own queue. The constructor starts the given connection and opens one
 * non-transacted, auto-acknowledge session that every other method shares. Queue names and the
 * request timeout start from the field defaults, and only some of them are then overridden from
 * Settings. Callers first build a message with a prepare method or createTextMessage, which may be
 * enriched before sending. They then pass it to a do method, which creates a Publisher per call
 * and either fires the message or waits for a reply. Search replies go through processSearch,
 * which always writes an XML document to the caller's writer. close releases the session and the
 * connection.
 */
package com.zalsanex.client;

import com.zalsanex.ns.categories.Memory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;

import org.apache.activemq.BlobMessage;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.velravel.common.UnambiguousTerm;
import org.velravel.messages.MessageWaitTimeoutException;
import org.velravel.messages.Publisher;
import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;

/**
 * Client wrapper for velraVel backend
 */
public class StoreClient {

    static Logger logger = Logger.getLogger(StoreClient.class);

    public static final String TIMEOUT_PARAM                         = "org.109lab.config.request.timeout";
    public static final String OBJECT_SEARCH_PUBLISHER_QUEUE_PARAM   = "org.109lab.config.queue[frontend.object.search]";
    public static final String OBJECT_STORE_PUBLISHER_QUEUE_PARAM    = "org.109lab.config.queue[frontend.object.store]";
    public static final String OBJECT_UPDATE_PUBLISHER_QUEUE_PARAM   = "org.109lab.config.queue[frontend.object.update]";
    public static final String OBJECT_RENDER_PUBLISHER_QUEUE_PARAM   = "org.109lab.config.queue[frontend.object.render]";
    public static final String MEDIA_STORE_PUBLISHER_QUEUE_PARAM     = "org.109lab.config.queue[frontend.media.store]";
    public static final String MEDIA_LOAD_PUBLISHER_QUEUE_PARAM      = "org.109lab.config.queue[frontend.media.load]";
    public static final String ACCOUNT_REQUEST_PUBLISHER_QUEUE_PARAM = "org.109lab.config.queue[frontend.account.create]";
    public static final String CATEGORY_PARAM            = "org.velravel.category";

    /**
     * Reply timeout passed to the Publisher for render previews and media loads. It is fixed,
     * unlike requestTimeout, which Settings can change.
     */
    private static final long mediaLoadMaxWaitTime = 30000;
    
    /**
     * Default queue names. The constructor replaces only the account, search, object store and
     * media store names from Settings; the authenticate, render, user data update and media load
     * names keep these values.
     */
    String objectSendPublisherQueue = "frontend.object.process";
    String objectSearchPublisherQueue = "frontend.object.search";
    String accountRequestPublisherQueue = "frontend.account.create";
    String authenticatePublisherQueue = "frontend.user.authenticate";
    String objectRenderPublisherQueue = "frontend.object.render";
    String userDataUpdatePublisherQueue = "frontend.user.data.update";
    String mediaStorePublisherQueue = "frontend.media.store";
    String mediaLoadPublisherQueue = "frontend.media.load";
    long requestTimeout = 5000;
    Session session;
    Connection connection;
    Settings settings;
    /**
     * Filter names mapped to namespace-qualified terms, filled once in the constructor.
     */
    Map<String, UnambiguousTerm> filters;
    /**
     * Prefix put before a local absolute directory path to form the "location" property of media
     * transfers, so the backend can reach files on this host.
     */
    String sftpRootLocation;
    
    public StoreClient(Connection conn, Settings settings) throws StoreException {
        try {
            this.settings = settings;
            this.connection = conn;
            this.requestTimeout = settings.getLongProperty(TIMEOUT_PARAM, requestTimeout);
            // The connection is started before the session is created and before any message is
            // sent. Its failure, like any other JMSException here, becomes a StoreException and
            // leaves the client unusable.
            conn.start();
            this.session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            this.accountRequestPublisherQueue = settings.getStringProperty(ACCOUNT_REQUEST_PUBLISHER_QUEUE_PARAM, accountRequestPublisherQueue);
            this.objectSearchPublisherQueue = settings.getStringProperty(OBJECT_SEARCH_PUBLISHER_QUEUE_PARAM, objectSearchPublisherQueue);
            this.objectSendPublisherQueue = settings.getStringProperty(OBJECT_STORE_PUBLISHER_QUEUE_PARAM, objectSendPublisherQueue);
            this.mediaStorePublisherQueue = settings.getStringProperty(MEDIA_STORE_PUBLISHER_QUEUE_PARAM, mediaStorePublisherQueue);
            String user = System.getProperty("user.name");
            String host = "localhost";
            try {
				// If the local host name cannot be resolved, the error is logged and "localhost"
				// is kept, so construction still succeeds.
				host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				logger.error("Error determining hostname", e);
			}
            this.sftpRootLocation = settings.getProperty("com.zalsanex.portal.sftp.root", "sftp://"+user+"@"+host+"/");
            this.filters = new HashMap<String, UnambiguousTerm>();
            this.filters.put("memory-type", new UnambiguousTerm(Memory.XMLNS_URI, "type"));
        }
        catch (JMSException e) {
            throw new StoreException(e);
        }
    }
    
    /**
     * Returns an empty text message from the shared session, wrapped for the caller to fill in
     * before passing it to doSendObject.
     */
    public StoreMessage prepareObjectStoreMessage() throws StoreException {
        try {
            TextMessage queryMessage = session.createTextMessage();
            return new StoreMessageWrapper(queryMessage);
        }
        catch (JMSException e) {
            throw new StoreException(e);
        }
        
    }

    /**
     * Same as prepareObjectStoreMessage. The wrapped message is meant for doObjectSearch,
     * doListObjects or doLoadObject.
     */
    public StoreMessage prepareObjectSearchMessage() throws StoreException {
        try {
            TextMessage queryMessage = session.createTextMessage();
            return new StoreMessageWrapper(queryMessage);
        }
        catch (JMSException e) {
            throw new StoreException(e);
        }
        
    }

    /**
     * Sends the given user data to the backend to update the account of the given collection
     * @param collection
     * @param authResult
     * @throws StoreException
     */
    public void doInitAccount(String collection, InputStream authResult) throws StoreException {
        try {
            // read message into a string
            StringWriter writer = new StringWriter();
            // IOUtils.copy(InputStream, Writer) decodes with the platform default charset and does
            // not close authResult.
            IOUtils.copy(authResult, writer);
            String userData = writer.toString();
            // create a text message containing all the user data
            TextMessage updateMessage = session.createTextMessage(userData);
            updateMessage.setStringProperty("collection", collection);
            // Sent to the user data update queue, whose name is never read from Settings, with a
            // fixed reply timeout of 15000 instead of requestTimeout. The reply only signals
            // completion and is discarded.
            Publisher publisher = new Publisher(session, userDataUpdatePublisherQueue);
            publisher.setTimeout(15000);
            logger.info("Updating user account");
            publisher.sendWithReply(updateMessage);
            logger.info("Leaving a little time for the backend to update profile");
            // give the backend a moment to complete before returning
            try {
                // A 500 ms pause after the reply. If the thread is interrupted, the exception is
                // swallowed, and the interrupt status stays cleared.
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                // ignore
            }
        }
        catch (JMSException e) {
            throw new StoreException(e);
        }
        catch (IOException e) {
            throw new StoreException(e);
        }
        catch (MessageWaitTimeoutException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Sends the message as given and returns the hit count from processSearch: the parsed total,
     * -1 when it is unreadable or the backend timed out, or 0 when an empty list was written.
     */
    public int doObjectSearch(StoreMessage contextualizedMessage, PrintWriter responseWriter) throws StoreException, IOException {
        TextMessage queryMessage = contextualizedMessage.getTextMessage();
        try {
            return processSearch(queryMessage, responseWriter);
        }
        catch (JMSException e) {
            logger.error("Exception when searching for "+queryMessage);
            throw new StoreException(e);
        }        
    }
    
    public int doListObjects(String objectType, StoreMessage contextualizedMessage, PrintWriter responseWriter) throws StoreException, IOException {
        TextMessage queryMessage = contextualizedMessage.getTextMessage();
        try {
            // Sets the "category" property, replacing any value already on the message before the
            // search.
            queryMessage.setStringProperty("category", objectType);
            return processSearch(queryMessage, responseWriter);
        }
        catch (JMSException e) {
            logger.error("Exception when searching for "+queryMessage);
            throw new StoreException(e);
        }        
    }
    
    
    /**
     * Narrows the search to one object by storeId and category. The serialized result goes to
     * responseWriter, and the hit count is not returned.
     */
    public void doLoadObject(String objStoreId, String objectType, StoreMessage contextualizedMessage, PrintWriter responseWriter) throws StoreException, IOException {
        try {
            Message queryMessage = contextualizedMessage.getTextMessage();
            queryMessage.setStringProperty("storeId", objStoreId);
            queryMessage.setStringProperty("category", objectType);
            processSearch(queryMessage, responseWriter);
            }
        catch (JMSException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Asks the render queue for a preview and copies the binary reply into the caller's stream,
     * which is left open. A reply that is not a BlobMessage becomes a StoreException, and a
     * timeout or copy error is also wrapped.
     */
    public void doLoadObjectPreview(String objectId, String category, StoreMessage contextualizedMessage, OutputStream stream) throws StoreException, IOException {
        try {
            Message queryMessage = contextualizedMessage.getTextMessage();
            queryMessage.setStringProperty("storeId", objectId);
            queryMessage.setStringProperty("category", category);
            Publisher publisher = new Publisher(session, objectRenderPublisherQueue);
            publisher.setTimeout(mediaLoadMaxWaitTime);
            // The storeId and category set above are read from the message that getTextMessage()
            // returns here.
            Message resultMessage = publisher.sendWithReply(contextualizedMessage.getTextMessage());
            if (resultMessage instanceof BlobMessage) {
                IOUtils.copy(((BlobMessage)resultMessage).getInputStream(), stream);
            } else {
                throw new StoreException("Expected "+BlobMessage.class.getCanonicalName()+" but got "+resultMessage.getClass().getCanonicalName());
            }

        }
        catch (MessageWaitTimeoutException e1) {
            throw new StoreException(e1);
        }
        catch(JMSException jmsEx) {
            throw new StoreException(jmsEx);
        } catch (IOException e) {
            throw new StoreException(e);
		}
    }

    
    /**
     * Publishes to the object store queue. With sync true, it waits up to requestTimeout for a
     * reply and discards it; otherwise it only sends.
     */
    public void doSendObject(String category, StoreMessage contextualizedMessage, PrintWriter responseWriter, boolean sync) throws StoreException {
        try {
            TextMessage storeMessage = contextualizedMessage.getTextMessage();
            logger.info("Sending '"+category+"' object");
            Publisher publisher = new Publisher(session, objectSendPublisherQueue);
            publisher.setTimeout(requestTimeout);
            if (sync) {
                publisher.sendWithReply(storeMessage);
            }
            else {
                publisher.send(storeMessage);
            }
            // The response is the body of the message that was sent, not a reply. A message with
            // no body produces a fixed XML status of OK instead. Either way, writeResponse closes
            // responseWriter.
            String text = storeMessage.getText();
            if (text !=null) {
                writeResponse(responseWriter, text);
            }
            else {
                writeResponse(responseWriter, "<?xml version='1.0' ?><oml:status xmlns:oml='http://velravel.org/ns/200905/VelraVel'>OK</oml:status>");
            }
        }
        catch (JMSException e) {
            throw new StoreException(e);
        }
        catch (MessageWaitTimeoutException e) {
            throw new StoreException(e);
        }
    }
    

    @Deprecated
    public StoreMessage prepareMediaUploadMessage(HttpServletRequest httpRequest, String filename) throws IOException, StoreException {
        // For a multipart request, only the first uploaded item is used. A non-multipart request
        // uses its raw body as the media content.
        boolean isMultipart = ServletFileUpload.isMultipartContent(httpRequest);
        if (isMultipart) {
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            List items = null;
            DiskFileItem item = null;
            try {
                items = upload.parseRequest(httpRequest);
                item = (DiskFileItem) items.get(0);	
                // an item under the factory's size threshold is kept in memory, not in a file
                if (item.isInMemory())
                    return prepareMediaUploadMessage(httpRequest, filename, item.getInputStream());
                // A large item already lives on disk, so its store location is used directly and
                // is not copied to a new temp file.
                return prepareMediaUploadMessage(httpRequest, filename, item.getStoreLocation());
            } catch (FileUploadException e1) {
                // Logs the request's "filename" parameter, which can differ from the filename
                // argument.
                logger.error("Error uploading file : "+httpRequest.getParameter("filename"));
                throw new StoreException(e1);
            }
            
        }
        else {
            return prepareMediaUploadMessage(httpRequest, filename, httpRequest.getInputStream());
        }
    	
    }

    /**
     * Buffers the stream into a new "upload-*.tmp" file in the default temp directory. The output
     * is closed in the finally block even if the copy fails, and the input stream is not closed
     * here.
     */
    public StoreMessage prepareMediaUploadMessage(HttpServletRequest httpRequest, String filename, InputStream is) throws IOException, StoreException {
    	// store to temp file
    	File tempFile = File.createTempFile("upload-", ".tmp");
    	OutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile));
    	try {
    		IOUtils.copy(is, os);
    		os.flush();
    	} finally {
    		os.close();
    	}
   	    return prepareMediaUploadMessage(httpRequest, filename, tempFile);
    	
    }
    
    /**
     * Only builds the transfer request; nothing is sent until doSaveMedia. For a file
     * /tmp/upload-1.tmp, the body and "location" are sftpRootLocation plus "/tmp", "CamelFileName"
     * is "upload-1.tmp", and "filename" is the caller's name.
     */
    public StoreMessage prepareMediaUploadMessage(HttpServletRequest httpRequest, String filename, File tempFile) throws IOException, StoreException {
    	try {
    		String location = sftpRootLocation+tempFile.getParentFile().getAbsolutePath();
            logger.info("Requesting storage of new media temporarily stored at "+location);	
            TextMessage transferRequest = session.createTextMessage(location);	
            transferRequest.setStringProperty("CamelFileName", tempFile.getName());
    		transferRequest.setStringProperty("location", location);
            transferRequest.setStringProperty("filename", filename);
            return new StoreMessageWrapper(transferRequest);
    	} catch(JMSException jmsEx) {
    		throw new StoreException(jmsEx);
    	}
    }
    
    
    /**
     * Fires the prepared message at the media store queue without waiting for a reply, after
     * adding the "resourceId" property.
     */
    public void doSaveMedia( String resourceId, StoreMessage preparedMessage ) throws StoreException {
        try {
        	Message transferMessage = preparedMessage.getTextMessage();	
        	if (transferMessage == null) {
        		// If the wrapper holds no text message, its blob message is sent instead.
        		transferMessage = preparedMessage.getBlobMessage();
        	}
        	transferMessage.setStringProperty("resourceId", resourceId);
            logger.info("Sending resource '" + transferMessage.getStringProperty("filename") + "' to store ["+transferMessage+"]");
            Publisher publisher = new Publisher(session, mediaStorePublisherQueue);
            publisher.send(transferMessage);        	
        } catch(JMSException jmsEx) {
            throw new StoreException(jmsEx);
        }
    }   
    
    /**
     * Returns a raw message from the shared session for callers that build their own request, for
     * example before doLoadMedia(Message, File).
     */
    public Message createTextMessage() throws JMSException {
    	return session.createTextMessage();
    }
    
    /**
     * Builds a media request carrying the four resource properties as strings. The message is not
     * sent here.
     */
    @Deprecated
    public StoreMessage prepareMediaDownloadMessage( String resourceId, String resourceType, String resourceSize, String resourceFormat ) throws StoreException {
    	try{
			TextMessage mediaRequestMessage = session.createTextMessage();	
			mediaRequestMessage.setStringProperty("resourceId", resourceId);	
			mediaRequestMessage.setStringProperty("resourceType", resourceType);
			mediaRequestMessage.setStringProperty("resourceSize", resourceSize);
			mediaRequestMessage.setStringProperty("resourceFormat", resourceFormat);
			return new StoreMessageWrapper(mediaRequestMessage);
		} catch(JMSException jmsEx) {
            throw new StoreException(jmsEx);
		}
    }

    @Deprecated
    public void doLoadMedia(StoreMessage preparedMessage, String resourceId, File mediaPath) throws StoreException{
        // Delegates with the wrapped text message. resourceId is not set on the message by this
        // overload.
        doLoadMedia(preparedMessage.getTextMessage(), mediaPath);
    }
    
    /**
     * Asks the media load queue to deliver a file into mediaPath, waiting up to
     * mediaLoadMaxWaitTime. For /data/media/a.jpg, "CamelFileName" is "a.jpg" and "location" is
     * sftpRootLocation plus "/data/media".
     */
    public void doLoadMedia(Message message, File mediaPath) throws StoreException{
        try {
        	Publisher publisher = new Publisher(session, mediaLoadPublisherQueue);
        	publisher.setTimeout(mediaLoadMaxWaitTime);
        	message.setStringProperty("CamelFileName", mediaPath.getName());
        	String uploadLocation = sftpRootLocation+mediaPath.getParentFile().getAbsolutePath();
        	logger.info("Requesting media to be uploaded at "+uploadLocation+"/"+mediaPath.getName());
			message.setStringProperty("location", uploadLocation);        	
			Message resultMessage = publisher.sendWithReply(message);
	        if (resultMessage instanceof BlobMessage) {
	        	// Parent directories are created only when binary content arrives.
	        	// try-with-resources closes the file even if the copy fails.
	        	mediaPath.getParentFile().mkdirs();
	        	try (OutputStream mediaStream = new FileOutputStream(mediaPath)) {
	        		IOUtils.copy(((BlobMessage)resultMessage).getInputStream(), mediaStream);
	        	}
	        } else if (resultMessage instanceof TextMessage) {
	        	// A text reply is only logged, and no file is written by this method.
	        	logger.info(((TextMessage)resultMessage).getText());
	        } else {
	            throw new StoreException("Expected "+BlobMessage.class.getCanonicalName()+" but got "+resultMessage.getClass().getCanonicalName());
	        }
        	
        }
        catch (MessageWaitTimeoutException e1) {
            throw new StoreException(e1);
        }catch(JMSException jmsEx) {
            throw new StoreException(jmsEx);
        } catch (IOException e) {
            throw new StoreException(e);
		}
    }
    

    /**
     * Closes the writer after writing, so the caller cannot write more to the same response
     * afterwards.
     */
    void writeResponse(PrintWriter responseWriter, String message) {
        responseWriter.write(message);
        responseWriter.close();
    }
    
    /**
     * Sends the query on the search queue and always serializes one XML document to writer. The
     * returned count depends on the outcome: a text reply gives its total-hits attribute, or -1 if
     * that attribute does not parse; a timeout gives -1 with an error document; any other case
     * gives 0 with an empty object list.
     */
    int processSearch(Message queryMessage, Writer writer) throws JMSException, IOException {
        Source source = null;
        int totalHits = -1;
        Publisher publisher = new Publisher(session, objectSearchPublisherQueue);
        publisher.setTimeout(requestTimeout);
        try {
            logger.info("== Sending search message ==");
            // Every property is logged, read through getStringProperty, only when debug logging is
            // on.
            if (logger.isDebugEnabled()) {
                Enumeration<String> names = queryMessage.getPropertyNames();
                while (names.hasMoreElements()) {
                    String prop = names.nextElement();
                    logger.debug(prop+ ": "+queryMessage.getStringProperty(prop));
                }
            }
            Message resultMessage = publisher.sendWithReply(queryMessage);
            if (resultMessage instanceof TextMessage) {
                String content = ((TextMessage) resultMessage).getText();
                XMLObject object = XMLObject.wrapObject(content);
                String totalHitsString = object.findValue(new NamespaceHelper(), "/oml:object-list/@total-hits");
                try{
                    // With total-hits="12", this returns 12. Integer.parseInt throws
                    // NumberFormatException for null and non-numeric input, which leaves -1 while
                    // the reply content is still written.
                    totalHits = Integer.parseInt(totalHitsString);
                }
                catch (NumberFormatException e) {
                    // unable to read the total hits, assume error 
                }
                source = object.getSource();
            }
        }
        catch (MessageWaitTimeoutException e) {
            logger.error("Backend did not respond on time.");
            try {
                // If building the error document fails, source stays null and the empty-list
                // fallback below applies, with totalHits 0.
                source = XMLObject.map2Source(XMLObject.wrapObject("<?xml version='1.0' ?><oml:error xmlns:oml='http://velravel.org/ns/200905/VelraVel' oml:errorId='org.velravel.errors.Timeout' />"));
            }
            catch (XMLException e1) {
                // ignore
            }
        }
        catch (XMLException e) {
            // A reply that cannot be parsed leaves source null, so an empty object list with 0
            // hits is written instead.
            logger.error("Error processing search response", e);
        }   
        try {            
            // This fallback covers a reply that is not a TextMessage, an XML parse failure and a
            // failed timeout document. It resets totalHits to 0 even when it was -1.
            if (source == null) {
                source = XMLObject.map2Source(XMLObject.wrapObject("<?xml version='1.0' ?><oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel' />"));
                totalHits = 0;
            }
            XMLHelper.serialize(source, writer);
            return totalHits;
        }
        catch (XMLException e) {
            // Serialization errors are rethrown as IOException so callers handle them with other
            // write failures.
            throw new IOException(e);
        }
    }
    
    @Override
    public void finalize() {
        close();
    }
    
    /**
     * Setting session to null makes repeated calls do nothing. The connection is closed only when
     * a session is still open, and close failures are logged at info level rather than thrown.
     */
    public void close() {
        if (session != null) {
            try {
                session.close();
            }
            catch (JMSException e) {
                logger.info(e);
            }
            try {
                connection.close();
            }
            catch (JMSException e) {
                logger.info(e);
            }
            session = null;
        }
    }

    /**
     * Loads one object as XML by running doLoadObject on a new search message limited to the given
     * collection and capturing the serialized reply in memory. When nothing is found or the
     * backend times out, the XMLObject wraps the fallback document written by processSearch.
     */
    public XMLObject getObject(String storeId, String category, String collection) throws StoreException {
        try {
            StoreMessage message = prepareObjectSearchMessage();
            message.setCollection(collection);
            StringWriter responseContainer = new StringWriter();
            doLoadObject(storeId, category, message, new PrintWriter(responseContainer));
            return new XMLObject(responseContainer.toString());
        }
        catch (IOException e) {
            throw new StoreException(e);
        }        
    }
    
}
