package com.zallador.tamino.api.dom2.ui;

import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
   A swing JTree representation of an XML document or fragment,
   where PCDATA nodes are shown as footnotes on their enclosing
   elements.
*/
public class DomTreeView extends JTree
{
    DefaultMutableTreeNode root = null;
    DefaultTreeModel       model = null;

    private static boolean expandTree = false;	// the whole XML tree is to be expanded when displayed

    public DomTreeView(Document doc)
    {
	if(doc != null)
	{	
	    root = new DefaultMutableTreeNode(doc);
	    addChildren(root, doc);
	    
	    model = new DefaultTreeModel(root);
	    setModel(model);
	    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	    
	    setSelectionInterval(1, 1); // select most global element (row 0 is the Document)
	    expandPath(getLeadSelectionPath());
	    setSelectionInterval(4, 4);
	    expandPath(getLeadSelectionPath());
	    
	    // if the whole tree is to be expanded ...
	    if(expandTree)
	    {
		// expand each row (but each node only/initially once)
		int x = 1;
		Enumeration e = root.depthFirstEnumeration();
		while(e.hasMoreElements())
		{
		    e.nextElement();
		
		    setSelectionInterval(x, x);
		    expandPath(getLeadSelectionPath());
		    x++;
		}
	    }
	} // if(doc)
	else
	{
	    root = new DefaultMutableTreeNode();
	    model = new DefaultTreeModel(root);
	    setModel(model);
	}
    }

    protected void addChildren(MutableTreeNode parent, Node node)
    {
	// loop into children recursively,
	// collecting sibling and descendent nodes
	for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
	{
	    addNode(parent, child);
	}

	if(node.getFirstChild() != null)
	{
	    expandPath(getLeadSelectionPath());
	}	
    }

    protected void addNode(MutableTreeNode parent, Node xnode)
    {
	// Process (add to parent) current sibling nodes

	boolean include = false;

	switch(xnode.getNodeType())
	{
	    case Node.ATTRIBUTE_NODE:
		include = true;
		break;
	    case Node.CDATA_SECTION_NODE:
		if((xnode.getNextSibling() != null)
		   || (xnode.getPreviousSibling() != null))
		    include = true;
		break;
	    case Node.COMMENT_NODE:
		if((xnode.getNextSibling() != null)
		   || (xnode.getPreviousSibling() != null))
		    include = true;
		break;		
	    case Node.DOCUMENT_FRAGMENT_NODE:
		// do not include (?)
		break;
	    case Node.DOCUMENT_NODE:
		include = true;
		break;
	    case Node.DOCUMENT_TYPE_NODE:
		// do not include (?)
		break;
	    case Node.ELEMENT_NODE:
		include = true;
		break;
	    case Node.ENTITY_NODE:
		// do not include (?)
		break;
	    case Node.ENTITY_REFERENCE_NODE:
		// do not include (?)
		break;
	    case Node.NOTATION_NODE:
		// do not include (?)
		break;
	    case Node.PROCESSING_INSTRUCTION_NODE:
		include = true;
		break;
	    case Node.TEXT_NODE:
		String rawdata = xnode.getNodeValue();
		String trimmed = rawdata.trim();
		
		if(rawdata.length() > trimmed.length())
		{
		    xnode.setNodeValue(trimmed);
		}

		if(trimmed.length() > 0)
		{
		    if((xnode.getNextSibling() != null)
		       || (xnode.getPreviousSibling() != null))
			include = true;
		}
		break;
	} // switch

	if(include)
	{
	    // create and add the new node
	    // should allow children (see use of addChildren)
	    MutableTreeNode tnode = new DefaultMutableTreeNode(xnode, true);
	    parent.insert(tnode, parent.getChildCount());
	    
	    // Process (extend tree for) current node children
	    addChildren(tnode, xnode);
	}
    }

    /**
       After the initial tree has been built and displayed,
       extend the given subtree at the given branch.
     */
    public void extendTree(MutableTreeNode rootBranch, Node subBranch)
    {
	addChildren(rootBranch, subBranch);
    }    

    public static void setExpandedTree(boolean expand)
    {
	expandTree = expand;
    }

    /**
       Based on the tree cell containing an XML Node,
       we display its node name. This should not be expensive.
    */
    public String convertValueToText(Object value,
				     boolean selected,
				     boolean expanded,
				     boolean leaf,
				     int row,
				     boolean hasFocus)
    {
	String text;

	if(value instanceof DefaultMutableTreeNode)
	{
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	    
	    Object userObject = node.getUserObject();

	    if((userObject != null) && (userObject instanceof Node))
	    {
		Node xnode = (Node)userObject;

		switch(xnode.getNodeType())
		{
		case Node.ELEMENT_NODE:
		    // get the content of the node
		    text = xnode.getNodeName();

		    // also show the value of first PCDATA child
		    if(xnode.hasChildNodes())
		    {
			Node firstNode = xnode.getFirstChild();
			if((firstNode.getNodeType() == Node.TEXT_NODE)
			   && (firstNode.getNextSibling() == null)
			   && (firstNode.toString().length() > 0))
			{
			    text += " -- " + firstNode.toString();
			}
		    }

		    // show attributes
		    NamedNodeMap atts = xnode.getAttributes();
		    if(atts.getLength() != 0)
		    {
			// add attributes to the element node display text
			text += " (";
			int i = 0;
			while(atts.item(i) != null)
			{
			    // additional attributes
			    text += atts.item(i).getNodeName() + ":" +  atts.item(i).getNodeValue() + ",";
			    i++;
			}
			// overwrite last ","
			text = text.substring(0, text.length() - 1) + ")";
		    }
		    
		    break;
		case Node.ATTRIBUTE_NODE:
		case Node.DOCUMENT_NODE:
		    // get the content of the node
		    text = xnode.getNodeName();
		    break;
		default:
		    text = xnode.toString();
		    break;
		}
		
		/* Use the node name and possibly node value information
		   of the Node object as the text of the tree node.
		*/
		return text;
	    }
	}
	
	return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
    }
}
