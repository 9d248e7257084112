package com.renredex.dom;

import org.w3c.dom.Node;

/**
 * Decides which nodes a filtered view, such as an HTML collection, contains.
 */
public interface NodeFilter
{
    public boolean acceptNode( Node n );
}// end: interface NodeFilter
