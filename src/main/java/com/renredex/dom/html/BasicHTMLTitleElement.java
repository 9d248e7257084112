/*
 * Implements a title element whose text property reads and writes the element's text content
 * through inherited helpers, not an attribute; the constructor fixes the tag to title.
 */
package com.renredex.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTitleElement;

public class BasicHTMLTitleElement extends BasicHTMLElement implements HTMLTitleElement,HTMLElement
{
    public BasicHTMLTitleElement( Document ownerDoc )
    {
        super( ownerDoc, "title" );
    }// end: BasicHTMLTitleElement()

    public String getText( )
    {
        return getContentText( );
    }// end: getText()
    public void setText( String text )
    {
        setContentText( text );
    }// end: setText()

}// end: class BasicHTMLTitleElement
