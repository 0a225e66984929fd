/*
 * A Camel processor that renders the incoming message body, read as XML, into a PDF with Apache
 * FOP. The PDF is written to one fixed file path, so each exchange overwrites the previous output.
 * setFopFactory must be called before process, because the factory is only ever set there.
 */
package com.zalsanex.render;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.velravel.xml.XMLObject;

public class PdfGenerator implements Processor {
	FopFactory fopFactory;
	
	public void setFopFactory(FopFactory f) {
		this.fopFactory = f;
	}
	
	public PdfGenerator() {
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		Message in = exchange.getIn();
		XMLObject xmlIn = XMLObject.wrapObject(in.getBody());
		System.out.println(in.getBody());
		OutputStream output = new BufferedOutputStream(new FileOutputStream(new File("/srv/output/output.pdf")));
		try {
            Fop fop = fopFactory.newFop("application/pdf", output);
            TransformerFactory factory = TransformerFactory.newInstance();
            // No stylesheet is given, so this transformer copies the source unchanged into FOP's
            // SAX handler, and the body must already be XSL-FO.
            Transformer transformer = factory.newTransformer();
            Source src = xmlIn.getSource();
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);
		} finally {
			System.out.println("&&&&&&&&&&&&&&&&&&&&&&&& closing pdf &&&&&&&&&&&&&&&&&&&&&&&");
			// Closing in finally flushes the buffered stream and releases the file even when the
			// transform throws.
			output.close();
		}
	}

}
