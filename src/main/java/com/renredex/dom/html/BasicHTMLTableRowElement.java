/*
 * Implements a table row that acts as its own node filter. Its cells collection is built over the
 * row with the row as filter, so acceptNode decides which nodes count as cells. Cell index,
 * insertion and deletion go through that collection. Row and section indexes are found by locating
 * the nearest enclosing table or section and asking it. Other properties map to single attributes.
 */
package com.renredex.dom.html;

import com.renredex.dom.NodeFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableRowElement;

public class BasicHTMLTableRowElement extends BasicHTMLElement implements HTMLTableRowElement,HTMLElement, NodeFilter
{
    private HTMLCollectionImpl cells;

    /**
     * Called from the constructor and from clone, this binds the cells collection to this row and
     * to this row's acceptNode.
     */
    private void initInstance( )
    {
        cells = new HTMLTableChildCollectionImpl( this, this );
    }// end: initInstance()

    public BasicHTMLTableRowElement( Document owner )
    {
        super( owner, "tr" );

        initInstance( );
    }// end: BasicHTMLTableRowElement()

    /**
     * Scans the cells by identity and returns -1 when the cell is not one of this row's cells.
     */
    public int getCellIndex( HTMLTableCellElement cell )
    {
        for ( int i = 0; i < cells.getLength(); i++ )
        {
            if ( cells.item( i ) == cell )
            {
                return i;
            }// end: if
        }// end: for-i()

        return -1;
    }// end: getCellIndex()

    public Object clone( )
    {
        BasicHTMLTableRowElement clone = (BasicHTMLTableRowElement) super.clone();

        clone.initInstance( );

        return clone;
    }// end: clone()

    /**
     * Delegates to the enclosing table's getRowIndex; a row not yet inside a table yields -1.
     */
    public int getRowIndex(  )
    {
        BasicHTMLTableElement tbl = (BasicHTMLTableElement) getAncestorByClass( BasicHTMLTableElement.class );

        return null!=tbl?tbl.getRowIndex( this ):-1;
    }// end: getRowIndex()

    public void setRowIndex( int rowIndex )
    {}// end: setRowIndex()

    /**
     * Runs the same lookup through the nearest section ancestor, giving the position among that
     * section's rows, or -1 when there is no section ancestor.
     */
    public int getSectionRowIndex(  )
    {
        BasicHTMLTableSectionElement tsec = (BasicHTMLTableSectionElement) getAncestorByClass( BasicHTMLTableSectionElement.class );

        return null!=tsec?tsec.getRowIndex( this ):-1;
    }// end: getSectionRowIndex()

    public void setSectionRowIndex( int sectionRowIndex )
    {}// end: setSectionRowIndex()

    public HTMLCollection getCells( )
    {
        return cells;
    }// end: getCells()

    public void setCells( HTMLCollection cells )
    {}// end: setCells()

    public String getAlign( )
    {
        return getAttribute( "align" );
    }// end: getAlign()
    public void setAlign( String align )
    {
        setAttribute( "align", align );
    }// end: setAlign()

    public String getBgColor( )
    {
        return getAttribute( "bgcolor" );
    }// end: getBgColor()
    public void setBgColor( String bgColor )
    {
        setAttribute( "bgcolor", bgColor );
    }// end: setBgColor()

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

    /**
     * A new td goes before the cell currently at index, inside that cell's parent. When no cell is
     * there, as with index equal to the cell count, the td is appended to the row. Example: with
     * cells td and th, insertCell(1) places the new td between them.
     */
    public HTMLElement insertCell( int index)
    {
        Element cell = getOwnerDocument().createElement( "td" );

        Node n = cells.item( index );

        if ( null != n )
        {
            n.getParentNode().insertBefore( cell, n );
        }// end: if
        else
        {
            appendChild( cell );
        }// end: else

        return (HTMLElement) cell;
    }// end: insertCell(  )

    /**
     * An index with no cell leaves the row unchanged.
     */
    public void deleteCell( int index)
    {
        Node n = cells.item( index );

        if ( null != n )
        {
            n.getParentNode().removeChild( n );
        }// end: if
    }// end: deleteCell(  )

    /**
     * Accepts element nodes named td or th in any letter case, so both data and header cells
     * count; text, comments and other elements are rejected.
     */
    public boolean acceptNode( Node n )
    {
        if ( n.getNodeType() == Node.ELEMENT_NODE )
        {
            String name = n.getNodeName();

            if ( "td".equalsIgnoreCase( name ) || "th".equalsIgnoreCase( name ) )
            {
                return true;
            }// end: if
        }// end: if

        return false;
    }// end: acceptNode()
}// end: class BasicHTMLTableRowElement
