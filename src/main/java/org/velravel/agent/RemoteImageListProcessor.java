/*
 * Reads an authorization XML document from the exchange body, uses it with the injected settings
 * to obtain and connect a resource service, and replies with the XML listing of the directory
 * named by the "location" header. setSettings must be called before process.
 */
package org.velravel.agent;

import com.zalsanex.connect.ResourceService;

import java.io.IOException;
import java.io.InputStream;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.velravel.util.Settings;
import org.velravel.xml.XMLObject;

public class RemoteImageListProcessor implements Processor {

  private Settings settings;
  
  public RemoteImageListProcessor() throws IOException {
  }
  
  public void setSettings(Settings s) {
    settings = s;
  }
  
  public void process(Exchange ex) throws Exception {
    Message in = ex.getIn();
    Message out = ex.getOut();
    InputStream content = in.getBody(InputStream.class);
    XMLObject authorization = new XMLObject(content);
    ResourceService service = ResourceService.getService(settings,
        authorization);
    service.connect(authorization);
    String location = (String)in.getHeader("location");
    // A missing header lists the empty location.
    if ( location == null ) {
      location = "";
    }
    content.close();
    XMLObject listing = service.listDirectory(location);
    String result = listing.getString();
    out.setBody(result);
  }
}
