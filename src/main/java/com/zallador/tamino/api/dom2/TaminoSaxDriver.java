/*
 * Wraps a SAX parser whose class name is held in the static field saxImplementation and reaches it
 * only through reflection. The constructor loads and creates the parser, sets the namespaces and
 * validation features and the lexical-handler property, and registers this object as the error and
 * content handler. Every parser event then passes through here to whichever handlers were
 * installed through the setters, such as a result builder that installs itself before parse is
 * called. Failures when setting features or the property are only printed. Failures when
 * registering handlers are thrown.
 */
package com.zallador.tamino.api.dom2;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public final class TaminoSaxDriver implements ContentHandler,LexicalHandler,ErrorHandler {

    // Handlers
    private ContentHandler contentHandler = null; 
    private LexicalHandler lexicalHandler = null; 
    private ErrorHandler errorHandler = null; 

    // Parser features
	private boolean nameSpaceAware = false;
    private boolean validating = false;
    
    // class name of the SAX parser implementation
    protected static String saxImplementation = null;

    /**
     * Held as Object and called only through invokeParserMethod.
     */
    private Object parser = null;
    /**
     * getMethod on this class finds public methods only, matched by exact parameter types.
     */
    private Class saxClass = null;

    private boolean handleContent = false; 
    private boolean handleLexical = false;
    private boolean handleError = false;
    
    /**
     * Instantiate a new TaminoSaxDriver
     */ 
    protected TaminoSaxDriver(boolean nsAware, boolean validate) 
		throws SAXException, ClassNotFoundException, IllegalAccessException, 
		InstantiationException {
        
        nameSpaceAware = nsAware;
        validating = validate;
        
		saxClass = Class.forName(saxImplementation);
        	    
		parser = saxClass.newInstance();
	    
		// Class.cast throws ClassCastException when the parser is not an XMLReader. That exception
		// is rethrown as a SAXException with the cause attached.
		try {
			// the parser must implement XMLReader
			XMLReader.class.cast(parser);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new SAXException("Specified SAX Parser does not implement org.xml.sax.XMLReader Interface", e);
		}

		try { 
			// The parser's own SAXException for an unsupported feature reaches this point wrapped.
			// It is only printed, and the parser keeps its default setting.
			invokeParserMethod("setFeature",
				new Class[] {String.class, boolean.class},
				new Object[] { "http://xml.org/sax/features/namespaces", new Boolean(nameSpaceAware)});
		} catch (SAXException e) {
            System.out.println("Cannot set 'namespaces' feature in "+parser.getClass());
        }

		try { 
			invokeParserMethod("setFeature",
				new Class[] {String.class, boolean.class},
				new Object[] { "http://xml.org/sax/features/validation", new Boolean(validating)});
		} catch (SAXException e) {
            System.out.println("Cannot set 'validation' feature in "+parser.getClass());
        }

		try { 
			// Without this property the parser sends no CDATA or comment events, so the builder
			// cannot write those markers.
			invokeParserMethod("setProperty",
				new Class[] {String.class, Object.class},
				new Object[] { "http://xml.org/sax/properties/lexical-handler", this});
		} catch (SAXException e) {
            System.out.println("Cannot set 'lexical-handler' property in "+parser.getClass());
        }
        
		try { 
			// Registering the handlers must succeed, so failures here propagate out of the
			// constructor.
			invokeParserMethod("setErrorHandler",
				new Class[] {ErrorHandler.class},
				new Object[] { this});
			invokeParserMethod("setContentHandler",
				new Class[] {ContentHandler.class},
				new Object[] { this});

		} catch (SAXException e) {
            throw e;
        }
    }
    
    /**
     * Passing null stops forwarding of that event kind. Until a setter is called, events are
     * dropped.
     */
    protected void setContentHandler(ContentHandler ch) {
        contentHandler = ch;
    	handleContent = (ch != null);
    }
    
    protected void setLexicalHandler(LexicalHandler lh) {
        lexicalHandler = lh;
    	handleLexical = (lh != null);
    }
    
    protected void setErrorHandler(ErrorHandler eh) {
        errorHandler = eh;
    	handleError = (eh != null);
    }

    /**
     * Set the locale of the underlying parser
     */
    public void setLocale(Locale locale) throws SAXException {
        // Any failure is replaced by a SAXException that carries only a fixed message.
        try {
			 invokeParserMethod("setLocale",
									new Class[] {Locale.class},
									new Object[] {locale});
        } catch (Exception e) {
      	throw new SAXException ("Error invoking parser.setLocale(...) method!");
        }
    }

    public void parse(String systemId) throws SAXException, IOException {
	parse(new InputSource(systemId));
    }

    public void parse(InputSource inputSource) throws SAXException {
		// A missing system id is replaced with "" so the parser always receives a non-null value.
		if (inputSource.getSystemId() == null)
        	inputSource.setSystemId("");
		try {
			invokeParserMethod ("parse", 
								new Class[] {InputSource.class},
								new Object[] {inputSource});
	        } catch (SAXException e) {
        	
			throw e;
        }
    }
    
    /**
     * Method.invoke unboxes the Boolean arguments for the boolean parameter types.
     * NoSuchMethodException and IllegalAccessException are printed and null is returned. An
     * exception thrown by the parser method becomes a plain SAXException that keeps only its
     * message, so a SAXParseException or IOException from parse arrives as SAXException.
     */
    private Object invokeParserMethod (final String strMethodName, final Class[] classTypes, final Object[] oParams) throws SAXException {
		Method m;
		Object o = null;
		try {
			m = saxClass.getMethod (strMethodName, classTypes);
			o = m.invoke (parser, oParams);
		}
		catch (NoSuchMethodException e) {  e.printStackTrace(); }
		catch (IllegalAccessException e) {  e.printStackTrace(); }
		catch (InvocationTargetException e) {
			throw new SAXException (e.getTargetException().getMessage());
		}
		return o;
    }

    // ************* LexicalHandler Interfaces ******************
    public void startDTD(String name, String publicId, String systemId) throws  SAXException {
    	// Each callback below passes the event unchanged to its handler, and only when that
    	// handler is set.
    	if (handleLexical)
    		lexicalHandler.startDTD(name,publicId,systemId);        
    }

    public void endDTD() throws SAXException {
    	if (handleLexical)
    		lexicalHandler.endDTD();        
    }

    public void startEntity(String name) throws  SAXException {
    	if (handleLexical)
    		lexicalHandler.startEntity(name);        
    }

    public void endEntity(String name) throws  SAXException {
    	if (handleLexical)
    		lexicalHandler.endEntity(name);        
    }

    public void startCDATA() throws  SAXException {
    	if (handleLexical)
    		lexicalHandler.startCDATA();        
    }

    public void endCDATA() throws  SAXException {
    	if (handleLexical)
    		lexicalHandler.endCDATA();        
    }

    public void comment(char ch[], int start, int length) throws  SAXException {
    	if (handleLexical)
    		lexicalHandler.comment(ch,start,length);        
    }

    // ******************** ContentHandler Interface ********************

    public void setDocumentLocator(Locator locator){
    	if (handleContent)
    		contentHandler.setDocumentLocator(locator);
    }
    
    public void startDocument() throws  SAXException {
    	if (handleContent)
    		contentHandler.startDocument();
    }

    public void endDocument() throws  SAXException {
    	if (handleContent)
    		contentHandler.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws  SAXException {
    	if (handleContent)
    		contentHandler.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws  SAXException {
    	if (handleContent)
    		contentHandler.endPrefixMapping(prefix);
    }

    public void startElement (String nsUri, String localName,String qName, 
	                         Attributes attrs) throws  SAXException {
    	if (handleContent)
    		contentHandler.startElement(nsUri,localName, qName, attrs);
    }

    public void endElement (String nsUri,String localName, String qName) 
	throws  SAXException {
    	if (handleContent)
    		contentHandler.endElement(nsUri,localName, qName);
    }

    public void characters(char ch[], int start, int length) throws  SAXException {
    	if (handleContent)
    		contentHandler.characters(ch,start,length);
	}

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{
    	if (handleContent)
    		contentHandler.ignorableWhitespace(ch,start,length);
    }

    public void processingInstruction(String target, String data) throws  SAXException {
    	if (handleContent)
    		contentHandler.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws  SAXException {
    	if (handleContent)
    		contentHandler.skippedEntity(name);
    }

    // ******************** ErrorHandler Interface ********************

    public void warning(SAXParseException e) throws  SAXException {
    	if (handleError)
    		errorHandler.warning(e);        
    }
    public void error(SAXParseException e) throws  SAXException {
    	if (handleError)
    		errorHandler.error(e);        
    }    
    public void fatalError(SAXParseException e) throws  SAXException {
    	if (handleError)
    		errorHandler.fatalError(e);        
    }
}  //end of TaminoSaxDriver class...
