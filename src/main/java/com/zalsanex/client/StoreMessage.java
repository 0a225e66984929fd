/*
 * Declares a message contract exposing a JMS text message and an ActiveMQ blob message, plus
 * setters taking an HTTP request, content string, page values or collection name, each able to
 * throw StoreException.
 */
package com.zalsanex.client;

import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.BlobMessage;
import org.velravel.store.StoreException;

public interface StoreMessage {
    
    TextMessage getTextMessage();

    BlobMessage getBlobMessage();
    
    void contextualizeMessage(HttpServletRequest httpRequest) throws StoreException;
    
    void setPage(int pageNumber) throws StoreException;
    
    void setPageSize(int pageSize) throws StoreException;

    /**
     * Overloaded with the String form below, so content can come from a request or a plain string.
     */
    void transferContent(HttpServletRequest httpRequest) throws StoreException;

    void transferContent(String content) throws StoreException;
    
    void setCollection(String collection) throws StoreException;
    
}
