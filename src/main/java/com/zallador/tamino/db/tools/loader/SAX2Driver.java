/*
 * Wraps a SAX2 XMLReader that is loaded by class name, so the loader can run on any such parser on
 * the class path. The constructor creates the reader and sets its namespaces and validation
 * features. The setters and parse methods then pass straight through, so handlers must be set
 * before parse is called.
 */
package com.zallador.tamino.db.tools.loader;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * The SAX2 parser of the loader: an instance of the XMLReader class named by saxImplementation,
 * with the namespaces and validation features set.
 */
public class SAX2Driver {
	// class name of the SAX2 XMLReader implementation
	static String saxImplementation = null;

	private XMLReader parser;

	/**
	 * saxImplementation must name a class with a public no-argument constructor before any driver
	 * is made.
	 */
	SAX2Driver(boolean namespaceAware, boolean validating)
		throws SAXException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		Object o = Class.forName(saxImplementation).newInstance();
		// A class that is not an XMLReader is reported as a SAXException rather than as a
		// ClassCastException.
		if (!(o instanceof XMLReader))
			throw new SAXException("Specified SAX Parser does not implement org.xml.sax.XMLReader Interface");
		parser = (XMLReader)o;
		parser.setFeature("http://xml.org/sax/features/namespaces", namespaceAware);
		parser.setFeature("http://xml.org/sax/features/validation", validating);
	}

	public void setContentHandler(ContentHandler handler) {
		parser.setContentHandler(handler);
	}

	public void setErrorHandler(ErrorHandler handler) {
		parser.setErrorHandler(handler);
	}

	public void setEntityResolver(EntityResolver resolver) {
		parser.setEntityResolver(resolver);
	}

	public void setDTDHandler(DTDHandler handler) {
		parser.setDTDHandler(handler);
	}

	/**
	 * A reader without lexical-handler support rejects this property with a SAXException.
	 */
	public void setLexicalHandler(LexicalHandler handler) throws SAXException {
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
	}

	public void parse(InputSource input) throws SAXException, IOException {
		parser.parse(input);
	}

	public void parse(String systemId) throws SAXException, IOException {
		parser.parse(systemId);
	}
}
