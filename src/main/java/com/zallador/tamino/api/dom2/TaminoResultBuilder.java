/*
 * Receives SAX events from the driver, forwards each one to optional delegate handlers, and, when
 * resultWithXML is set, writes the document back out as escaped XML text in tr.resultBuffer. While
 * writing, it records offsets in tr.docEnds that mark where each document under the xql:result
 * element ends. It also copies response data into tr: return value, message text and line, code,
 * cursor count and navigation hrefs, session id and key, and the attributes of the first
 * ino:object. The ino and xql prefixes are read from the root element's namespace declarations.
 * Call initialise before each parse, because endDocument drops the tr reference.
 */
package com.zallador.tamino.api.dom2;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

/**
 * builds a TaminoResult from the parse events of the SAX parser
 */
public final class TaminoResultBuilder implements ContentHandler,LexicalHandler,ErrorHandler {

	// Handlers
    private ContentHandler contenth = null;
    private LexicalHandler lexicalh = null;
    private ErrorHandler errorh = null;
    /**
     * Each flag records whether the matching delegate is non-null, so every callback tests a
     * boolean before it forwards.
     */
    private boolean handleContent = false; 
    private boolean handleLexical = false;
    private boolean handleError = false;

    private TaminoSaxDriver parser;
    /**
     * Holds the xmlns declarations reported since the last start tag. The next start tag writes
     * them and then clears them. For example, prefix "ino" with uri "u" adds ` xmlns:ino="u"`, and
     * an empty prefix adds ` xmlns="u"`.
     */
    private String namespaceDecls;
    private boolean resultWithXML;
    /**
     * True from startDocument until the first start tag has been handled. It is set only when
     * resultWithXML is true, so in SAX-only mode there is no raw check, no session attributes and
     * no prefix detection.
     */
    private boolean root;
    /**
     * True between the start and end tags of xql:result, so elements inside query results are not
     * read as message or cursor elements.
     */
    private boolean documents;
    private boolean messagetxt;
    private boolean messageline;
	/**
	 * Set inside a CDATA section so that characters are appended unescaped after the marker that
	 * startCDATA has already written.
	 */
	private boolean cdatasection;
	private boolean gotfirstinoobject;
    /**
     * Element depth counted from xql:result, which resets it to 0. A child closing back to 0 marks
     * the end of one document.
     */
    private int level;
	/**
	 * Prefix strings that include the trailing colon, such as "ino:". They are compared by plain
	 * string concatenation, for example against "ino:message".
	 */
	private String ino;
	private String xql;    

    private TaminoResult tr = null;


    /**
     * Instantiate a new TaminoResultBuilder.
     * @param parser the SAX parser
     */ 
    public TaminoResultBuilder(TaminoSaxDriver parser){
        this.parser = parser;
    }

    /**
     * Registers this builder with the parser as all three handlers and resets the per-parse flags.
     * The prefixes start from the values already stored in tr, and the root element may replace
     * them.
     */
    protected void initialise(TaminoResult tr,boolean resultWithXML){

        this.tr = tr;
		this.resultWithXML = resultWithXML;
		ino = tr.ino;
		xql = tr.xql;

        parser.setContentHandler(this);
        parser.setLexicalHandler(this);
        parser.setErrorHandler(this);

        root = false;
        documents = false;
        messagetxt = false;
        messageline = false ;
		cdatasection = false ;
		gotfirstinoobject = false;
    }
    
    /**
     * These are the delegates that receive every event unchanged. Passing null turns off
     * forwarding for that kind of event.
     */
    protected void setHandlers(ContentHandler ch, LexicalHandler lh, ErrorHandler eh) {
        contenth = ch;
    	handleContent = (ch != null);
        lexicalh = lh;
    	handleLexical = (lh != null);
        errorh = eh;
    	handleError = (eh != null);
    }
    
    /**
     * DTD and entity boundaries are only forwarded and never written to resultBuffer.
     */
    public void startDTD(String name, String publicId, String systemId) throws  SAXException {
    	if (handleLexical)
    		lexicalh.startDTD(name,publicId,systemId);        
    }

    public void endDTD() throws SAXException {
    	if (handleLexical)
    		lexicalh.endDTD();        
    }

    public void startEntity(String name) throws  SAXException {
    	if (handleLexical)
    		lexicalh.startEntity(name);        
    }

    public void endEntity(String name) throws  SAXException {
    	if (handleLexical)
    		lexicalh.endEntity(name);        
    }

    public void startCDATA() throws  SAXException {
    	if (handleLexical)
    		lexicalh.startCDATA();        
        // The delegate sees the event first. The marker is written only when XML text is being
        // built.
        if (!resultWithXML) return;
        tr.resultBuffer.append("<![CDATA[");        
		cdatasection = true;
    }


    public void endCDATA() throws  SAXException {
    	if (handleLexical)
    		lexicalh.endCDATA();        
        if (!resultWithXML) return;
        cdatasection = false;
        tr.resultBuffer.append("]]>");
    }

    public void comment(char ch[], int start, int length) throws  SAXException {
    	if (handleLexical)
    		lexicalh.comment(ch,start,length);        
        if (!resultWithXML) return;
        // An empty comment is still forwarded but is left out of the buffer.
        if (length > 0){
            tr.resultBuffer.append("<!--");
            tr.resultBuffer.append(ch,start,length);
            tr.resultBuffer.append("-->");
        }
    }


    // ******************** ContentHandler Interface ********************

    public void setDocumentLocator(Locator locator){
    	if (handleContent)
    		contenth.setDocumentLocator(locator);
    }
    
    public void startDocument() throws  SAXException {
    	// Runs even in SAX-only mode, before the early return below.
    	tr.domApiGenerated = false; // default is SAX
    	if (handleContent)
    		contenth.startDocument();
        if (!resultWithXML) return;
        // A fresh buffer and offset list are made for each parse. The message fields start as null
        // and become "" only if their elements appear.
        tr.resultBuffer = new StringBuffer();
        tr.docEnds = new Vector<Integer>();
        tr.msgLine = null;
        tr.msgText = null;
        namespaceDecls = "";
        root = true;
    }

    public void endDocument() throws  SAXException {
        // The read position is set only when at least one offset was recorded.
        if ((tr.docEnds != null) && (tr.docEnds.size() > 0))
            tr.nextSaxElement = 0;
        // Dropping tr means the builder must be initialised again before it can handle another
        // parse.
        tr = null;
    	if (handleContent)
    		contenth.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws  SAXException {
        // The URI is matched by substring, so any URI that contains "tamino/response" sets the ino
        // prefix.
        if (root){
            if(uri.indexOf("tamino/response") != -1)
                ino = prefix+":";
            else if(uri.indexOf("xql") != -1)
                xql = prefix+":";
        }
        namespaceDecls = namespaceDecls + " xmlns";
        if (!prefix.equals(""))
            namespaceDecls = namespaceDecls + ":" + prefix;
        namespaceDecls = namespaceDecls + "=\"" + uri + "\"";
    	if (handleContent)
    		contenth.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws  SAXException {
    	if (handleContent)
    		contenth.endPrefixMapping(prefix);
    }

    public void startElement (String nsUri, String localName,String qName, 
	                         Attributes attrs) throws  SAXException {
        int i;
        // The response data is read only outside xql:result, so documents with matching element
        // names do not overwrite it.
        if (!documents){
            if (qName.equals(ino + "message") &&
               ((i = attrs.getIndex(ino+"returnvalue")) >= 0)){
               tr.returnValue = attrs.getValue(i);
            }
            if (qName.equals(ino + "messagetext")){
                messagetxt = true;
                if (resultWithXML)
                    tr.msgText = "";
                if ((i = attrs.getIndex(ino + "code")) >= 0)
                    tr.inoCode = attrs.getValue(i);
            }
            if (qName.equals(ino + "messageline")){
                messageline = true;
                if (resultWithXML)
                    tr.msgLine = "";
            }
                
   	       	if (qName.equals(ino + "cursor") &&
	 			((i = attrs.getIndex(ino + "count")) >= 0)){
	 			// new Integer(String) throws NumberFormatException if the count attribute is not
	 			// numeric.
	 			tr.totalcount = new Integer(attrs.getValue(i));
	 		}
   	       	if (qName.equals(ino + "first") &&
	 			((i = attrs.getIndex(ino + "href")) >= 0)){
	 			tr.first = attrs.getValue(i);
	 		}
   	       	if (qName.equals(ino + "last") &&
	 			((i = attrs.getIndex(ino + "href")) >= 0)){
	 			tr.last = attrs.getValue(i);
	 		}
   	       	if (qName.equals(ino + "next") &&
	 			((i = attrs.getIndex(ino + "href")) >= 0)){
	 			tr.next = attrs.getValue(i);
	 		} 
  	       	if (qName.equals(ino + "prev") &&
	 			((i = attrs.getIndex(ino + "href")) >= 0)){
	 			tr.prev = attrs.getValue(i);
	 		}
 		}
        // Each start tag is written with any pending namespace declarations, followed by its
        // attributes with the values escaped.
        if (resultWithXML){
            level++;
            tr.resultBuffer.append("<"+qName);
            if (namespaceDecls != "")
                tr.resultBuffer.append(namespaceDecls);
            for (i=0;i<attrs.getLength();i++){
				// Skips an xmlns attribute that namespaceDecls has already written. For example,
				// with ` xmlns:ino="u"` pending, attribute xmlns:ino builds "xmlns:ino=", finds
				// it, and is not written twice.
				if (!namespaceDecls.equals("") && attrs.getQName(i).startsWith("xmlns")){
					String decl = attrs.getQName(i) + "=";
					if (namespaceDecls.indexOf(decl) >= 0) continue;
				}
                // check for escaping
                tr.resultBuffer.append(" "+attrs.getQName(i)+"=\"");
                char value[] = attrs.getValue(i).toCharArray();
                for(int j=0;j<value.length;j++){
                    switch(value[j]){
                    case '<' :
                        tr.resultBuffer.append("&lt;");
                        break;
                    case '>' :
                        tr.resultBuffer.append("&gt;");
                        break;
                    case '&' :
                        tr.resultBuffer.append("&amp;");
                        break;
                    case '\"' :
                        // A double quote becomes the numeric reference &#34;, because the value
                        // sits inside double quotes.
                        tr.resultBuffer.append("&#"+(int)(value[j])+";");
                        break;
                    default :
                        tr.resultBuffer.append(value[j]);
                    }
                }
                tr.resultBuffer.append("\"");
                // set ino or xql prefix. Not precisely when it is needed in the run!
                if (root && (attrs.getQName(i).startsWith("xmlns:"))){
                    if (attrs.getValue(i).indexOf("tamino/response") != -1)
                            ino = attrs.getQName(i).substring(6) + ":";
                    if (attrs.getValue(i).indexOf("xql") != -1)
                        xql = attrs.getQName(i).substring(6) + ":";
                }
				// record the attributes of the first ino:object in the TaminoResult
				if (!gotfirstinoobject && qName.equals(ino + "object"))
				{
					// Copies collection, doctype and id only from the first ino:object. The
					// gotfirstinoobject flag is set after this loop, so all attributes of that
					// element are seen.
					if (attrs.getQName(i).equals(ino + "collection"))
						tr.objectCollection = attrs.getValue(i);
					if (attrs.getQName(i).equals(ino + "doctype"))
						tr.objectDoctype = attrs.getValue(i);
					if (attrs.getQName(i).equals(ino + "id"))
						tr.inoId = attrs.getValue(i);
				}

            }
            tr.resultBuffer.append(">");
            // The offset right after `<xql:result>` is the start of the first document. Each later
            // entry is the end of a document, so document k spans docEnds[k] to docEnds[k+1].
            if (qName.equals(xql + "result")){
                documents = true;
                level = 0;
                tr.docEnds.add(new Integer(tr.resultBuffer.length()));
            }
        }
        if (root){ // only for the root element
			// A root element other than ino:response marks the result as raw and fills the message
			// fields with fixed placeholder values. The comparison uses ino as it stands after
			// this element's own declarations.
			if(!qName.equals(ino + "response")){
				tr.raw = true;
				tr.returnValue= "";
				tr.inoCode = "";
				tr.msgLine = "";
				tr.msgText = "Raw document";
			}
            if ((i = attrs.getIndex(ino + "sessionid")) >= 0)
                tr.ino_sessionid = attrs.getValue(i);
            if ((i = attrs.getIndex(ino + "sessionkey")) >= 0)
                tr.ino_sessionkey = attrs.getValue(i);
            // Publishes the detected prefixes both to the result and to tr.tamino.
            tr.ino = ino;
            tr.tamino.ino = ino;
			tr.xql = xql;
            root = false;
        }
        namespaceDecls = "";
		// This is set after the attribute loop, so only the first ino:object's attributes are
		// captured.
		if (!gotfirstinoobject && qName.equals(ino + "object"))
		    gotfirstinoobject = true;
    	if (handleContent)
    		contenth.startElement(nsUri,localName, qName, attrs);
    }

    public void endElement (String nsUri,String localName, String qName) 
	throws  SAXException {
        // the text of a message text or line may come in several chunks, up to its end tag
        messagetxt = false;
        messageline = false;
    	if (handleContent)
    		contenth.endElement(nsUri,localName, qName);
        if (!resultWithXML) return;
        level--;
        tr.resultBuffer.append("</"+qName+">");
        // Example: `<a><b/></a>` moves level 1, 2, 1, 0. Only the end of `</a>` records an offset.
        // At `</xql:result>` level drops to -1, so nothing is recorded.
        if (documents && (level == 0))
            tr.docEnds.add(new Integer(tr.resultBuffer.length()));
        if (qName.equals(xql + "result")){
            documents = false;
        }
    }

    public void characters(char ch[], int start, int length) throws  SAXException {
    	if (handleContent)
    		contenth.characters(ch,start,length);
        if (!resultWithXML) return;
        // Message text can arrive in several chunks. Each chunk is added to the "" that the start
        // tag set.
        if (messagetxt){
        	tr.msgText = tr.msgText + new String(ch,start,length);
        }
        if (messageline){
        	tr.msgLine = tr.msgLine + new String(ch,start,length);
        }
		// Outside CDATA, the characters <, >, & and " are escaped one at a time. Inside CDATA the
		// chunk is copied as it is.
		if (!cdatasection){
			for(int j=start; j < start+length; j++){
				switch(ch[j]) {
				case '<' :
					tr.resultBuffer.append("&lt;");
					break;
				case '>' :
					tr.resultBuffer.append("&gt;");
					break;
				case '&' :
					tr.resultBuffer.append("&amp;");
					break;
				case '\"' :
                    tr.resultBuffer.append("&#"+(int)(ch[j])+";");
					break;
				default :
					tr.resultBuffer.append(ch[j]);
				}
			}
		} else {
			tr.resultBuffer.append(ch, start, length);
		}
	}

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{
    	if (handleContent)
    		contenth.ignorableWhitespace(ch,start,length);
        if (!resultWithXML) return;
        // Whitespace is appended without escaping.
        tr.resultBuffer.append(ch,start,length);
    }

    public void processingInstruction(String target, String data) throws  SAXException {
      if (handleContent)
        contenth.processingInstruction( target, data);
      if (!resultWithXML) return;
      // Written as target, one space, then data.
      tr.resultBuffer.append("<?"+target+" "+data+"?>");
    }
    /**
     * Skipped entities are only forwarded and leave no trace in the buffer.
     */
    public void skippedEntity(String name) throws  SAXException {
    	if (handleContent)
    		contenth.skippedEntity(name);
    }

    // ******************** ErrorHandler Interface ********************

    public void warning(SAXParseException e) throws  SAXException {
    	// With no error delegate set, warnings, errors and fatal errors are ignored here.
    	if (handleError)
    		errorh.warning(e);        
    }
    public void error(SAXParseException e) throws  SAXException {
    	if (handleError)
    		errorh.error(e);        
    }    
    public void fatalError(SAXParseException e) throws  SAXException {
    	if (handleError)
    		errorh.fatalError(e);        
    }
}  //end of TaminoResultBuilder class...
