/*
 * Builds SAX2Driver parsers from two per-factory flags (namespace awareness and validation) and
 * one class-wide implementation class name. Callers get a factory from newInstance, set the flags,
 * then call newSAXParser. That method copies the static class name into SAX2Driver before
 * constructing the driver.
 */
package com.zallador.tamino.db.tools.loader;

import org.xml.sax.SAXException;

public class SAXParserFactory {
    private boolean nameSpaceAware = false;
    private boolean validating = false;
    /**
     * Static, so a name set through setSaxImplementation applies to every factory until it is set
     * again; it stays null unless set.
     */
    private static String saxImplementation = null;

    private SAXParserFactory() {
    }

    public SAX2Driver newSAXParser() throws SAXException, ClassNotFoundException, IllegalAccessException, InstantiationException{
        try {
            SAX2Driver.saxImplementation = saxImplementation;

            return new SAX2Driver(isNamespaceAware ( ) , isValidating());
        }
        catch (SAXException e) {
            System.out.println("ERROR! " + e . getMessage());
            throw e;
        }
    }

    public static SAXParserFactory newInstance () {
        return new SAXParserFactory();
    }
    public static void setSaxImplementation (String className) {
        saxImplementation = className;
    }
    public void setNamespaceAware( boolean namespaceAware ) {
        nameSpaceAware = namespaceAware;
    }
    public void setValidating ( boolean validating ) {
        this.validating = validating;
    }
    public boolean isNamespaceAware () {
	return nameSpaceAware;
    }
    public boolean isValidating () {
	return validating;
    }
}
