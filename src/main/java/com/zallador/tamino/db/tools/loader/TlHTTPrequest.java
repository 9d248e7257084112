/*
 * Sends one form-encoded POST to the URL in TlVars and returns the whole response as text. init
 * must run first to open and configure the connection. write then sends the body as UTF-8, closes
 * the output and has read fill result.
 */
package com.zallador.tamino.db.tools.loader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

import org.xml.sax.SAXException;

public final class TlHTTPrequest
{
	private TlVars tlvars;
	private DataOutputStream out;
	private HttpURLConnection con;
	private URL url;
	StringBuffer result;

	TlHTTPrequest (TlVars tlvars) {
		this.tlvars = tlvars;
	}

	public boolean init () throws Exception {
		try {
			url = new URL (tlvars.url);
			con = (HttpURLConnection)url.openConnection ();
			con.setRequestProperty ("User-agent", "TaminoLoad");
			con.setRequestProperty ("content-type", "application/x-www-form-urlencoded; charset=utf-8");
			con.setRequestProperty ("accept-language","en");
			con.setRequestProperty("Accept-Charset", tlvars.charset);
			con.setRequestMethod ("POST");
			con.setUseCaches (false);
			con.setDoInput(true);
			con.setDoOutput(true);
		} catch (Exception e) {
			String s = TlResource.getMessage ("TlInitErr");
			System.err.println(MessageFormat.format (s,new String[] {e.toString()}));
			// The cause is printed first, because the new Exception carries no message and callers
			// learn only that setup failed.
			throw new Exception();
		}
		return true;
	}

	public String write(String theData) throws SAXException {
		try {
			PrintWriter output = new PrintWriter (new OutputStreamWriter (con.getOutputStream ( ), "utf-8"));
			output.print (theData);

			// Closing the writer flushes the body; the response is requested only after that.
			output.close ();
		} catch (Exception e) {
			String s = TlResource.getMessage("TlHTTPErr");
			throw new SAXException (MessageFormat.format (s,new String[] { e.toString()}));
		}
		read();
		return (result.toString());
	}

	private void read() throws SAXException {
		try {
			 // Decoded with the platform default charset. Each call builds a fresh buffer and
			 // fills it one char at a time until end of stream.
			 BufferedReader in = new BufferedReader (new InputStreamReader (con.getInputStream ()));
			int read;
			  result = new StringBuffer ();
			  while ((read = in.read ()) != -1)
			    result.append ((char) read);
			    in.close ();
		} catch (Exception e) {
			String s = TlResource.getMessage("TlHTTPReadErr");
			throw new SAXException (MessageFormat.format (s,new String[] { e.toString()}));
		}
	}
}
