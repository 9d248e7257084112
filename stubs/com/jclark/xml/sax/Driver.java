/*
 * STAND-IN for the SAX driver com.jclark.xml.sax.Driver, the default parser that
 * TaminoDocumentBuilder gives the Renredex DOM (com.renredex.dom.DOM). That driver cannot be had
 * here, so this stand-in hands the parsing on to Xerces' SAX2 parser.
 */
package com.jclark.xml.sax;

public class Driver extends org.apache.xerces.parsers.SAXParser {
}
