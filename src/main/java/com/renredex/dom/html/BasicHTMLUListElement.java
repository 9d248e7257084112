/*
 * Implements an unordered list element with two properties, each stored as an attribute: compact
 * through the inherited boolean helpers, and type as a plain string.
 */
package com.renredex.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLUListElement;

public class BasicHTMLUListElement extends BasicHTMLElement implements HTMLUListElement,HTMLElement
{
    public BasicHTMLUListElement( Document owner )
    {
        super( owner, "ul" );
    }// end: BasicHTMLUListElement()

    public boolean getCompact( )
    {
        return getBooleanAttribute( "compact" );
    }// end: getCompact()

    public void setCompact( boolean compact )
    {
        setBooleanAttribute( "compact", compact );
    }// end: setCompact()

    /**
     * Returns the type attribute as stored, with no default applied here.
     */
    public String getType( )
    {
        return getAttribute( "type" );
    }// end: getType()

    public void setType( String type )
    {
        setAttribute( "type", type );
    }// end: setType()
}// end: class BasicHTMLUListElement
