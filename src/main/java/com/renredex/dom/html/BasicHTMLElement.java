package com.renredex.dom.html;

import com.renredex.dom.DOMUtil;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;

/**
 * Base of the HTML elements: an element of a Xerces document with the HTMLElement attributes and
 * the helpers its subclasses share.
 */
public class BasicHTMLElement extends ElementImpl implements HTMLElement
{
    public BasicHTMLElement( Document owner, String tagName )
    {
        super( (CoreDocumentImpl) owner, tagName );
    }// end: BasicHTMLElement()

    public String getId( )
    {
        return getAttribute( "id" );
    }// end: getId()
    public void setId( String id )
    {
        setAttribute( "id", id );
    }// end: setId()

    public String getTitle( )
    {
        return getAttribute( "title" );
    }// end: getTitle()
    public void setTitle( String title )
    {
        setAttribute( "title", title );
    }// end: setTitle()

    public String getLang( )
    {
        return getAttribute( "lang" );
    }// end: getLang()
    public void setLang( String lang )
    {
        setAttribute( "lang", lang );
    }// end: setLang()

    public String getDir( )
    {
        return getAttribute( "dir" );
    }// end: getDir()
    public void setDir( String dir )
    {
        setAttribute( "dir", dir );
    }// end: setDir()

    public String getClassName( )
    {
        return getAttribute( "class" );
    }// end: getClassName()
    public void setClassName( String className )
    {
        setAttribute( "class", className );
    }// end: setClassName()

    /**
     * A boolean attribute is true when present; true is written as name="name".
     */
    public boolean getBooleanAttribute( String name )
    {
        return hasAttribute( name );
    }// end: getBooleanAttribute()
    public void setBooleanAttribute( String name, boolean value )
    {
        if ( value )
        {
            setAttribute( name, name );
        }// end: if
        else
        {
            removeAttribute( name );
        }// end: else
    }// end: setBooleanAttribute()

    /**
     * An absent or non-numeric attribute gives 0.
     */
    public int getIntegerAttribute( String name )
    {
        try
        {
            return Integer.parseInt( getAttribute( name ).trim() );
        }// end: try-catch()
        catch ( NumberFormatException nfx )
        {
            return 0;
        }// end: try-catch()
    }// end: getIntegerAttribute()
    public void setIntegerAttribute( String name, int value )
    {
        setAttribute( name, String.valueOf( value ) );
    }// end: setIntegerAttribute()

    public String getContentText( )
    {
        return DOMUtil.getContentText( this );
    }// end: getContentText()
    public void setContentText( String text )
    {
        DOMUtil.setContentText( this, text );
    }// end: setContentText()

    /**
     * The first child element of that tag name, in any case, or null.
     */
    public Element getChildByTagName( String tagName )
    {
        for ( Node n = getFirstChild(); null != n; n = n.getNextSibling() )
        {
            if ( n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equalsIgnoreCase( tagName ) )
            {
                return (Element) n;
            }// end: if
        }// end: for-n()

        return null;
    }// end: getChildByTagName()

    /**
     * The nearest ancestor that is an instance of the class, or null.
     */
    public Node getAncestorByClass( Class c )
    {
        for ( Node p = getParentNode(); null != p; p = p.getParentNode() )
        {
            if ( c.isInstance( p ) )
            {
                return p;
            }// end: if
        }// end: for-p()

        return null;
    }// end: getAncestorByClass()

    /**
     * The enclosing form, or null.
     */
    public HTMLFormElement getForm( )
    {
        return (HTMLFormElement) getAncestorByClass( HTMLFormElement.class );
    }// end: getForm()

    /**
     * cloneNode copies through this method, so subclasses rebind their collections here.
     */
    public Object clone( )
    {
        try
        {
            return super.clone();
        }// end: try-catch()
        catch ( CloneNotSupportedException cnsx )
        {
            throw new InternalError( cnsx.getMessage() );
        }// end: try-catch()
    }// end: clone()
}// end: class BasicHTMLElement
