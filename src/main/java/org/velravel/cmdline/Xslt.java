/*
 * Command-line entry that applies the stylesheet file named by the first argument to XML from the
 * second argument's file or standard input. It writes to the third argument's file or standard
 * output, and passes later name=value arguments as stylesheet parameters.
 */
package org.velravel.cmdline;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;

public class Xslt {

	public static void main(String[] args) {
		File xsltFile = new File (args[0]);
		XMLObject in = null;
		if (args.length > 1) {
			in = new XMLObject(new File (args[1]));
		}
		else {
			in = new XMLObject(System.in);
		}
		
		XMLObject out = null;
		if (args.length > 2) {
			out = new XMLObject(new File (args[2]));
		}
		else {
			out = new XMLObject(System.out);
		}

		// remaining name=value arguments become stylesheet parameters
		Map<String,Object> map = new HashMap<String,Object>();
		for (int i = 3; i < args.length; i++) {
			int eqPos = args[i].indexOf('=');
			// eqPos > 0 skips arguments with no '=' or an empty name; "a=b=c" gives parameter a
			// the value "b=c".
			if (eqPos > 0) {
				map.put(args[i].substring(0,eqPos),args[i].substring(eqPos+1));
			}
		}

		try {
			XMLHelper.transform(xsltFile, in, out, map);
		} catch (XMLException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

}
