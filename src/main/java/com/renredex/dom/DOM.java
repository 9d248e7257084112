package com.renredex.dom;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Reads documents into a Xerces DOM through a SAX2 driver: the XMLReader class named by the
 * "sax.driver" property. Names are kept as written, xmlns attributes included.
 */
public class DOM
{
    private Map properties = new HashMap();

    public DOM( )
    {
    }// end: DOM()

    public void setProperty( String name, Object value )
    {
        properties.put( name, value );
    }// end: setProperty()

    /**
     * Reads the InputSource it is given.
     */
    public Document readDocument( Object source ) throws Exception
    {
        XMLReader reader = (XMLReader) Class.forName( (String) properties.get( "sax.driver" ) ).newInstance();

        Builder builder = new Builder();

        reader.setFeature( "http://xml.org/sax/features/namespaces", false );
        reader.setContentHandler( builder );
        reader.setProperty( "http://xml.org/sax/properties/lexical-handler", builder );
        reader.parse( (InputSource) source );

        return builder.doc;
    }// end: readDocument()

    /**
     * Appends a node for each parse event below the current node.
     */
    static class Builder extends DefaultHandler2
    {
        Document doc = new DocumentImpl();
        Node current = doc;
        boolean cdata;

        public void startElement( String uri, String localName, String qName, Attributes atts )
        {
            Element e = doc.createElement( qName );

            for ( int i = 0; i < atts.getLength(); i++ )
            {
                e.setAttribute( atts.getQName( i ), atts.getValue( i ) );
            }// end: for-i()

            current = current.appendChild( e );
        }// end: startElement()

        public void endElement( String uri, String localName, String qName )
        {
            current = current.getParentNode();
        }// end: endElement()

        public void characters( char[] ch, int start, int length )
        {
            String s = new String( ch, start, length );

            if ( current != doc )
            {
                current.appendChild( cdata ? doc.createCDATASection( s ) : doc.createTextNode( s ) );
            }// end: if
        }// end: characters()

        public void processingInstruction( String target, String data )
        {
            current.appendChild( doc.createProcessingInstruction( target, data ) );
        }// end: processingInstruction()

        public void comment( char[] ch, int start, int length )
        {
            current.appendChild( doc.createComment( new String( ch, start, length ) ) );
        }// end: comment()

        public void startCDATA( )
        {
            cdata = true;
        }// end: startCDATA()

        public void endCDATA( )
        {
            cdata = false;
        }// end: endCDATA()
    }// end: class Builder
}// end: class DOM
