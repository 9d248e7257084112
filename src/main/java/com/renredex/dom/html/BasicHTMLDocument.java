package com.renredex.dom.html;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

/**
 * Document whose createElement makes the Basic* element of each known HTML tag, in any case, so
 * the table methods get the section, row, cell and caption types they cast to. Other tags get a
 * BasicHTMLElement.
 */
public class BasicHTMLDocument extends DocumentImpl
{
    public Element createElement( String tagName )
    {
        if ( "table".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTableElement( this );
        }// end: if
        if ( "tr".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTableRowElement( this );
        }// end: if
        if ( "thead".equalsIgnoreCase( tagName ) || "tbody".equalsIgnoreCase( tagName ) || "tfoot".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTableSectionElement( this, tagName );
        }// end: if
        if ( "td".equalsIgnoreCase( tagName ) || "th".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTableCellElement( this, tagName );
        }// end: if
        if ( "col".equalsIgnoreCase( tagName ) || "colgroup".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTableColElement( this, tagName );
        }// end: if
        if ( "textarea".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTextAreaElement( this );
        }// end: if
        if ( "title".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTitleElement( this );
        }// end: if
        if ( "ul".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLUListElement( this );
        }// end: if
        if ( "caption".equalsIgnoreCase( tagName ) )
        {
            return new BasicHTMLTableCaptionElement( this );
        }// end: if

        return new BasicHTMLElement( this, tagName );
    }// end: createElement()
}// end: class BasicHTMLDocument
