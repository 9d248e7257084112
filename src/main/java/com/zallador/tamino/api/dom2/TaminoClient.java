/*
 * Talks to an XML database server over HTTP. Each public operation builds a URL or a form-encoded
 * body, getHURL opens a configured HttpURLConnection, and getTaminoResult reads the reply into a
 * TaminoResult, through the DOM builder or, after enableSaxApi(true), through the SAX driver.
 * Every response handled by getTaminoResult overwrites the cached server version, and when it
 * carries a session id it also updates the session state that later bodies and headers reuse. The
 * string-based calls hand their XML to putXML through the xmlBuffer field, and the next POST's
 * target through the one-shot collection field, so both are set just before a send and cleared
 * afterwards. A session must be opened with startSession before commit or rollback, and setUrl
 * refuses URL changes while it is open.
 */
package com.zallador.tamino.api.dom2;

import com.zallador.tamino.db.tools.loader.Serializer;
import com.zallador.tamino.db.tools.loader.TlSAX2;
import com.zallador.tamino.db.tools.loader.TlURLEncoder;
import com.zallador.tamino.db.tools.loader.TlVars;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Holds mutable per-connection state: base URL, session ids, the one-shot collection and
 * xmlBuffer, so calls on one instance affect each other. Only the startSession overloads,
 * endSession and getTaminoResult(HttpURLConnection) are synchronized.
 */
public class TaminoClient
    implements Serializable
{
    /**
     * Constructing the client only sets up the DOM parser, validates the URL and builds the XML
     * header, so no request is sent. The printed version is "." unless the package metadata
     * supplied values.
     */
    public static final void main(String args[])
        throws TaminoError
    {
        new TaminoClient("http://localhost");
        System.out.println(getApiVersion());
    }

    /**
     * Both parts are static and start as empty strings; each constructor overwrites them from the
     * package metadata. A missing manifest entry is a null, and StringBuffer appends it as the
     * text "null".
     */
    public static String getApiVersion()
    {
        return (new StringBuffer()).append(apiVersion).append(".").append(patchLevel).toString();
    }

    /**
     * Read only by the constructor, so it affects clients created afterwards, never the DOM parser
     * of an existing instance.
     */
    public static void setDomImplementation(String implementer)
    {
        parserName = implementer;
    }

    /**
     * Read only in enableSaxApi, and only while that instance has no SAX driver yet.
     */
    public static void setSaxImplementation(String implementer)
    {
        saxParserName = implementer;
    }

    /**
     * Used when DOM and SAX parsers are created and by xmlLoad; parsers that already exist keep
     * the setting they were built with.
     */
    public static void setNamespaceAware(boolean aware)
    {
        nameSpaceAware = aware;
    }

    public static void setValidating(boolean validate)
    {
        validating = validate;
    }

    /**
     * Reports the live DOM parser's setting, which can differ from the static flag if
     * setNamespaceAware was called after construction.
     */
    public boolean isNameSpaceAware()
    {
        return domParser.isNamespaceAware();
    }

    public boolean isValidating()
    {
        return domParser.isValidating();
    }

    /**
     * The SAX driver and result builder are created at most once per instance; disabling only
     * flips domApi, so turning SAX back on reuses the same objects.
     */
    public void enableSaxApi(boolean enable)
        throws TaminoError
    {
        if(enable && saxParser == null)
            try
            {
                // The implementation name is handed over through a static field before
                // construction, so it also applies to any other driver built later.
                TaminoSaxDriver.saxImplementation = saxParserName;
                saxParser = new TaminoSaxDriver(nameSpaceAware, validating);
            }
            catch(Exception e)
            {
                throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error instantiating SAX parser ").append(saxParserName).toString(), e);
            }
        // The result builder is bound to the SAX driver created above and receives each parsed
        // response through it in getTaminoResult.
        if(enable && trb == null)
            trb = new TaminoResultBuilder(saxParser);
        // getTaminoResult checks domApi on every response to pick between the DOM builder and the
        // SAX driver.
        domApi = !enable;
    }

    /**
     * The handlers are stored and passed to the result builder for each SAX-parsed response,
     * unless the response is an internal version probe.
     */
    public void setSAXHandlers(ContentHandler ch, LexicalHandler lh, ErrorHandler eh, boolean domresult)
    {
        contentHandler = ch;
        lexicalHandler = lh;
        errorHandler = eh;
        // With no handler at all, nothing would receive the SAX events, so the result is forced to
        // keep its XML.
        if(ch == null && lh == null && eh == null)
            domresult = true;
        resultWithXML = domresult;
    }

    public void setSAXHandlers(ContentHandler ch, LexicalHandler lh, ErrorHandler eh)
    {
        setSAXHandlers(ch, lh, eh, true);
    }

    /**
     * Order matters: package metadata first, which also updates the static version strings shared
     * by all instances and the user agent. Then the DOM builder is created with the current static
     * settings. setUrl runs last and may throw URL_INVALID.
     */
    public TaminoClient(String baseUrl)
        throws TaminoError
    {
        // getPackage returns null when the class loader defines no package information; the
        // defaults then remain.
        Package p = Package.getPackage("com.zallador.tamino.api.dom2");
        if(p != null)
        {
            apiVersion = p.getSpecificationVersion();
            patchLevel = p.getImplementationVersion();
            userAgent = (new StringBuffer()).append("Tamino Client/Java/Version").append(apiVersion).append(".").append(patchLevel).toString();
        }
        try
        {
            // The implementation name goes through a static setter before the builder is
            // constructed.
            TaminoDocumentBuilder.setDomImplementation(parserName);
            domParser = new TaminoDocumentBuilder(nameSpaceAware, validating);
        }
        catch(Exception e)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error instantiating DOM parser ").append(parserName).toString());
        }
        // No session exists yet, so setUrl cannot fail on the transaction check here, only on a
        // malformed URL.
        setUrl(baseUrl);
        setXmlHeader();
    }

    public void setUrl(String url)
        throws TaminoError
    {
        if(sessionStarted)
            throw new TaminoError(TaminoError.URL_CHG_TRANSACTION, "URL changed during Transaction.");
        if(url.regionMatches(0, "http://", 0, 7))
            baseUrl = url;
        else
            baseUrl = (new StringBuffer()).append("http://").append(url).toString();
        url = baseUrl;
        try
        {
            // The URL object is built only to trigger MalformedURLException.
            new URL(url);
        }
        catch(MalformedURLException e)
        {
            throw new TaminoError(TaminoError.URL_INVALID, (new StringBuffer()).append("Invalid URL: ").append(url).toString());
        }
        // The version cache survives a URL change only while the new URL still lies under the
        // known database URL, which avoids a fresh version probe when switching collections inside
        // one database.
        if(!hasGotVersion || databaseUrl == null || url.indexOf(databaseUrl) != 0)
        {
            inoVersion = null;
            hasGotVersion = false;
            databaseUrl = null;
            // the database URL is the part up to the first path segment after "/tamino/"
            int p1 = url.indexOf("/tamino/") + 8;
            // indexOf returns -1 when "/tamino/" is absent, giving 7, and 0 gives 8, so p1 > 8
            // requires the marker after the start; the length check requires a segment after it.
            if(p1 > 8 && url.length() > p1)
            {
                StringTokenizer st = new StringTokenizer(url.substring(p1), "/", false);
                if(st.hasMoreTokens())
                    databaseUrl = (new StringBuffer()).append(url.substring(0, p1)).append(st.nextToken()).toString();
            }
        }
    }

    /**
     * query(s, offset) adds paging only for values of 1 or more, while query(s, collection) adds
     * it for anything but -1, so 0 there yields "(1,0)". The default is 5.
     */
    public final void setPageSize(int i)
    {
        pageSize = i;
    }

    public final int getPageSize()
    {
        return pageSize;
    }

    /**
     * The name is forwarded only when the DOM parser exists, which is always the case once the
     * constructor has finished.
     */
    public final void setSAXimplementer(String implementer)
    {
        SAXimpl = implementer;
        if(SAXimpl != null && domParser != null)
            domParser.setRenredexSaxImplementer(SAXimpl);
    }

    /**
     * Any exception during parsing yields null instead of an error, so callers must expect a null
     * document.
     */
    public Document newDocument(StringBuffer xml)
    {
        Document doc = null;
        try
        {
            InputSource parserSource = new InputSource(new StringReader(xml.toString()));
            doc = domParser.parse(parserSource);
        }
        catch(Exception e) { }
        return doc;
    }

    /**
     * Creates a new Serializer per call; any failure becomes an INTERNAL_ERROR that keeps the
     * original exception as its cause.
     */
    public StringBuffer serialize(Element element)
        throws TaminoError
    {
        try
        {
            Serializer xs = new Serializer();
            return xs.serialize(element);
        }
        catch(Exception e)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, " Error serializing element ", e);
        }
    }

    public final void setTrace(boolean trace)
    {
        this.trace = trace;
    }

    public final boolean getTrace()
    {
        return trace;
    }

    /**
     * The header is rebuilt at once, so the next putXML uses it; the unescaped PUT path also
     * converts its bytes with this encoding, falling back to utf-8 when it is null.
     */
    public final void setEncoding(String encoding)
    {
        this.encoding = encoding;
        setXmlHeader();
    }

    private void setXmlHeader()
    {
        if(encoding != null)
            xmlHeader = (new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>").toString();
        else
            xmlHeader = "<?xml version=\"1.0\"?>";
    }

    /**
     * inoVersion is filled as a side effect of getTaminoResult, from the X-INO-Version header of
     * whatever response arrived last. A null value therefore forces a probe: a POST of "_" to the
     * base URL. A return value of 8202 is turned into a transport error.
     */
    public final String getVersion()
        throws TaminoError
    {
        if(inoVersion == null)
        {
            hasGotVersion = false;
            // getResultByPost also consumes any pending collection and overwrites lastquery, so a
            // later refreshResult replays this probe.
            TaminoResult tr = getResultByPost("_");
            if(tr.getReturnValue().equals("8202"))
                throw new TaminoError(TaminoError.TRANSPORT_ERROR, tr.getMsgText());
            hasGotVersion = true;
            if(inoVersion != null)
            {
                // Any version not starting with "1." counts as version 2, so "10.0" would too.
                isVersion2 = !inoVersion.startsWith("1.");
                canUseJScriptEncoding = isJScriptEncodingSupported();
                return inoVersion;
            }
            // Without a version header inoVersion stays null, so the default is returned and the
            // next call probes again.
            isVersion2 = false;
            canUseJScriptEncoding = false;
            return "1.2.x.x";
        } else
        {
            isVersion2 = !inoVersion.startsWith("1.");
            canUseJScriptEncoding = isJScriptEncodingSupported();
            return inoVersion;
        }
    }

    // JScript encoding needs server version 2.2.1.9 or later
    private boolean isJScriptEncodingSupported()
    {
        int requiredVersion[] = {
            2, 2, 1, 9
        };
        if(!isVersion2 || inoVersion == null)
            return false;
        // Non-numeric parts are recorded as -1 so the comparison below rejects them once it
        // reaches their position.
        int inoVersionInt[] = new int[4];
        int i = 0;
        StringTokenizer st = new StringTokenizer(inoVersion, ".");
        while(st.hasMoreElements()) 
            try
            {
                inoVersionInt[i] = Integer.parseInt(st.nextToken());
                i++;
            }
            catch(NumberFormatException nfe)
            {
                inoVersionInt[i] = -1;
                i++;
            }
        for(i = 0; i < inoVersionInt.length; i++)
        {
            int val = inoVersionInt[i];
            // A part that is non-numeric or lower than required decides the result as unsupported.
            // An equal part in the first three positions defers to the next one, and a higher
            // part, or an equal fourth part, decides it as supported.
            if(val < 0 || val < requiredVersion[i])
                return false;
            if(val == requiredVersion[i] && i < 3)
                continue;
            return true;
        }

        return true;
    }

    /**
     * Always calls getVersion, so it sends a request whenever no version is cached.
     */
    private final boolean isVersion2()
        throws TaminoError
    {
        getVersion();
        return isVersion2;
    }

    public final String getEncoding()
    {
        return encoding;
    }

    public final String getSessionID()
    {
        return sessionId;
    }

    public final void setSessionID(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public final void setLanguage(String language)
    {
        acceptLanguage = language;
    }

    public final void setAcceptCharset(String charset)
    {
        acceptCharset = charset;
    }

    public final void setCharset(String charset)
    {
        useCharset = charset;
    }

    public final void setUserAgent(String agent)
    {
        userAgent = agent;
    }

    /**
     * Builds the value of the Basic Authorization header from "user:password"; getHURL then sends
     * it on every request. A null user or password is appended as the text "null".
     */
    public final void setHTTPuser(String user, String password)
    {
        HTTPuser = (new StringBuffer()).append("Basic ").append(new String(getpass((new StringBuffer()).append(user).append(":").append(password).toString()))).toString();
    }

    // Base64 encoding of the credentials for HTTP basic authentication
    private static final byte[] getpass(String s)
    {
        int i = s.length();
        // Four output bytes for every started group of three input bytes. The sizing assumes each
        // character encodes to one byte with the platform charset that getBytes uses.
        byte b[] = new byte[((i + 2) / 3) * 4];
        // Two trailing zero characters make c[j + 1] and c[j + 2] readable for the last partial
        // group.
        byte c[] = (new StringBuffer()).append(s).append("\0\0").toString().getBytes();
        int k = 0;
        for(int j = 0; j < i; j += 3)
        {
            b[k++] = base64((c[j] & 0xfc) >> 2);
            b[k++] = base64((c[j] & 3) << 4 | (c[j + 1] & 0xf0) >> 4);
            b[k++] = base64((c[j + 1] & 0xf) << 2 | (c[j + 2] & 0xc0) >> 6);
            b[k++] = base64(c[j + 2] & 0x3f);
        }

        // The missing fall-through is deliberate. One leftover byte takes case 1 and then case 2,
        // so the last two output bytes become '='; two leftover bytes replace only the last one.
        // "ab" gives 4 bytes "YWI" plus one '=', that is "YWI=".
        i %= 3;
        switch(i)
        {
        case 1:
            b[--k] = 61;

        case 2:
            b[--k] = 61;

        default:
            return b;
        }
    }

    /**
     * Maps a 6-bit value to the standard Base64 alphabet: 0 to 25 give 'A' to 'Z', 26 to 51 give
     * 'a' to 'z', 52 to 61 give the digits, 62 gives '+' and 63 gives '/'. getpass masks every
     * input to 6 bits, so the exception is not reached from there.
     */
    private static final byte base64(int i)
    {
        if(i < 26)
            return (byte)(i + 65);
        if(i < 52)
            return (byte)((i - 26) + 97);
        if(i < 62)
            return (byte)((i - 52) + 48);
        if(i == 62)
            return 43;
        if(i == 63)
            return 47;
        else
            throw new RuntimeException((new StringBuffer()).append("Bad integer to base64: ").append(i).toString());
    }

    /**
     * Keeps the level object and a ready-made "&_isolation=..." fragment; null or an empty string
     * form clears the fragment. Only startSession sends it.
     */
    public final void setIsolationLevel(IsolationLevel level)
    {
        currentIsolationLevel = level;
        isolationLevel = nonNull("&_isolation=", level);
    }

    public final IsolationLevel isIsolationLevel()
    {
        return currentIsolationLevel;
    }

    /**
     * Same pattern as the isolation level: the "&_lockwait=..." fragment is read only by
     * startSession.
     */
    public final void setLockwaitMode(LockwaitMode lockwait)
    {
        currentLockwait = lockwait;
        this.lockwait = nonNull("&_lockwait=", lockwait);
    }

    public final LockwaitMode isLockwaitMode()
    {
        return currentLockwait;
    }

    /**
     * The credentials are stored as escaped form fragments, empty when null or blank, and appended
     * to the connect request.
     */
    public final void setUserID(String name, String password)
    {
        userID = nonNull("&userID=", name);
        this.password = nonNull("&password=", password);
    }

    /**
     * Returns "" for null or empty values, otherwise the prefix plus the escaped text, for example
     * ("&userID=", "bob") gives "&userID=bob". It uses escape, not the version-dependent encode,
     * so it never triggers a version probe.
     */
    static final String nonNull(String begin, Object testing)
    {
        if(testing == null)
            return "";
        String tmp = testing.toString();
        if(tmp.length() == 0)
            return "";
        else
            return (new StringBuffer()).append(begin).append(escape(testing.toString())).toString();
    }

    /**
     * The level stays set after this call and is reused by later sessions until changed; it is set
     * even if startSession then fails because a session is already open.
     */
    public final synchronized void startSession(IsolationLevel level)
        throws TaminoError
    {
        setIsolationLevel(level);
        startSession();
    }

    public final synchronized void startSession(IsolationLevel level, LockwaitMode lockwait)
        throws TaminoError
    {
        setIsolationLevel(level);
        setLockwaitMode(lockwait);
        startSession();
    }

    public final synchronized void startSession(LockwaitMode lockwait)
        throws TaminoError
    {
        setLockwaitMode(lockwait);
        startSession();
    }

    /**
     * sessionStarted is still false while connecting, so getHURL does not send session headers on
     * the connect request itself.
     */
    public final synchronized void startSession()
        throws TaminoError
    {
        if(sessionStarted)
            throw new TaminoError(TaminoError.SESSION_OPEN_ERROR, "session already started");
        // The body is "_CONNECT=*" followed by the stored fragments; getTaminoResult captures the
        // returned session id and key into transactionID.
        TaminoResult x = getResultByPost((new StringBuffer()).append("_CONNECT=*").append(lockwait).append(isolationLevel).append(timeLimit).append(userID).append(password).toString());
        if(!x.returnValue.equals("0"))
            throw new TaminoError(TaminoError.SESSION_FAILURE_ERROR, x.msgText);
        // An empty transactionID means no session id came back in the headers or the body, even
        // though the return value was 0.
        if(transactionID.length() <= 1)
            throw new TaminoError(TaminoError.SESSION_FAILURE_ERROR, "session ID and session Key failed.");
        // Set only after both checks pass, so a failed connect leaves the client outside a
        // session.
        sessionStarted = true;
    }

    /**
     * Sends "_DISCONNECT=*" plus the session fragment and then clears transactionID.
     */
    public final synchronized void endSession()
        throws TaminoError
    {
        if(!sessionStarted)
            throw new TaminoError(TaminoError.SESSION_NOT_OPEN_ERROR, "no session exists");
        // Cleared before the request, so the disconnect carries the session only in its body, not
        // in X-INO headers. If the server rejects it the client still counts as outside a session,
        // and transactionID keeps its old value.
        sessionStarted = false;
        TaminoResult x = getResultByPost((new StringBuffer()).append("_DISCONNECT=*").append(transactionID).toString());
        if(!x.returnValue.equals("0"))
            throw new TaminoError(TaminoError.SESSION_FAILURE_ERROR, x.msgText);
        transactionID = "";
    }

    public final boolean isSessionStarted()
    {
        return sessionStarted;
    }

    /**
     * The body becomes, for example, "_COMMIT=*&keepCursors=true&_sessionid=...&_sessionkey=...",
     * because transactionID already starts with '&'. The session stays open afterwards.
     */
    public final void commit(boolean keepCursors)
        throws TaminoError
    {
        if(!sessionStarted)
            throw new TaminoError(TaminoError.SESSION_NOT_OPEN_ERROR, "no session exists");
        // The boolean is rendered as "true" or "false" by StringBuffer.
        TaminoResult x = getResultByPost((new StringBuffer()).append("_COMMIT=*&keepCursors=").append(keepCursors).append(transactionID).toString());
        if(!x.returnValue.equals("0"))
            throw new TaminoError(TaminoError.SESSION_FAILURE_ERROR, x.msgText);
    }

    public final void rollback(boolean keepCursors)
        throws TaminoError
    {
        if(!sessionStarted)
            throw new TaminoError(TaminoError.SESSION_NOT_OPEN_ERROR, "no session exists");
        TaminoResult x = getResultByPost((new StringBuffer()).append("_ROLLBACK=*&keepCursors=").append(keepCursors).append(transactionID).toString());
        if(!x.returnValue.equals("0"))
            throw new TaminoError(TaminoError.SESSION_FAILURE_ERROR, x.msgText);
    }

    public static String joinURIs(String baseURI, String relativeURI)
        throws TaminoError
    {
        String joinedURI = "";
        String scheme = "";
        String schemeSlashes = "";
        String authority = "";
        String basePath = "";
        String relPath = "";
        String relFilename = "";
        int s = 0;
        int e = 0;
        int p = 0;
        int hash = 0;
        int query = 0;
        int before = 0;
        // A null relative reference is an error, while the fragment-only and empty cases below
        // return before the base is even checked.
        if(relativeURI == null)
            throw new TaminoError(TaminoError.URL_INVALID, "ERROR: the relative URI is null!");
        if(relativeURI.startsWith("#"))
            return relativeURI;
        if(relativeURI.equals(""))
            return relativeURI;
        if(baseURI == null)
            throw new TaminoError(TaminoError.URL_INVALID, "ERROR: the base URI is null!");
        try
        {
            // A scheme is required; the loop then counts the run of slashes after the colon, so e
            // ends at the first character of the authority.
            s = baseURI.indexOf(":");
            if(s < 0)
                throw new Exception();
            for(e = s; ++e < baseURI.length() && baseURI.charAt(e) == '/';);
            scheme = baseURI.substring(0, s + 1);
            schemeSlashes = baseURI.substring(s + 1, e);
        }
        catch(Exception ex)
        {
            throw new TaminoError(TaminoError.URL_INVALID, "ERROR: the base URI is invalid!");
        }
        // Without a slash after the authority, both authority and base path stay empty. The
        // callers in this class append a trailing slash to baseUrl so that the authority is found.
        s = baseURI.indexOf("/", e);
        if(s >= 0)
        {
            authority = baseURI.substring(e, s);
            basePath = baseURI.substring(s);
            basePath = basePath.substring(0, basePath.lastIndexOf("/") + 1);
        }
        // A reference that starts with "//" keeps only the base scheme and slashes and replaces
        // everything after them.
        if(relativeURI.startsWith("//"))
            return (new StringBuffer()).append(scheme).append(schemeSlashes).append(relativeURI.substring(2)).toString();
        // Any colon marks the reference as absolute, so it is returned unchanged; this is how
        // getResult passes through absolute URLs.
        if(relativeURI.indexOf(":") > -1)
            return relativeURI;
        // A reference starting with "/" replaces the whole base path but keeps the authority.
        if(relativeURI.startsWith("/"))
            return (new StringBuffer()).append(scheme).append(schemeSlashes).append(authority).append(relativeURI).toString();
        relPath = "";
        relFilename = relativeURI;
        // The split point stops before a fragment or query, so slashes inside "?..." do not count
        // as path separators. A query position overrides a fragment position.
        before = relativeURI.length();
        hash = relativeURI.lastIndexOf("#");
        query = relativeURI.lastIndexOf("?");
        if(hash > -1)
            before = hash;
        if(query > -1)
            before = query;
        // With p == 0 or no slash at all, the whole reference is the file name and no directory
        // part is added.
        p = relativeURI.lastIndexOf("/", before);
        if(p > 0)
        {
            relPath = relativeURI.substring(0, p + 1);
            relFilename = relativeURI.substring(p + 1);
        }
        // A bare "." means the directory itself, and ".." becomes a directory step so that the
        // loop below can collapse it.
        if(relFilename.equals("."))
            relFilename = "";
        if(relFilename.equals(".."))
        {
            relPath = (new StringBuffer()).append(relPath).append("../").toString();
            relFilename = "";
        }
        String path = (new StringBuffer()).append(basePath).append(relPath).toString();
        // Adding a slash after a trailing "." lets the "/./" and "/../" patterns match at the end
        // of the path.
        if(path.endsWith("."))
            path = (new StringBuffer()).append(path).append("/").toString();
        // Each pass removes one "/./" by cutting out its "./" part.
        for(; path.indexOf("/./") >= 0; path = (new StringBuffer()).append(path.substring(0, p)).append(path.substring(p + 2)).toString())
            p = path.indexOf("/./");

        // resolve "segment/../" pairs
        while(path.indexOf("/../") > 0 && !path.startsWith("."))
        {
            // The "/../" found is removed together with the segment before it; when no earlier
            // slash exists beyond index 0, everything up to and including the "/../" is dropped.
            p = path.indexOf("/../");
            s = path.lastIndexOf("/", p - 1);
            if(s > 0)
                path = (new StringBuffer()).append(path.substring(0, s)).append(path.substring(p + 3)).toString();
            else
                path = path.substring(p + 4);
        }

        // Any dots left at the end are stripped before joining.
        for(; path.endsWith("."); path = path.substring(0, path.length() - 1));
        joinedURI = (new StringBuffer()).append(scheme).append(schemeSlashes).append(authority).append(path).toString();
        // A slash is inserted only when the path lacks one before the file name.
        joinedURI = (new StringBuffer()).append(joinedURI).append(path.endsWith("/") ? "" : "/").append(relFilename).toString();
        // A path still starting with "." means its ".." steps could not be resolved against the
        // base, so the join is rejected.
        if(path.startsWith("."))
            throw new TaminoError(TaminoError.URL_INVALID, (new StringBuffer()).append("ERROR: the joined URIs do not produce a valid result! (").append(joinedURI).append(")").toString());
        else
            return joinedURI;
    }

    // walks up the base URL until the server no longer answers with a version
    public String getDatabaseUrl()
        throws TaminoError
    {
        // The database URL may already be known from setUrl, which derives it from a "/tamino/"
        // path, or from an earlier walk.
        if(databaseUrl != null)
            return databaseUrl;
        // The current version state is probed and saved first, because each setUrl below resets
        // it.
        String tmpInoVersion = getVersion();
        boolean tmpIsVersion2 = isVersion2;
        boolean tmpHasGotVersion = hasGotVersion;
        String tmpBaseUrl = baseUrl;
        String dbUrl = baseUrl;
        if(dbUrl.endsWith("/"))
            dbUrl = dbUrl.substring(0, dbUrl.length() - 1);
        String newUrl = dbUrl;
        do
        {
            newUrl = dbUrl.substring(0, newUrl.lastIndexOf('/'));
            // Because setUrl refuses changes during a session, this walk works in a session only
            // when databaseUrl is already cached.
            setUrl(newUrl);
            try
            {
                getVersion();
                dbUrl = newUrl;
            }
            catch(TaminoError e)
            {
                break;
            }
        } while(true);
        databaseUrl = dbUrl;
        // The base URL is restored by assignment rather than through setUrl, so the discovered
        // databaseUrl is not reset.
        baseUrl = tmpBaseUrl;
        inoVersion = tmpInoVersion;
        isVersion2 = tmpIsVersion2;
        hasGotVersion = tmpHasGotVersion;
        return databaseUrl;
    }

    /**
     * Refused during a session because it temporarily points the base URL at the database's
     * "ino:collection" resource.
     */
    public TaminoResult getDbCollectionsMetaData()
        throws TaminoError
    {
        if(sessionStarted)
            throw new TaminoError(TaminoError.URL_CHG_TRANSACTION, "Method not available during Transaction Session.");
        TaminoResult tr = null;
        // Built from the ino prefix, so it reads "ino:collection" with the default prefix.
        String inoCollection = (new StringBuffer()).append(ino).append("collection").toString();
        String oriUrl = baseUrl;
        getDatabaseUrl();
        try
        {
            setUrl(new StringBuffer().append(databaseUrl).append("/").append(inoCollection).toString());
            tr = query(inoCollection);
        }
        finally
        {
            // Restoring through setUrl reruns the database-URL and version-cache logic for the
            // original URL.
            setUrl(oriUrl);
        }
        return tr;
    }

    public TaminoResult getCollectionMetaData()
        throws TaminoError
    {
        return extractDocTypeMetaData(null);
    }

    public TaminoResult extractDocTypeMetaData(String docType)
        throws TaminoError
    {
        if(sessionStarted)
            throw new TaminoError(TaminoError.URL_CHG_TRANSACTION, "Method not available during Transaction Session.");
        TaminoResult tr = null;
        String inoCollection = (new StringBuffer()).append(ino).append("collection").toString();
        String oriUrl = baseUrl;
        getDatabaseUrl();
        String collection = baseUrl;
        try
        {
            if(collection.endsWith("/"))
                collection = collection.substring(0, collection.length() - 1);
            // A base URL that is no longer than the database URL has no collection segment to
            // read.
            if(collection.length() <= databaseUrl.length())
                throw new TaminoError(TaminoError.INVALID_PARAMETER, "The Tamino URL did not have a collection name appended!", null);
            // The +1 skips the slash that separates the database URL from the collection name.
            collection = collection.substring(databaseUrl.length() + 1);
            setUrl(new StringBuffer().append(databaseUrl).append("/").append(inoCollection).toString());
            // xqlLiteral picks a quote character that does not occur in the value, or throws when
            // both quote characters do.
            String query = new StringBuffer().append("[@ino:name=").append(xqlLiteral(collection, '\'')).append(docType == null ? "" : new StringBuffer().append(" and //ino:doctype/@ino:name=").append(xqlLiteral(docType, '\'')).toString()).append("]").toString();
            tr = query(new StringBuffer().append(inoCollection).append(query).toString());
            // A SAX-built result has no document of its own, so one is built from the result's
            // XML.
            Document doc = tr.isDomApiGenerated() ? tr.getDocument() : tr.getResultAsDOM();
            Node node = doc.getElementsByTagName(inoCollection).item(0);
            if(docType != null && node != null)
            {
                // drop the doctype children that do not match the requested one
                for(int x = node.getChildNodes().getLength(); --x > 0;)
                {
                    NodeList nl = node.getChildNodes();
                    for(int i = 0; i < nl.getLength(); i++)
                    {
                        // Each pass removes the first child whose ino:name differs and restarts,
                        // because removal shifts the live NodeList. The outer loop runs at most
                        // childCount - 1 times, which is enough to remove all but one child.
                        if(!nl.item(i).getAttributes().getNamedItem("ino:name").getNodeValue().equals(docType))
                        {
                            node.removeChild(nl.item(i));
                            break;
                        }
                    }

                }

                // For SAX-built results the stored XML is regenerated from the pruned document so
                // that both views agree; a serialization failure leaves the old buffer in place.
                if(!tr.isDomApiGenerated())
                    try
                    {
                        Serializer xs = new Serializer();
                        tr.resultBuffer = xs.serialize(doc);
                    }
                    catch(Exception ex) { }
            }
        }
        finally
        {
            setUrl(oriUrl);
        }
        return tr;
    }

    /**
     * getTaminoResult is called without body parsing, so the result holds only header data such as
     * the location, response code and X-INO-id.
     */
    public final TaminoResultInfo deleteDocument(String urlRel)
        throws TaminoError
    {
        String urlCmp = joinURIs((new StringBuffer()).append(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").toString(), urlRel);
        HttpURLConnection hurl = getHURL(urlCmp, "DELETE", false);
        return getTaminoResult(hurl, false);
    }

    /**
     * Hands the XML to putXML through xmlBuffer; the finally block clears it so no later call
     * resends it.
     */
    public final TaminoResultInfo putXMLDocument(String urlRel, StringBuffer s)
        throws TaminoError
    {
        try
        {
            xmlBuffer = s;
            // putXML prepends its own XML header, so an existing prolog is removed first.
            removeXMLProlog();
            return putDocument(urlRel, null);
        }
        finally
        {
            xmlBuffer = null;
        }
    }

    /**
     * With a null element, putXML sends xmlBuffer instead; the body is raw XML in the configured
     * encoding, not form-encoded, and carries no session fragment.
     */
    public final TaminoResultInfo putDocument(String urlRel, Element e)
        throws TaminoError
    {
        try
        {
            String urlCmp = joinURIs((new StringBuffer()).append(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").toString(), urlRel);
            HttpURLConnection hurl = getHURL(urlCmp, "PUT", true);
            // PUT bodies are declared as text/xml, unlike the form-encoded POSTs.
            setContentXML(hurl);
            BufferedOutputStream os = new BufferedOutputStream(hurl.getOutputStream());
            putXML(os, e, false);
            return getTaminoResult(hurl, false);
        }
        catch(IOException ioe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Http Error getInputStream (").append(ioe.getMessage()).append(")").toString());
        }
    }

    /**
     * A GET of the reference resolved against the base URL, with the body parsed into the result.
     */
    public final TaminoResult getDocument(String urlRel)
        throws TaminoError
    {
        return getResult(urlRel);
    }

    /**
     * HEAD has no body, so the result is built from headers only.
     */
    public final TaminoResultInfo head(String urlRel)
        throws IOException, TaminoError
    {
        String urlCmp = joinURIs((new StringBuffer()).append(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").toString(), urlRel);
        HttpURLConnection hurl = getHURL(urlCmp, "HEAD", false);
        return getTaminoResult(hurl, false);
    }

    public final TaminoResult getByID(int id, String collection, String doctype)
        throws TaminoError
    {
        String theDoc = (new StringBuffer()).append(doctype).append("/@").append(id).append(transactionID).toString();
        if(collection == null)
            return getResult(theDoc);
        else
            return getResult((new StringBuffer()).append(getDatabaseUrl()).append("/").append(collection).append("/").append(theDoc).toString());
    }

    public final TaminoResult query(String s)
        throws TaminoError
    {
        return query(s, 1);
    }

    /**
     * The body is "_XQL(offset,pageSize)=" plus the encoded query and session fragment. pageSize 5
     * and offset 11 give "_XQL(11,5)=...", and a page size below 1 gives plain "_XQL=".
     */
    public final TaminoResult query(String s, int offset)
        throws TaminoError
    {
        if(offset <= 0)
            throw new TaminoError(TaminoError.INVALID_PARAMETER, (new StringBuffer()).append("Offset must be greater then 0 (").append(offset).append(")").toString());
        StringBuffer sb = new StringBuffer();
        sb.append("_XQL");
        // The offset is never below 1 here because of the check above.
        if(pageSize >= 1)
        {
            sb.append((new StringBuffer()).append("(").append(offset).append(",").toString());
            sb.append(pageSize);
            sb.append(")");
        }
        sb.append("=");
        sb.append(encode(s));
        // encode has already run above, so any version probe it triggered is finished before this
        // POST.
        TaminoResult tr = getResultByPost((new StringBuffer()).append(sb.toString()).append(transactionID).toString());
        tr.queryUrl = baseUrl;
        tr.query = s;
        return tr;
    }

    /**
     * Always starts at the first item and sends to baseUrl plus "/" plus collection when one is
     * given.
     */
    public final TaminoResult query(String s, String collection)
        throws TaminoError
    {
        StringBuffer sb = new StringBuffer();
        sb.append("_XQL");
        // Only -1 disables paging on this path.
        if(pageSize != -1)
        {
            sb.append("(1,");
            sb.append(pageSize);
            sb.append(")");
        }
        sb.append("=");
        sb.append(encode(s));
        // set after encode, whose version probe would otherwise take the collection
        if(collection != null)
            this.collection = collection;
        TaminoResult tr = getResultByPost((new StringBuffer()).append(sb.toString()).append(transactionID).toString());
        tr.queryUrl = baseUrl;
        tr.query = s;
        return tr;
    }

    // posts to the given collection, or to baseUrl when it is null
    final TaminoResult getResultByPost(String query, String collection)
        throws TaminoError
    {
        // refreshResult uses this overload to replay the last POST against its original
        // collection.
        this.collection = collection;
        return getResultByPost(query);
    }

    /**
     * Posts a form body to baseUrl, or to baseUrl plus "/" plus the pending collection, and
     * records what was sent so that refreshResult can replay it.
     */
    protected final TaminoResult getResultByPost(String query)
        throws TaminoError
    {
        try
        {
            // A leading '?' is dropped because the text goes into the request body, not into the
            // URL.
            query = query.startsWith("?") ? query.substring(1) : query;
            lastquery = query;
            // Every POST overwrites these fields, including internal ones such as the version
            // probe and session commands.
            lastCollection = collection;
            String url;
            if(collection != null)
            {
                url = (new StringBuffer()).append(baseUrl).append("/").append(collection).toString();
                // The collection applies to exactly one request; clearing it keeps later posts on
                // baseUrl.
                collection = null;
            } else
            {
                url = baseUrl;
            }
            if(trace)
            {
                System.out.println("getResultByPost");
                System.out.println((new StringBuffer()).append("baseUrl       : ").append(url).toString());
                // password holds the whole "&password=..." fragment, so the replace masks the
                // fragment sent by startSession; with no password set the query is printed
                // unchanged.
                System.out.println((new StringBuffer()).append("query         : ").append(password.length() > 0 ? query.replace(password, "&password=***") : query).toString());
            }
            // The stream opened here must be written before getTaminoResult reads the reply.
            HttpURLConnection hurl = getHURL(url, "POST", true);
            BufferedOutputStream os = new BufferedOutputStream(hurl.getOutputStream());
            // The body is always sent as UTF-8, whatever setEncoding or setCharset specify.
            os.write(query.getBytes("utf-8"));
            os.flush();
            TaminoResult tr = getTaminoResult(hurl);
            tr.queryCollection = lastCollection;
            return tr;
        }
        catch(IOException ioe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error open HttpUrlConnection (").append(ioe.getMessage()).append(")").toString());
        }
    }

    public final TaminoResult delete(StringBuffer xml)
        throws TaminoError
    {
        return delete(xml, null, null);
    }

    /**
     * Reduces the XML to its root start tag, closed as an empty element, parses that, and deletes
     * by the root's ino:id. "<?xml ...?><book ino:id=\"3\"><t/></book>" becomes "<book
     * ino:id=\"3\" xmlns:ino=...\"/>" once the prolog is removed.
     */
    public final TaminoResult delete(StringBuffer xml, String collection, String doctype)
        throws TaminoError
    {
        Document d;
        try
        {
            // keep only the start tag of the root element, closed as an empty element
            int e = 0;
            // Skips any processing instructions and declarations until the first '<' that opens an
            // element.
            while(e <= xml.length() && (xml.charAt(e) != '<' || xml.charAt(e + 1) == '?' || xml.charAt(e + 1) == '!')) 
                e++;
            // Advances to the '>' of that start tag; the substring below stops just before it.
            for(e++; e <= xml.length() && xml.charAt(e) != '>'; e++);
            // The text still begins with any prolog; removeXMLProlog strips it after the tag is
            // closed.
            String root = xml.substring(0, e);
            // the ino prefix of ino:id is declared when the start tag does not declare it
            String xmlns = (new StringBuffer()).append("xmlns:").append(ino.substring(0, ino.length() - 1)).append("=").toString();
            // Without this declaration the ino:id attribute's prefix could not be resolved by a
            // namespace-aware parser. The prefix name comes from the ino field with its colon
            // dropped, "ino:" giving "xmlns:ino=".
            if(root.indexOf(xmlns) < 0)
                root = (new StringBuffer()).append(root).append(" ").append(xmlns).append("\"http://namespaces.zallador.com/tamino/response\"").toString();
            // xmlBuffer is the working buffer for removeXMLProlog; the finally block clears it.
            xmlBuffer = new StringBuffer((new StringBuffer()).append(root).append("/>").toString());
            removeXMLProlog();
            d = newDocument(xmlBuffer);
        }
        catch(Exception e1)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
        }
        finally
        {
            xmlBuffer = null;
        }
        // newDocument returns null when parsing fails.
        return delete(d.getDocumentElement(), collection, doctype);
    }

    public final TaminoResult delete(Element e)
        throws TaminoError
    {
        return delete(e, null, null);
    }

    /**
     * Defaults the doctype to the element's own name and takes the id from its ino:id attribute.
     */
    public final TaminoResult delete(Element e, String collection, String doctype)
        throws TaminoError
    {
        if(doctype == null)
            doctype = e.getNodeName();
        // getAttribute returns "" when the attribute is absent, which produces a query for an
        // empty id.
        String id = e.getAttribute((new StringBuffer()).append(ino).append("id").toString());
        if(trace)
            System.out.println((new StringBuffer()).append("delete ID: ").append(id).toString());
        return delete(id, collection, doctype);
    }

    public final TaminoResult delete(String id)
        throws TaminoError
    {
        return delete(id, null, null);
    }

    public final TaminoResult delete(String id, String collection, String doctype)
        throws TaminoError
    {
        // The id is quoted with '"', or with '\'' when it contains a double quote.
        String query = (new StringBuffer()).append(doctype == null ? "*" : doctype).append("[@ino:id=").append(xqlLiteral(id, '"')).append("]").toString();
        String url = baseUrl;
        // isVersion2() is evaluated only when a collection is given, and it may send a version
        // probe. Only on version-2 servers is the collection placed under the database URL;
        // otherwise it is appended to baseUrl.
        if(collection != null && isVersion2())
            url = getDatabaseUrl();
        // The URL is absolute here, so getResult's joinURIs returns it unchanged.
        return getResult((new StringBuffer()).append(urlColl(url, collection, null)).append("?_DELETE=").append(encode(query)).append(transactionID).toString());
    }

    /**
     * Replays the last POST body, including the session fragment it carried at the time, against
     * its original collection.
     */
    public final TaminoResult refreshResult()
        throws TaminoError
    {
        // lastquery is also set by internal posts such as the version probe and session commands,
        // so the replay repeats whatever was posted last.
        if(lastquery != null)
            return getResultByPost(lastquery, lastCollection);
        else
            throw new TaminoError(TaminoError.URL_INVALID, " Refresh failed, no query submitted before");
    }

    public final Vector deleteByQuery(String query)
        throws TaminoError
    {
        return deleteByQuery(query, null, null);
    }

    /**
     * Returns a Vector holding the single result of one "?_DELETE=" GET.
     */
    public final Vector deleteByQuery(String query, String collection, String doctype)
        throws TaminoError
    {
        Vector v = new Vector();
        if(doctype != null)
        {
            // The doctype becomes the start of the query, for example "book" and "[year<1990]"
            // give "book[year<1990]". It is then cleared so urlColl does not also add it as a path
            // segment.
            query = (new StringBuffer()).append(doctype).append(query).toString();
            doctype = null;
        }
        String url = "";
        // Only a version-2 server gets the absolute database URL; otherwise url stays "", and
        // urlColl returns either "" or "/collection".
        if(collection != null && isVersion2())
            url = getDatabaseUrl();
        // getResult resolves this against baseUrl: "?_DELETE=..." stays in the base directory,
        // while "/collection?..." starts at the host root.
        v.add(getResult((new StringBuffer()).append(urlColl(url, collection, doctype)).append("?_DELETE=").append(encode(query)).append(transactionID).toString()));
        return v;
    }

    /**
     * Sends several top-level elements in one process request. The buffer passed in is modified in
     * place: its prolog, optional enclosing root and optional ino:id attributes are removed.
     */
    public final TaminoResult loadXML(StringBuffer xml, boolean hasRootElement, boolean preserveIDs, String collection)
        throws IOException, TaminoError
    {
        xmlBuffer = xml;
        removeXMLProlog();
        // "<docs><a/><b/></docs>" becomes "<a/><b/>". e finds the first '>' and l the last '<'.
        // The tail is deleted first so that e still points at the right place for the head.
        if(hasRootElement)
            try
            {
                // strip the enclosing root element
                int e = 0;
                while(++e <= xml.length() && xml.charAt(e) != '>') ;
                int l;
                for(l = xml.length() - 1; l >= -1 && xml.charAt(l) != '<'; l--);
                xml.delete(l, xml.length());
                xml.delete(0, e + 1);
            }
            catch(Exception e1)
            {
                throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
            }
        if(!preserveIDs)
        {
            // remove the ino:id attribute from every top-level element, scanning backwards
            String str = (new StringBuffer()).append(" ").append(ino).append("id=").toString();
            int level = 0;
            int end = xml.length() - 1;
            // Scans backwards, so each '>' sets end to the tag it closes. Deletions happen only at
            // or after x, which keeps the indices still to be visited valid.
            for(int x = end; x >= 0; x--)
            {
                char c = xml.charAt(x);
                if(c == '<')
                {
                    // An end tag lowers the depth and any other '<' raises it; reaching depth 0 on
                    // a start tag means it is a top-level element.
                    level += xml.charAt(x + 1) == '/' ? -1 : 1;
                    if(level == 0 && xml.charAt(x + 1) != '/')
                    {
                        String root = xml.substring(x, end);
                        int s = root.indexOf(str);
                        // Requires a space before the attribute, so an ino:id at the very start of
                        // the tag text cannot match; s is 0 only when the text begins with the
                        // search string itself.
                        if(s > 0)
                        {
                            int l = s + str.length();
                            // The attribute value ends at the next occurrence of its opening quote
                            // character. The delete covers the leading space through that closing
                            // quote.
                            int e = root.indexOf(root.charAt(l), l + 1);
                            xml.delete(x + s, x + e + 1);
                        }
                    }
                } else
                if(c == '>')
                {
                    end = x + 1;
                    // A self-closing tag has no matching end tag, so its depth is lowered here to
                    // balance the +1 it gets from its '<'.
                    if(xml.charAt(x - 1) == '/')
                        level--;
                }
            }

        }
        try
        {
            // A null element makes putXML send xmlBuffer; the finally block clears it.
            return startProcess(null, collection, null);
        }
        finally
        {
            xmlBuffer = null;
        }
    }

    public final TaminoResult process(StringBuffer xml)
        throws IOException, TaminoError
    {
        return process(xml, null, null);
    }

    /**
     * The caller's buffer is modified in place; with a doctype, the root element is renamed to it
     * before sending.
     */
    public final TaminoResult process(StringBuffer xml, String collection, String doctype)
        throws IOException, TaminoError
    {
        xmlBuffer = xml;
        removeXMLProlog();
        if(doctype != null)
            try
            {
                // rename the root element to the given doctype
                int s = 0;
                // Finds the character after the first '<' not followed by '?'. After
                // removeXMLProlog the root '<' sits at index 0, so s is 1.
                do
                {
                    if(s > xml.length())
                        break;
                    if(xml.charAt(s) == '<' && xml.charAt(++s) != '?')
                        break;
                    s++;
                } while(true);
                int e;
                // The root name ends at a space, '>' or '/'.
                for(e = s; e <= xml.length() && xml.charAt(e) != ' ' && xml.charAt(e) != '>' && xml.charAt(e) != '/'; e++) ;
                int l = xml.length();
                // Finds the last '/', which belongs to either the root end tag or the "/>" of a
                // self-closing root.
                do
                    if(--l < -1 || xml.charAt(l) == '/')
                        break;
                while(true);
                // Renaming the end tag first keeps the start-tag positions valid. A '>' right
                // after the '/' means the root is self-closing and has no end tag.
                if(xml.charAt(l + 1) != '>')
                    xml.replace(l + 1, l + e - s + 1, doctype);
                // replace takes an end index; with s equal to 1, e - s + 1 equals e, so exactly
                // the old name is replaced.
                xml.replace(s, e - s + 1, doctype);
            }
            catch(Exception e1)
            {
                throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
            }
        try
        {
            return startProcess(null, collection, doctype);
        }
        finally
        {
            xmlBuffer = null;
        }
    }

    public final TaminoResult process(Element e)
        throws IOException, TaminoError
    {
        return process(e, null, null);
    }

    /**
     * A doctype renames the root by copying it into a new element of the same document; the
     * caller's element loses its children in the process.
     */
    public final TaminoResult process(Element e, String collection, String doctype)
        throws IOException, TaminoError
    {
        if(doctype != null)
            try
            {
                // Attributes are cloned because an attribute node cannot belong to two elements.
                Element el = e.getOwnerDocument().createElement(doctype);
                NamedNodeMap map = e.getAttributes();
                for(int i = 0; i < map.getLength(); i++)
                    el.setAttributeNode((Attr)map.item(i).cloneNode(true));

                NodeList nl = e.getChildNodes();
                // appendChild moves the node out of the live list, so item(0) is always the next
                // child still to be moved.
                while(nl.getLength() > 0)
                    el.appendChild(nl.item(0));

                e = el;
            }
            catch(Exception ex)
            {
                throw new TaminoError(TaminoError.INVALID_PARAMETER, "The doctype could not be changed!");
            }
        return startProcess(e, collection, doctype);
    }

    /**
     * Shared by process, insert, update and loadXML. The body is "_PROCESS=" followed by the
     * form-encoded header, XML and session fragment. With a collection the target is the database
     * URL plus "/collection"; the doctype does not appear in the URL.
     */
    private final TaminoResult startProcess(Element e, String collection, String doctype)
        throws IOException, TaminoError
    {
        // getDatabaseUrl may send probe requests, and during a session it succeeds only if the
        // database URL is already cached.
        String urlCollection = collection != null ? urlColl(getDatabaseUrl(), collection, null) : baseUrl;
        HttpURLConnection hurl = getHURL(urlCollection, "POST", true);
        setContentForm(hurl);
        BufferedOutputStream os = new BufferedOutputStream(hurl.getOutputStream());
        // The prefix is written raw because its characters need no form encoding.
        os.write("_PROCESS=".getBytes("utf-8"));
        putXML(os, e, true);
        return getTaminoResult(hurl);
    }

    /**
     * Deletes everything before the first '<' that is not followed by '?' or '!', so declarations,
     * processing instructions, comments and DOCTYPE go. "<?xml?>\n<a/>" has the root at 8, so i
     * ends at 9 and indices 0 to 7 are deleted. Running past the end, or a null buffer, becomes
     * the no-root error.
     */
    private final void removeXMLProlog()
        throws TaminoError
    {
        boolean done = false;
        int i = 0;
        try
        {
            while(!done)
            {
                if(xmlBuffer.charAt(i) == '<' && xmlBuffer.charAt(i + 1) != '?' && xmlBuffer.charAt(i + 1) != '!')
                    done = true;
                i++;
            }
            // i stops one past the root's '<', hence i - 1 as the exclusive end.
            if(i > 1)
                xmlBuffer.delete(0, i - 1);
            return;
        }
        catch(Exception e)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
        }
    }

    private final String ping()
        throws TaminoError
    {
        return diagnose("ping");
    }

    private final String echo()
        throws TaminoError
    {
        return diagnose("echo");
    }

    /**
     * Unlike diagnose, the reply goes through getTaminoResult and is parsed as an XML response.
     */
    private final TaminoResult diagnoseV2(String s)
        throws TaminoError
    {
        HttpURLConnection hurl = getHURL((new StringBuffer()).append(baseUrl).append("?_diagnose=").append(s).toString(), "GET", false);
        return getTaminoResult(hurl);
    }

    /**
     * Returns the raw diagnose reply as text, read in chunks of up to 4096 bytes. Each chunk is
     * decoded separately with the platform charset.
     */
    private final String diagnose(String s)
        throws TaminoError
    {
        try
        {
            HttpURLConnection hurl = getHURL((new StringBuffer()).append(baseUrl).append("?_diagnose=").append(s).toString(), "GET", false);
            InputStream is = hurl.getInputStream();
            byte b[] = new byte[4096];
            StringBuffer sb = new StringBuffer();
            String str;
            // read returns -1 at end of stream, which ends the loop.
            for(int i = is.read(b); i > 0; i = is.read(b))
            {
                str = new String(b, 0, i);
                if(trace)
                    System.out.println(str);
                sb.append(str);
            }
            is.close();

            if(trace)
                System.out.println((new StringBuffer()).append("Diagnose Result : ").append(sb.toString()).toString());
            return sb.toString();
        }
        catch(IOException e)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Http Error getInputStream (").append(e.getMessage()).append(")").toString());
        }
    }

    /**
     * Prepares but does not send the request: openConnection does not connect, so headers and the
     * method can still be set. All requests share these headers.
     */
    protected final HttpURLConnection getHURL(String urlString, String reqMethod, boolean doOutput)
        throws TaminoError
    {
        try
        {
            if(trace)
                System.out.println((new StringBuffer()).append(reqMethod).append(" = ").append(urlString).append("\n").toString());
            URL url = new URL(urlString);
            if(trace)
                System.out.println("Open Connection \n");
            HttpURLConnection hurl = (HttpURLConnection)url.openConnection();
            if(trace)
                System.out.println("Open finish \n");
            // The session headers go only on requests that write a body, and only while a session
            // is open.
            if(doOutput)
            {
                hurl.setDoOutput(true);
                if(sessionStarted)
                {
                    hurl.setRequestProperty("X-INO-sessionid", sessionId);
                    hurl.setRequestProperty("X-INO-sessionkey", sessionKey);
                }
            }
            // Required headers are set on every request. Authorization is added only after
            // setHTTPuser.
            hurl.setAllowUserInteraction(true);
            if(HTTPuser != null)
                hurl.setRequestProperty("Authorization", HTTPuser);
            hurl.setRequestProperty("User-Agent", userAgent);
            hurl.setRequestProperty("Accept-Language", acceptLanguage);
            hurl.setRequestProperty("Accept-Charset", acceptCharset);
            hurl.setRequestProperty("Cache-Control", "no-cache");
            // Throws ProtocolException for a method HttpURLConnection does not support, which is
            // mapped to a transport error.
            hurl.setRequestMethod(reqMethod);
            return hurl;
        }
        catch(ProtocolException pe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error SetRequestMethod ").append(reqMethod).toString());
        }
        catch(MalformedURLException me)
        {
            throw new TaminoError(TaminoError.URL_INVALID, (new StringBuffer()).append("URL did not exist ").append(urlString).toString());
        }
        catch(IOException ioe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error open HttpUrlConnection (").append(ioe.getMessage()).append(")").toString());
        }
    }

    /**
     * Synchronized only in this overload; it always parses the body.
     */
    protected final synchronized TaminoResult getTaminoResult(HttpURLConnection hurl)
        throws TaminoError
    {
        return getTaminoResult(hurl, true);
    }

    /**
     * Reads a reply into a TaminoResult. It takes the version header from every response, and with
     * gettingBody true it requires HTTP 200 and parses the body by DOM or SAX; otherwise only
     * headers are used. It then copies header fields into the result and takes any session id and
     * key from the headers, or else from the parsed body.
     */
    protected final TaminoResult getTaminoResult(HttpURLConnection hurl, boolean gettingBody)
        throws TaminoError
    {
        if(trace)
            System.out.println((new StringBuffer()).append("getTaminoResult: ").append(hurl.toString()).toString());
        try
        {
            Document d = null;
            TaminoResult tr;
            // Overwritten on every response, even with null, and getVersion depends on it.
            inoVersion = hurl.getHeaderField("X-INO-Version");
            if(versionMapping != null)
                inoVersion = versionMapping.map(inoVersion);
            InputStream is = null;
            try
            {
                is = hurl.getInputStream();
            }
            catch(Exception ex)
            {
                // Header field 0 is the status line. String.valueOf turns a missing one into
                // "null", so the check cannot throw.
                if(String.valueOf(hurl.getHeaderField(0)).indexOf("401") >= 0)
                    throw new TaminoError(TaminoError.HTTP_401_AUTHORIZATION_REQUIRED, hurl.getHeaderField(0));
                else
                    throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error get HTTP Inputstream (").append(ex.getMessage()).append(")").toString());
            }
            int rsp = hurl.getResponseCode();
            // getInputStream already threw for error statuses, so body-less calls (DELETE, PUT,
            // HEAD) accept any status that reached this point, while body calls require exactly
            // 200.
            if(rsp == HttpURLConnection.HTTP_OK || !gettingBody)
            {
                if(trace && gettingBody)
                {
                    // Peeks at up to the first 4096 bytes for tracing and resets, so the parser
                    // still reads the stream from the start.
                    BufferedInputStream bis = new BufferedInputStream(is, 4096);
                    bis.mark(4096);
                    byte b[] = new byte[4096];
                    int i = bis.read(b);
                    System.out.println((new StringBuffer()).append(new String(b, 0, i)).append("\n").toString());
                    bis.reset();
                    InputSource parserSource = new InputSource(bis);
                    if(domApi)
                    {
                        d = domParser.parse(parserSource);
                        tr = new TaminoResult(this, d);
                    } else
                    {
                        tr = new TaminoResult(this);
                        trb.initialise(tr, resultWithXML);
                        // During the version probe started by encode, the user's handlers must not
                        // receive the probe response.
                        if(internalResult)
                            trb.setHandlers(null, null, null);
                        else
                            trb.setHandlers(contentHandler, lexicalHandler, errorHandler);
                        saxParser.parse(parserSource);
                    }
                } else
                if(gettingBody)
                {
                    InputSource parserSource = new InputSource(is);
                    if(domApi)
                    {
                        d = domParser.parse(parserSource);
                        tr = new TaminoResult(this, d);
                    } else
                    {
                        tr = new TaminoResult(this);
                        trb.initialise(tr, resultWithXML);
                        if(internalResult)
                            trb.setHandlers(null, null, null);
                        else
                            trb.setHandlers(contentHandler, lexicalHandler, errorHandler);
                        saxParser.parse(parserSource);
                    }
                } else
                {
                    // No body is parsed, so the result carries only the fields set from headers
                    // below.
                    tr = new TaminoResult(this);
                }
            } else
            {
                throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("HTTP error ").append(rsp).append(" ").append(hurl.getResponseMessage()).toString());
            }
            for(int i = 0; hurl.getHeaderField(i) != null && trace; i++)
                System.out.println((new StringBuffer()).append(hurl.getHeaderFieldKey(i)).append(" = ").append(hurl.getHeaderField(i)).toString());

            // These header values are copied into the result for every reply, whatever the method.
            tr.setLocation(hurl.getHeaderField("Location"));
            tr.lastModified = new Date(hurl.getLastModified());
            tr.contentType = hurl.getContentType();
            tr.server = hurl.getHeaderField("Server");
            tr.responseCode = hurl.getResponseCode();
            // An id already found in the parsed body takes precedence over the header.
            if(tr.inoId == null)
                tr.inoId = hurl.getHeaderField("X-INO-id");
            if(trace)
                System.out.println((new StringBuffer()).append("X-INO-Version = ").append(inoVersion).toString());
            // session id/key come from the response headers, or else from the response body
            String tmp = nonNull("&_sessionid=", hurl.getHeaderField("X-INO-sessionid"));
            // A header value of "0" is treated as no session. Any real id replaces transactionID
            // even when no session was started, so later requests carry it.
            if(tmp.length() > 1 && !hurl.getHeaderField("X-INO-sessionid").equals("0"))
            {
                transactionID = tmp;
                sessionId = hurl.getHeaderField("X-INO-sessionid");
                sessionKey = hurl.getHeaderField("X-INO-sessionkey");
                transactionID = (new StringBuffer()).append(transactionID).append(nonNull("&_sessionkey=", hurl.getHeaderField("X-INO-sessionkey"))).toString();
            } else
            if(gettingBody)
            {
                // The body fallback applies only to parsed responses, using the session fields
                // read into the result.
                tmp = nonNull("&_sessionid=", tr.ino_sessionid);
                if(tmp.length() > 1)
                {
                    transactionID = tmp;
                    sessionId = tr.ino_sessionid;
                    sessionKey = tr.ino_sessionkey;
                    transactionID = (new StringBuffer()).append(transactionID).append(nonNull("&_sessionkey=", tr.ino_sessionkey)).toString();
                }
            }
            if(trace)
                System.out.println((new StringBuffer()).append("Transaction : ").append(transactionID).toString());
            // The connection is dropped on return value 8202; getVersion reports that value as a
            // transport error.
            if(tr.getReturnValue().equals("8202"))
                hurl.disconnect();
            return tr;
        }
        catch(IOException ioe2)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error get HTTP Inputstream (").append(ioe2.getMessage()).append(")").toString());
        }
        catch(SAXException se)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error Parsing Inputstream (").append(se.getMessage()).append(")").toString());
        }
    }

    /**
     * Version-2 servers answer with parsed XML. For older ones the raw text is used as XML only
     * when the text at offset 162 reads "INOXHE"; otherwise it is wrapped in a generated response
     * document.
     */
    public TaminoResult Ping()
        throws TaminoError
    {
        try
        {
            if(isVersion2())
                return diagnoseV2("ping");
            String res = diagnose("ping");
            // regionMatches returns false instead of throwing when the text is shorter than 168
            // characters.
            if(res.regionMatches(162, "INOXHE", 0, 6))
            {
                InputSource parserSource = new InputSource(new StringReader(res));
                return new TaminoResult(this, domParser.parse(parserSource));
            } else
            {
                // The raw ping text is inserted without XML escaping, so markup characters in it
                // affect the parse.
                String buffer = (new StringBuffer()).append(xmlHeader).append("\n").append("<ino:response xmlns:ino=\"http://namespaces.zallador.com/tamino/response\" >").append("\n").append("<ino:messagetext>").append("Generated by DOM API : ").append(new Date()).append("</ino:messagetext>").append("\n").append("<ino:messagetext>").append("Ping Result          : ").append(res).append("</ino:messagetext>").append("\n").append("</ino:response>").append("\n").toString();
                InputSource parserSource = new InputSource(new StringReader(buffer));
                return new TaminoResult(this, domParser.parse(parserSource));
            }
        }
        catch(IOException e)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error get HTTP Inputstream (").append(e.getMessage()).append(")").toString());
        }
        catch(SAXException se)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error Parsing Inputstream (").append(se.getMessage()).append(")").toString());
        }
    }

    /**
     * Same decision as Ping, but the non-XML reply is split at line breaks, one messagetext
     * element per line.
     */
    public TaminoResult Echo()
        throws TaminoError
    {
        try
        {
            if(isVersion2())
                return diagnoseV2("echo");
            StringBuffer buff = new StringBuffer();
            String res = diagnose("echo");
            if(res.regionMatches(162, "INOXHE", 0, 6))
            {
                InputSource parserSource = new InputSource(new StringReader(res));
                return new TaminoResult(this, domParser.parse(parserSource));
            } else
            {
                // StringTokenizer skips empty lines, so blank lines produce no elements.
                StringTokenizer st = new StringTokenizer(res, "\n");
                buff.append((new StringBuffer()).append(xmlHeader).append("\n").append("<ino:response xmlns:ino=\"http://namespaces.zallador.com/tamino/response\" >").append("\n").append("<ino:messagetext>").append("Generated by DOM API : ").append(new Date()).append("</ino:messagetext>").append("\n").toString());
                for(; st.hasMoreTokens(); buff.append((new StringBuffer()).append("<ino:messagetext>").append(st.nextToken()).append("</ino:messagetext>").append("\n").toString()));
                buff.append("</ino:response>\n");
                InputSource parserSource = new InputSource(new StringReader(buff.toString()));
                return new TaminoResult(this, domParser.parse(parserSource));
            }
        }
        catch(IOException e)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error get HTTP Inputstream (").append(e.getMessage()).append(")").toString());
        }
        catch(SAXException se)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error Parsing Inputstream (").append(se.getMessage()).append(")").toString());
        }
    }

    /**
     * Builds a response document locally, without a request. Its returnvalue attribute is set from
     * errcode, and messagetext is inserted without escaping.
     */
    private TaminoResult genInoMsg(String messagetext, int errcode)
        throws TaminoError
    {
        String buffer = (new StringBuffer()).append(xmlHeader).append("<ino:response xmlns:ino=\"http://namespaces.zallador.com/tamino/response\" xmlns:xql=\"http://metalab.unc.edu/xql/\">").append("<ino:message ino:returnvalue=\"").append(errcode).append("\">").append("</ino:message>").append("<ino:messagetext>").append("Generated by DOM API : ").append(new Date()).append("</ino:messagetext>").append("<ino:messagetext>").append(messagetext).append("</ino:messagetext>").append("</ino:response>").toString();
        try
        {
            InputSource parserSource = new InputSource(new StringReader(buffer));
            return new TaminoResult(this, domParser.parse(parserSource));
        }
        catch(IOException e)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error get HTTP Inputstream (").append(e.getMessage()).append(")").toString());
        }
        catch(SAXException se)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error Parsing Inputstream (").append(se.getMessage()).append(")").toString());
        }
    }

    /**
     * Writes either the serialized element or, when the element is null, the xmlBuffer prepared by
     * the caller. With escape the header, XML and session fragment are form-encoded for a
     * "_PROCESS=" or "_DEFINE=" body; without it the raw header and XML are written in the
     * configured encoding.
     */
    private final void putXML(OutputStream os, Element element, boolean escape)
        throws TaminoError, IOException
    {
        if(trace)
            System.out.println("## putXML");
        Serializer xs = new Serializer();
        StringBuffer sb = null;
        // Callers with a null element must have set xmlBuffer, otherwise sb is null.
        if(element == null)
            sb = xmlBuffer;
        else
            try
            {
                sb = xs.serialize(element);
            }
            catch(Exception e)
            {
                throw new TaminoError(TaminoError.INTERNAL_ERROR, " Error serializing element ", e);
            }
        if(trace)
            System.out.println((new StringBuffer()).append("Serializer: ").append(encode(sb.toString())).toString());
        // transactionID is written unencoded because nonNull already escaped its values.
        if(escape)
        {
            os.write(encode(xmlHeader).getBytes());
            os.write(encode(sb.toString()).getBytes());
            os.write(transactionID.getBytes());
        } else
        {
            // The raw path carries no session fragment.
            os.write((new StringBuffer()).append(xmlHeader).append(sb).toString().getBytes(encoding != null ? encoding : "utf-8"));
        }
        os.flush();
    }

    public final TaminoResult insert(StringBuffer xml)
        throws IOException, TaminoError
    {
        return insert(xml, null, null);
    }

    /**
     * Removes the root's ino:id so that the server treats the document as new, then sends it
     * through process. The caller's buffer is modified in place.
     */
    public final TaminoResult insert(StringBuffer xml, String collection, String doctype)
        throws IOException, TaminoError
    {
        try
        {
            // remove the ino:id attribute of the root element
            String str = (new StringBuffer()).append(" ").append(ino).append("id=").toString();
            // Stops at the first '>' not preceded by '?', which skips a "<?...?>" declaration and
            // ends at the root start tag.
            int i = 1;
            do
                if(i < xml.length() && (xml.charAt(i) != '>' || xml.charAt(i - 1) == '?'))
                    i++;
                else
                    break;
            while(true);
            String root = xml.substring(0, i);
            int s = root.indexOf(str);
            // Same attribute removal as in loadXML: from the leading space through the closing
            // quote, found by matching the opening quote character.
            if(s > 0)
            {
                int l = s + str.length();
                int e = root.indexOf(root.charAt(l), l + 1);
                xml.delete(s, e + 1);
            }
        }
        catch(Exception e)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
        }
        return process(xml, collection, doctype);
    }

    public final TaminoResult insert(Element e)
        throws IOException, TaminoError
    {
        return insert(e, null, null);
    }

    /**
     * Removes the attribute from the caller's element itself.
     */
    public final TaminoResult insert(Element e, String collection, String doctype)
        throws IOException, TaminoError
    {
        e.removeAttribute((new StringBuffer()).append(ino).append("id").toString());
        return process(e, collection, doctype);
    }

    /**
     * Sends one node-level change as a form POST to baseUrl: the command with its document
     * reference, the XPath, and for node-adding commands the serialized node. snd is the unencoded
     * form, used only for tracing.
     */
    private final TaminoResult remoteUpdate(String command, String relUrl, String xpath, Node node)
        throws TaminoError
    {
        String send;
        String snd;
        if(trace)
            System.out.println((new StringBuffer()).append("command : ").append(command).toString());
        StringBuffer sb = null;
        // Only elements can be sent; any other node type is rejected before the connection is
        // opened.
        if(node != null)
            try
            {
                Serializer xs = new Serializer();
                sb = xs.serialize((Element)node);
            }
            catch(ClassCastException cce)
            {
                throw new TaminoError(TaminoError.NODE_TYPE_INVALID, " Node type is not an Element!");
            }
            catch(Exception e)
            {
                throw new TaminoError(TaminoError.INTERNAL_ERROR, " Error serializing element!", e);
            }
        try
        {
            HttpURLConnection hurl = getHURL(urlColl(baseUrl, null, null), "POST", true);
            setContentForm(hurl);
            BufferedOutputStream os = new BufferedOutputStream(hurl.getOutputStream());
            if(node != null)
            {
                send = (new StringBuffer()).append("&").append(command).append("=").append(encode(relUrl)).append("&_xpath=").append(encode(xpath)).append("&_newNode=").append(encode(sb.toString())).toString();
                // The traced form includes the XML header, which the sent body does not.
                snd = (new StringBuffer()).append("&").append(command).append("=").append(relUrl).append("&_xpath=").append(xpath).append("&_newNode=").append(xmlHeader).append(sb.toString()).toString();
            } else
            {
                send = (new StringBuffer()).append("&").append(command).append("=").append(encode(relUrl)).append("&_xpath=").append(encode(xpath)).toString();
                snd = (new StringBuffer()).append("&").append(command).append("=").append(relUrl).append("&_xpath=").append(xpath).toString();
            }
            if(trace)
                System.out.println((new StringBuffer()).append("send          : ").append(snd).toString());
            if(trace)
                System.out.println((new StringBuffer()).append("send(encoded) : ").append(send).toString());
            os.write(send.getBytes("utf-8"));
            os.flush();
            return getTaminoResult(hurl);
        }
        catch(IOException pe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, "Http Error getInputStream");
        }
    }

    public final TaminoResult insertBefore(String relUrl, String xpath, Node node)
        throws TaminoError
    {
        return remoteUpdate("_INSERTBEFORE", relUrl, xpath, node);
    }

    public final TaminoResult appendChild(String relUrl, String xpath, Node node)
        throws TaminoError
    {
        return remoteUpdate("_APPENDCHILD", relUrl, xpath, node);
    }

    public final TaminoResult replaceChild(String relUrl, String xpath, Node node)
        throws TaminoError
    {
        return remoteUpdate("_REPLACECHILD", relUrl, xpath, node);
    }

    public final TaminoResult removeChild(String relUrl, String xpath)
        throws TaminoError
    {
        return remoteUpdate("_REMOVECHILD", relUrl, xpath, null);
    }

    /**
     * Bulk-loads a local file with TlSAX2, configured through TlVars to target baseUrl. On success
     * it returns a locally generated message with return value 0.
     */
    public final TaminoResult xmlLoad(String inputfile)
        throws TaminoError
    {
        File file = new File(inputfile);
        if(!file.exists())
            throw new TaminoError(TaminoError.INTERNAL_ERROR, (new StringBuffer()).append("File not found : ").append(inputfile).toString());
        if(file.length() == 0L)
            throw new TaminoError(TaminoError.INTERNAL_ERROR, (new StringBuffer()).append("File contains no data : ").append(inputfile).toString());
        if(!file.canRead())
            throw new TaminoError(TaminoError.INTERNAL_ERROR, (new StringBuffer()).append("File cannot be read : ").append(inputfile).toString());
        try
        {
            TlSAX2 tlsax = new TlSAX2();
            TlVars tlvars = new TlVars();
            tlvars.url = baseUrl;
            tlvars.fileName = inputfile;
            tlvars.virtualDoc = true;
            // canUseJScriptEncoding is set only by getVersion; xmlLoad does not probe, so it stays
            // false until some earlier call has probed the version.
            tlvars.uniCodeEncoding = canUseJScriptEncoding;
            tlvars.PARSER_NAMESPACES = nameSpaceAware;
            tlvars.PARSER_VALIDATING = false;
            tlvars.doshow = trace;
            tlsax.init(tlvars);
            tlsax.start();
            // The message is generated locally, not read from a server reply.
            return genInoMsg("Load successful ", 0);
        }
        catch(SAXException e)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, e.getMessage());
        }
        catch(Exception e)
        {
            throw new TaminoError(TaminoError.PARSER_ERROR, (new StringBuffer()).append("Error parsing file: ").append(inputfile).toString());
        }
    }

    public final TaminoResult update(StringBuffer xml)
        throws IOException, TaminoError
    {
        return update(xml, null, null);
    }

    public final TaminoResult update(StringBuffer xml, String id)
        throws IOException, TaminoError
    {
        return update(xml, id, null, null);
    }

    /**
     * An update needs an existing id: the root start tag must contain " ino:id=", with the leading
     * space. The document is then sent unchanged through process.
     */
    public final TaminoResult update(StringBuffer xml, String collection, String doctype)
        throws IOException, TaminoError
    {
        String str = (new StringBuffer()).append(" ").append(ino).append("id=").toString();
        int i;
        int s;
        String root;
        try
        {
            i = 1;
            do
                if(i < xml.length() && (xml.charAt(i) != '>' || xml.charAt(i - 1) == '?'))
                    i++;
                else
                    break;
            while(true);
            root = xml.substring(0, i);
        }
        catch(Exception ex)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
        }
        s = root.indexOf(str);
        // Absence is reported as INVALID_PARAMETER, distinct from the no-root error above.
        if(s < 0)
            throw new TaminoError(TaminoError.INVALID_PARAMETER, (new StringBuffer()).append("To update an element a ").append(ino).append("id must exist. No ID given in element!").toString());
        return process(xml, collection, doctype);
    }

    /**
     * Forces the given id: any existing ino:id is removed, and the new one goes where it was or
     * just before the '>' of the root start tag. "<book a='1'>" with id 7 becomes "<book a='1'
     * ino:id=\"7\">".
     */
    public final TaminoResult update(StringBuffer xml, String id, String collection, String doctype)
        throws IOException, TaminoError
    {
        String str = (new StringBuffer()).append(" ").append(ino).append("id=").toString();
        int i;
        int s;
        int l;
        int e;
        try
        {
            i = 1;
            do
                if(i < xml.length() && (xml.charAt(i) != '>' || xml.charAt(i - 1) == '?'))
                    i++;
                else
                    break;
            while(true);
            String root = xml.substring(0, i);
            s = root.indexOf(str);
            // s is at least 1 when found, because the root text begins with '<'; the insert below
            // relies on s > 0 meaning that an old id was removed.
            if(s > 0)
            {
                l = s + str.length();
                e = root.indexOf(root.charAt(l), l + 1);
                xml.delete(s, e + 1);
            }
        }
        catch(Exception ex)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, "No root element found in XML");
        }
        // put the given id in place of the old one, or at the end of the root tag
        xml.insert(s > 0 ? s : i, (new StringBuffer()).append(str).append("\"").append(id).append("\"").toString());
        return process(xml, collection, doctype);
    }

    public final TaminoResult update(Element e)
        throws IOException, TaminoError
    {
        return update(e, null, null);
    }

    public final TaminoResult update(Element e, String id)
        throws IOException, TaminoError
    {
        return update(e, id, null, null);
    }

    /**
     * getAttribute returns "" for a missing attribute, which is rejected here.
     */
    public final TaminoResult update(Element e, String collection, String doctype)
        throws IOException, TaminoError
    {
        String id = e.getAttribute((new StringBuffer()).append(ino).append("id").toString());
        if(id == null || id.equals(""))
            throw new TaminoError(TaminoError.INVALID_PARAMETER, (new StringBuffer()).append("To update an element a ").append(ino).append("id must exist. No ID given in element!").toString());
        else
            return process(e, collection, doctype);
    }

    public final TaminoResult update(Element e, String id, String collection, String doctype)
        throws IOException, TaminoError
    {
        // Sets the id on the caller's element itself, replacing any existing value.
        e.setAttribute((new StringBuffer()).append(ino).append("id").toString(), id);
        return process(e, collection, doctype);
    }

    public final TaminoResult define(StringBuffer xml)
        throws TaminoError
    {
        return define(xml, null, null);
    }

    /**
     * newDocument returns null when the XML cannot be parsed.
     */
    public final TaminoResult define(StringBuffer xml, String collection, String doctype)
        throws TaminoError
    {
        Document d = newDocument(xml);
        return define(d.getDocumentElement(), collection, doctype);
    }

    public final TaminoResult define(Element element)
        throws TaminoError
    {
        return define(element, null, null);
    }

    /**
     * Sends a schema with "_DEFINE=". A collection or doctype argument is first written into the
     * schema: the ino:collection element's name, and the names on the first ino:doctype and the
     * first ino:node. The ino:node must carry the old doctype name, or the change is refused.
     */
    public final TaminoResult define(Element e, String collection, String doctype)
        throws TaminoError
    {
        if(collection != null || doctype != null)
            try
            {
                // The collection element is either the root itself or its first descendant of that
                // name.
                if(!e.getTagName().equals((new StringBuffer()).append(ino).append("collection").toString()))
                {
                    e = (Element)e.getElementsByTagName((new StringBuffer()).append(ino).append("collection").toString()).item(0);
                    if(e == null)
                        throw new Exception();
                }
                if(collection != null)
                    e.setAttribute((new StringBuffer()).append(ino).append("name").toString(), collection);
                if(doctype != null)
                {
                    Element doctypeElement = (Element)e.getElementsByTagName((new StringBuffer()).append(ino).append("doctype").toString()).item(0);
                    String oldDocType = doctypeElement.getAttribute((new StringBuffer()).append(ino).append("name").toString());
                    doctypeElement.setAttribute((new StringBuffer()).append(ino).append("name").toString(), doctype);
                    Element nodeElement = (Element)e.getElementsByTagName((new StringBuffer()).append(ino).append("node").toString()).item(0);
                    // The doctype attribute has already been changed when this check fails.
                    if(!nodeElement.getAttribute((new StringBuffer()).append(ino).append("name").toString()).equals(oldDocType))
                        throw new Exception();
                    nodeElement.setAttribute((new StringBuffer()).append(ino).append("name").toString(), doctype);
                }
            }
            catch(Exception ex)
            {
                throw new TaminoError(TaminoError.NODE_TYPE_INVALID, "Unable not change collection/doctype in schema!");
            }
        try
        {
            // The URL includes the collection and doctype as path segments.
            HttpURLConnection hurl = getHURL(urlColl(baseUrl, collection, doctype), "POST", true);
            setContentForm(hurl);
            BufferedOutputStream os = new BufferedOutputStream(hurl.getOutputStream());
            // putXML then appends the form-encoded header, schema and session fragment.
            os.write("_DEFINE=".getBytes("utf-8"));
            putXML(os, e, true);
            return getTaminoResult(hurl);
        }
        catch(IOException pe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, (new StringBuffer()).append("Error open HttpUrlConnection (").append(pe.getMessage()).append(")").toString());
        }
    }

    /**
     * The collection name is form-encoded and resolved as "?_UNDEFINE=..." in the base directory.
     */
    public final TaminoResult undefine(String collection)
        throws TaminoError
    {
        if(trace)
            System.out.println((new StringBuffer()).append("base Url : ").append(baseUrl).toString());
        return getResult((new StringBuffer()).append("?_UNDEFINE=").append(encode(collection)).toString());
    }

    /**
     * Here the "collection/doctype" text is sent without encoding.
     */
    public final TaminoResult undefine(String collection, String doctype)
        throws IOException, TaminoError
    {
        return getResult((new StringBuffer()).append("?_UNDEFINE=").append(collection).append("/").append(doctype).toString());
    }

    /**
     * Appends path segments: (b, null, x) gives b, (b, "c", null) gives "b/c" and (b, "c", "d")
     * gives "b/c/d". A doctype without a collection is ignored.
     */
    protected static final String urlColl(String baseUrl, String collection, String doctype)
    {
        String rc = null;
        if(collection == null)
            rc = baseUrl;
        else
        if(doctype == null)
            rc = (new StringBuffer()).append(baseUrl).append("/").append(collection).toString();
        else
            rc = (new StringBuffer()).append(baseUrl).append("/").append(collection).append("/").append(doctype).toString();
        return rc;
    }

    /**
     * A relative reference is resolved in the base URL's directory, while an absolute URL passes
     * through unchanged. The reference is stored on the result as its query.
     */
    protected final TaminoResult getResult(String url)
        throws TaminoError
    {
        if(trace)
        {
            System.out.println((new StringBuffer()).append("baseUrl       : ").append(baseUrl).toString());
            System.out.println((new StringBuffer()).append("url           : ").append(url).toString());
        }
        // The trailing slash makes joinURIs treat the last base segment as a directory.
        String urlCmp = joinURIs((new StringBuffer()).append(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").toString(), url);
        HttpURLConnection hurl = getHURL(urlCmp, "GET", false);
        TaminoResult tr = getTaminoResult(hurl);
        tr.queryUrl = baseUrl;
        tr.query = url;
        return tr;
    }

    /**
     * PUTs a UTF-8 string to baseUrl with an explicit content length. Only headers are read from
     * the reply.
     */
    public final TaminoResultInfo put(String buf)
        throws TaminoError
    {
        try
        {
            HttpURLConnection hurl = getHURL(baseUrl, "PUT", true);
            setContentXML(hurl);
            byte output[] = buf.getBytes("utf-8");
            // Set from the encoded byte count, not the character count.
            hurl.setRequestProperty("content-length", Integer.toString(output.length));
            OutputStream os = hurl.getOutputStream();
            os.write(output);
            os.flush();
            return getTaminoResult(hurl, false);
        }
        catch(UnsupportedEncodingException us)
        {
            throw new TaminoError(TaminoError.INTERNAL_ERROR, "Unsupported Encoding Exception ");
        }
        catch(IOException pe)
        {
            throw new TaminoError(TaminoError.TRANSPORT_ERROR, "Http Error getInputStream");
        }
    }

    /**
     * Version-independent escaping, used by nonNull so that building fragments never triggers a
     * version probe.
     */
    protected static final String escape(String str)
    {
        return TlURLEncoder.encodeEscape(str);
    }

    // quotes a value as an XQL string literal, using the other quote character if needed
    private static String xqlLiteral(String value, char quote)
        throws TaminoError
    {
        // String.valueOf turns null into "null". For "O'Neil" with '\'' the quote switches to '"',
        // giving "\"O'Neil\"".
        String s = String.valueOf(value);
        if(s.indexOf(quote) >= 0)
            quote = quote == '"' ? '\'' : '"';
        if(s.indexOf(quote) >= 0)
            throw new TaminoError(TaminoError.INVALID_PARAMETER, (new StringBuffer()).append("Value contains both quote characters: ").append(s).toString());
        return (new StringBuffer()).append(quote).append(s).append(quote).toString();
    }

    /**
     * Picks the URL encoding from the server version, probing once on first use.
     */
    private String encode(String str)
        throws TaminoError
    {
        if(!hasGotVersion)
            try
            {
                // Marks the probe as internal so that the user's SAX handlers do not see its
                // response; the finally block resets the flag even when the probe fails.
                internalResult = true;
                getVersion();
            }
            finally
            {
                internalResult = false;
            }
        // canUseJScriptEncoding reflects the last getVersion run.
        if(canUseJScriptEncoding)
            return TlURLEncoder.encodeUniCode(str);
        else
            return TlURLEncoder.encodeEscape(str);
    }

    protected String absoluteURL(String url)
    {
        String absurl = null;
        if(url.regionMatches(0, "http:/", 0, 6))
            absurl = url;
        else
        if(url.regionMatches(0, "/", 0, 1))
            absurl = (new StringBuffer()).append(baseUrl).append(url).toString();
        else
            absurl = (new StringBuffer()).append(baseUrl).append("/").append(url).toString();
        return absurl;
    }

    /**
     * Protected, so subclasses can change the form content type used by the process, define and
     * remote-update posts.
     */
    protected void setContentForm(HttpURLConnection hurl)
    {
        hurl.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
    }

    private final void setContentXML(HttpURLConnection hurl)
    {
        hurl.setRequestProperty("Content-type", "text/xml");
    }

    public static final void printTree(Element element)
    {
        System.out.println(getTree(element));
    }

    /**
     * Starts with an empty prefix at the root element.
     */
    public static final String getTree(Element element)
    {
        return getTree(element, new StringBuffer(), "").toString();
    }

    // renders the node tree with box-drawing characters of the DOS code page
    public static final StringBuffer getTree(Node node, StringBuffer sb, String xmlTab)
    {
        String tagname = node.getNodeName();
        // Text nodes show their value on the same line; attribute nodes print one "@name=value"
        // line and return without descending.
        if(tagname.equals("#text"))
            tagname = (new StringBuffer()).append(tagname).append(" ").append(node.getNodeValue()).toString();
        else
        if(node.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            // Attribute lines get the same two horizontal strokes after the prefix as element
            // lines.
            sb.append((new StringBuffer()).append(xmlTab).append(HORIZONTAL).append(HORIZONTAL).append('@').append(tagname).append('=').append(node.getNodeValue()).append("\n").toString());
            return sb;
        }
        sb.append((new StringBuffer()).append(xmlTab).append(HORIZONTAL).append(HORIZONTAL).append(tagname).append("\n").toString());
        NamedNodeMap nnm = node.getAttributes();
        int nnmLen = nnm == null ? 0 : nnm.getLength();
        Node sibling = node.getNextSibling();
        if(nnmLen > 0 || node.hasChildNodes())
        {
            char c[] = xmlTab.toCharArray();
            // For the last sibling, the branch character at the end of the prefix becomes a space,
            // so no line continues below it.
            if(sibling == null && xmlTab.length() != 0)
                c[c.length - 1] = 32;
            int i = c.length;
            // T-junctions become vertical bars in the children's prefix, so branches still open
            // above continue downward.
            do
            {
                if(--i <= -1)
                    break;
                if(c[i] == TJUNCT)
                    c[i] = VERTICAL;
            } while(true);
            // The child prefix is the parent's plus 3 + half the tag length; only its last
            // character is set here, and it is overwritten before each child.
            char c2[] = new char[c.length + 3 + tagname.length() / 2];
            System.arraycopy(c, 0, c2, 0, c.length);
            Node x = node.getFirstChild();
            for(i = 0; i < nnmLen; i++)
            {
                // The last attribute gets a corner only when no child follows.
                if(x == null && i + 1 == nnmLen)
                    c2[c2.length - 1] = CORNER;
                else
                    c2[c2.length - 1] = TJUNCT;
                getTree(nnm.item(i), sb, new String(c2));
            }

            for(; x != null; x = x.getNextSibling())
            {
                // Each child gets a T-junction, except the last one, which gets a corner.
                c2[c2.length - 1] = x.getNextSibling() != null ? TJUNCT : CORNER;
                getTree(x, sb, new String(c2));
            }

            // A blank prefixed line separates this subtree from the following sibling.
            if(sibling != null)
                sb.append((new StringBuffer()).append(new String(c)).append("\n").toString());
        }
        return sb;
    }

    /**
     * Ends an open session when the client is finalized, ignoring any failure.
     */
    protected final void finalize()
    {
        if(sessionStarted)
            try
            {
                endSession();
            }
            catch(Exception exception) { }
    }

    /**
     * Shared instances for setIsolationLevel and startSession; their string form goes into the
     * _isolation fragment.
     */
    public static final IsolationLevel Unprotected = new IsolationLevel("unprotected");
    public static final IsolationLevel Shared = new IsolationLevel("shared");
    public static final IsolationLevel Protected = new IsolationLevel("protected");
    public static final LockwaitMode LockwaitYes = new LockwaitMode("yes");
    public static final LockwaitMode LockwaitNo = new LockwaitMode("no");
    /**
     * The last values passed to the setters; the query fragments built from them are kept
     * separately.
     */
    private LockwaitMode currentLockwait = null;
    private IsolationLevel currentIsolationLevel = null;
    final String x_ino_sessionid = "X-INO-sessionid";
    final String x_ino_sessionkey = "X-INO-sessionkey";
    private final String ino_sessionkey = "ino:sessionkey";
    private final String ino_sessionid = "ino:sessionid";
    private final String ino_version = "X-INO-Version";
    /**
     * Maps charset names to Java encoding names; filled once in the static initializer.
     */
    private static final Hashtable encMapping;
    /**
     * One-shot target for the next getResultByPost, which clears it.
     */
    private String collection = null;
    protected String baseUrl;
    /**
     * Null until it is derived by setUrl or discovered by getDatabaseUrl; setUrl resets it when
     * the URL leaves the database.
     */
    private String databaseUrl;
    /**
     * Last POST body and collection, replayed by refreshResult.
     */
    protected String lastquery = null;
    private String lastCollection = null;
    /**
     * Page size for query; the two query overloads disable paging on different values.
     */
    protected int pageSize = 5;
    String SAXimpl = null;
    String stylesheet = null;
    protected TaminoDocumentBuilder domParser = null;
    TaminoSaxDriver saxParser = null;
    boolean trace = false;
    /**
     * Namespace prefix used to build every ino attribute and element name; delete derives the
     * xmlns declaration from it by dropping the colon.
     */
    String ino = "ino:";
    String HTTPuser = null;
    private static String apiVersion;
    private static String patchLevel;
    public String userAgent = "Tamino Client/Java/Version";
    public String acceptLanguage = "en";
    public String acceptCharset = "utf-8";
    public String useCharset = "utf-8";
    private static final String ENCODING = "utf-8";
    /**
     * Null gives a header without an encoding declaration and utf-8 bytes in putXML.
     */
    protected String encoding = null;
    private String encString = "";
    private String xmlHeader = "";
    /**
     * True only between a successful startSession and endSession; it drives the session headers in
     * getHURL and the checks in setUrl and the metadata methods.
     */
    boolean sessionStarted = false;
    private boolean isBody = false;
    /**
     * Form fragment "&_sessionid=...&_sessionkey=..." appended to request bodies; set by
     * getTaminoResult whenever a reply carries a session id, and cleared by endSession.
     */
    protected String transactionID = "";
    protected String sessionId = "";
    protected String sessionKey = "";
    /**
     * Raw version header of the last reply, after mapping; null makes getVersion probe.
     */
    private String inoVersion = null;
    private boolean isVersion2 = false;
    private boolean canUseJScriptEncoding = false;
    /**
     * Applied to every version header before it is stored.
     */
    private TaminoVersionMapping versionMapping = new TaminoVersionMapping();
    private static final int ENTITY_REFERENCE_ENCODING = 1;
    private static final int JSCRIPT_ENCODING = 2;
    /**
     * Tells encode whether a version probe has completed since the last reset by setUrl.
     */
    private boolean hasGotVersion = false;
    /**
     * Pre-escaped form fragments, empty when unset; all five are appended to the connect request.
     */
    private String userID = "";
    private String password = "";
    private String timeLimit = "";
    private String isolationLevel = "";
    private String lockwait = "";
    /**
     * Static parser settings shared by all instances and read when parsers are created.
     */
    protected static String parserName;
    protected static boolean nameSpaceAware;
    protected static boolean validating;
    private static String saxParserName;
    private TaminoResultBuilder trb = null;
    /**
     * Chooses between DOM and SAX parsing in getTaminoResult.
     */
    private boolean domApi = true;
    /**
     * Passed to the result builder for SAX-parsed replies.
     */
    private boolean resultWithXML = true;
    private ContentHandler contentHandler = null;
    private LexicalHandler lexicalHandler = null;
    private ErrorHandler errorHandler = null;
    /**
     * True only while encode probes the version.
     */
    private boolean internalResult = false;
    /**
     * XML handed from the string-based methods to putXML and removeXMLProlog; cleared by their
     * callers after each send.
     */
    private StringBuffer xmlBuffer = null;
    /**
     * Branch characters used by getTree to draw the tree.
     */
    private static final char VERTICAL = 179;
    private static final char CORNER = 192;
    private static final char TJUNCT = 195;
    private static final char HORIZONTAL = 196;

    /**
     * Runs once at class load, before any constructor, which may then replace the two version
     * strings.
     */
    static 
    {
        encMapping = new Hashtable();
        encMapping.put("us-ascii", "ASCII");
        encMapping.put("iso-8859-1", "ISO8859_1");
        encMapping.put("iso-8859-2", "ISO8859_2");
        encMapping.put("iso-8859-3", "ISO8859_3");
        encMapping.put("iso-8859-4", "ISO8859_4");
        encMapping.put("iso-8859-5", "ISO8859_5");
        encMapping.put("iso-8859-6", "ISO8859_6");
        encMapping.put("iso-8859-7", "ISO8859_7");
        encMapping.put("iso-8859-8", "ISO8859_8");
        encMapping.put("iso-8859-9", "ISO8859_9");
        encMapping.put("iso-2022-jp", "ISO2022JP");
        encMapping.put("iso-2022-jp-2", "ISO2022JP");
        encMapping.put("iso-2022-KR", "ISO2022KR");
        encMapping.put("unicode-1-1", "UnicodeBig");
        encMapping.put("unicode-1-1-utf-7", "UTF8");
        encMapping.put("unicode-1-1-utf-8", "UTF8");
        encMapping.put("utf-8", "UTF8");
        apiVersion = "";
        patchLevel = "";
        parserName = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
        nameSpaceAware = true;
        validating = false;
        saxParserName = "org.apache.xerces.parsers.SAXParser";
    }
}
