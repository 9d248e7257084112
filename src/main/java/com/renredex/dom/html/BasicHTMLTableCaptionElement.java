/*
 * Backs the caption element of a table. The tag name is fixed to caption, align maps directly onto
 * the align attribute, and the other HTML attributes come from BasicHTMLElement.
 */
package com.renredex.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCaptionElement;

public class BasicHTMLTableCaptionElement extends BasicHTMLElement implements HTMLTableCaptionElement,HTMLElement
{
    public BasicHTMLTableCaptionElement( Document owner )
    {
        super( owner, "caption" );
    }// end: BasicHTMLTableCaptionElement()

    public String getAlign( )
    {
        return getAttribute( "align" );
    }// end: getAlign()
    public void setAlign( String align )
    {
        setAttribute( "align", align );
    }// end: setAlign()
}// end: class BasicHTMLTableCaptionElement
