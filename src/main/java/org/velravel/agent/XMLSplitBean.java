package org.velravel.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.Message;
import org.apache.camel.impl.DefaultMessage;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreException;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Splits an XML file depending on an xpath expression
 */
public class XMLSplitBean {
	
	static Logger logger = Logger.getLogger(XMLSplitBean.class);
	
	NamespaceHelper nh;
	String xpath = "//oml:object";
	
	public XMLSplitBean(){
		nh = new NamespaceHelper(){ {
			associate("oml", "http://velravel.org/ns/200905/VelraVel");
		}};
	}
	
	/**
	 * Add some additional namespaces
         *
         *	In spring use it like the following : 
         * <code><pre>  
	 * <bean id="splitBean" class="org.velravel.agent.XMLSplitBean">
         *      <property name="namespaces">
         *          <util:map>
         *              <entry key=... value=... />
         *              ...
         *          </util:map>
         *      </property>
         * </bean>
         * </pre></code>
	 * @param namespaces
	 */
	public void setNamespaces(Map<String, String> namespaces){
		nh.associate(namespaces);
	}
	
	/**
	 * Define XPath used to split input document
	 * @param xpath
	 */
	public void setXpath(String xpath){
		this.xpath = xpath;
	}
	
	public List<Message> splitMessage(
			@Header("collection") String collection,
			@Body String body) throws StoreException{
		
		List<Message> answer = new ArrayList<Message>();
		
		//Parse body as XML and execute xpath request against it
		try {
			XMLObject xmlObject = new XMLObject(body);
			NodeList nl = xmlObject.search(nh, xpath);
			
			for(int i=0; i<nl.getLength(); i++){
				//get child object
				Element el = (Element)nl.item(i);
				
				//create new message and add it to the answer
				DefaultMessage message = new DefaultMessage();
				message.setHeader("collection", collection);
				message.setBody(XMLHelper.serialize(el));
				answer.add(message);
			}
		} catch (XMLException e) {
			throw new StoreException(e);
		}
		
		return answer;
		
	}
}
