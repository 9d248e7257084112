package com.renredex.dom;

import org.w3c.dom.Node;

/**
 * Helpers for the text content of a node.
 */
public class DOMUtil
{
    /**
     * The text of all text and CDATA descendants, in document order.
     */
    public static String getContentText( Node node )
    {
        StringBuffer sb = new StringBuffer();

        for ( Node n = node.getFirstChild(); null != n; n = n.getNextSibling() )
        {
            if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
            {
                sb.append( n.getNodeValue() );
            }// end: if
            else if ( n.getNodeType() == Node.ELEMENT_NODE )
            {
                sb.append( getContentText( n ) );
            }// end: else
        }// end: for-n()

        return sb.toString();
    }// end: getContentText()

    /**
     * Replaces all children of the node by one text node; null leaves it empty.
     */
    public static void setContentText( Node node, String text )
    {
        while ( null != node.getFirstChild() )
        {
            node.removeChild( node.getFirstChild() );
        }// end: while

        if ( null != text )
        {
            node.appendChild( node.getOwnerDocument().createTextNode( text ) );
        }// end: if
    }// end: setContentText()
}// end: class DOMUtil
