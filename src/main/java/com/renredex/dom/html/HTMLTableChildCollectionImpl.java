package com.renredex.dom.html;

import com.renredex.dom.NodeFilter;

import org.w3c.dom.Node;

/**
 * Collection of the parts of one table, row or section: the search does not enter nested tables.
 */
public class HTMLTableChildCollectionImpl extends HTMLCollectionImpl
{
    public HTMLTableChildCollectionImpl( Node root, NodeFilter filter )
    {
        super( root, filter );
    }// end: HTMLTableChildCollectionImpl()

    protected boolean enter( Node n )
    {
        return !n.getNodeName().equalsIgnoreCase( "table" );
    }// end: enter()
}// end: class HTMLTableChildCollectionImpl
