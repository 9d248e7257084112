/*
 * Re-serializes an XML file, read through a SAX parser, into a string buffer and uploads it in
 * blocks over HTTP, then parses each server response with another instance of this class. init
 * builds the parser and registers a separate instance, constructed with buffers, as every handler,
 * so start must follow init. The root element's own tags are dropped. After each maxctr of its
 * children close, flushBuffer encodes the buffer and posts it as "_process=" data; any response is
 * then parsed with internalDoc set, where ino:message return values and ino:id ranges are checked.
 * Flags in TlVars and static buffers carry state between callbacks.
 */
package com.zallador.tamino.db.tools.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

public final class TlSAX2 implements LexicalHandler, EntityResolver, DTDHandler, ContentHandler, ErrorHandler {
	
	/**
	 * Settings and counters; its bCDATA, bmessageline and internalDoc flags steer how the
	 * callbacks below treat text and tags.
	 */
	private TlVars tlvars;
	/**
	 * Number of root children closed since the last flush; compared with tlvars.maxctr in
	 * endElement and reset to zero after each upload.
	 */
	private Integer ctr = new Integer(0);
    protected StringBuffer outString;
    /**
     * Static, so the instance parsing a response and the uploading instance see the same buffers;
     * lastMsgString collects the text of the current ino:messageline.
     */
    private static StringBuffer lastoutString;
    private static StringBuffer lastMsgString;

    /**
     * Element nesting level: 1 is the root, whose tags are not written, and elements that close
     * back to level 1 are the units counted into blocks.
     */
    private int depth = 0;
    private SAX2Driver parser = null;
    private TlHTTPrequest tlreq = null;
    /**
     * Set when an ino:message carries the return value configured as TaminoNoErr; the end of the
     * following message line then prints that line instead of failing.
     */
    private static boolean bNoTaminoErr =   false;
    /**
     * Namespace declarations from startPrefixMapping, gathered before the next startElement,
     * written into that element's tag and then cleared.
     */
    private String namespaceDecls = ""; 
	
	public TlSAX2() {
	}

	/**
	 * Create and init.
	 * @param tlvars
	 * @param tlreq
	 */
	protected TlSAX2(TlVars tlvars, TlHTTPrequest tlreq) {
		this.tlvars = tlvars;
		this.tlreq = tlreq;
		this.outString = new StringBuffer(tlvars.DefStrBufSize);
        // Each constructed handler resets the static buffers, so message text left from an earlier
        // response is dropped.
        TlSAX2.lastoutString = new StringBuffer(tlvars.DefStrBufSize);
        TlSAX2.lastMsgString = new StringBuffer(tlvars.DefStrBufSize);
	}
	
	/**
	 * Get the Tamino API Version ...
	 */
    private void getApiVersion() throws Exception {
    	// Default when the server gives no readable version; only 1.1 or higher turns on Unicode
    	// encoding in the finally block.
    	Float apiVersion = new Float("1.0");
    	try {
            URL taminoUrl = new URL(tlvars.url + "?_diagnose=apiversion");
            BufferedReader taminoResponse = new BufferedReader(new InputStreamReader(taminoUrl.openStream()));
            String inputLine;
            String respStr = "";
            boolean response = false;
            int index = 0;
            // Collects every line, trimmed and lower-cased, from the first one containing
            // ino:response at a position past 0 through to the end, into one string.
            while ((inputLine = taminoResponse.readLine()) != null) {
            	inputLine = inputLine.trim().toLowerCase();
                index = inputLine.indexOf("ino:response");
                if (index > 0)
                    response = true;
                if (response)
                    respStr += inputLine;
            }
            if (response) {
                // The version is the text between the '>' closing the apiversion message line and
                // the next '<'; for example "2.3.1" yields tokens 2 and 3 and so 2.3.
                index = respStr.indexOf("ino:messageline ino:subject=\"apiversion\"", index);
                if (index > 0) {
                    index = respStr.indexOf(">", index) + 1;
                    int e = respStr.indexOf("<", index);
                    String major = null, minor = null;
                    try {
                        StringTokenizer st = new StringTokenizer(respStr.substring(index, e), ".");
                        major = st.nextToken();
                        minor = st.nextToken();
                    } catch (NoSuchElementException nsee) {
                    }
                    // With fewer than two tokens the string becomes for example "4.null", the
                    // parse fails and the 1.0 default stays.
                    try {
                        apiVersion = new Float(major + "." + minor);
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
            taminoResponse.close();
            if (!response)
                throw new Exception("No recognised response from Tamino!");
        } catch (Exception e) {
            System.out.println("ERROR: While checking API Version the following error occurred:");
            System.out.println(e.toString());
        }finally{
            // Runs even when the request fails, so the version is asked at most once and the
            // encoding choice is always set.
            tlvars.getApiVersion = false;
            tlvars.uniCodeEncoding = (apiVersion.floatValue() >= 1.1);
        	System.out.println("API Version = " + apiVersion);
        } 	
    }
    
	/**
	* Init and create parser.
	* @throws Exception 
	*/
	public void init(TlVars tlvars) throws Exception {
		
		this.tlvars = tlvars;

        // Only the first init asks; getApiVersion is cleared afterwards, and clones made later for
        // response parsing inherit false.
        if (tlvars.getApiVersion)
        	getApiVersion();
		
		String saxClass = tlvars.DEFAULT_PARSER_NAME;
		try {
		    
			// Response parsing and noUpload runs get no request object, which makes flushBuffer
			// return at once.
			if(!tlvars.internalDoc && !tlvars.noUpload){
			    tlreq = new TlHTTPrequest(tlvars);
			    tlreq.init();
			} 
		    SAXParserFactory.setSaxImplementation(tlvars.DEFAULT_PARSER_NAME);
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setNamespaceAware(tlvars.PARSER_NAMESPACES);
		    factory.setValidating(tlvars.PARSER_VALIDATING);
		    parser = factory.newSAXParser();
		    
		    // The parser reports to this new instance, not to the one init was called on; its
		    // outString and counters are what the callbacks fill.
		    final TlSAX2 tlsax = new TlSAX2(tlvars,tlreq);
		    
	    	parser.setContentHandler(tlsax);
	    	parser.setErrorHandler(tlsax);
	    	parser.setEntityResolver(tlsax);
	    	parser.setDTDHandler(tlsax);
	    	parser.setLexicalHandler(tlsax); 
			
		}
		catch (ClassNotFoundException cnfe) {
		    String message = TlResource.getMessage("TlSAXClass");
	    	writeError(MessageFormat.format(message,
	    	        new String[]{tlvars.DEFAULT_PARSER_NAME_JAR,cnfe.toString()}));
			// The cause is printed through writeError first; the thrown Exception carries no
			// message.
			throw new Exception();
		    
		} catch(InstantiationException ie) {
		    String message = TlResource.getMessage("TlSaxInit");
	    	writeError(MessageFormat.format(message,new String[]{ie.toString()}));
			throw new Exception();
		    
		} catch(IllegalAccessException iae) {
		    String message = TlResource.getMessage("TlSaxInit");
	    	writeError(MessageFormat.format(message,new String[]{iae.toString()}));
			throw new Exception();
		} catch(IOException ioe){
		    String message = TlResource.getMessage("TlSaxInit");
	    	writeError(MessageFormat.format(message,new String[]{ioe.toString()}));
			throw new Exception();
		}
	}
	
	/**
	 * Start the parser.
	 * @throws SAXException
	 */
	public void start() throws SAXException {
		
		try{
		 // Response mode parses the string returned by the server; with none there is nothing to
		 // check.
		 if (tlvars.internalDoc){
		      if (tlvars.returnDoc == null)
		         return;
		      parser.parse(new InputSource(new StringReader(tlvars.returnDoc)));
		      
		  } else {
		    
		    // A virtual document wraps the file as an external entity inside a load element, so
		    // the file is parsed as the content of a generated root.
		    if (tlvars.virtualDoc){
		        parser.parse(new InputSource(new StringReader(
		                makeVirtualDoc(tlvars.fileName,tlvars.charset,TlVars.loadElementName))));
		    } else {
		        File pfile = new File(tlvars.fileName);
		        parser.parse(TlUtil.fileToURL(pfile).toString());
		    }
		    // Totals are printed only after a file parse, not after a response parse.
		    writeUserInfo();
		  }
		  
	    } catch(SAXParseException spe){
	        String message = TlResource.getMessage("TlSAXParseErr");
	    	writeError(MessageFormat.format(message,
	    	        new String[]{spe.toString()}));
	        message = TlResource.getMessage("TlSAXParseErr1");
	        Integer i0 = new Integer(spe.getLineNumber());
	        Integer i1 = new Integer(spe.getColumnNumber());
	    	writeError(MessageFormat.format(message,
	    	        new String[]{i0.toString(),i1.toString()}));
	        message = TlResource.getMessage("TlSAXParseErr2");
	    	writeError(MessageFormat.format(message,
	    	        new String[]{spe.getSystemId()}));
	        if (spe.getPublicId() != null){
	          message = TlResource.getMessage("TlSAXParseErr3");
	    	  writeError(MessageFormat.format(message,
	    	        new String[]{spe.getPublicId()}));
	        }
	        // From the command line a parse error is reported and start returns normally;
	        // otherwise it is rethrown.
	        if (!tlvars.commandLineStart)
	        	throw new SAXException("Parser Error");
	    	
	    } catch(SAXException saxe) {
	    	writeError(saxe.toString());
	      // Errors while parsing a response, such as a rejected ino:message return value, always
	      // propagate, so the uploading flushBuffer fails too.
	      if (tlvars.internalDoc)
	          throw new SAXException("");
	      if  (!tlvars.commandLineStart){
				throw new SAXException(saxe.toString());
	      }
	    } catch(IOException ioe) {
	        String message = TlResource.getMessage("TlSaxStart");
	    	writeError(MessageFormat.format(message,
	    	        new String[]{ioe.toString()}));
	    	if  (!tlvars.commandLineStart){
				throw new SAXException("");
	    	}
	    }  
	  }
	
    /**
     * Create a virtual doc.
     * @param fileName
     * @param charset
     * @param loadElementName
     * @return
     */
    private static String makeVirtualDoc(String fileName,String charset,
    String loadElementName){
        String encoding = "utf-8";
        int i = 0;
        StringBuffer doc = new StringBuffer("");
        if (charset.length() != 0)
            encoding = charset;
            
        // With charset "iso-8859-1" this yields an XML declaration naming that encoding, a DOCTYPE
        // declaring entity extest with the file's file: URL, and <load>&extest;</load>.
        String theDoc[] = { "<?xml version=\"1.0\" encoding=\""+encoding+"\"?>",
	        "<!DOCTYPE dictionary [<!ENTITY extest  SYSTEM \""
	        +TlUtil.fileToURL(new File(fileName))+ "\" >","]>",
	        "<"+loadElementName+">&extest;</"+loadElementName+">"
        };
        // Appends each line with a newline; the loop ends when the index passes the fourth entry
        // and the ArrayIndexOutOfBoundsException is caught.
        try{
	        while (theDoc[i] != null){
	            doc.append(theDoc[i++] + "\n");
	        }
        } catch(ArrayIndexOutOfBoundsException ioobe){
        }
        return doc.toString();
    }
	
    /*
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException{
	File f = null;

	// responses returned by Tamino are parsed without loading external entities
	if (tlvars.internalDoc)
	    return new InputSource(new StringReader(""));
		
	// A system id whose only prefix is "file:" counts as having no directory, as does a bare name.
	String dirx=TlUtil.dirFromPath(systemID,tlvars.s_URLSeparator);
	String filex=TlUtil.fileFromPath(systemID,tlvars.s_URLSeparator);
	    // With a directory part, null lets the parser open the id itself; a bare name such as
	    // "a.xml" is read from entdir instead.
	    if ((dirx != null) && (dirx.length() != 0)){
	        return null;
	    } else{
	        f = new File(tlvars.entdir,filex);
	        return new InputSource(TlUtil.fileToURL(f).toString());
	    }
	}
	
	/**
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
		StringBuffer startTag = new StringBuffer ("<" + qName);
		
		// Prefix mappings announced for this element go into its tag ahead of its attributes.
		if(!namespaceDecls.equals("")){
			startTag.append(namespaceDecls);
		}
		
		depth++;
		// A message line starts a fresh message buffer; characters collects its text until
		// endElement.
		if(tlvars.internalDoc){
			if(qName.equals("ino:messageline")){
				tlvars.bmessageline = true;
				TlSAX2.lastMsgString = new StringBuffer(tlvars.DefStrBufSize);
			}
		}
   
		// The root's tag and attributes are never written and its declarations are dropped with
		// it, so each uploaded block holds only the root's children.
		if (depth == 1) {
			namespaceDecls = "";
			return;
		}

		int len = atts.getLength();
		
		if(len > 0){
		    for (int i = 0; i < len; i++) {
		        if(tlvars.internalDoc){
		            if(qName.equals(tlvars.s_inoMsg)){
		                // Every attribute of an ino:message element is read as an integer return
		                // value; 0 passes, the value in TaminoNoErr is noted and lastoutString
		                // reset, and any other value aborts the response parse.
		                int iVal = Integer.parseInt(atts.getValue(i));
			           if (iVal != 0){
			               String message = TlResource.getMessage("TlInoReturnErr");
			               int iValNoErr = tlvars.TaminoNoErr.intValue();
			               if (iVal == iValNoErr) {
			                   bNoTaminoErr = true;
			                   TlSAX2.lastoutString = new StringBuffer(tlvars.DefStrBufSize);
			               } else {
			                   throw new SAXException(MessageFormat.format(message, new String[] {
			                           atts.getQName(i), atts.getValue(i) }));
			               }
			           }
		            }
		            if (tlvars.progress)
		                if (atts.getQName(i).equals(TlVars.s_inoId)){
		                    // The first ino:id seen fills the start of the range and each later
		                    // one overwrites the end, so a response with ids 5, 6, 7 gives 5 to 7.
		                    if (tlvars.rangeInoId[0] == 0)
		                        tlvars.rangeInoId[0] = Integer.parseInt(atts.getValue(i));
		                    else
		                        tlvars.rangeInoId[1] = Integer.parseInt(atts.getValue(i));
		                }
		       } else {
			           // With noInoId set, ino:id attributes are left out of the uploaded copy.
			           if ((atts.getQName(i).equals
			                   (TlVars.s_inoId)) && tlvars.noInoId)
			           		continue;
			           
			           // Escapes the characters that would break a double-quoted value; a"b<c
			           // becomes a&#34;b&lt;c.
			           int len2 = atts.getValue(i).length();
			           StringBuffer theVal = new StringBuffer(len2);
					   for (int n = 0; n < len2; n++) {
		                    char c = atts.getValue(i).charAt(n);
					        switch(c){
					            case '<':          /* Char: < */
					                theVal.append("&lt;");
					    	        break;
					            case '>':          /* Char: > */
					                theVal.append("&gt;");
					    	        break;
					            case '&':          /* Char: & */
					                theVal.append("&amp;");
					                break;
					            case '\"':          /* Char: " */
					                theVal.append("&#" + (int)c + ";");
					                break;
					            default:
					                theVal.append(c);
					        }
		                   }
	
						/**
						 * If a namespace declaration was already added from the
						 * prefix mappings then it is not repeated as an attribute
						 */
						if(!namespaceDecls.equals("")){
							// Skips an xmlns attribute already written from the prefix mappings;
							// "xmlns:a" is dropped when namespaceDecls contains " xmlns:a=",
							// compared case-insensitively.
							if(atts.getQName(i).toLowerCase().startsWith("xmlns"))
							{
								String findStr = atts.getQName(i).toLowerCase() + "=";
								String srchStr = namespaceDecls.toLowerCase();

								if(srchStr.indexOf(findStr) >= 0){
									continue;
								}
							}
						}

					    startTag.append(" " + atts.getQName(i) + "=\"" + theVal + "\"");
		    		  }
		         }
		       }
		   
		 // Cleared here too, so declarations are only ever written on the element they came with.
		 namespaceDecls = "";	
		  
		 startTag.append(">");
		 outString.append(startTag);
		  
	}
	
	/**
	 * 
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException
	 */
	public void endElement(String namespaceURI, String localName, String qName)
			     throws SAXException {
	// Ending a message line stops collecting its text; when it followed a tolerated return value,
	// the collected text is printed and the buffer emptied.
	if (tlvars.internalDoc){
	    if(qName.equals("ino:messageline")){
	         tlvars.bmessageline = false;
	         if (bNoTaminoErr){
	             bNoTaminoErr = false;
	             System.out.println("No Exception for Tamino Error: " +
	                     tlvars.TaminoNoErr);
		         System.out.println(TlSAX2.lastMsgString + "\n");
	             TlSAX2.lastMsgString = new StringBuffer(tlvars.DefStrBufSize);
	         }
	    }
	}
      
	// Leaving the root brings depth to 0 and writes nothing, matching the suppressed start tag.
	depth--;
	if (depth <=0)
	  return;
	  
	outString.append( "</" + qName + ">" );

	// Only an element closing back to root level counts, so with maxctr 10 a flush happens after
	// the tenth child of the root, however deep each child is.
	if (depth <= 1){
	  ctr = new Integer(ctr.intValue() + 1);
	  tlvars.totalElements = new Integer(tlvars.totalElements.intValue() + 1);
	}

	// Response parses also reach this, but flushBuffer returns early for them.
	if (ctr.intValue() >= tlvars.maxctr.intValue())
	  flushBuffer();
	}

	/**
	 * 
	 * @param cbuf
	 * @param start
	 * @param len
	 */
	public void characters(char[] cbuf,
                           int start,  int len) {
		// Inside a message line each chunk is appended to the buffer its start tag began.
		if (tlvars.bmessageline){
			// Message text is copied raw and never reaches outString.
			while (len-- > 0) {
				TlSAX2.lastMsgString.append(cbuf[start++]);
			}
		} else {
		    while (len-- > 0) {
		        int val = cbuf[start];
		        // Inside CDATA text is copied unescaped, since the section markers already enclose
		        // it; outside, a<b&c becomes a&lt;b&amp;c. Quotes are left as they are.
		        if (tlvars.bCDATA)
		            outString.append(cbuf[start++]);
		        else{
			        switch(val){
			            case '<':          /* Char: < */
					        outString.append("&lt;");
					        start++;
					        break;
			            case '>':          /* Char: > */
					        outString.append("&gt;");
					        start++;
					        break;
			            case '&':          /* Char: & */
			                outString.append("&amp;");
			                start++;
			                break;
			            default:
		                    outString.append(cbuf[start++]);
			        }
		        }                   
		    }
		}
	}

	/* 
	* Treated like ordinary character data.
	*/
	public void ignorableWhitespace(char[] cbuf,
                                    int  start,  
                                    int  len)
	{
		characters(cbuf, start, len);
	}

	/* 
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target,
                                      String data)
                                      throws SAXException{
		
		outString.append("<?" + target + " " + data + "?>");
		
	}
	
    /* 
     * @see org.xml.sax.ext.LexicalHandler#startCDATA()
     */
    public void startCDATA() throws SAXException {
        // The flag lives in tlvars, so characters copies section text without escaping until
        // endCDATA clears it.
        tlvars.bCDATA = true;
        outString.append( "<![CDATA[" );
    }

    /* 
     * @see org.xml.sax.ext.LexicalHandler#endCDATA()
     */
    public void endCDATA() throws SAXException {
        tlvars.bCDATA = false;
        outString.append( "]]>" );
    }

	public void startDTD(String name,
                         String publicId,
                         String systemId)
                         throws SAXException{}

	public void endDTD() throws SAXException{}

	public void startEntity (String name)
	throws SAXException{}

    public void endEntity (String name)
	throws SAXException{}

	public void unparsedEntityDecl(String name,
                                   String publicId,
			    			       String systemId,
                                   String notationName){}

	public void notationDecl(String name,
                             String publicId,
                             String systemId){}
	
	public void setDocumentLocator(Locator locator){}

	public void warning(SAXParseException saxParseException)
                        throws SAXException{
	    System.out.println("PARSER WARNING "+saxParseException.getMessage());
	}

	public void error(SAXParseException saxParseException)
                      throws SAXException{
		System.out.println("PARSER ERROR "+saxParseException.getMessage());
	}

	public void fatalError(SAXParseException saxParseException)
                           throws SAXException{
	    throw saxParseException;
	}
	
	/* 
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
		throws SAXException {
			
		// Called once per mapping before startElement, so several mappings build one string, e.g.
		// ' xmlns="u1" xmlns:p="u2"'.
		namespaceDecls += " xmlns";
		if(!prefix.equals("")) namespaceDecls += (":" + prefix);
		namespaceDecls += ("=\"" + uri + "\"");
	}

	/* 
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	
	/* 
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
	}

	/* 
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	public void comment(char[] ch, int start, int length) throws SAXException{
		// Comment text goes through characters, so outside CDATA a comment "a<b" is written as
		// <!--a&lt;b-->.
		if(tlvars.PARSER_INCLUDE_COMMENTS && length > 0){
			StringBuffer commentBuffer = new StringBuffer();
			commentBuffer.append("<!--");
			outString.append(commentBuffer);
			characters(ch, start, length);
			commentBuffer = new StringBuffer();
			outString.append(commentBuffer.append("-->"));
		}

	}
	
	/*
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() {}
	
	/*
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException{
		// Sends whatever remains after the last full block.
		flushBuffer();
        // With a single ino:id in the responses, the range is shown as that id to itself.
        if (tlvars.internalDoc && tlvars.progress && tlvars.rangeInoId[0] > 0){
            if (tlvars.rangeInoId[1] == 0)
                tlvars.rangeInoId[1] = tlvars.rangeInoId[0];
            Integer i0 = new Integer(tlvars.rangeInoId[0]);
            Integer i1 = new Integer(tlvars.rangeInoId[1]);
            String message = TlResource.getMessage("TlInoRange");
		    System.out.println(MessageFormat.format(message,
		        new String[]{i0.toString(),i1.toString()}));
        }
	}
	
	 /** 
	  * Encode the buffered XML and upload it to Tamino.
	  * @throws SAXException
	  */
	public void flushBuffer() throws SAXException { 
		// With no request object (response parsing or noUpload), nothing is encoded, counted or
		// cleared here.
		if (tlreq == null)
		    return;
		 if(tlvars.internalDoc){
		     return;
		 }
		 int outLength = outString.length();	   
		 if (outLength == 0)
		     return;
		 // XMLvolume counts raw characters and uploadVolume the encoded ones, both summed over all
		 // blocks.
		 tlvars.XMLvolume = new Integer(tlvars.XMLvolume.intValue() + outLength);
		
		 // The encoder is picked by the API version check: encodeUniCode from version 1.1 on,
		 // encodeEscape below it.
		 String edoc = TlVars.xmlHeader;
		 
		 //default is escaped
		 if (tlvars.uniCodeEncoding)
		 	edoc = TlURLEncoder.encodeUniCode(outString.toString());
		 else
		 	edoc = TlURLEncoder.encodeEscape(outString.toString());
		 
		 tlvars.uploadVolume = new Integer(tlvars.uploadVolume.intValue() + edoc.length());
	
		 if(!tlvars.internalDoc){
		     if (tlvars.doshow){
		         if (tlvars.showEncoded){
		             System.out.println(TlResource.getMessage("TlHTTPedoc"));
		             System.out.println(edoc + "\n");
		         } else {
		             System.out.println(outString);
		         }
		     }

			 if (tlvars.progress){
			     String message = TlResource.getMessage("TlBlockProgressing");
			     System.out.println(MessageFormat.format(message,
			             new String[]{tlvars.blocks.toString(),ctr.toString()}));
			 }
		}
	    TlSAX2 retsax = null;
	    if (!tlvars.noUpload){
		    TlVars retvars = null;
			try {
				// The copy lets the response parse set internalDoc and its own flags without
				// touching this run's settings; Object.clone is shallow, so the rangeInoId array
				// stays shared and ids recorded while parsing responses reach writeUserInfo.
				retvars = (TlVars)tlvars.clone();
			} catch (CloneNotSupportedException e) {
				throw new SAXException(e.toString());
			}
			  
			try {
	            tlreq.init();
	            // Each block is sent as one "_process=" request body, with tlreq.init called
	            // before each write.
	            retvars.returnDoc =tlreq.write("_process=" + edoc);
	            tlvars.internalDoc = false;
	            
	            // An empty or missing response skips checking for this block.
	            if (retvars.returnDoc != null && retvars.returnDoc.length() > 0){
	                retvars.internalDoc = true;
				    retsax = new TlSAX2();
				    retsax.init(retvars);
	            }
			} catch (Exception e) {
				throw new SAXException(e.toString());
			}
	    }

		// The sent text is kept in lastoutString, the buffer replaced and the element count reset,
		// so the next block starts empty.
		lastoutString = outString;
		outString = new StringBuffer(tlvars.DefStrBufSize);
		ctr = new Integer(0);
		tlvars.blocks = new Integer(tlvars.blocks.intValue() + 1);
		if (!tlvars.noUpload && retsax != null)
		    retsax.start();
	}
	 
	public void writeUserInfo(){
	    String message;
	    if (tlvars.noUpload){
	        message = TlResource.getMessage("TltotalElements");
		    System.out.println(MessageFormat.format(message,
		        new String[]{tlvars.totalElements.toString(),tlvars.fileName}));
	    } else {
	        // In progress mode with uploads, totals are printed only once a response has reported
	        // an ino:id.
	        if (tlvars.progress && tlvars.rangeInoId[0] == 0)
	            return;
	        message = TlResource.getMessage("TltotalElementsUploaded");
		    System.out.println(MessageFormat.format(message,
		        new String[]{tlvars.totalElements.toString(),tlvars.fileName,tlvars.url}));
	    }
	    message = TlResource.getMessage("TlXMLvolume");
		System.out.println(MessageFormat.format(message,
		        new String[]{tlvars.XMLvolume.toString()}));
	    message = TlResource.getMessage("TlEscVolume");
		System.out.println(MessageFormat.format(message,
		        new String[]{tlvars.uploadVolume.toString()}));
	    message = TlResource.getMessage("TlBlocks");
		System.out.println(MessageFormat.format(message,
		        new String[]{tlvars.blocks.toString()}));
	}
	
	/**
	 * 
	 * @param theError
	 */
	public void writeError(String theError){
	    // Errors met while parsing a server response get a leading line saying so.
	    if (tlvars.internalDoc)
	        System.err.println(TlResource.getMessage("TlParsingRetXML"));
	    System.err.println(theError);
	}
	
}
