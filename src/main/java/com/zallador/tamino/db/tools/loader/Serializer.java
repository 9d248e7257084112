/*
 * Turns a DOM tree into XML text by replaying it as SAX events into one TlSAX2 that is created in
 * the constructor. serializeNode walks the tree depth-first. It wraps each element's children in
 * start and end element calls, and emits character, CDATA, comment or processing instruction
 * events for the other node types. ListOfAttributes lets element attributes pass through as SAX
 * Attributes. Both serialize methods return TlSAX2's own outString buffer, not a copy.
 */
package com.zallador.tamino.db.tools.loader;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Serializer {
	private TlSAX2 tlsax;
	private TlVars tlvars = new TlVars();
	private int depth;

	/**
	 * Both flags are set on this private TlVars before TlSAX2 is built from it.
	 */
	public Serializer() throws IOException {
		tlvars.getApiVersion = false;
		tlvars.internalDoc=false;
		tlsax = new TlSAX2(tlvars,null);
	}


	public StringBuffer serialize(Document doc) throws SAXException {
		// Written straight into outString ahead of any element events, so the declaration comes
		// first in the returned buffer.
		tlsax.outString.append("<?xml version=\"1.0\"?>");
		serialize(doc.getDocumentElement());
		return tlsax.outString;
	}


	public StringBuffer serialize(Element element) throws SAXException {
		tlsax.startDocument();
		// The element is bracketed by a synthetic throwAwayElement start and end, passed with null
		// namespace, local name and attributes.
		tlsax.startElement(null,null,"throwAwayElement",null);
		// Reset on every call; it goes up by one for each open element during recursion and
		// returns to zero afterwards.
		depth = 0;
		serializeNode(element);
		tlsax.endElement(null,null,"throwAwayElement");
		tlsax.endDocument();
		return tlsax.outString;
	}

	protected void serializeNode(Node node) throws SAXException {
		String qName;
		String value;
		String localName;
		String namespaceURI;
		int i;
		Attributes attrs;
		NamedNodeMap map;
		
		// Node types outside the five cases, such as entity references, emit nothing, and their
		// subtrees are skipped.
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE: {
				depth++;
				
				qName=node.getNodeName();
				// Only the qualified name is passed on, so any prefix survives only inside qName.
				localName=null;
				namespaceURI=null;
				
				map =node.getAttributes();
				// The DOM attribute map is wrapped, not copied, so attributes are read from the
				// live node.
				attrs = new ListOfAttributes(map);
				tlsax.startElement(namespaceURI,localName,qName,attrs);

				// Children
				// The child of an Element node can be of any type:
				// Element, Text, Comment, Processing Instruction, CDATA
				
				NodeList childNodes = node.getChildNodes();
				// Children are serialized recursively in document order; the recursion is as deep
				// as the tree.
				if(childNodes.getLength() > 0) {
					for(i = 0; i < childNodes.getLength(); i++) {
						serializeNode(childNodes.item(i));
						}
					}
				tlsax.endElement(namespaceURI,localName,qName);

				depth--;
				
				break;
			}
		
			case Node.TEXT_NODE: {
				value = node.getNodeValue();
				if (value != null) {
					// Copied to a char array because the SAX characters callback takes chars plus
					// an offset and length; an empty string gives a zero-length call.
					char[] text = new char[value.length()];					
					value.getChars(0,value.length(),text, 0);
					tlsax.characters(text, 0, text.length);
					}
				break;
			}
			
			case Node.CDATA_SECTION_NODE: {
				value = node.getNodeValue();
				if (value != null) {
					// Uses the same characters call as text, but between startCDATA and endCDATA
					// so the receiver can mark the section.
					tlsax.startCDATA();
					char[] text = new char[value.length()];					
					value.getChars(0,value.length(),text, 0);
					tlsax.characters(text, 0, text.length);
					tlsax.endCDATA();
					}
				break;
			}
			
			case Node.COMMENT_NODE: {
				// Comments are emitted only when PARSER_INCLUDE_COMMENTS is set in this
				// serializer's TlVars; otherwise they are dropped.
				if (tlvars.PARSER_INCLUDE_COMMENTS) {
					value = node.getNodeValue();					
					if (value != null) {
						char[] text = new char[value.length()];					
						value.getChars(0,value.length(),text, 0);
						tlsax.comment(text,0,text.length);						
					}
				}
				break;
			}
			case Node.PROCESSING_INSTRUCTION_NODE: {
				value = node.getNodeValue();
				// A null data value becomes an empty string, so the instruction is still emitted
				// with its target name.
				if (value == null)
					value = "";
				tlsax.processingInstruction(node.getNodeName(),value); 
				break;
			}
		}
	}
	/**
	 * Adapts a DOM NamedNodeMap to SAX Attributes. The getters catch every exception from the
	 * lookup, so a bad index or an unknown name returns null instead of throwing. Name-based type
	 * lookups give CDATA when the attribute is found and null otherwise.
	 */
	public class ListOfAttributes implements Attributes {
		private NamedNodeMap namedNodeMap = null;
		public ListOfAttributes (NamedNodeMap namedNodeMap )
		{
			this.namedNodeMap = namedNodeMap;
		}
		public int getLength() {
			return namedNodeMap.getLength();
		} 
		public String getQName(int i) {
			try {
				return namedNodeMap.item(i).getNodeName();
			}catch (Exception e) {
				return null;
			}
		}
		public String getValue(String sQName) {
			try {
				return namedNodeMap.getNamedItem(sQName).getNodeValue();
			} catch (Exception e)
			{
				return null;
			}
		}
		public String getValue(int i) {
			try {
				return namedNodeMap.item(i).getNodeValue();
			} catch (Exception e)
			{
				return null;
			}
		}
		public String getValue(String sURI, String sLocalName) {
			try {
				Node n =namedNodeMap.getNamedItemNS(sURI, sLocalName);
				return n.getNodeValue();
			} catch (Exception e)
			{
				return null;
			}
		}
		public int getIndex(String sURI, String sLocalPart) {
			int res=-1;
			for (int i=0;i<namedNodeMap.getLength();i++)
			{
				Node n = namedNodeMap.item(i);
				// Returns the first matching index, or -1 if none matches; a null sURI or
				// sLocalPart throws NullPointerException here because this loop catches nothing.
				if ( (sURI.equals(n.getNamespaceURI())) && (sLocalPart.equals(n.getLocalName()) ))
				{
					res=i; break;
				}
			}
			return res;
		}
		public int getIndex(String sQName) {

			int res=-1;
			for (int i=0;i<namedNodeMap.getLength();i++)
			{
				Node n = namedNodeMap.item(i);
				if (n.getNodeName().equals(sQName))
				{
					res=i; break;
				}
			}
			return res;
		}
		public String getURI(int i) {
			try {
				return namedNodeMap.item(i).getNamespaceURI();
			} catch (Exception e)
			{
				return null;
			}
		}
		public String getLocalName(int i) {
			try {
				return namedNodeMap.item(i).getLocalName();
			} catch (Exception e)
			{
				return null;
			}
		}
		public String getType(int i) {
			try {
				namedNodeMap.item(i);
				return "CDATA";
			} catch (Exception e)
			{
				return null;
			}
		}
		public String getType(String sURI, String sLocalName) {
			for (int i=0;i<namedNodeMap.getLength();i++)
			{
				Node n = namedNodeMap.item(i);
				if ( (sURI.equals(n.getNamespaceURI())) && (sLocalName.equals(n.getLocalName()) ))
				{
					return "CDATA"; 
				}
			}
			return null;
		}
		public String getType(String sQName) {
			for (int i=0;i<namedNodeMap.getLength();i++)
			{
				Node n = namedNodeMap.item(i);
				if (n.getNodeName().equals(sQName))
				{
					return "CDATA"; 
				}
			}
			return null;
		}
	}
}
