package com.zallador.tamino.api.dom2;

import com.zallador.tamino.db.tools.loader.Serializer;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class contains the Result of the dbms execution
 */
public class TaminoResult implements TaminoResultInfo, Enumeration, Serializable {
   TaminoClient  tamino;
   Document doc = null;
   String returnValue,msgText,msgLine,inoCode;
   Element  resultElement = null,nextResult;

   /**
    * Default prefixes. The constructor replaces them with the ones declared on the response root,
    * and every qualified-name lookup uses them.
    */
   String ino="ino:",xql="xql:";
   String inoId = null;
   Date lastModified=null;
   String contentType=null,server = null;
   int responseCode=0;
   boolean raw=false;
   boolean trace=false;

   private NamedNodeMap attributes;
   private StringBuffer xmlOut=null;
   private String location=null;
   protected String queryUrl=null,query=null,queryCollection=null;
   protected String ino_sessionid = null,ino_sessionkey=null;
   protected int totalcount=0;
   protected String first=null,last=null,next=null,prev=null;
   protected StringBuffer resultBuffer=null;
   /**
    * Character offsets into resultBuffer. Document n is the text from docEnds[n] up to
    * docEnds[n+1], so the vector holds one more entry than there are documents. For example,
    * offsets {0,40,95} give two documents, and the second is characters 40 to 94.
    */
   protected Vector docEnds=null;
   protected String objectInoId=null,objectCollection=null,objectDoctype=null;
   protected boolean domApiGenerated=true;
   /**
    * Index of the next document in SAX mode. While it is negative, hasMoreElements reports false
    * without fetching another page.
    */
   protected int nextSaxElement=-1;


	public final String toString()
   {
	StringBuffer sb=new StringBuffer();
	sb.append("Return Value: ").append(returnValue).append("\n");
	sb.append("Message Text: ").append(msgText).append("\n");
	sb.append("Message Line: ").append(msgLine).append("\n");
	sb.append("Ino Code    : ").append(inoCode);
	return sb.toString();
    }

   public boolean isDomApiGenerated() {

        return domApiGenerated;

   }


	public final String toXmlString()
   {
     StringBuffer sb = null;
     try {
         Serializer xs = new Serializer();
         sb = xs.serialize(this.doc);
      } catch (Exception e) {
         return null;
      }
	   return sb.toString();
   }

	public final String toXmlString(Node n){
          StringBuffer sb = null;

          try {
             Serializer xs = new Serializer();
             // Only an Element serializes. Any other node, or a failure, gives null.
             sb = xs.serialize((Element)n);
          } catch (Exception e) {
             return null;
          }
          return sb.toString();
   }

   /**
    * Response without a body. The empty returnValue makes paging return null, and the null doc
    * makes getInoId fall back to the inoId field.
    */
   public TaminoResult(TaminoClient tamino){
        this.doc=null;
        this.tamino=tamino;
        this.trace=tamino.getTrace();
        resultElement = null;
		returnValue="";
		inoCode="";
		msgLine="Tamino Result without HTML Body. PUT,DELETE and HEAD delivers no body ";
		msgText="No Result Object available";
	}

   /**
    * A root whose name lacks "response" is taken as a raw document. The root becomes the result,
    * no cursors are read, and returnValue "" makes all paging methods return null.
    */
   public TaminoResult(TaminoClient tamino, Document doc) {

		this.tamino=tamino;
		this.doc=doc;
        this.trace=tamino.getTrace();

		Element root=doc.getDocumentElement();

        if(root.getNodeName().indexOf("response") == -1) {
           raw=true;
	       resultElement = root;
		   returnValue="";
		   inoCode="";
		   msgLine="";
		   msgText="Raw document";
		   return;
        }

        NamedNodeMap nnm=root.getAttributes();

		
        // Get Ino-ns & XQL-ns
        if(nnm != null)
           for(int i=nnm.getLength()-1; i>-1; i--) {
              String s=nnm.item(i).getNodeName();
              if(s.startsWith("xmlns:")) {
                 s=s.substring(6)+":";
                 String t=nnm.item(i).getNodeValue();
                 if(t.indexOf("tamino/response") != -1)
                    ino=s;
                 else if(t.indexOf("xql") != -1)
                    xql=s;
              }
           }
		   
		// Shares the detected Tamino prefix with the client.
		tamino.ino=this.ino;  

		// Save SessionID and SessionKey
		Node nd=nnm.getNamedItem(ino+"sessionid");
		if(nd != null)
  		  ino_sessionid=nd.getNodeValue();
		nd=nnm.getNamedItem(ino+"sessionkey");
		if(nd != null)
		  ino_sessionkey=nd.getNodeValue();

		// Search Message Element 
		NodeList nl=doc.getElementsByTagName(ino+"message");
		Node n;
		for(int i=nl.getLength(); i>0; ) {
		   n=nl.item(--i);
           if(n.getNodeType() == Node.ELEMENT_NODE) {
              returnValue=((Element)n).getAttribute(ino+"returnvalue");
		      // getAttribute gives "" when the attribute is absent, and "" counts as non-zero
		      // here, so the error branch runs.
		      if(!returnValue.equalsIgnoreCase("0")) {
                 nl=doc.getElementsByTagName(ino+"messagetext");
                 if(nl.getLength() > 0) {
		            msgText=nl.item(0).getFirstChild().getNodeValue();           
                    nnm=nl.item(0).getAttributes();
                    if(nnm.getLength() > 0)
			           inoCode=((Element)nl.item(0)).getAttribute(ino+"code");
				     }
                                 nl=doc.getElementsByTagName(ino+"messageline");
                 if(nl.getLength() == 1)   // Normally only one Message_line
   		            msgLine=nl.item(0).getFirstChild().getNodeValue();
   		         else if(nl.getLength() > 1) { // Multiple Message_Lines
                     msgLine="";
                     for(int j=0; j<nl.getLength(); j++) {
                           msgLine=msgLine+nl.item(j).getFirstChild().getNodeValue()+"\n";
                   }
                         }
		   		  return;
	          }
		    }
		 }

		// Other case 
		nl=doc.getElementsByTagName(xql+"result");
		if(nl.getLength() < 1)
			nl=doc.getElementsByTagName(ino+"result");
		if(nl.getLength() < 1) {
		   resultElement = null;
		   nextResult=null;
		}
		else {
	       resultElement = (Element)nl.item(0);
			// Iteration starts with the first child that is an element; without one it starts
			// with the next page.
	        nextResult = element(resultElement.getFirstChild());
            // Cursor hrefs are stored space-escaped, ready for getResultByPost.
            first=escape20(getCursor(ino+"first"));
            last=escape20(getCursor(ino+"last"));
            prev=escape20(getCursor(ino+"prev"));
            next=escape20(getCursor(ino+"next"));           
        }

   }

   /**
    * The node itself or its first following sibling that is an element, or null, so text such
    * as white space between the documents of a result is passed over.
    */
   private static Element element(Node n)
   {
      while(n != null && n.getNodeType() != Node.ELEMENT_NODE)
         n=n.getNextSibling();
      return (Element)n;
   }

   /**
    * Replaces each space with "%20" and leaves every other character as it is, so a cursor href
    * can be sent on as a URL. The output array is three times the input length to cover an
    * all-space string. For example, "a b" becomes "a%20b".
    */
   private String escape20(String s)
   {
	  if(s == null)
	      return s;
      char[] c= s.toCharArray();
      char[] o= new char[c.length*3];
      char z;
      int j=0;
      for(int i=0; i<c.length; i++) {
         z=c[i];
	 if(z!=' ') 
		o[j++]=z;
	 else
		{
		o[j++]='%';
		o[j++]='2';
		o[j++]='0';
		}
         }
       return new String(o,0,j);
  
  }
   

   /**
    * Returns the ino:href of the first element with this name, or null if there is none.
    */
   private final String getCursor(String type)
   {
      NodeList nl=doc.getElementsByTagName(type);
      if(nl.getLength() < 1)
         return null;
      return ((Element)nl.item(0)).getAttribute(ino+"href");
   }

   private final NodeList getNodes()
   {
      Node n=doc.getElementsByTagName(xql+"result").item(0);
      if(n != null)
         return n.getChildNodes();
      n=doc.getElementsByTagName(ino+"result").item(0);
      if(n != null)
         return n.getChildNodes();
      return null;   
   }
   
    /**
    * returns the Server Version String or null on error
    */
	public String getVersion(){
	   // A TaminoError while reading the version gives null.
	   try {
          return tamino.getVersion();
      } catch (TaminoError e) {
          return null;
      }
	}

    /**
     * returns the Http Content Type for a Tamino Query.
     */    
    public String getContentType(){
        return contentType;
    }
    
    /**
     * returns the Server String
     */    
    public String getServer(){
        return server;
    }
    
     /**
      * returns the Http Response Code
      */     
    public int getResponseCode(){
        return responseCode;
    }
    
   /**
    * Returns the first ino:object anywhere in the document, or null in SAX mode.
    */
   private final Node getObject() {
      if(!domApiGenerated)
         return null;
      NodeList nl = doc.getElementsByTagName(ino+"object");

      if( nl != null &&  nl.getLength() > 0){
          return nl.item(0);
      }
      else {
          return null;
      }
       
   }

   private final String getAttrFromObject(String attr) {
      Node n = getObject();

      if ( n != null ){
         return ((Element)n).getAttribute(this.ino+attr);
      }
      else {
         return null;
      }
   }

   /**
    * Last Modified date
    */    
    public Date getLastModified(){
        return lastModified;
    }
    
   /**
    * returns the Ino_id of the document or null
    */    
    public String getInoId(){
        // With a document present the id comes from the first ino:object, otherwise from the
        // stored inoId.
        if(doc != null) {
           return getAttrFromObject("id");
          }
        return inoId;
    }
    
    /**
    * returns the doctype or null
    */        
    public String getDocType() {
       if(this.domApiGenerated)
          return getAttrFromObject("doctype");
   	   return objectDoctype;
    }    
   
    /**
    * returns the collection or null
    */    
    public String getCollection() {
       if(this.domApiGenerated)
          return getAttrFromObject("collection");
   	   return objectCollection;
    }    

	/**
	 * Store Location of Document
	 * @param loc               Location
	 */    
    public void setLocation(String loc) {
       this.location=loc;
    }
    
    /**
     * Returns the stored Location, or e.g. <br>
     * http://serverName:port/tamino/dbName/collName/docType/@ino:id
     * <br>or null
     * @return                  Location or null
     */    
	public String getLocation(){
       // Built from the database URL. For example, collection "c", doctype "d" and ino id "7" give
       // the database URL followed by "/c/d/@7". If the database URL cannot be obtained, this
       // returns null.
       if( location != null)
          return location;
          
        else if ( (getCollection() != null) && (getDocType() != null) && (getInoId() != null) )
             try {
                String docid = "/@"+getInoId();
                return  tamino.getDatabaseUrl()+"/"+getCollection()+"/"+getDocType()+docid;
             }
             catch(TaminoError te) {}
        return null;
    }
          
          
    /**
     * totalcount of the result
     */
   public int getTotalCount(){
	   // In SAX mode the stored count is used. Otherwise the ino:cursor count is used, or failing
	   // that the number of child nodes of the result, which includes text nodes.
	   if(!domApiGenerated)
	      return totalcount;
       Node n = doc.getElementsByTagName(ino+"cursor").item(0);
       String s=null;
	   if( n != null && n.getNodeType() == Node.ELEMENT_NODE ) {
         s=((Element)n).getAttribute(ino+"count");
         return new Integer(s).intValue();
	   }   
	   else {
          if(getNodes() != null)
             return getNodes().getLength();
          return 0;
	   }
   }

    
   /**
    * Returns the first result.
    * 
    * @return      the TaminoResult, or null
    */    
    public final TaminoResult getFirst() throws TaminoError {
		if(trace)
			System.out.println("First: "+first+" TC: "+getTotalCount());
        // Paging works only for successful responses (returnValue "0"). Error, raw and bodiless
        // results return null.
        if(first!=null && returnValue.equals("0"))
           return tamino.getResultByPost(first,queryCollection);
        return null;
    }

    /**
    * Returns the first result query without result
    * 
    * @return      String or null
    */    
    public final String getFirstQuery() throws TaminoError {
        return first;
    }
    
   /**
    * Returns the last result.
    * 
    * @return      the TaminoResult, or null
    */    
    public final TaminoResult getLast() throws TaminoError {
        if(last!=null && returnValue.equals("0"))
           return tamino.getResultByPost(last,queryCollection);
        return null;
    }
 
     /**
    * Returns the last result query without result
    * 
    * @return      String
    */    
    public final String getLastQuery() throws TaminoError {
        return last;
    }
   
   /**
    * Returns the previous result.
    * 
    * @return      the TaminoResult, or null
    */    
    public final TaminoResult getPrev() throws TaminoError {
        if(prev!=null && returnValue.equals("0"))
           return tamino.getResultByPost(prev,queryCollection);
        return null;
    }
  
   /**
    * Returns the previous result query without result
    * 
    * @return      String
    */    
    public final String getPrevQuery() throws TaminoError {
        return prev;
    }

   /**
    * Returns the next result.
    * 
    * @return      the TaminoResult, or null
    */    
    public final TaminoResult getNext() throws TaminoError {
		if(trace)
       System.out.println("Next: "+next+" TC: "+getTotalCount());
        if(next!=null && returnValue.equals("0"))
           return tamino.getResultByPost(next,queryCollection);
        return null;
    }
    
   /**
    * Returns the next result query without result
    * 
    * @return      String or null
    */    
    public final String getNextQuery() throws TaminoError {
        return next;
    }
    
   /**
    * True if raw non Tamino Result
    * return boolean 
    */    
    public final boolean isRaw() {
        return raw;
    }
    
   /**
    * Returns the return_value of the document or null
    * 
    * @return      String 
    */    
    public final String getErrorCode() {
       return returnValue;
    }

   /**
    * Returns the return_value of the document or null
    * 
    * @return      String 
    */    
    public final String getReturnValue() {
        return returnValue;
    }
    
   /**
    * Message Line of the document or null
    * @return      The message line of the document or null
    */    
    public final String getMsgLine() {
        return msgLine;
        }

   /**
     * Message of the document or null
    * @return      The message of the document or null
    */    
    public final String getMsgText() {
        return msgText;
        }

   /**
    * Message Code of the document or null
    * @return The message code of the document or null
    */   	 
    public final String getInoCode() {
        return inoCode;
        }
        
    /**
    * returns the error text of the document or null
    * @return      String
    */    
    public final String getErrorText() {
        return msgText;
    }

   /**
    * returns the result element of the document
    */    
    public final Element getResult() {
        return resultElement;
    }

    
   /**
    * returns the result element of the document or null
    * @return      The result element of the  document
    */    
    public final Element getElement() {
        return resultElement;
    }

   /**
    * returns the root element of the document or null
    */    
    public final Element getRoot() {
       // Null in SAX mode.
       if(domApiGenerated)
           return doc.getDocumentElement();
	   return null;
    }
    
    /**
     Implements the <code>hasMoreElements</code> method of the 
     <code>Enumeration</code> interface.
     Iterates through this <code>TaminoResult</code> Object and returns
	 true if the next element 
     exists
     @return  <code><B>true</B></code> if <code>Document</code> exists;
			  otherwise it returns <code><B>false</B></code>.
     @see     nextElement
     @see     Enumeration#hasMoreElements
    */
	public final synchronized boolean hasMoreElements() {

		// When the current page is used up, this calls nextResultSet, so asking whether more
		// elements exist can send a request to the server and replace this object's page state.
		if(domApiGenerated) {
           if(nextResult != null)
              return true;
        }
        else {
           if(nextSaxElement < 0)
              return false;
           if(nextSaxElement > -1 && nextSaxElement < numDocsInResult())
              return true;
        }
        return nextResultSet();
	}   
    
   /**
    Implements the <code>nextElement</code> method of the 
    <code>Enumeration</code> interface.
    Iterates through this <code>TaminoResult</code> Object and returns
    the next <code>Element</code> (or, in SAX mode, the next document as
    <code>StringBuffer</code>), or null if there are no more elements.
    @return  The next object or null.
    @see     hasMoreElements
    @see     Enumeration#nextElement
   */
    public final synchronized Object nextElement() {

		Object o;

		if(domApiGenerated) {
           o=nextResult;
           if(nextResult != null) {
    	       if(trace) {
                 String id=nextResult.getNodeName()+
                           "[@"+ino+"id=\""+
                           nextResult.getAttribute(ino+"id")+
                           "\"]";
		         System.out.println("In nextElement: "+id);
		         System.out.println("nextResult.getNextSibling(): "+nextResult.getNextSibling());
              }
              nextResult=element(nextResult.getNextSibling());
              return o;
  		   }
           // The current page is used up, so this fetches the next page and returns its first
           // element.
           if(nextResultSet()) {
              o=nextResult;
              nextResult=element(nextResult.getNextSibling());
              return o;
           }
           return null;
        } else {
           // The trace prints the start tag of the next document, up to its first '>'.
           if(nextSaxElement < numDocsInResult()) {
              if(trace) {
                 String st;
              
                 int i,s=((Integer)docEnds.get(nextSaxElement)).intValue();
                 int e=((Integer)docEnds.get(nextSaxElement+1)).intValue();
                 for(i=s; i<e; i++)
                    if(resultBuffer.charAt(i) == '>')
                       break;
                 st=resultBuffer.substring(s,i+1);
  		         System.out.println("In nextElement: "+st);
              }
              // Post-increment, so the document at the current index is returned and the index
              // then advances.
              return getDocumentAsXML(nextSaxElement++);
           }
           if(nextResultSet())
              return getDocumentAsXML(nextSaxElement++);
        }
        return null;
    }

   /**
    * Fetches the page named by the next cursor and copies its state into this object, so the
    * current page is replaced. Returns true only if the new page has a first element (DOM) or its
    * SAX index is 0. Without a next cursor, or on a TaminoError, it returns false.
    */
   private synchronized boolean nextResultSet() {

      boolean rc=false;

      try {
         TaminoResult x=getNext();
         if(x != null) {
            copy(x);
            if(domApiGenerated) {
               if(nextResult != null)
                  rc=true;
            } else if(nextSaxElement == 0) {
               rc=true;
            }
         }
      } catch (TaminoError ter) {
      }
      return rc;

   }

   /**
    * Copies the paging and result state of the next page. msgLine, inoCode, the session fields,
    * location and raw keep the values of the first page.
    */
   private void copy(TaminoResult tres) {
       this.doc=tres.doc;
       this.returnValue=tres.returnValue;
       this.msgText=tres.msgText;
       this.resultElement=tres.resultElement;
       this.first=tres.first;
       this.last=tres.last;
       this.next=tres.next;
       this.prev=tres.prev;    
       this.nextResult=tres.nextResult;
       this.ino=tres.ino;
       this.xql=tres.xql;
       this.domApiGenerated=tres.domApiGenerated;
       this.totalcount=tres.totalcount;
       this.resultBuffer=tres.resultBuffer;
       this.docEnds=tres.docEnds;
       this.nextSaxElement=tres.nextSaxElement;
   }

   /**
    * returns the next Element of the document and moves the cursor forward 
    * or null if the TaminoResult object was generated with setEventDriverEnabled(true)
    * @return The next Element of the document or null
    */    
    public final Element getNextElement()  {
       // In SAX mode this returns null without advancing.
       if(domApiGenerated)
        return (Element)nextElement();
		return null;
    }

   /**
    * returns the DOM Document based on the next Element of the resulted
    * document and moves the cursor forward 
    * or null if the TaminoResult object was not generated in SAX mode
    * @return The next DOM doc of the document or null
    */    
    public final Document getNextDOM() {
       // Any failure, including having no document left, gives null.
       if(!domApiGenerated) {
          try {
           return tamino.domParser.parse(
		           new InputSource(new StringReader( ((StringBuffer)nextElement()).toString() ) ) );
          }
          catch(Exception ex) { return null; }
       }
       return null;
    }

   /**
    * returns the next Element of the document and moves the cursor forward 
    * as an xml String or null if the TaminoResult object was not generated
    * in SAX mode
    * @return The next Element of the document or null
    */    
    public final StringBuffer getNextXML()  {

       if(!domApiGenerated)
        return (StringBuffer) nextElement();
       return null;
    }


    /**
	* Calls the given ContentHandler and LexicalHandler for the
    * next doc. Does nothing if the TaminoResult was not generated in SAX mode.
    *@param   ch  The ContentHandler
    *@param   lh  The LexicalHandler (can be null)
    */
	public final void getNextEvents(ContentHandler ch, LexicalHandler lh) throws TaminoError {
       // Past the last document the buffer is null, and the resulting exception is thrown as
       // TaminoError PARSER_ERROR.
       if(!domApiGenerated) {
          if(ch == null)
             throw new TaminoError(TaminoError.INVALID_PARAMETER,"No ContentHandler specified");
          try {
            StringBuffer sb = (StringBuffer) nextElement();
            // Handlers are set on the client's shared parser before every parse, replacing those
            // of earlier calls. The error handler is cleared.
            tamino.saxParser.setContentHandler( ch );
            tamino.saxParser.setLexicalHandler( lh );
            tamino.saxParser.setErrorHandler( null );
			tamino.saxParser.parse(new InputSource(new StringReader(sb.toString() ) ) );
		   }
          catch(Exception ex) {
           throw new TaminoError(TaminoError.PARSER_ERROR,"SAX Parser Error",ex);
          }
       }   
    }

    
	/**
    * returns the inoid attribute  value of the next element of
    * the result document, or null
    * if there are no more elements.
    *
    * @return the inoid or null
    */    
	public final synchronized String getNextID() {   
       return getAttrFromNext("id");
    }

  /**
     * returns the name attribute  value of the next element 
     * of the result document, or null
     *
     * @return the name or null
     */    

    public final synchronized String getNextName() {
       return getAttrFromNext("name");
    }
    
  /**
     * returns the doctype attribute  value of the next element 
     * of the result document, or null
     *
     * @return the doctype or null
     */    

    public final synchronized String getNextDocType() {
       return getAttrFromNext("doctype");
    }
    
   
   /**
    * Gets the ino-prefixed attribute of the next document without advancing. In DOM mode an absent
    * attribute gives "". In SAX mode the start tag text is searched and an absent attribute gives
    * null.
    */
   public final synchronized String getAttrFromNext(String attr) {
        String i = null;
        String attName=ino+attr;
        
    	if(domApiGenerated) {
    	   if(nextResult != null) {
              i= nextResult.getAttribute(attName);
           }
        } else {
            if(nextSaxElement < numDocsInResult()) {
              int i1,e,s=((Integer)docEnds.get(nextSaxElement)).intValue();
              int l=attName.length();
              e=((Integer)docEnds.get(nextSaxElement+1)).intValue();
              // Scan the start tag of the next document for the attribute
              for(i1=s; i1<e; i1++)
                    if(resultBuffer.charAt(i1) == '>')
                       break;
              String st=resultBuffer.substring(s,i1+1);
              s=st.indexOf(attName+"=\"");
              if(s < 0)
                 return i;
              // Skips the attribute name plus '="'. For the start tag <doc ino:id="12"> and
              // attName "ino:id", the value starts 8 characters after the match and ends at the
              // next quote, giving "12".
              s+=l+2;
              e=st.indexOf("\"",s);
              i=st.substring(s,e);
           }
        }
        return i;    
    }
    

   
   /**
    * get the complete result document as DOM, or null.
    */
   public Document getDocument() {
      return doc;
   }


   /** 
    * Returns the complete result document as DOM (if SAX XML has been set)
	*/
   public Document getResultAsDOM() {

      if(resultBuffer != null && resultBuffer.length() > 0) {
         InputSource parserSource =
                new InputSource(new StringReader( resultBuffer.toString() ) );
         try {
            return tamino.domParser.parse(parserSource);
         }
         catch(Exception ex) {
         }
      }
      return null;
   }


   /** Returns the complete result stream as XML String 
    *   (only if SAX XML has been set).
    */  
   public StringBuffer getResultAsXML() {
      if(resultBuffer == null)
         return null;
      // Returns a copy, so changes by the caller do not reach the stored buffer.
      return new StringBuffer(resultBuffer.toString());
   }


	/**
	 * Parses the complete result (if SAX XML has been set),
     * calling callbacks of the given ContentHandler via events.
	 * @param       ch  The ContentHandler
     * @param       lh  The LexicalHandler (can be null)
	 */

   public void getResultAsEvents(ContentHandler ch, LexicalHandler lh) throws TaminoError {
      // Does nothing in DOM mode. A null ContentHandler is rejected before the buffer is checked.
      if(domApiGenerated)
         return;
      if(ch == null)
         throw new TaminoError(TaminoError.INVALID_PARAMETER,"No ContentHandler specified");

      // In case the XML has not been saved
      if(resultBuffer == null || resultBuffer.length() <= 0)
         return;

      InputSource parserSource =
                new InputSource(new StringReader( resultBuffer.toString() ) );
      try {
			tamino.saxParser.setContentHandler( ch );
			tamino.saxParser.setLexicalHandler( lh );
			tamino.saxParser.setErrorHandler( null );
			tamino.saxParser.parse(parserSource);
      } catch (Exception ex) {
         throw new TaminoError(TaminoError.PARSER_ERROR,"SAX Parser Error",ex);
      }
   }


   /**
    Count the number documents in the result
    */
   public int numDocsInResult() {
      // DOM mode counts all child nodes of the result. SAX mode counts docEnds entries minus one.
      int n=0;
      if(domApiGenerated) {
         if(resultElement != null) {
           NodeList nl = resultElement.getChildNodes();
           n=nl.getLength();
          } 
       } else if(docEnds != null && docEnds.size() > 0) {  
            n=docEnds.size()-1;
       }   
      return n;
   }


   /** Returns the n-th Document as DOM from the result <br>
     * (n starts with 0)
     */
   public Document getDocumentAsDOM(int n) {
      if(domApiGenerated)
         return null;
      int docs=numDocsInResult();
      // An index outside 0 to docs-1 returns null.
      if(docs > 0 && n >= 0 && n < docs) {
         int s=((Integer)docEnds.get(n)).intValue();
         int e=((Integer)docEnds.get(n+1)).intValue();
         InputSource parserSource =
                   new InputSource(
                        new StringReader(resultBuffer.substring(s,e)));
         try {
            return tamino.domParser.parse(parserSource);  
         }
         catch(Exception ex) { } 
      }
      return null;
   }

   /**
     * Returns the n-th Document under the result <br>
     * as XML String (n starts with 0)
     */   
   public StringBuffer getDocumentAsXML(int n) {
      if(domApiGenerated)
         return null;
      int docs=numDocsInResult();
      if(docs > 0 && n >= 0 && n < docs) {
           int s=((Integer)docEnds.get(n)).intValue();
           int e=((Integer)docEnds.get(n+1)).intValue();
           return new StringBuffer(resultBuffer.substring(s,e));
      }
      return null;
   }

	/**
    * Parses the n-th Document of the result, creating events calling 
	 * the methods of the parameter ContentHandler and parameter LexicalHandler<BR>
	 * @param       n  document number
	 * @param       ch  The ContentHandler
     * @param       lh  The LexicalHandler (can be null)
	 *@exception TaminoError TaminoError
	 */
   public void getDocumentAsEvents(int n, ContentHandler ch, LexicalHandler lh) throws TaminoError {
      // An index out of range does nothing and raises no error.
      if(domApiGenerated)
         return;
      if(ch == null)
         throw new TaminoError(TaminoError.INVALID_PARAMETER,"No ContentHandler specified");
      int docs=numDocsInResult();
      if(docs > 0 && n >= 0 && n < docs) {
           int s=((Integer)docEnds.get(n)).intValue();
           int e=((Integer)docEnds.get(n+1)).intValue();
           InputSource parserSource =
                new InputSource(new StringReader(resultBuffer.substring(s,e)));
           try {  
			   tamino.saxParser.setContentHandler( ch );
			   tamino.saxParser.setLexicalHandler( lh );
			   tamino.saxParser.setErrorHandler( null );
			   tamino.saxParser.parse(parserSource);
            } catch (Exception ex) {
               throw new TaminoError(TaminoError.PARSER_ERROR,"SAX Parser Error",ex);
            }
      }
   }

    /**
    Retrieves the referenced URI (link) of the specified node of
    a XML document.<br> 
    The URI of the specified 
    node is searched for the "href" attribute and for the 
    prefix "xlink" (uri "http://www.w3.org/1999/xlink").<br>
    @param node The Node to get the URI.
    @return The textual representation of the URI.
    */
    public String getXLinkUri(Node node)
    {
    // A node without attributes gives null. When namespace-aware, the xlink attribute is found by
    // namespace URI and its actual prefix is used. Otherwise the literal name "xlink:href" is
    // assumed.
    NamedNodeMap nnm = node.getAttributes();

    if (nnm.getLength() == 0) return null;

    String attName="xlink:href";

	if(tamino.isNameSpaceAware()) {
         Node n = nnm.getNamedItemNS("http://www.w3.org/1999/xlink","href");
         if (n == null) return null;
         attName = n.getPrefix()+":href";
   }
	return getUriFromAttribute(node,attName);
}

   /**
	Retrieves the referenced URI (link) stored in the given attribute
    of the specified node of a XML document, resolved against xml:base.<br> 
	@param node The Node to get the URI.
	@param attName The name of the attribute holding the link.
	@return The textual representation of the URI.
	*/
	public String getUriFromAttribute(Node node,String attName)
	{
	// In Tamino results, elements with the literal ino: or xql: prefix carry no links.
	if (!raw && (node.getNodeName().startsWith("ino:") || node.getNodeName().startsWith("xql:"))) {
      return null;
	}
	String theDoc="", url="", baseUrl="";

	String href;
	try {
	  href = ((Element)node).getAttributeNode(attName).getValue();
	  // In a raw result the base defaults to queryUrl joined with query, with a "/" appended to
	  // queryUrl if it lacks one.
	  if( raw )
        baseUrl=TaminoClient.joinURIs(queryUrl+(queryUrl.endsWith("/")?"":"/"),query);
    }
	catch (Exception e) {
	  return null;
	}

	// Walks up the ancestors, and the nearest xml:base wins. Ancestors that are not elements, or
	// have no xml:base, throw inside the try and are passed over. The loop ends at the top of the
	// tree.
	boolean done=false;
	while (!done && node.getParentNode() != null) {
	  node = node.getParentNode();
	  try {
		  baseUrl = ((Element)node).getAttributeNode("xml:base").getValue();
		  done = true;
	  }
		catch (Exception e)
		  {}
	}
	// A non-raw result without xml:base returns href unchanged. A raw result is always joined
	// against its base.
	if (!done && !raw) {
	   return(href);
	}
	   
	try {
		url = TaminoClient.joinURIs( baseUrl, href);
	}
	catch (Exception e) {
	  return null;
	  }

	return(url);
	}
    
   
}
