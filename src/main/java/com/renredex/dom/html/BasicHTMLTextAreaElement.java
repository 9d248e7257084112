/*
 * Implements a textarea element whose value is its text content, not an attribute. The default
 * value and the current value both read and write that same content through DOMUtil, so setting
 * one changes the other. The remaining properties map to attributes, with the integer and boolean
 * ones going through the inherited helpers.
 */
package com.renredex.dom.html;

import com.renredex.dom.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTextAreaElement;

public class BasicHTMLTextAreaElement extends BasicHTMLElement implements HTMLTextAreaElement,HTMLElement
{
    public BasicHTMLTextAreaElement( Document owner )
    {
        super( owner, "textarea" );
    }// end: BasicHTMLTextAreaElement()

    /**
     * Uses the same source as getValue; there is no separately stored default.
     */
    public String getDefaultValue(  )
    {
        return DOMUtil.getContentText( this );
    }// end: getDefaultValue(  )

    public void setDefaultValue( String serValue )
    {
        DOMUtil.setContentText( this, serValue );
    }// end: setDefaultValue()

    public String getAccessKey( )
    {
        return getAttribute( "accesskey" );
    }// end: getAccessKey()

    public void setAccessKey( String accessKey )
    {
        setAttribute( "accesskey", accessKey );
    }// end: setAccessKey()

    public int getCols( )
    {
        return getIntegerAttribute( "cols" );
    }// end: getCols()

    public void setCols( int cols )
    {
        setIntegerAttribute( "cols", cols );
    }// end: setCols()

    /**
     * Boolean attributes such as disabled and readonly go through the inherited helpers instead of
     * plain string access.
     */
    public boolean getDisabled( )
    {
        return getBooleanAttribute( "disabled" );
    }// end: getDisabled()

    public void setDisabled( boolean disabled )
    {
        setBooleanAttribute( "disabled", disabled );
    }// end: setDisabled()

    public String getName( )
    {
        return getAttribute( "name" );
    }// end: getName()

    public void setName( String name )
    {
        setAttribute( "name", name );
    }// end: setName()

    public boolean getReadOnly( )
    {
        return getBooleanAttribute( "readonly" );
    }// end: getReadOnly()

    public void setReadOnly( boolean readOnly )
    {
        setBooleanAttribute( "readonly", readOnly );
    }// end: setReadOnly()

    public int getRows( )
    {
        return getIntegerAttribute( "rows" );
    }// end: getRows()

    public void setRows( int rows )
    {
        setIntegerAttribute( "rows", rows );
    }// end: setRows()

    public int getTabIndex( )
    {
        return getIntegerAttribute( "tabindex" );
    }// end: getTabIndex()

    public void setTabIndex( int tabIndex )
    {
        setIntegerAttribute( "tabindex", tabIndex );
    }// end: setTabIndex()

    /**
     * This is a constant, not read from any attribute, matching the tag fixed by the constructor.
     */
    public String getType( )
    {
        return "textarea";
    }// end: getType()

    /**
     * Shares its storage with getDefaultValue, and setValue and setDefaultValue write through the
     * same DOMUtil call.
     */
    public String getValue( )
    {
        return DOMUtil.getContentText( this );
    }// end: getValue()

    public void setValue( String value )
    {
        DOMUtil.setContentText( this, value );
    }// end: setValue()

    public void blur( )
    {
    }// end: blur()

    public void focus( )
    {
    }// end: focus()

    public void select( )
    {
    }// end: select()
}// end: class BasicHTMLTextAreaElement
