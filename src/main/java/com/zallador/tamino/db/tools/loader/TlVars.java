/*
 * Holds the loader's settings, fixed strings and running totals as public fields that the parser,
 * request and utility code read and write directly. Cloning copies it shallowly, so a clone used
 * to parse a server response gets its own flags and counter references while sharing the
 * rangeInoId array with the original.
 */
package com.zallador.tamino.db.tools.loader;

public final class TlVars implements Cloneable {
	
    static public String VERSION = "1.0.0.1";
    
    //Configuration
    public boolean noInoId = false;
    public boolean doshow = true;
    
    /**
     * Shared default; maxctr starts as this object and gives the number of root children buffered
     * per upload.
     */
    public static final Integer defaultMaxctr = new Integer(10);
    //user defined
    public Integer maxctr = defaultMaxctr;

    //default string buffer size
    public int DefStrBufSize = 2000;
    
    //Action vars
    public String fileName;
    public boolean showEncoded = false;
    public boolean virtualDoc = false;
    public boolean noUpload = false;
    /**
     * A nonzero return value equal to this is tolerated in responses instead of failing; at 0 no
     * value besides success is tolerated.
     */
    public Integer TaminoNoErr = new Integer(0);
    public boolean noInoEtc = false;
    public boolean progress = false;
    public String url;
    public String entdir = "";
    public static String charEncoding = "utf-8";
    public static final String acceptLanguage = "en";

    // fixed strings
    public static final String loadElementName = "load";
    public static final String xmlHeader = "<?xml version=\"1.0\"?>";
    public static final String s_inoId = "ino:id";
    public static final String s_inoMsg = "ino:message";
    public String charset = charEncoding;

    //Parser Variables
    static public String DEFAULT_DOMPARSER_NAME = "org.apache.xerces.parsers.DOMParser";
    /**
     * Cleared after the first version check.
     */
    public boolean getApiVersion = true;
    public boolean uniCodeEncoding = false;
    public boolean commandLineStart = false;
    public String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
    public String DEFAULT_PARSER_NAME_JAR = "xerces.jar";
    public String DEFAULT_DOMCORE_JAR = "xerces.jar";
    public boolean PARSER_NAMESPACES = false;
    public boolean PARSER_VALIDATING = false;
    public boolean PARSER_INCLUDE_COMMENTS = true;
    
    //User info vars
    public Integer totalElements = new Integer(0);
    public Integer XMLvolume = new Integer(0);
    public Integer uploadVolume = new Integer(0);
    public Integer blocks = new Integer(0);
    public String returnDoc;
    
    //Tell whether the document being parsed is the response returned by Tamino
    public boolean internalDoc = false;
    public boolean bmessageline = false;
    /**
     * Set between startCDATA and endCDATA; while true, character data is copied without escaping.
     */
    public boolean bCDATA = false;

    //Store the range of the inoId's for verbose mode
    public int rangeInoId[] = { 0,0 };
        
    /**
     * fileToURL replaces this separator with '/' when it is one character long.
     */
    public static String s_FileSeparator = System.getProperty("file.separator");
	public static String s_URLSeparator  = "/";
	
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
	
}
