/*
 * Command-line entry that reads the file named by the first argument through
 * XMLHelper.jsonSAXSource and transforms it to standard output.
 */
package org.velravel.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

public class Convert {

	public static void main(String[] args) {
		File in = new File(args[0]);
		try {
			Transformer trans = XMLHelper.getTransformer();
			trans.transform(XMLHelper.jsonSAXSource(new FileInputStream(in)), XMLObject.wrapObject(System.out).getResult());
		} catch (XMLException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
