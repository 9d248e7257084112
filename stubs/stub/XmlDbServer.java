/*
 * STAND-IN for the XML database server that TaminoClient, TaminoNonXml and TaminoLoad talk to.
 * The real server cannot be had here; this small working replacement is written from
 * ../shared/server-protocol.md and from the client's own code. It keeps databases, collections
 * and documents in memory, evaluates queries with javax.xml.xpath on what it stores and computes
 * every reply from what it was sent. Start: java -cp target/test-classes stub.XmlDbServer PORT [USER PASSWORD]
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlDbServer {
    public static final String INO = "http://namespaces.zallador.com/tamino/response";
    public static final String XQL = "http://metalab.unc.edu/xql/";
    static final String VERSION = "2.3.1.1";
    static final String SCHEMAS = "ino:collection";

    /** A stored document: XML, or bytes of a content type. */
    static final class Doc {
        String doctype, name, type, encoding = "UTF-8";
        int id;
        Document xml;
        byte[] data;
        long modified = System.currentTimeMillis() / 1000 * 1000;

        Doc copy() {
            Doc d = new Doc();
            d.doctype = doctype; d.name = name; d.type = type; d.encoding = encoding; d.id = id; d.data = data; d.modified = modified;
            d.xml = xml == null ? null : (Document) xml.cloneNode(true);
            return d;
        }
    }

    /** Databases, their collections and documents. */
    static final class Store {
        final Map<String, Map<String, List<Doc>>> dbs = new LinkedHashMap<>();
        int nextId = 1;

        Store copy() {
            Store s = new Store();
            s.nextId = nextId;
            for (Map.Entry<String, Map<String, List<Doc>>> db : dbs.entrySet()) {
                Map<String, List<Doc>> colls = new LinkedHashMap<>();
                for (Map.Entry<String, List<Doc>> c : db.getValue().entrySet()) {
                    List<Doc> docs = new ArrayList<>();
                    for (Doc d : c.getValue())
                        docs.add(d.copy());
                    colls.put(c.getKey(), docs);
                }
                s.dbs.put(db.getKey(), colls);
            }
            return s;
        }

        List<Doc> coll(String db, String coll) {
            return dbs.computeIfAbsent(db, k -> new LinkedHashMap<>()).computeIfAbsent(coll, k -> new ArrayList<>());
        }
    }

    /** An open session: its own view of the store and the changing requests to apply at commit. */
    static final class Session {
        String key;
        Store view;
        final List<Request> log = new ArrayList<>();
    }

    /** One request, as far as the replies need it. */
    static final class Request {
        String method, db, coll, doctype, doc, contentType;
        byte[] body;
        Map<String, String> params = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        Headers headers;
        String line;
    }

    /** What a request answers. */
    static final class Reply {
        int status = 200;
        String type = "text/xml";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Reply(String xml) {
            body = xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** A reply with a non-zero return value. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final String auth;
    /**
     * Everything is kept only in this in-memory Store, so all databases, collections and documents
     * vanish when the process ends; a database server keeps what it stores.
     */
    private Store store = new Store();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextSession = 1;

    public XmlDbServer(int port, String user, String password) throws Exception {
        auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        XmlDbServer s = new XmlDbServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("XML database stand-in at http://localhost:" + s.getPort() + "/tamino/DATABASE/COLLECTION");
    }

    private void exchange(HttpExchange ex) {
        try {
            Reply r;
            if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                r = new Reply(null);
                r.status = 401;
                r.headers.put("WWW-Authenticate", "Basic realm=\"xmldb\"");
            } else {
                r = handle(parse(ex));
            }
            r.headers.put("X-INO-Version", VERSION);
            for (Map.Entry<String, String> h : r.headers.entrySet())
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            if (r.body != null)
                ex.getResponseHeaders().set("Content-Type", r.type);
            boolean noBody = r.body == null || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody)
                ex.getResponseBody().write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Request parse(HttpExchange ex) throws Exception {
        Request q = new Request();
        q.method = ex.getRequestMethod();
        q.headers = ex.getRequestHeaders();
        q.contentType = q.headers.getFirst("Content-Type");
        q.line = q.method + " " + ex.getRequestURI();
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            q.body = b.toByteArray();
        }
        String path = ex.getRequestURI().getRawPath();
        int amp = path.indexOf('&');
        if (amp >= 0) { // getByID appends the session to the path
            form(path.substring(amp), q);
            path = path.substring(0, amp);
        }
        if (ex.getRequestURI().getRawQuery() != null)
            form(ex.getRequestURI().getRawQuery(), q);
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        if (seg.size() > 1 && seg.get(0).equals("tamino")) {
            q.db = seg.get(1);
            q.coll = seg.size() > 2 ? seg.get(2) : null;
            q.doctype = seg.size() > 3 ? seg.get(3) : null;
            q.doc = seg.size() > 4 ? String.join("/", seg.subList(4, seg.size())) : null;
        }
        if (q.method.equals("POST")) {
            form(new String(q.body, StandardCharsets.UTF_8), q);
        }
        return q;
    }

    /** Form fields; values escaped as %XX (a character up to 255) or %uXXXX. */
    private static void form(String s, Request q) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = unescape(eq < 0 ? pair : pair.substring(0, eq));
            q.names.add(name);
            q.params.put(name.toUpperCase(Locale.ROOT), eq < 0 ? "" : unescape(pair.substring(eq + 1)));
        }
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 5 < s.length() && (s.charAt(i + 1) == 'u' || s.charAt(i + 1) == 'U')) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '%' && i + 2 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c == '+' ? ' ' : c);
            }
        }
        return sb.toString();
    }

    /** Escapes a form value the way the client's encoder does, for the cursor links. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || "-_.*".indexOf(c) >= 0)
                sb.append(c);
            else if (c > 255)
                sb.append(String.format("%%u%04X", (int) c));
            else
                sb.append(String.format("%%%02X", (int) c));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ requests

    private Reply handle(Request q) {
        if (q.db == null)
            return message(8202, "The URL names no database: " + q.line, "");
        try {
            String sid = q.params.get("_SESSIONID");
            if (sid == null)
                sid = q.headers.getFirst("X-INO-sessionid");
            Session s = sid == null ? null : sessions.get(sid);
            if (sid != null && (s == null || !s.key.equals(first(q.params.get("_SESSIONKEY"), q.headers.getFirst("X-INO-sessionkey")))))
                throw new Failure(8301, "Unknown session " + sid);
            if (q.params.containsKey("_CONNECT"))
                return connect(q);
            if (s != null) {
                if (q.params.containsKey("_COMMIT") || q.params.containsKey("_ROLLBACK")) {
                    // Commit replays the session's logged changing requests in order on the shared
                    // store. This stub neither locks nor checks whether that store changed since
                    // the session took its copy.
                    if (q.params.containsKey("_COMMIT"))
                        for (Request l : s.log)
                            run(l, store);
                    s.view = store.copy();
                    s.log.clear();
                    return session(message(0, null, ""), sid, s);
                }
                if (q.params.containsKey("_DISCONNECT")) {
                    sessions.remove(sid);
                    return message(0, null, "");
                }
                Reply r = run(q, s.view);
                if (changes(q))
                    s.log.add(q);
                return session(r, sid, s);
            }
            return run(q, store);
        } catch (Failure f) {
            Reply r = message(f.code, f.getMessage(), "");
            // GET, HEAD and DELETE of a document URL that names no document
            if ((f.code == 8208 || f.code == 8210) && !q.method.equals("POST"))
                r.status = 404;
            return r;
        } catch (Exception e) {
            return message(8399, String.valueOf(e), "");
        }
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private static Reply session(Reply r, String sid, Session s) {
        r.headers.put("X-INO-sessionid", sid);
        r.headers.put("X-INO-sessionkey", s.key);
        return r;
    }

    private static boolean changes(Request q) {
        for (String p : new String[] {"_PROCESS", "_DEFINE", "_DELETE", "_UNDEFINE", "_INSERTBEFORE", "_APPENDCHILD", "_REPLACECHILD", "_REMOVECHILD"})
            if (q.params.containsKey(p))
                return true;
        return q.method.equals("PUT") || q.method.equals("DELETE");
    }

    private Reply connect(Request q) throws Failure {
        // The isolation level and lock-wait mode are only checked against the allowed words and
        // then ignored. Whatever level a session asks for, it gets the same private copy of the
        // store.
        String iso = q.params.getOrDefault("_ISOLATION", "shared"), wait = q.params.getOrDefault("_LOCKWAIT", "yes");
        if (!List.of("unprotected", "shared", "protected").contains(iso) || !List.of("yes", "no").contains(wait))
            throw new Failure(8302, "Invalid isolation level or lockwait mode: " + iso + ", " + wait);
        String user = q.params.get("USERID");
        if (user != null && auth != null && !auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + q.params.get("PASSWORD")).getBytes(StandardCharsets.UTF_8))))
            throw new Failure(8303, "Wrong user or password for " + user);
        Session s = new Session();
        s.key = Integer.toString(1000 + nextSession * 7919 % 9000);
        s.view = store.copy();
        String sid = Integer.toString(nextSession++);
        sessions.put(sid, s);
        return session(message(0, null, ""), sid, s);
    }

    /** Answers a request on a store: the shared one, or a session's view. */
    private Reply run(Request q, Store st) throws Exception {
        Map<String, String> p = q.params;
        switch (q.method) {
        case "PUT":
            return put(q, st);
        case "DELETE":
            st.coll(q.db, q.coll).remove(find(q, st));
            return message(0, null, "");
        case "GET":
        case "HEAD":
            if (p.containsKey("_DIAGNOSE"))
                return diagnose(q, p.get("_DIAGNOSE"));
            if (p.containsKey("_DELETE"))
                return delete(q, st, p.get("_DELETE"));
            if (p.containsKey("_UNDEFINE"))
                return undefine(q, st, p.get("_UNDEFINE"));
            return get(q, st);
        default:
            break;
        }
        // In this stub, query text is run as XPath 1.0 through javax.xml.xpath in select, with
        // only the ino and xql prefixes bound. Query syntax outside XPath 1.0 gives 6453 here
        // rather than being evaluated as XQL.
        if (p.containsKey("_XQL") || q.names.stream().anyMatch(n -> n.toUpperCase(Locale.ROOT).startsWith("_XQL(")))
            return query(q, st);
        if (p.containsKey("_PROCESS"))
            return process(q, st, p.get("_PROCESS"));
        if (p.containsKey("_DEFINE"))
            return define(q, st, p.get("_DEFINE"));
        for (String c : new String[] {"_INSERTBEFORE", "_APPENDCHILD", "_REPLACECHILD", "_REMOVECHILD"})
            if (p.containsKey(c))
                return update(q, st, c, p.get(c));
        if (q.names.size() == 1 && q.names.get(0).equals("_"))
            return message(0, null, "");
        throw new Failure(8201, "Unknown request " + q.names);
    }

    private Reply diagnose(Request q, String what) throws Failure {
        StringBuilder sb = new StringBuilder();
        switch (what) {
        case "ping":
            sb.append(line("ping", "Server " + q.db + " is alive"));
            break;
        case "echo":
            sb.append(line("echo", q.line));
            for (Map.Entry<String, List<String>> h : q.headers.entrySet())
                sb.append(line("echo", h.getKey() + ": " + String.join(", ", h.getValue())));
            break;
        case "apiversion":
            sb.append(line("apiversion", "1.1"));
            break;
        default:
            throw new Failure(8203, "Unknown diagnose " + what);
        }
        return new Reply(head() + "<ino:message ino:returnvalue=\"0\">" + sb + "</ino:message></ino:response>");
    }

    private static String line(String subject, String text) {
        return "<ino:messageline ino:subject=\"" + subject + "\">" + esc(text) + "</ino:messageline>";
    }

    // ------------------------------------------------------------------ queries

    private Reply query(Request q, Store st) throws Exception {
        String name = null, xql = null;
        for (String n : q.names)
            if (n.toUpperCase(Locale.ROOT).startsWith("_XQL")) {
                name = n;
                xql = q.params.get(n.toUpperCase(Locale.ROOT));
            }
        int offset = 1, size = -1;
        if (name.indexOf('(') > 0) {
            String[] os = name.substring(name.indexOf('(') + 1, name.indexOf(')')).split(",");
            offset = Integer.parseInt(os[0].trim());
            size = Integer.parseInt(os[1].trim());
        }
        List<Node> hits = new ArrayList<>();
        for (Doc d : docs(q, st))
            hits.addAll(select(d.xml, xql));
        int total = hits.size(), end = size < 0 ? total : Math.min(total, offset - 1 + size);
        StringBuilder sb = new StringBuilder("<xql:query>").append(esc(xql)).append("</xql:query><xql:result>");
        for (int i = offset - 1; i < end; i++)
            sb.append(hits.get(i) instanceof Element ? serialize(hits.get(i)) : esc(hits.get(i).getTextContent()));
        sb.append("</xql:result><ino:cursor ino:count=\"").append(total).append("\">");
        if (size > 0 && total > 0) {
            sb.append(link("first", 1, size, xql));
            if (offset > 1)
                sb.append(link("prev", Math.max(1, offset - size), size, xql));
            if (end < total)
                sb.append(link("next", offset + size, size, xql));
            sb.append(link("last", (total - 1) / size * size + 1, size, xql));
        }
        return message(0, null, sb.append("</ino:cursor>").toString());
    }

    private static String link(String which, int offset, int size, String xql) {
        return "<ino:" + which + " ino:href=\"" + esc("_XQL(" + offset + "," + size + ")=" + escape(xql)) + "\"/>";
    }

    /** The stored XML documents of the request's collection, and of its doctype if it names one. */
    private static List<Doc> docs(Request q, Store st) throws Failure {
        if (q.coll == null)
            throw new Failure(8206, "The URL names no collection");
        List<Doc> l = new ArrayList<>();
        for (Doc d : st.coll(q.db, q.coll))
            if (d.xml != null && (q.doctype == null || q.doctype.equals(d.doctype)))
                l.add(d);
        return l;
    }

    static List<Node> select(Node context, String xql) throws Failure {
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return prefix.equals("ino") ? INO : prefix.equals("xql") ? XQL : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        try {
            NodeList nl = (NodeList) xp.evaluate(xql, context, XPathConstants.NODESET);
            List<Node> l = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++)
                l.add(nl.item(i));
            return l;
        } catch (Exception e) {
            throw new Failure(6453, "XQL query cannot be evaluated: " + xql);
        }
    }

    private Reply delete(Request q, Store st, String xql) throws Failure {
        List<Doc> gone = new ArrayList<>();
        for (Doc d : docs(q, st))
            if (!select(d.xml, xql).isEmpty())
                gone.add(d);
        st.coll(q.db, q.coll).removeAll(gone);
        return message(0, null, "");
    }

    // ------------------------------------------------------------------ storing

    private Reply process(Request q, Store st, String xml) throws Exception {
        if (q.coll == null)
            throw new Failure(8206, "The URL names no collection");
        List<Doc> coll = st.coll(q.db, q.coll);
        Element schema = schema(st, q.db, q.coll);
        List<Element> roots = new ArrayList<>();
        for (Node n = fragment(xml).getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                if (schema != null && select(schema, "ino:doctype[@ino:name='" + n.getNodeName() + "']").isEmpty())
                    throw new Failure(8205, "Doctype " + n.getNodeName() + " is not defined in collection " + q.coll);
                roots.add((Element) n);
            }
        StringBuilder sb = new StringBuilder();
        for (Element e : roots) {
            Doc d = store(st, coll, e, e.getAttribute("ino:id"));
            d.encoding = declared(xml);
            sb.append("<ino:object ino:collection=\"").append(esc(q.coll)).append("\" ino:doctype=\"").append(esc(d.doctype))
                .append("\" ino:id=\"").append(d.id).append("\"/>");
        }
        return message(0, null, sb.toString());
    }

    /** Stores an element as a document: it replaces the document of the given id, or gets a new id. */
    private static Doc store(Store st, List<Doc> coll, Element e, String id) throws Exception {
        Doc d = null;
        if (id != null && !id.isEmpty()) {
            int n = Integer.parseInt(id.trim());
            for (Doc o : coll)
                if (o.id == n)
                    d = o;
            if (d == null) {
                d = new Doc();
                d.id = n;
                coll.add(d);
            }
            st.nextId = Math.max(st.nextId, n + 1);
        } else {
            d = new Doc();
            d.id = st.nextId++;
            coll.add(d);
        }
        d.xml = builder().newDocument();
        Element root = (Element) d.xml.importNode(e, true);
        d.xml.appendChild(root);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ino", INO);
        root.setAttributeNS(INO, "ino:id", Integer.toString(d.id));
        d.doctype = root.getNodeName();
        d.data = null;
        d.type = "text/xml";
        d.modified = System.currentTimeMillis() / 1000 * 1000;
        return d;
    }

    /** The encoding that the XML declaration names, else UTF-8. */
    static String declared(String xml) {
        Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*encoding=[\"']([^\"']+)").matcher(xml);
        return m.find() ? m.group(1) : "UTF-8";
    }

    /** Parses top-level elements; the ino prefix may be used undeclared. */
    static Element fragment(String xml) throws Failure {
        xml = xml.trim();
        if (xml.startsWith("<?xml"))
            xml = xml.substring(xml.indexOf("?>") + 2);
        try {
            return builder().parse(new InputSource(new StringReader("<ino:fragment xmlns:ino=\"" + INO + "\">" + xml + "</ino:fragment>")))
                .getDocumentElement();
        } catch (Exception e) {
            throw new Failure(7701, "XML cannot be parsed: " + e.getMessage());
        }
    }

    private static Element firstElement(String xml) throws Failure {
        for (Node c = fragment(xml).getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                return (Element) c;
        throw new Failure(7701, "No element in " + xml);
    }

    private static Element schema(Store st, String db, String coll) throws Failure {
        for (Doc d : st.coll(db, SCHEMAS))
            if (coll.equals(d.xml.getDocumentElement().getAttribute("ino:name")))
                return d.xml.getDocumentElement();
        return null;
    }

    private Reply define(Request q, Store st, String xml) throws Exception {
        List<Node> c = select(fragment(xml), "descendant-or-self::ino:collection");
        if (c.isEmpty())
            throw new Failure(8207, "The schema has no ino:collection");
        Element e = (Element) c.get(0);
        strip(e);
        String name = e.getAttribute("ino:name");
        List<Doc> schemas = st.coll(q.db, SCHEMAS);
        Element old = schema(st, q.db, name);
        store(st, schemas, e, old == null ? null : old.getAttribute("ino:id"));
        st.coll(q.db, name);
        return message(0, null, "");
    }

    /** Drops white space between the elements of a schema. */
    private static void strip(Node n) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
                n.removeChild(c);
            else
                strip(c);
        }
    }

    private Reply undefine(Request q, Store st, String what) throws Failure {
        String[] cd = what.split("/", 2);
        Map<String, List<Doc>> colls = st.dbs.computeIfAbsent(q.db, k -> new LinkedHashMap<>());
        Element schema = schema(st, q.db, cd[0]);
        if (cd.length == 1) {
            colls.remove(cd[0]);
            if (schema != null)
                st.coll(q.db, SCHEMAS).removeIf(d -> d.xml.getDocumentElement() == schema);
        } else {
            st.coll(q.db, cd[0]).removeIf(d -> cd[1].equals(d.doctype));
            if (schema != null)
                for (Node n : select(schema, "ino:doctype[@ino:name='" + cd[1] + "']"))
                    schema.removeChild(n);
        }
        return message(0, null, "");
    }

    private Reply update(Request q, Store st, String command, String rel) throws Exception {
        Request r = new Request();
        r.db = q.db;
        String[] seg = ((q.coll == null ? "" : q.coll + "/") + (q.doctype == null ? "" : q.doctype + "/") + rel).split("/", 3);
        if (seg.length < 3)
            throw new Failure(8208, "No document named by " + rel);
        r.coll = seg[0];
        r.doctype = seg[1];
        r.doc = seg[2];
        Doc d = find(r, st);
        List<Node> at = select(d.xml, q.params.get("_XPATH"));
        if (at.isEmpty())
            throw new Failure(8209, "No node at " + q.params.get("_XPATH"));
        Node n = at.get(0), created = null;
        if (q.params.containsKey("_NEWNODE")) {
            created = d.xml.importNode(firstElement(q.params.get("_NEWNODE")), true);
        }
        if (command.equals("_INSERTBEFORE"))
            n.getParentNode().insertBefore(created, n);
        else if (command.equals("_APPENDCHILD"))
            n.appendChild(created);
        else if (command.equals("_REPLACECHILD"))
            n.getParentNode().replaceChild(created, n);
        else
            n.getParentNode().removeChild(n);
        d.modified = System.currentTimeMillis() / 1000 * 1000;
        return message(0, null, "");
    }

    // ------------------------------------------------------------------ documents

    /** The document a URL names: DOCTYPE/@ID or DOCTYPE/NAME. */
    private static Doc find(Request q, Store st) throws Failure {
        if (q.doc == null || q.coll == null)
            throw new Failure(8208, "The URL names no document");
        for (Doc d : st.coll(q.db, q.coll))
            if (q.doctype.equals(d.doctype) && (q.doc.equals("@" + d.id) || q.doc.equals(d.name)))
                return d;
        throw new Failure(8210, "Document " + q.doctype + "/" + q.doc + " not found");
    }

    private Reply get(Request q, Store st) throws Exception {
        Doc d = find(q, st);
        Reply r = new Reply(null);
        r.body = d.xml != null ? ("<?xml version=\"1.0\" encoding=\"" + d.encoding + "\"?>" + serialize(d.xml.getDocumentElement())).getBytes(d.encoding) : d.data;
        r.type = d.type;
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.headers.put("Last-Modified", f.format(new Date(d.modified)));
        return r;
    }

    private Reply put(Request q, Store st) throws Exception {
        if (q.coll == null)
            throw new Failure(8206, "The URL names no collection");
        List<Doc> coll = st.coll(q.db, q.coll);
        boolean xml = q.contentType != null && q.contentType.startsWith("text/xml");
        String text = new String(q.body, StandardCharsets.ISO_8859_1);
        text = new String(q.body, declared(text));
        if (q.doc == null) {
            Doc d = store(st, coll, firstElement(text), null);
            d.encoding = declared(text);
            Reply r = message(0, null, "");
            r.headers.put("X-INO-id", Integer.toString(d.id));
            r.headers.put("Location", "http://" + q.headers.getFirst("Host") + "/tamino/" + q.db + "/" + q.coll + "/" + d.doctype + "/@" + d.id);
            return r;
        }
        Doc d;
        try {
            d = find(q, st);
        } catch (Failure f) {
            d = null;
        }
        String id = d == null ? null : Integer.toString(d.id);
        if (xml) {
            Element e = firstElement(text);
            if (d != null)
                coll.remove(d);
            d = store(st, coll, e, id);
            d.doctype = q.doctype;
            d.encoding = declared(text);
        } else {
            if (d == null) {
                d = new Doc();
                d.id = st.nextId++;
                coll.add(d);
            }
            d.xml = null;
            d.data = q.body;
            d.type = q.contentType == null ? "application/octet-stream" : q.contentType;
            d.doctype = q.doctype;
            d.modified = System.currentTimeMillis() / 1000 * 1000;
        }
        if (!q.doc.startsWith("@"))
            d.name = q.doc;
        Reply r = message(0, null, "");
        r.headers.put("X-INO-id", Integer.toString(d.id));
        return r;
    }

    // ------------------------------------------------------------------ replies

    private static String head() {
        return "<?xml version=\"1.0\"?><ino:response xmlns:ino=\"" + INO + "\" xmlns:xql=\"" + XQL + "\">";
    }

    static Reply message(int code, String text, String inner) {
        String msg = code == 0 ? "<ino:message ino:returnvalue=\"0\"/>"
            : "<ino:message ino:returnvalue=\"" + code + "\"><ino:messagetext ino:code=\"INOXYE" + code + "\">" + esc(text)
                + "</ino:messagetext>" + line("error", text) + "</ino:message>";
        return new Reply(head() + inner + msg + "</ino:response>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String serialize(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    static javax.xml.parsers.DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }
}
