package com.zallador.tamino.api.dom2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Class TaminoDocumentBuilder is a Database specific facility allowing to parse
 * XML documents using the DOM implementation or parser specified.
 * </p>
 * 
 * <p>
 * TaminoDocumentBuilder is the "plugable point" that allows third-party Java
 * XML Parser (or different DOM implementation) to be used.
 * </p>
 */
public final class TaminoDocumentBuilder {

    /**
     * Holds information on the parser used, set using the proper method(s). 
     */
    protected static String domImplementation = null;

    /**
     * Parser namespaceAware feature.
     */
    private boolean namespaces = false;

    /**
     * Parser validation feature.
     */
    private boolean validation = false;

    /**
     * Confirm that the namespaceAware feature is set.
     */
    private boolean namespacesIsSet = false;
    
    /**
     * Confirm that the validation feature is set.
     */
    private boolean validationIsSet = false;

    /**
     * The parser.
     */
    private Object parser = null;

    /**
     * Class about parser/DOM information.
     */
    private Class domClass = null;

    /**
     * Parser/DOM name.
     */
    private String domName = null;

    /**
     * Sets the class name of the DOM implementation or parser to be used.
     * 
     * @param parser the class name of the DOM implementation to be used.
     */
    protected static void setDomImplementation(String parser) {
        // Static and read again by parse, getNamedParser and setRenredexSaxImplementer. Changing
        // it therefore also changes how already built instances dispatch. It must be set before
        // the first constructor call, or lastIndexOf throws NullPointerException.
        domImplementation = parser;
    }

    /**
     * Private, so every instance goes through the configuring constructor.
     */
    private TaminoDocumentBuilder() {
    }

    /**
     * Constructor instantiates the DOM implementation set by
     * <code>setDomImplementation(String)</code>. This class
     * is dependent on the underlying DOM implementation.
     * 
     * @param namespaces <code>boolean</code> value to set namespaceAware
     *         feature.
     * @param validation
     *        <code>boolean</code> value to set DTDValidation feature.
     */
    protected TaminoDocumentBuilder(boolean namespaces, boolean validation)
            throws SAXException {

        //Parser info
        this.namespaces = namespaces;
        this.validation = validation;
        //Parser name
        int lastdot = domImplementation.lastIndexOf(".");
        // This keeps only the simple class name, for example
        // "javax.xml.parsers.DocumentBuilderFactory" gives "DocumentBuilderFactory". With no dot,
        // lastIndexOf gives -1 and the whole name is kept.
        domName = domImplementation.substring(lastdot + 1);

        try{
            // A Renredex factory name is rewritten in the shared static field to its DOM class.
            // Because domName becomes "DOM", the named-parser path below is taken and parse uses
            // readDocument.
            if (domName.startsWith("DocumentBuilderFactory") &&
                    domImplementation.startsWith("com.renredex.dom.")) { 
                //Renredex: use its DOM class directly
                domImplementation = "com.renredex.dom.DOM";
                domName = "DOM";
            }
            //Retrieve a new Instance of the parser
            domClass = Class.forName(domImplementation);
            // This needs a public no-argument constructor. Any failure here, from a missing class
            // to a failed constructor, is reported as one SAXException naming the class.
            parser = domClass.newInstance();
        } catch (Exception _none_) {
            throw new SAXException("Error instantiating "+domImplementation+"!");

        }        

        // Get documentBuilder implementation or by name.
        if (domName.startsWith("DocumentBuilderFactory")) {
            getDocumentBuilderImplementation();
        } else {
            getNamedParser();
        }
    }

    /**
     * Get the Instance of the DOM Implementation.
     */
    private void getDocumentBuilderImplementation() throws SAXException {

        // The namespacesAware feature
        try {
            // A feature that cannot be set is only printed, not thrown. The IsSet flags record
            // success, so isNamespaceAware and isValidating report what was actually applied.
            invokeParserMethod(
                    "setNamespaceAware",
                    new Class[] { boolean.class },
                    new Object[] { new Boolean(namespaces) });
            namespacesIsSet = true;
        } catch (SAXException _none_) {
            System.out.println("Cannot set 'namespaces' feature in " 
                    + parser.getClass());
        }

        // The validation feature
        try {
            invokeParserMethod(
                    "setValidating",
                    new Class[] { boolean.class },
                    new Object[] { new Boolean(validation) });
            validationIsSet = true;
        } catch (SAXException _none_) {
            System.out.println("Cannot set 'validation' feature in " 
                    + parser.getClass());
            }

            /** Create & set documentBuilder */
        try{
            // Features are set on the factory first because they govern the builders it creates.
            // From here on, parser and domClass refer to the DocumentBuilder, not the factory.
            // domName keeps the factory name, which parse relies on to choose the JAXP call.
            parser = invokeParserMethod(
                    "newDocumentBuilder",
                    new Class[0],
                    new Object[0]);
            domClass = parser.getClass();
        } catch (SAXException _none_) {
            throw new SAXException("Error instantiating DocumentBuilder implementation!");
        }
    }

    /**
     * Get the Instance of the DOM Implementation.
     */
    private void getNamedParser() throws SAXException {

        // The Renredex path sets only the SAX driver. The namespace and validation flags stay
        // unset, so both query methods return false.
        if (domImplementation.equals("com.renredex.dom.DOM")) {
            // Renredex: use the James Clark SAX driver
            try {
                // getMethod matches declared parameter types exactly, so these must be String and
                // Object, the signature of setProperty.
                invokeParserMethod(
                        "setProperty",
                        new Class[] { String.class, Object.class },
                        new Object[] { "sax.driver", "com.jclark.xml.sax.Driver" });
            } catch(Exception _none_) {
                System.out.println("Cannot set 'sax.driver' feature in " 
                        + parser.getClass());			
            }
        } else {

            // The namespacesAware feature
            try {
                // These are the standard SAX feature URIs. The primitive boolean.class type is
                // needed to match setFeature(String, boolean), and invoke unwraps the Boolean.
                invokeParserMethod(
                        "setFeature",
                        new Class[] { String.class, boolean.class },
                        new Object[] { "http://xml.org/sax/features/namespaces", new Boolean(namespaces)});
                namespacesIsSet = true;
            } catch (SAXException _none_) {
                System.out.println("Cannot set 'namespaces' feature in " 
                        + parser.getClass());
            }

            // The validation feature
            try {
                invokeParserMethod(
                        "setFeature",
                        new Class[] { String.class, boolean.class },
                        new Object[] { "http://xml.org/sax/features/validation", new Boolean(validation) });
                validationIsSet = true;
            } catch (SAXException _none_) {
                System.out.println("Cannot set 'validation' feature in " 
                        + parser.getClass());
            }
        }
    }

    /**
     * invokeParserMethod is a private method used to simplify some of the
     * exception handling on invoking different methods implemented. This method
     * does not care about the DOM implementation used.
     * 
     * @param methodName method's name
     * @param parameterTypes the parameter types of the method to look up
     * @param parameterValues arguments passed to the method invoke
     * @return the result of dispatching the method represented by this object
     *         on obj with parameter(s) args, null if the underlying method is a
     *         void method.
     * @exception SAXException signals that the method could not be found or invoked
     */
    private Object invokeParserMethod(String methodName,
                                      Class[] parameterTypes,
                                      Object[] parameterValues)
                throws SAXException {
        Object ret = null;
        try {
            // Only public methods are found. Any failure, including an exception thrown by the
            // invoked method itself, becomes a SAXException that names only the class and method,
            // without the original exception.
            Method meth = domClass.getMethod(methodName, parameterTypes);
            //Calling the method and checking end result.
            ret = meth.invoke(parser, parameterValues);
        } catch (Exception _none_) {
            throw new SAXException ("Error invoking "+parser.getClass()+"."+methodName+"(...) method!");
        }
        return ret;
    }

    /**
     * setRenredexSaxImplementer sets the SAX driver for the Renredex DOM.
     * The method does not have any effect if another DOM implementation is used.
     */
    protected void setRenredexSaxImplementer(String driverName) {
        // This is a no-op unless the Renredex DOM is in use. A failure is printed and otherwise
        // ignored.
        if (domImplementation.equals("com.renredex.dom.DOM")) {
            try {
                invokeParserMethod(
                        "setProperty",
                        new Class[] { String.class, Object.class },
                        new Object[] { "sax.driver", driverName });
            } catch (Exception _none_) {
                System.out.println("Cannot set 'sax.driver' property in " 
                        + parser.getClass());
            }
        }
    }

    /**
     * Parse document from the provided input stream. Note that a DOM document
     * represents both Tamino query result or an XML document for object
     * insertion.
     * 
     * @param input Throw java.lang.IllegalArgumentException if input is null.
     * @return <code>w3c.dom.Document</code> an XML document representing the
     *         parsed document.
     * @exception SAXException a parsing error to convey general error
     * @exception IOException I/O error from XML parsing
     */
    protected Document parse(InputStream input)
            throws SAXException, IOException, IllegalArgumentException {
        if (input == null) throw new IllegalArgumentException();
        return parse(new InputSource(input));
    }

    /**
     * Parse document from the provided system ID. Note that a DOM document
     * represents both Tamino query result or an XML document for object
     * insertion.
     * 
     * @param uri Throw java.lang.IllegalArgumentException if uri is null.
     * @return <code>w3c.dom.Document</code> an XML document representing the
     *         parsed document.
     * @exception SAXException a parsing error to convey general error
     * @exception IOException I/O error from XML parsing
     */
    protected Document parse(String uri)
            throws SAXException, IOException, IllegalArgumentException {
        if (uri == null) throw new IllegalArgumentException();
        return parse(new InputSource(uri));
    }

    /**
     * Parse document from the provided java.io.File. Note that a DOM document
     * represents both Tamino query result or an XML document for object
     * insertion.
     * 
     * @param file Throw java.lang.IllegalArgumentException if file is null.
     * @return <code>w3c.dom.Document</code> an XML document representing the
     *         parsed document.
     * @exception SAXException a parsing error to convey general error
     * @exception IOException I/O error from XML parsing
     */
    protected Document parse(File file) throws SAXException, IOException, IllegalArgumentException {
        if (file == null) throw new IllegalArgumentException();
         return parse(new InputSource(file.toURI().toString()));
    }

    /**
     * Parse document from the provided InputSource. Note that a DOM document
     * represents both Tamino query result or an XML document for object
     * insertion.
     * 
     * @param is Throw java.lang.IllegalArgumentException if is is null.
     * @return <code>w3c.dom.Document</code> an XML document representing the
     *         parsed document.
     * @exception SAXException a parsing error to convey general error
     * @exception IOException I/O error from XML parsing
     */
    protected Document parse(InputSource is)
            throws SAXException, IOException, IllegalArgumentException {
        // There are three parse protocols. Renredex uses readDocument(Object), a JAXP
        // DocumentBuilder uses parse(InputSource), which returns the Document, and a SAX-style
        // parser uses parse followed by getDocument.
        if (is == null) throw new IllegalArgumentException();
        Document doc = null;
        try {
            if (domImplementation.equals("com.renredex.dom.DOM")) {
                doc = (Document)invokeParserMethod(
                        "readDocument",
                        new Class[] { Object.class },
                        new Object[] { is });
            } else {
                if (domName.startsWith("DocumentBuilderFactory")) {
                    // General case interogating the global DocumentBuilderFactory
                    doc = (Document)invokeParserMethod(
                            "parse",
                            new Class[] { InputSource.class },
                            new Object[] { is });
                } else {
                    // Specific cases where parser shall parse and result get DOM Document
                    invokeParserMethod(
                            "parse",
                            new Class[] { InputSource.class },
                            new Object[] { is });

                    doc = (Document)invokeParserMethod(
                            "getDocument",
                            new Class[0],
                            new Object[0]);
                }
            }
        } catch (Exception pce) {
            // Every failure, including one from reflection, leaves as a
            // SAXException that carries only the message of the caught exception.
            throw new SAXException(pce.getMessage());
        }

        return doc;
    }

    /**
     * Indicates whether or not the factory is configured to produce parsers
     * which are namespace aware.
     */
    protected boolean isNamespaceAware() {
        // True only when namespaces were requested and the setting succeeded.
        return (namespaces && namespacesIsSet);
    }

    /**
     * Indicates whether or not the factory is configured to produce parsers
     * which validate the XML content during parse.
     */
    protected boolean isValidating() {
        // True only when validation was requested and the setting succeeded.
        return (validation && validationIsSet);
    }

    /**
     * setEntityResolver sets the <code>EntityResolver</code> object in the DOM
     * implementation used.
     */
    protected void setEntityResolver(EntityResolver er) throws SAXException {
        try {
            // The current parser object must expose a public setEntityResolver(EntityResolver).
            invokeParserMethod("setEntityResolver",
                    new Class[] { EntityResolver.class },
                    new Object[] { er });
        } catch (SAXException pce) {
            throw new SAXException("Error invoking "+domImplementation+".setEntityResolver method!");
        }
    }

	/**
	 * setErrorHandler allows errors and warnings in a document to be reported to
	 * the registered <code>ErrorHandler</code>.
	 */
    protected void setErrorHandler(ErrorHandler eh) throws SAXException {
        try {
            // The current parser object must expose a public setErrorHandler(ErrorHandler).
            invokeParserMethod("setErrorHandler",
                    new Class[] { ErrorHandler.class },
                    new Object[] { eh });
				} catch (SAXException pce) {
                    throw new SAXException("Error invoking "+domImplementation+".setErrorHandler method!");
                }
    }

}
