package com.zallador.tamino.api.dom2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The TaminoNonXml class is a Tamino specific facility allowing to: <br>
 * - send non-xml documents (text, sound, image, ...) to the database in document mode
 * - get non-xml documents (text, sound, image, ...) from the database in document mode
 *
 */
public class TaminoNonXml extends TaminoClient{

    /** Holds the User Agent. */
    private static String UserAgent = "Tamino Client/Java/Version 1.0";

    /** Holds the content type used for upload actions. */
    private String contentType = null;

    /** Holds the default file size in case of unknown length. */
    private static int defaultSize = 1024;

    /** Holds the user file size for buffer allocation. */
    private int userSize = -1; // -1 -- not set

    /**
     * Holds the HttpURLConnection object of the last action, giving access to
     * its header fields.
     */
    HttpURLConnection hurl = null;

    /**
     * Constructs a TaminoNonXml for a database. The TaminoNonXml is used to
     * send non Xml files (text, sound, image, ...) to the database and
     * retrieve them.
     *
     * @param url String representing the URL of the root Tamino server.
     */
    public TaminoNonXml( String url ) throws TaminoError {
        // The instance methods use the session state and absoluteURL of TaminoClient. The static
        // SetNonXML and GetNonXML work without an instance or session.
        super( url );
    }

    /**
     * SetNonXML sends non Xml documents to a collection without setting
     * a content type.
     *
     * @param url String representing the URL of the collection name where to insert the file.
     * @param szFileName String representing the localFileName to upload.
     * @return the HTTP Response code.
     */
    public static String SetNonXML( String url, String szFileName ) throws TaminoError {
        // A null content type means no Content-type header is sent.
        return SetNonXML( url, szFileName, null );
    }

    /**
     * SetNonXML sends non Xml documents to a collection. In this case
     * the content type is provided to the server, if not null.
     *
     * @param url String representing the URL of the collection name where to insert the file.
     * @param szFileName String representing the localFileName to upload.
     * @param szContentType String that specify the HTTP Content-Type header field for the upload action.
     * @return the HTTP Response code.
     */
    public static String SetNonXML( String url, String szFileName, String szContentType )throws TaminoError {
        try{
            URL taminoUrl = new URL( url );

            // The connection is local, so this static upload never carries session headers.
            HttpURLConnection hurl = (HttpURLConnection)taminoUrl.openConnection();
            hurl.setRequestMethod("PUT");
            hurl.setRequestProperty("User-Agent", UserAgent);
            if (szContentType != null)
                hurl.setRequestProperty("Content-type", szContentType);
            hurl.setDoOutput(true);
            hurl.setDoInput(true);

            OutputStream dos = hurl.getOutputStream();
            // Calcul the file length
            File uploadFile = new File (szFileName);
            DataInputStream dis = new DataInputStream( new FileInputStream (uploadFile)) ;
            Date start = new Date();
            // The buffer is sized to the whole file so a single readFully normally moves it in one
            // block. An empty file falls back to defaultSize, 1024 bytes.
            int l = (int)uploadFile.length();
            byte tab[] = new byte[(l > 0)? l : defaultSize];

            // This loop ends only through EOFException, which readFully raises once the file
            // cannot fill tab.
            try {
                // outer loop read all the data till an end of feed signal is raised
                while (true) {
                    dis.readFully(tab) ;
                    dos.write(tab);
                }
            } catch (EOFException ex) {
                dos.close();
                dis.close();
                // getResponseCode is read only after the request body stream is closed, so the PUT
                // is complete before the status is requested.
                String responseCode = Integer.toString (hurl.getResponseCode());
                hurl.disconnect(); // Close the HTTP connection.
                return responseCode;
            }
        }catch( MalformedURLException murle) {
            throw new TaminoError( TaminoError.URL_INVALID, "URL did not exist "+murle.getMessage() );
        }catch( IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Error open HttpUrlConnection ("+ioe.getMessage()+")" );
        }
    }

    /**
     * GetNonXML retrieves non Xml documents from a document collection
     * and writes them to a local file.
     *
     * @param url String representing the URL of the file to fetch.
     * @param szFileName String representing the localFileName to download.
     * @return String that specify the HTTP Response code for the download action.
     */
    public static String GetNonXML( String url, String szFileName )throws TaminoError {
        try{
            URL taminoUrl = new URL( url );

            HttpURLConnection hurl = (HttpURLConnection)taminoUrl.openConnection();
            File downloadFile = new File (szFileName);

            // Create streams to write out the file, once the server has answered
            InputStream input = hurl.getInputStream();
            FileOutputStream fos = new FileOutputStream(downloadFile);
            DataInputStream dis = new DataInputStream (input) ;

            // getContentLength returns -1 when the header is missing, and then the 1024-byte
            // default buffer is used.
            byte tab[] = new byte[(hurl.getContentLength() > 0)? hurl.getContentLength() : defaultSize];

            // Read all data from HTTP and flush to file, till end of stream
            int lengthRead;
            while ((lengthRead = dis.read(tab)) != -1) {
                // Only the bytes actually read are written, so a short read does not copy stale
                // buffer contents.
                fos.write(tab, 0, lengthRead);
            }

            dis.close();
            fos.close();
            // Error statuses of 400 and above make getInputStream throw first. They surface as
            // TRANSPORT_ERROR, not as a returned code.
            String responseCode = Integer.toString (hurl.getResponseCode());
            hurl.disconnect();
            return responseCode;
        }catch( MalformedURLException murle) {
            throw new TaminoError( TaminoError.URL_INVALID, "URL did not exist : "+murle.getMessage() );
        }catch( IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Error open HttpUrlConnection ("+ioe.getMessage()+")" );
        }
    }

    /**
     * setNonXML sends non Xml binary document to a document collection. In this
     * case the TaminoNonXml contentType attribute is used, which may be null.
     *
     * @param url String representing the URL of the collection name where to insert the item.
     * @param is InputStream to read file contents from.
     * @return The TaminoResult status for upload action.
     * @exception TaminoError an TaminoError if URL is not valid or I/O error occur.
     */
    public final TaminoResult setNonXML( String url, InputStream is )throws TaminoError {
        // This uses the value from setContentType, which may be null, meaning no header.
        return setNonXML( url, is, contentType );
    }

    /**
     * setNonXML sends non Xml binary document to a document collection. In this
     * case user supply a String content type.
     *
     * @param url String representing the URL of the collection name where to insert the item.
     * @param is InputStream to read file contents from.
     * @param szContentType String that specify the HTTP Content-Type header field.
     * @return The TaminoResult status for upload action.
     * @exception TaminoError an TaminoError if URL is not valid or I/O error occur.
     */
    public final TaminoResult setNonXML( String url, InputStream is, String szContentType )throws TaminoError {

        OutputStream os = null;

        try{
            hurl = OpenSetConnection( absoluteURL( url ), szContentType );
            os = hurl.getOutputStream();
            DataInputStream dis = new DataInputStream ( is );

            // This TaminoError is not caught below and propagates unchanged.
            if( dis.available() <0 ) throw new TaminoError( TaminoError.INTERNAL_ERROR, "File size not valid. length : "+dis.available() );

                if ( trace) System.out.println("User block size : "+userSize);
                if ( trace) System.out.println("Input available  : "+dis.available());

            // The user block size is used only when it is positive and smaller than available().
            // Otherwise chunks are sized to available(), or to defaultSize when it reports 0.
            if ( userSize > 0 && userSize < dis.available() ) {
                // Copy the stream in blocks of the user supplied size.
                if ( trace) System.out.println("Read with user block size");
                byte tab[] = new byte[userSize];
                int lengthRead;
                while ((lengthRead = dis.read(tab)) != -1) {
                    os.write(tab, 0, lengthRead);
                }
            } else {
                // Read all data from stream in blocks of the available size
                if ( trace) System.out.println("Read with optimal block size");
                try {
                    // Copying goes on to the end of the stream, in blocks of the size available()
                    // first reports, or of defaultSize when it reports 0.
                    byte tab[] = new byte[(dis.available() > 0)? dis.available() : defaultSize];
                    int lengthRead;
                    while ((lengthRead = dis.read(tab)) != -1) {
                        os.write(tab, 0, lengthRead);
                    }
                } catch (EOFException ex) {}
            }

            // The output must be closed before getNonXmlResult reads the response code. Closing
            // dis also closes the caller's stream.
            os.close();
            dis.close();

            return getNonXmlResult( hurl );
        }catch( IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Http Error getInputStream :"+ioe.getMessage() );
        }
    }

    /**
     * setNonXML sends a local file as non Xml binary document to a document collection,
     * with the given content type.
     *
     * @param url String representing the URL of the collection name where to insert the item.
     * @param szFileName Name of file to send (String object).
     * @param szContentType String that specify the HTTP Content-Type header field.
     * @return The TaminoResult status for upload action.
     * @exception TaminoError an TaminoError if URL is not valid or I/O error occur (FileNotFound,...).
     */
    public final TaminoResult setNonXML( String url, String szFileName, String szContentType )throws TaminoError {
        TaminoResult t = null;
        try{
            FileInputStream is = new FileInputStream( szFileName );

            // This overload owns the FileInputStream it opens and closes it after the upload.
            try {
                t = setNonXML( url, is, szContentType );
            } finally {
                is.close();
            }
        }catch (FileNotFoundException e) {
            // Append a meaningful report
            throw new TaminoError( TaminoError.INTERNAL_ERROR, "File not found "+szFileName );
        }catch (IOException e) {
            // Append a meaningful report
            throw new TaminoError( TaminoError.INTERNAL_ERROR, "I/O Error during close "+szFileName );
        }

        return t;
    }

    /**
     * setNonXML sends a local file as non Xml binary document to a document collection,
     * using the TaminoNonXml contentType attribute.
     *
     * @param url String representing the URL of the collection name where to insert the item.
     * @param szFileName Name of file to send (String object).
     * @return The TaminoResult status for upload action.
     * @exception TaminoError an TaminoError if URL is not valid or I/O error occur.
     */
    public final TaminoResult setNonXML( String url, String szFileName )throws TaminoError {
        return setNonXML( url, szFileName, contentType );
    }

    /** --------------------------------------------------------------------------------------------------
     * getNonXML retrieves non Xml binary document from a document collection and
     * writes it to the given stream.
     *
     * @param url String representing the URL of the document to retrieve.
     * @param os OutputStream to write the document contents to.
     * @return The TaminoResult status for download action.
     * @exception TaminoError an TaminoError if URL is not valid or I/O error occur.
     */
    public final TaminoResult getNonXML( String url, OutputStream os )throws TaminoError {

        int lengthRead;
        byte tab[];

        try{
            hurl = OpenGetConnection( absoluteURL( url ) );
            tab = null;

            BufferedInputStream bis = new BufferedInputStream( hurl.getInputStream() );

            // userSize takes precedence over Content-Length. With userSize -1 and Content-Length
            // -1, the buffer is 1024 bytes.
            int max = (userSize > 0)? userSize : hurl.getContentLength();
            // Unknown length: use the default size
            tab = new byte[(max > 0)? max : defaultSize];
            max = 0;

            // Copy the binary stream as read
            while ( ( lengthRead = bis.read( tab, 0, tab.length ) ) != -1) {
                os.write( tab, 0, lengthRead );
            }

            bis.close();

            // The caller's stream is not closed here. The file overload closes its own stream
            // after this returns.
            return getTaminoResult( hurl, false );
        }catch( IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Http Error getInputStream ("+ioe.getMessage()+")", ioe );
        }
    }

    /**
     * getNonXML retrieves non Xml binary document from a document collection and
     * writes it to a local file.
     *
     * @param url String representing the URL of the document to retrieve.
     * @param szFileName Name of the local file to write.
     * @return The TaminoResult status for download action.
     * @exception TaminoError an TaminoError if URL is not valid or I/O error occur (FileNotFound,...).
     */
    public final TaminoResult getNonXML( String url, String szFileName )throws TaminoError {

        TaminoResult t = null;
        try{
            FileOutputStream os = new FileOutputStream( szFileName );
            try {
                t = getNonXML( url, os );
            } finally {
                os.close();
            }
        }catch (FileNotFoundException e) {
            // Append a meaningful report
            throw new TaminoError( TaminoError.INTERNAL_ERROR, "File not found "+szFileName );
        }catch (IOException e) {
            // Append a meaningful report
            throw new TaminoError( TaminoError.INTERNAL_ERROR, "I/O Error during close "+szFileName );
        }

        return t;
    }

    /**
     * Set the block size. Used to optimize the stream allocation size.
     *
     * @param val Integer representing the new block size.
     */
    public void setBufferSize( int val ) {
        // Zero or a negative value means unset. Downloads then size by Content-Length, and uploads
        // by available().
        userSize = val;
    }


    /**
     * Get the block size used for stream allocation.
     *
     * @return Integer representing the user block size.
     */
    public int  getBufferSize() {
        // When userSize is unset this reports 1024, the download fallback, and not the size an
        // upload would use.
        return (( userSize <=0 )? defaultSize : userSize);
    }

    /**
     * Set the contentType for setNonXML operation ONLY.
     *
     * @param szContentType String representing the new content type.
     */
    public void setContentType( String szContentType ) {
        // This is used only for uploads. getContentType reports the response header instead.
        contentType = szContentType;
    }

    /**
     * Get the contentType of the last action's response.
     *
     * @return String representing the Content-Type field of the last connection.
     */
    public String getContentType() {
        // hurl is replaced by every instance action, so this and getLength describe only the
        // latest call. Before any call, hurl is null.
        return hurl.getContentType();
    }

    /**
     * Get the content length of server response for an NonXml transaction
     *
     * @return an integer corresponding to the Content-Length field of the last connection.
     */
    public int getLength() {
        return hurl.getContentLength();
    }

    /**
     * Get the Location field of the last action's response.
     *
     * @return String representing the Location field retrieve by getHeaderField method.
     */
    private String getLocation() {
        return hurl.getHeaderField("Location");
    }

    /** ---------------------------------------------------------------------------------------
     * OpenSetConnection opens an HTTP connection for an upload action (PUT request)
     *
     * @param url of the resource to upload (collection with/ out object path).
     * @param szContentType String that specify the HTTP Content-Type header field for the upload action.
     * @return an HTTPConnection corresponding at URL opened for the HTTP PUT action.
     * @exception TaminoError if no valid URL was specified or I/O error with Http server.
     */
    private HttpURLConnection OpenSetConnection( String url, String szContentType )throws TaminoError {
        try{
            // Open a connection to the Tamino servlet
            URL taminoUrl = new URL( url );
            HttpURLConnection hurl = (HttpURLConnection)taminoUrl.openConnection();
            hurl.setRequestMethod("PUT");
            hurl.setRequestProperty("User-Agent", UserAgent);
            if (szContentType != null)
                hurl.setRequestProperty("Content-type", szContentType);

            // Session id and key are attached only to uploads. OpenGetConnection adds no session
            // headers.
            if ( sessionStarted  ) { //Session Management
                hurl.setRequestProperty( TConstant.X_INO_SESSIONID, sessionId );
                hurl.setRequestProperty( TConstant.X_INO_SESSIONKEY, sessionKey );
            }

            // setDoOutput(true) is required before getOutputStream can be used for the PUT body.
            hurl.setDoOutput(true);
            
            return hurl;
        }catch( MalformedURLException murle) {
            throw new TaminoError( TaminoError.URL_INVALID, "URL did not exist "+url );
        }catch( IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Error open HttpUrlConnection ("+ioe.getMessage()+")" );
        }
    }

    /** ---------------------------------------------------------------------------------------
     * OpenGetConnection opens an HTTP connection for a download action (GET request).
     * @param url of the resource to download (document)
     * @return an HTTPConnection corresponding at URL opened for the HTTP GET action.
     * @exception TaminoError if no valid URL was specified or I/O error with Http server.
     */
    private HttpURLConnection OpenGetConnection( String url )throws TaminoError {
        try{
            URL taminoUrl = new URL( url );
            HttpURLConnection hurl = (HttpURLConnection)taminoUrl.openConnection();
            // The GET is sent lazily, when the caller first asks for the input stream or a header.
            hurl.setDoInput(true);
            hurl.setRequestMethod("GET");
            return hurl;
        }catch( MalformedURLException murle) {
            throw new TaminoError( TaminoError.URL_INVALID, "URL did not exist "+url + " : "+murle.getMessage(), murle );
        }catch( IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Error open HttpUrlConnection ("+ioe.getMessage()+")", ioe );
        }
    }

    /** ------------------------------------------------------------------------------
     * getNonXmlResult builds a surrogate Tamino answer as a TaminoResult object.
     * The answer holds a generated message and the HTTP response code
     * of the binary operation.
     * @param hurl HttpUrlConnection object containing the Http specific attributes
     * @return a TaminoResult object corresponding "empty" answer.
     */
    private TaminoResult getNonXmlResult( HttpURLConnection hurl )throws TaminoError {
        try{
            // Take over session id and key from the response headers.
            String szSessionId = nonNull( "&_"+TConstant.SESSIONID+"=", hurl.getHeaderField( TConstant.X_INO_SESSIONID ) );
            if ( szSessionId.length() > 1 && hurl.getHeaderField( TConstant.X_INO_SESSIONID ).equals("0")==false ) {
                transactionID = szSessionId;
                sessionId  = hurl.getHeaderField( TConstant.X_INO_SESSIONID );
                sessionKey = hurl.getHeaderField( TConstant.X_INO_SESSIONKEY );
                transactionID += nonNull( "&_"+TConstant.SESSIONKEY+"=", hurl.getHeaderField( TConstant.X_INO_SESSIONKEY ));
            }

            // This builds an ino:response with two ino:messagetext elements: a timestamp and the
            // HTTP status, for example "201".
            String szMessage = "<?xml version=\"1.0\" encoding=\""+ encoding +"\"?>"+
                "<"+TConstant.INO+"response xmlns:ino=\"http://namespaces.zallador.com/tamino/response\" " +
                "xmlns:xql=\"http://metalab.unc.edu/xql/\">"+
                "<"+(TConstant.INO)+TConstant.MSGTTXT+">"+
                "Generated by Java API : "+new java.util.Date()+
                "</"+(TConstant.INO)+TConstant.MSGTTXT+">"+
                "<"+(TConstant.INO)+TConstant.MSGTTXT+">"+
                Integer.toString( hurl.getResponseCode() )+
                "</"+(TConstant.INO)+TConstant.MSGTTXT+">"+
                "</"+(TConstant.INO)+"response>";

            // The XML is supplied as characters, so SAX ignores the declared encoding when
            // decoding it.
            org.xml.sax.InputSource is2 = new InputSource( new StringReader( szMessage ) );

            // Parsing through domParser gives this generated answer the same DOM shape as a real
            // server response.
            return new TaminoResult( this, domParser.parse( is2 ) );
        }catch( java.io.IOException ioe ) {
            throw new TaminoError( TaminoError.TRANSPORT_ERROR, "Http Error getResonseCode ("+ioe.getMessage()+")" );
        }catch( SAXException ex ){
            throw new TaminoError( TaminoError.PARSER_ERROR, "Error Parsing Inputstream ("+ex.getMessage()+")" );
        }
    }
}
