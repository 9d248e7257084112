package com.renredex.dom.util;

import com.renredex.dom.NodeFilter;

import org.w3c.dom.Node;

/**
 * Accepts the elements of one tag name, compared without case when ignoreCase is set.
 */
public class TagNameFilter implements NodeFilter
{
    private String tagName;
    private boolean ignoreCase;

    public TagNameFilter( String tagName, boolean ignoreCase )
    {
        this.tagName = tagName;
        this.ignoreCase = ignoreCase;
    }// end: TagNameFilter()

    public boolean acceptNode( Node n )
    {
        if ( n.getNodeType() != Node.ELEMENT_NODE )
        {
            return false;
        }// end: if

        return ignoreCase ? tagName.equalsIgnoreCase( n.getNodeName() ) : tagName.equals( n.getNodeName() );
    }// end: acceptNode()
}// end: class TagNameFilter
