package com.renredex.dom.html;

import com.renredex.dom.NodeFilter;
import com.renredex.dom.util.TagNameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

/**
 * One class serves any section tag, since the tag name is supplied by the caller.
 */
public class BasicHTMLTableSectionElement extends BasicHTMLElement implements HTMLTableSectionElement,HTMLElement
{
    /**
     * Shared by all sections. The rows collection uses this filter, not the acceptNode defined
     * below.
     */
    private static NodeFilter rowFilter;

    static
    {
        rowFilter = new TagNameFilter( "tr", true );
    }// end: <static>

    private HTMLCollectionImpl rows;

    private void initInstance( )
    {
        rows = new HTMLTableChildCollectionImpl( this, rowFilter );
    }// end: initInstance()

    public BasicHTMLTableSectionElement( Document owner, String tagName )
    {
        super( owner, tagName );

        initInstance( );
    }// end: BasicHTMLTableSectionElement()

    public int getRowIndex( HTMLTableRowElement row )
    {
        for ( int i = 0; i < rows.getLength(); i++ )
        {
            if ( rows.item( i ) == row )
            {
                return i;
            }// end: if
        }// end: for-i()

        return -1;
    }// end: getRowIndex()

    /**
     * Rebuilds rows so the clone's collection is bound to the clone.
     */
    public Object clone( )
    {
        BasicHTMLTableSectionElement clone = (BasicHTMLTableSectionElement) super.clone();

        clone.initInstance( );

        return clone;
    }// end: clone()

    public String getAlign( )
    {
        return getAttribute( "align" );
    }// end: getAlign()
    public void setAlign( String align )
    {
        setAttribute( "align", align );
    }// end: setAlign()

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

    public String getVAlign( )
    {
        return getAttribute( "valign" );
    }// end: getVAlign()
    public void setVAlign( String vAlign )
    {
        setAttribute( "valign", vAlign );
    }// end: setVAlign()

    public HTMLCollection getRows( )
    {
        return rows;
    }// end: getRows()

    /**
     * An index with no row, for example one past the last, appends the new row to this section.
     */
    public HTMLElement insertRow( int index)
    {
        Element tr = getOwnerDocument().createElement( "tr" );

        Node n = rows.item( index );

        if ( null != n )
        {
            n.getParentNode().insertBefore( tr, n );
        }// end: if
        else
        {
            appendChild( tr );
        }// end: else

        return (HTMLElement) tr;
    }// end: insertRow()

    /**
     * An index with no row is ignored.
     */
    public void deleteRow( int index)
    {
        Node n = rows.item( index );

        if ( null != n )
        {
            n.getParentNode().removeChild( n );
        }// end: if
    }// end: deleteRow()

    /**
     * Accepts only tr elements, in any case, that belong to this section rather than to a table
     * nested inside it.
     */
    public final boolean acceptNode( Node n )
    {
        if ( n.getNodeType() != Node.ELEMENT_NODE )
        {
            return false;
        }// end: if

        if ( !n.getNodeName().equalsIgnoreCase( "tr" ) )
        {
            return false;
        }// end: if()

        // walk up the ancestors until this section or the enclosing table is reached
        Node p = n.getParentNode();
        do
        {
            if ( p == this )
            {
                return true;
            }// end: if
            else if ( p.getNodeName().equalsIgnoreCase( "table" ) )
            {
                return false;
            }// end: else

            p = p.getParentNode();
        }// end: do-while()
        while ( null != p );

        // No ancestor was this section.
        return false;
    }// end: acceptNode()
}// end: class BasicHTMLTableSectionElement
