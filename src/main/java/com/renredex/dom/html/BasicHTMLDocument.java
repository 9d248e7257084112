package com.renredex.dom.html;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

/**
 * Document whose createElement makes the Basic* element of each known HTML tag, so the table
 * methods get the section, row, cell and caption types they cast to. Other tags get a BasicHTMLElement.
 */
public class BasicHTMLDocument extends DocumentImpl
{
    public Element createElement( String tagName )
    {
        if ( "table".equals( tagName ) )
        {
            return new BasicHTMLTableElement( this );
        }// end: if
        if ( "tr".equals( tagName ) )
        {
            return new BasicHTMLTableRowElement( this );
        }// end: if
        if ( "thead".equals( tagName ) || "tbody".equals( tagName ) || "tfoot".equals( tagName ) )
        {
            return new BasicHTMLTableSectionElement( this, tagName );
        }// end: if
        if ( "td".equals( tagName ) || "th".equals( tagName ) )
        {
            return new BasicHTMLTableCellElement( this, tagName );
        }// end: if
        if ( "col".equals( tagName ) || "colgroup".equals( tagName ) )
        {
            return new BasicHTMLTableColElement( this, tagName );
        }// end: if
        if ( "textarea".equals( tagName ) )
        {
            return new BasicHTMLTextAreaElement( this );
        }// end: if
        if ( "title".equals( tagName ) )
        {
            return new BasicHTMLTitleElement( this );
        }// end: if
        if ( "ul".equals( tagName ) )
        {
            return new BasicHTMLUListElement( this );
        }// end: if
        if ( "caption".equals( tagName ) )
        {
            return new BasicHTMLTableCaptionElement( this );
        }// end: if

        return new BasicHTMLElement( this, tagName );
    }// end: createElement()
}// end: class BasicHTMLDocument
