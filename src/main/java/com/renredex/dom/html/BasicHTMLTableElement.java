/*
 * Implements a table element whose caption, head, foot, row and body accessors work on its child
 * nodes. Two filtered collections, one for tr elements and one for tbody elements, are built per
 * instance over this element and are rebuilt on clone. Row lookup, row insertion and deletion, and
 * the placement of new head and foot sections all go through them. The section setters keep the
 * children in order: caption first, then thead, then tfoot, then the bodies. The remaining
 * properties read and write single attributes.
 */
package com.renredex.dom.html;

import com.renredex.dom.NodeFilter;
import com.renredex.dom.util.TagNameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class BasicHTMLTableElement extends BasicHTMLElement implements HTMLTableElement,HTMLElement
{
    /**
     * These are static, so one filter instance per tag is shared by every table, and each table's
     * collection pairs it with that table.
     */
    private static NodeFilter rowFilter;
    private static NodeFilter tbodyFilter;

    static
    {
        rowFilter = new TagNameFilter( "tr", true );
        tbodyFilter = new TagNameFilter( "tbody", true );
    }// end: <static>

    private HTMLCollectionImpl rows;
    private HTMLCollectionImpl tbodies;

    /**
     * Builds the collections bound to this table. It is called from the constructor and again from
     * clone, so a copy's collections always filter the copy, not the original.
     */
    private void initInstance( )
    {
        rows = new HTMLTableChildCollectionImpl( this, rowFilter );

        tbodies = new HTMLTableChildCollectionImpl( this, tbodyFilter );
    }// end: initInstance()

    public BasicHTMLTableElement( Document owner )
    {
        super( owner, "table" );

        initInstance();
    }// end: BasicHTMLTableElement()

    /**
     * Scans the rows by identity, not equals, so only the exact row object matches. Returns -1
     * when the row is not among this table's rows, for example a row taken from another table.
     */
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

    public Object clone( )
    {
        BasicHTMLTableElement clone = (BasicHTMLTableElement) super.clone();

        // Rebinds rows and tbodies to the clone; otherwise the copy keeps whatever collection
        // references super.clone left in its fields.
        clone.initInstance( );

        return clone;
    }// end: clone()

    public HTMLTableCaptionElement getCaption( )
    {
        return (HTMLTableCaptionElement) getChildByTagName( "caption" );
    }// end: getCaption()
    public void setCaption( HTMLTableCaptionElement caption )
    {
        // A null caption is refused rather than treated as removal; deleteCaption is the way to
        // remove one.
        if ( null == caption )
        {
            throw new NullPointerException( "Null CAPTION" );
        }// end: if(null==caption)

        HTMLTableCaptionElement curCaption = getCaption( );

        // An existing caption is swapped in place. Otherwise the new one goes before the first
        // child so the caption leads the table; with no children the reference is null and
        // insertBefore appends it.
        if ( null != curCaption )
        {
            replaceChild( caption, curCaption );
        }// end: if
        else
        {
            insertBefore( caption, getFirstChild() );
        }// end: else
    }// end: setCaption()

    public HTMLTableSectionElement getTHead( )
    {
        return (HTMLTableSectionElement) getChildByTagName( "thead" );
    }// end: getTHead()
    public void setTHead( HTMLTableSectionElement tHead )
    {
        if ( null == tHead )
        {
            throw new NullPointerException( "Null THEAD" );
        }// end: if(null==tHead)

        HTMLTableSectionElement curTHead = getTHead( );

        if ( null != curTHead )
        {
            replaceChild( tHead, curTHead );
        }// end: if
        else
        {
            // With no current thead, the new one goes before the tfoot if there is one, else
            // before the first tbody. If item(0) yields null because there is no tbody,
            // insertBefore with a null reference appends it at the end.
            HTMLTableSectionElement tfoot = getTFoot( );

            if ( null != tfoot )
            {
                insertBefore( tHead, tfoot );
            }// end: if
            else
            {
                insertBefore( tHead, tbodies.item(0) );
            }// end: else
        }// end: else
    }// end: setTHead()

    public HTMLTableSectionElement getTFoot( )
    {
        return (HTMLTableSectionElement) getChildByTagName( "tfoot" );
    }// end: getTFoot()
    public void setTFoot( HTMLTableSectionElement tFoot )
    {
        if ( null == tFoot )
        {
            throw new NullPointerException( "Null TFOOT" );
        }// end: if(null==tFoot)

        HTMLTableSectionElement curTFoot = getTFoot( );

        if ( null != curTFoot )
        {
            replaceChild( tFoot, curTFoot );
        }// end: if
        else
        {
            // With no current tfoot, the new one goes ahead of the first tbody, which keeps the
            // foot above the bodies; a null item(0) appends it instead.
            insertBefore( tFoot, tbodies.item(0) );
        }// end: else
    }// end: setTFoot()

    /**
     * Returns the same collection object on every call, the one that getRowIndex, insertRow and
     * deleteRow also use.
     */
    public HTMLCollection getRows( )
    {
        return rows;
    }// end: getRows()

    public HTMLCollection getTBodies( )
    {
        return tbodies;
    }// end: getTBodies()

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

    public String getBorder( )
    {
        return getAttribute( "border" );
    }// end: getBorder()
    public void setBorder( String border )
    {
        setAttribute( "border", border );
    }// end: setBorder()

    public String getCellPadding( )
    {
        return getAttribute( "cellpadding" );
    }// end: getCellPadding()
    public void setCellPadding( String cellPadding )
    {
        setAttribute( "cellpadding", cellPadding );
    }// end: setCellPadding()

    public String getCellSpacing( )
    {
        return getAttribute( "cellspacing" );
    }// end: getCellSpacing()
    public void setCellSpacing( String cellSpacing )
    {
        setAttribute( "cellspacing", cellSpacing );
    }// end: setCellSpacing()

    public String getFrame( )
    {
        return getAttribute( "frame" );
    }// end: getFrame()
    public void setFrame( String frame )
    {
        setAttribute( "frame", frame );
    }// end: setFrame()

    public String getRules( )
    {
        return getAttribute( "rules" );
    }// end: getRules()
    public void setRules( String rules )
    {
        setAttribute( "rules", rules );
    }// end: setRules()

    public String getSummary( )
    {
        return getAttribute( "summary" );
    }// end: getSummary()
    public void setSummary( String summary )
    {
        setAttribute( "summary", summary );
    }// end: setSummary()

    public String getWidth( )
    {
        return getAttribute( "width" );
    }// end: getWidth()
    public void setWidth( String width )
    {
        setAttribute( "width", width );
    }// end: setWidth()

    /**
     * Reuses an existing thead and creates one only when it is absent, so repeated calls return
     * the same element. The casts assume the owner document creates HTML element objects; a plain
     * Element would raise ClassCastException.
     */
    public HTMLElement createTHead( )
    {
        Element th = getTHead();

        if ( null == th )
        {
            th = getOwnerDocument().createElement( "thead" );

            setTHead( (HTMLTableSectionElement) th );
        }// end: if(null==th)

        return (HTMLElement) th;
    }// end: createTHead()

    public void deleteTHead( )
    {
        HTMLTableSectionElement th = getTHead( );

        if ( null != th )
        {
            removeChild( th );
        }// end: if(null!=th)
    }// end: deleteTHead()

    /**
     * Follows the same create-if-absent pattern as createTHead and places a new tfoot through
     * setTFoot.
     */
    public HTMLElement createTFoot( )
    {
        Element tf = getTFoot( );

        if ( null == tf )
        {
            tf = getOwnerDocument().createElement( "tfoot" );

            setTFoot( (HTMLTableSectionElement) tf );
        }// end: if(null==tf)

        return (HTMLElement) tf;
    }// end: createTFoot()

    public void deleteTFoot( )
    {
        HTMLTableSectionElement tf = getTFoot( );

        if ( null != tf )
        {
            removeChild( tf );
        }// end: if(null!=tf)
    }// end: deleteTFoot()

    public HTMLElement createCaption( )
    {
        Element caption = getCaption();

        if ( null == caption )
        {
            caption = getOwnerDocument().createElement( "caption" );

            setCaption( (HTMLTableCaptionElement) caption );
        }// end: if(null==caption)

        return (HTMLElement) caption;
    }// end: createCaption()

    public void deleteCaption(  )
    {
        HTMLTableCaptionElement caption = getCaption( );

        if ( null != caption )
        {
            removeChild( caption );
        }// end: if(null!=caption)
    }// end: deleteCaption()

    /**
     * If a row exists at index, the new tr goes just before it inside that row's own parent, which
     * may be a thead, tfoot or tbody. Otherwise it is appended to the last tbody, and a tbody is
     * created and appended first when the table has none. Example: with three rows, insertRow(1)
     * lands before the current second row, while insertRow(3) finds no item and goes to the end of
     * the last tbody.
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
            if ( tbodies.getLength() > 0 )
            {
                // The last tbody is chosen, so the row is added after the rows already held in the
                // bodies.
                n = tbodies.item( tbodies.getLength() - 1 );
            }// end: if
            else
            {
                n = getOwnerDocument().createElement( "tbody" );

                appendChild( n );
            }// end: else

            n.appendChild( tr );
        }// end: else

        return (HTMLElement) tr;
    }// end: insertRow()

    /**
     * Removes the row at index from whichever section holds it; an index with no row leaves the
     * table unchanged.
     */
    public void deleteRow( int index)
    {
        Node n = rows.item( index );

        if ( null != n )
        {
            n.getParentNode().removeChild( n );
        }// end: if
    }// end: deleteRow()
}// end: class BasicHTMLTableElement
