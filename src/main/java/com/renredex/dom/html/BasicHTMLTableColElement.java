/*
 * Exposes the attributes of a table column element as DOM properties. Each getter and setter reads
 * or writes one attribute under a fixed lowercase name. Span goes through the inherited integer
 * helpers, and the rest are plain strings.
 */
package com.renredex.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableColElement;

public class BasicHTMLTableColElement extends BasicHTMLElement implements HTMLTableColElement,HTMLElement
{
    /**
     * The tag name comes from the caller, so this one class backs whatever column tag the creating
     * code passes in.
     */
    public BasicHTMLTableColElement( Document owner, String tagName )
    {
        super( owner, tagName );
    }// end: BasicHTMLTableColElement()

    public String getAlign( )
    {
        return getAttribute( "align" );
    }// end: getAlign()
    public void setAlign( String align )
    {
        setAttribute( "align", align );
    }// end: setAlign()

    /**
     * The Ch property is stored under the attribute name char, and ChOff under charoff, not under
     * the property names.
     */
    public String getCh( )
    {
        return getAttribute( "char" );
    }// end: getCh()
    public void setCh( String ch )
    {
        setAttribute( "char", ch );
    }// end: setCh()

    public String getChOff( )
    {
        return getAttribute( "charoff" );
    }// end: getChOff()
    public void setChOff( String chOff )
    {
        setAttribute( "charoff", chOff );
    }// end: setChOff()

    public int getSpan( )
    {
        return getIntegerAttribute( "span" );
    }// end: getSpan()
    public void setSpan( int span )
    {
        setIntegerAttribute( "span", span );
    }// end: setSpan()

    public String getVAlign( )
    {
        return getAttribute( "valign" );
    }// end: getVAlign()
    public void setVAlign( String vAlign )
    {
        setAttribute( "valign", vAlign );
    }// end: setVAlign()

    public String getWidth( )
    {
        return getAttribute( "width" );
    }// end: getWidth()
    public void setWidth( String width )
    {
        setAttribute( "width", width );
    }// end: setWidth()

}// end: class BasicHTMLTableColElement
