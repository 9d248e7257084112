package com.renredex.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCellElement;

/**
 * Backs td and th: the tag name comes from the caller.
 */
public class BasicHTMLTableCellElement extends BasicHTMLElement implements HTMLTableCellElement,HTMLElement
{
    public BasicHTMLTableCellElement( Document owner, String tagName )
    {
        super( owner, tagName );
    }// end: BasicHTMLTableCellElement()

    /**
     * Index among the cells of the enclosing row, or -1 outside a row.
     */
    public int getCellIndex( )
    {
        BasicHTMLTableRowElement row = (BasicHTMLTableRowElement) getAncestorByClass( BasicHTMLTableRowElement.class );

        return null != row ? row.getCellIndex( this ) : -1;
    }// end: getCellIndex()

    public void setCellIndex( int cellIndex )
    {}// end: setCellIndex()

    public int getColSpan( )
    {
        return getIntegerAttribute( "colspan" );
    }// end: getColSpan()
    public void setColSpan( int colSpan )
    {
        setIntegerAttribute( "colspan", colSpan );
    }// end: setColSpan()

    public int getRowSpan( )
    {
        return getIntegerAttribute( "rowspan" );
    }// end: getRowSpan()
    public void setRowSpan( int rowSpan )
    {
        setIntegerAttribute( "rowspan", rowSpan );
    }// end: setRowSpan()

    public boolean getNoWrap( )
    {
        return getBooleanAttribute( "nowrap" );
    }// end: getNoWrap()
    public void setNoWrap( boolean noWrap )
    {
        setBooleanAttribute( "nowrap", noWrap );
    }// end: setNoWrap()

    public String getAbbr( )
    {
        return getAttribute( "abbr" );
    }// end: getAbbr()
    public void setAbbr( String abbr )
    {
        setAttribute( "abbr", abbr );
    }// end: setAbbr()

    public String getAlign( )
    {
        return getAttribute( "align" );
    }// end: getAlign()
    public void setAlign( String align )
    {
        setAttribute( "align", align );
    }// end: setAlign()

    public String getAxis( )
    {
        return getAttribute( "axis" );
    }// end: getAxis()
    public void setAxis( String axis )
    {
        setAttribute( "axis", axis );
    }// end: setAxis()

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

    public String getHeaders( )
    {
        return getAttribute( "headers" );
    }// end: getHeaders()
    public void setHeaders( String headers )
    {
        setAttribute( "headers", headers );
    }// end: setHeaders()

    public String getHeight( )
    {
        return getAttribute( "height" );
    }// end: getHeight()
    public void setHeight( String height )
    {
        setAttribute( "height", height );
    }// end: setHeight()

    public String getScope( )
    {
        return getAttribute( "scope" );
    }// end: getScope()
    public void setScope( String scope )
    {
        setAttribute( "scope", scope );
    }// end: setScope()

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
}// end: class BasicHTMLTableCellElement
