package com.renredex.dom.html;

import com.renredex.dom.NodeFilter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * Live collection of the nodes below a root that a filter accepts, in document order. It is
 * gathered again on every call, so it always reflects the current tree.
 */
public class HTMLCollectionImpl implements HTMLCollection
{
    private Node root;
    private NodeFilter filter;

    public HTMLCollectionImpl( Node root, NodeFilter filter )
    {
        this.root = root;
        this.filter = filter;
    }// end: HTMLCollectionImpl()

    /**
     * Whether the nodes below n are searched too.
     */
    protected boolean enter( Node n )
    {
        return true;
    }// end: enter()

    private void collect( Node parent, List nodes )
    {
        for ( Node n = parent.getFirstChild(); null != n; n = n.getNextSibling() )
        {
            if ( filter.acceptNode( n ) )
            {
                nodes.add( n );
            }// end: if

            if ( enter( n ) )
            {
                collect( n, nodes );
            }// end: if
        }// end: for-n()
    }// end: collect()

    private List nodes( )
    {
        List nodes = new ArrayList();

        collect( root, nodes );

        return nodes;
    }// end: nodes()

    public int getLength( )
    {
        return nodes().size();
    }// end: getLength()

    /**
     * An index with no node gives null.
     */
    public Node item( int index )
    {
        List nodes = nodes();

        return index >= 0 && index < nodes.size() ? (Node) nodes.get( index ) : null;
    }// end: item()

    /**
     * The first node whose id is name, else the first whose name attribute is name.
     */
    public Node namedItem( String name )
    {
        List nodes = nodes();
        String[] attributes = { "id", "name" };

        for ( int a = 0; a < attributes.length; a++ )
        {
            for ( int i = 0; i < nodes.size(); i++ )
            {
                if ( nodes.get( i ) instanceof Element && name.equals( ( (Element) nodes.get( i ) ).getAttribute( attributes[a] ) ) )
                {
                    return (Node) nodes.get( i );
                }// end: if
            }// end: for-i()
        }// end: for-a()

        return null;
    }// end: namedItem()
}// end: class HTMLCollectionImpl
