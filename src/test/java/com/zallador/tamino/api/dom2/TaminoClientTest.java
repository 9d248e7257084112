/*
 * Drives TaminoClient through queries, paging, stores, deletes, raw retrieval and its static
 * helpers, checking both the values returned and the TaminoError codes for failures.
 * withProperties fills a collection with numbered Property documents whose Price is twenty times
 * the number. names reads the Name of each document on a result page, so most assertions compare
 * space-separated name lists. Paging depends on the page size, which setPageSize changes per
 * client, and on results that getNext, getPrev, getFirst and getLast move between. The
 * reply-parsing test builds TaminoResult objects from literal markup without sending a request.
 */
package com.zallador.tamino.api.dom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The query, store, delete, retrieve and helper methods of TaminoClient against the stand-in. */
public class TaminoClientTest extends StandIn {
    /**
     * Declares the ino prefix in literal replies and documents, so their ino attributes parse with
     * a namespace.
     */
    static final String INO = "xmlns:ino=\"http://namespaces.zallador.com/tamino/response\"";

    /**
     * Inserts Property documents P1 to Pn with Price i*20, so P3 costs 60 and the filter Price>100
     * keeps P6 and above.
     */
    static TaminoClient withProperties(String url, int n) throws Exception {
        TaminoClient tc = new TaminoClient(url);
        for (int i = 1; i <= n; i++)
            tc.insert(new StringBuffer("<?xml version=\"1.0\"?><Property><Name>P" + i + "</Name><Price>" + i * 20 + "</Price></Property>"));
        return tc;
    }

    /**
     * Reads the Name text of each document on the result's current page, space separated; every
     * child of the result must be an element holding a Name.
     */
    static String names(TaminoResult r) {
        StringBuffer sb = new StringBuffer();
        for (Element e = (Element) r.getResult().getFirstChild(); e != null; e = (Element) e.getNextSibling())
            sb.append(e.getElementsByTagName("Name").item(0).getTextContent()).append(' ');
        return sb.toString().trim();
    }

    /**
     * Text of the root element of a raw document reply, for single-document reads.
     */
    static String text(TaminoResult raw) {
        return raw.getDocument().getDocumentElement().getTextContent();
    }

    @Test
    public void serverInfo() throws Exception {
        TaminoClient tc = new TaminoClient(newCollection());
        // The server reports a version beginning with 2.
        assertTrue(tc.getVersion().startsWith("2."));
        assertEquals(db(), tc.getDatabaseUrl());
        assertEquals(db(), new TaminoClient(db().substring(7) + "/c").getDatabaseUrl());
        assertEquals("0", tc.Ping().getReturnValue());
        // Echo returns the request as the server received it, so the request line and the
        // accept-charset header can be checked.
        tc.setAcceptCharset("iso-8859-1");
        String echo = tc.Echo().getDocument().getDocumentElement().getTextContent();
        assertTrue(echo, echo.contains("GET /tamino/db/") && echo.toLowerCase().contains("accept-charset: iso-8859-1"));
        try {
            // A URL that stops before any database name fails with 8400.
            new TaminoClient("http://localhost:" + server.getPort() + "/tamino").getVersion();
            fail("no database");
        } catch (TaminoError e) {
            assertEquals(8400, e.responseCode);
        }
        // Binding port 0 and closing it leaves a port with nothing listening, and the refused
        // connection is also reported as 8400.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            new TaminoClient("http://localhost:" + closed.getLocalPort() + "/tamino/db/c").getDocument("A/@1");
            fail("no server");
        } catch (TaminoError e) {
            assertEquals(8400, e.responseCode);
        }
    }

    @Test
    public void queryPagesThroughAllResults() throws Exception {
        TaminoClient tc = withProperties(newCollection(), 12);
        // Five per page over 12 documents gives pages starting at 1, 6 and 11, the last holding
        // two.
        tc.setPageSize(5);
        TaminoResult r = tc.query("Property");
        assertEquals(12, r.getTotalCount());
        assertEquals("P1 P2 P3 P4 P5", names(r));
        assertEquals("P6 P7 P8 P9 P10", names(r.getNext()));
        assertEquals("P11 P12", names(r.getLast()));
        assertEquals("P6 P7 P8 P9 P10", names(r.getLast().getPrev()));
        assertEquals("P1 P2 P3 P4 P5", names(r.getNext().getFirst()));
        // Asking for a page before the first or after the last gives null, not an error.
        assertNull(r.getPrev());
        assertNull(r.getLast().getNext());
        // Enumeration crosses page boundaries: all 12 distinct ino:ids are reached though a page
        // holds 5.
        Set<String> ids = new HashSet<String>();
        while (r.hasMoreElements())
            ids.add(((Element) r.nextElement()).getAttribute("ino:id"));
        assertEquals(12, ids.size());
        // The second argument is a 1-based start position, so 11 begins at the eleventh document.
        assertEquals("P11 P12", names(tc.query("Property", 11)));
        // Price above 100 selects P6 to P12, but with a page size of 5 only the first five show.
        assertEquals("P6 P7 P8 P9 P10", names(tc.query("Property[Price>100]")));
    }

    @Test
    public void queryByCollectionRefreshAndErrors() throws Exception {
        String url = newCollection();
        TaminoClient tc = withProperties(url, 2);
        // A database-level client that names the collection in each query; page size 1 puts one
        // Name element on each page.
        TaminoClient dbClient = new TaminoClient(db());
        dbClient.setPageSize(1);
        // The collection name is the last path segment of the collection URL.
        TaminoResult r = dbClient.query("Property/Name", url.substring(url.lastIndexOf('/') + 1));
        assertEquals(2, r.getTotalCount());
        assertEquals("Name", r.getResult().getFirstChild().getNodeName());
        assertEquals("P2", r.getNext().getResult().getFirstChild().getTextContent());
        // refreshResult gives again the page this client fetched last, here the second one, so P2
        // comes back.
        assertEquals("P2", dbClient.refreshResult().getResult().getFirstChild().getTextContent());
        tc.query("Property");
        tc.insert(new StringBuffer("<Property><Name>P3</Name></Property>"));
        // Refreshing after an insert counts the new document, so the query is run again rather
        // than served from the old page.
        assertEquals(3, tc.refreshResult().getTotalCount());
        // A malformed query is reported in the result rather than thrown: return value 6453, its
        // ino code, and a message that quotes the query.
        TaminoResult bad = tc.query("Property[");
        assertEquals("6453", bad.getReturnValue());
        assertEquals("INOXYE6453", bad.getInoCode());
        assertTrue(bad.getMsgText().contains("Property["));
        // An error result has no next page.
        assertNull(bad.getNext());
        try {
            // Start positions begin at 1, so 0 is refused with 8411.
            tc.query("Property", 0);
            fail("offset 0");
        } catch (TaminoError e) {
            assertEquals(8411, e.responseCode);
        }
    }

    @Test
    public void repliesWithSpacingOtherPrefixesAndSeveralLines() throws Exception {
        TaminoClient tc = new TaminoClient(db());
        // The result sits under prefix q, not xql, with whitespace text between its elements;
        // enumeration must still find A and B and skip the text.
        String page = "<ino:response " + INO + " xmlns:q=\"http://metalab.unc.edu/xql/\"><q:result>\n <A/>\n <B/>\n</q:result></ino:response>";
        TaminoResult r = new TaminoResult(tc, tc.newDocument(new StringBuffer(page)));
        assertEquals("A", ((Element) r.nextElement()).getNodeName());
        assertEquals("B", ((Element) r.nextElement()).getNodeName());
        assertTrue(!r.hasMoreElements());
        // With SAX enabled, a TaminoResultBuilder attached to the client's SAX parser fills sax
        // while the page is parsed, so it must be initialised before parse is called.
        tc.enableSaxApi(true);
        TaminoResult sax = new TaminoResult(tc);
        new TaminoResultBuilder(tc.saxParser).initialise(sax, true);
        tc.saxParser.parse(new InputSource(new StringReader(page)));
        assertEquals(2, sax.numDocsInResult());
        // An error message with two messageline elements, which toString joins with newlines under
        // Message Line.
        String error = "<ino:response " + INO + "><ino:message ino:returnvalue=\"8300\"><ino:messagetext>failed</ino:messagetext>"
                + "<ino:messageline>one</ino:messageline><ino:messageline>two</ino:messageline></ino:message></ino:response>";
        assertTrue(new TaminoResult(tc, tc.newDocument(new StringBuffer(error))).toString().contains("Message Line: one\ntwo\n"));
    }

    @Test
    public void storeInsertsProcessesAndUpdates() throws Exception {
        String url = newCollection();
        TaminoClient tc = new TaminoClient(url);
        // process stores into the named collection and doctype rather than the client's own, and
        // the Location is built from the database URL plus those names.
        TaminoResult r = tc.process(new StringBuffer("<?xml version=\"1.0\"?><Item><a>1</a></Item>"), "other", "Thing");
        assertEquals("Thing", r.getDocType());
        assertEquals("other", r.getCollection());
        assertEquals(db() + "/other/Thing/@" + r.getInoId(), r.getLocation());
        assertEquals("1", text(tc.getByID(Integer.parseInt(r.getInoId()), "other", "Thing")));
        // This document already carries ino:id 99; the check below shows it is stored under a
        // fresh id instead.
        Element e = tc.newDocument(new StringBuffer("<Item " + INO + " ino:id=\"99\"><b>2</b><c/><d/></Item>")).getDocumentElement();
        // A null collection falls back to the client's own, where getByID then finds the document.
        r = tc.insert(e, null, "Thing");
        assertEquals("Thing", r.getDocType());
        // The three children b, c and d come back as the result's three child nodes.
        assertEquals(3, tc.getByID(Integer.parseInt(r.getInoId()), null, "Thing").getResult().getChildNodes().getLength());
        assertTrue(!r.getInoId().equals("99"));

        // Here ino:id has no namespace declaration, and the stored id still differs from 77.
        String id = tc.insert(new StringBuffer("<Item ino:id=\"77\"><c>3</c></Item>")).getInoId();
        assertTrue(!id.equals("77"));
        // update replaces the document whose ino:id is in the markup and keeps that id.
        assertEquals(id, tc.update(new StringBuffer("<Item ino:id=\"" + id + "\"><c>new</c></Item>")).getInoId());
        assertEquals("new", text(tc.getByID(Integer.parseInt(id), null, "Item")));
        // With an explicit id, update stores under 50, which getDocument then reaches as Item/@50.
        assertEquals("50", tc.update(new StringBuffer("<Item ino:id=\"" + id + "\"><c>given</c></Item>"), "50").getInoId());
        assertEquals("given", text(tc.getDocument("Item/@50")));
        try {
            // update needs an ino:id in the markup; without one it fails with 8411.
            tc.update(new StringBuffer("<Item><c/></Item>"));
            fail("no ino:id");
        } catch (TaminoError x) {
            assertEquals(8411, x.responseCode);
        }
    }

    @Test
    public void loadXmlKeepsOrDropsIds() throws Exception {
        TaminoClient tc = new TaminoClient(db());
        String xml = "<?xml version=\"1.0\"?><root><Item ino:id=\"170\"><x/></Item><Item ino:id=\"171\"><y/></Item></root>";
        // The third argument keeps the given ids, so the first stored document gets 170.
        assertEquals("170", tc.loadXML(new StringBuffer(xml), true, true, "kept").getInoId());
        TaminoResult dropped = tc.loadXML(new StringBuffer(xml), true, false, "dropped");
        // With ids dropped, new ids are assigned, here above 171.
        assertTrue(Integer.parseInt(dropped.getInoId()) > 171);
        TaminoClient kept = new TaminoClient(db() + "/kept");
        // In kept, id 171 holds the Item with the y child, so each id stayed with its own
        // document.
        assertEquals(1, kept.query("Item[@ino:id=\"171\"][y]").getTotalCount());
        assertEquals(2, new TaminoClient(db() + "/dropped").query("Item").getTotalCount());
    }

    @Test
    public void deleteByIdElementBufferAndQuery() throws Exception {
        // Six properties; the deletes below remove P1 to P4 in four different forms.
        TaminoClient tc = withProperties(newCollection(), 6);
        TaminoResult r = tc.query("Property");
        // r yields P1 and P2 here, then P3 and P4 further down.
        Element first = (Element) r.nextElement(), second = (Element) r.nextElement();
        assertEquals("0", tc.delete(first).getReturnValue());
        // Only the ino:id in the buffer selects the document; the empty Name does not stop P3 from
        // being deleted.
        tc.delete(new StringBuffer("<Property ino:id=\"" + ((Element) r.nextElement()).getAttribute("ino:id") + "\"><Name/></Property>"));
        String url = tc.baseUrl;
        // Deletes by id with an explicit collection and doctype.
        tc.delete(second.getAttribute("ino:id"), url.substring(url.lastIndexOf('/') + 1), "Property");
        // Deletes by id alone, within the client's collection.
        tc.delete(((Element) r.nextElement()).getAttribute("ino:id"));
        assertEquals("P5 P6", names(tc.query("Property")));
        // Price above 100 matches P6 at 120, while P5 at exactly 100 stays.
        tc.deleteByQuery("Property[Price>100]");
        assertEquals("P5", names(tc.query("Property")));
    }

    @Test
    public void helpers() throws Exception {
        // joinURIs resolves against a base: .. steps up from the base's directory, a leading slash
        // starts at the host root, and a bare fragment is returned unchanged.
        assertEquals("http://h/a/c/d.xml", TaminoClient.joinURIs("http://h/a/b/x.xml", "../c/d.xml"));
        assertEquals("http://h/r.xml", TaminoClient.joinURIs("http://h/a/b/", "/r.xml"));
        assertEquals("#f", TaminoClient.joinURIs("http://h/a", "#f"));
        try {
            // A base without a scheme and host fails with 8405.
            TaminoClient.joinURIs("nohost", "x");
            fail("invalid base");
        } catch (TaminoError e) {
            assertEquals(8405, e.responseCode);
        }
        TaminoClient tc = new TaminoClient(newCollection());
        // Unclosed markup gives null rather than an exception.
        assertNull(tc.newDocument(new StringBuffer("<open>")));
        Document d = tc.newDocument(new StringBuffer("<Doc xmlns:xlink=\"http://www.w3.org/1999/xlink\"><a k=\"v\">t</a>"
                + "<link xlink:href=\"other.xml\"/></Doc>"));
        // getTree prints an outline of the node, writing attributes as @name=value and text as
        // #text.
        String tree = TaminoClient.getTree(d.getDocumentElement());
        assertTrue(tree, tree.contains("Doc") && tree.contains("@k=v") && tree.contains("#text t"));
        // The serializer writes empty elements as a start and end tag pair.
        assertEquals("<Doc xmlns:xlink=\"http://www.w3.org/1999/xlink\"><a k=\"v\">t</a><link xlink:href=\"other.xml\"></link></Doc>",
                tc.serialize(d.getDocumentElement()).toString());

        // After this call, the plain document below comes back declared iso-8859-1 with its
        // non-ASCII letters intact.
        tc.setEncoding("iso-8859-1");
        String id = tc.insert(d.getDocumentElement()).getInoId();
        TaminoResult raw = tc.getDocument("Doc/@" + id);
        // Fetching by name gives a raw result holding the whole document.
        assertTrue(raw.isRaw());
        Element link = (Element) raw.getDocument().getElementsByTagName("link").item(0);
        // The relative href resolves against the document's own URL, baseUrl/Doc/@id, so other.xml
        // lands under Doc.
        assertEquals(tc.baseUrl + "/Doc/other.xml", raw.getXLinkUri(link));
        tc.putXMLDocument("Doc/plain", new StringBuffer("<Doc>Gr\u00fc\u00dfe</Doc>"));
        assertEquals("iso-8859-1", tc.getDocument("Doc/plain").getDocument().getXmlEncoding());
        assertEquals("Gr\u00fc\u00dfe", text(tc.getDocument("Doc/plain")));
    }

    @Test
    public void tracedRequestsStillReturnTheResult() throws Exception {
        TaminoClient tc = withProperties(newCollection(), 2);
        tc.setTrace(true);
        // Tracing writes to System.out, so the stream is swapped for a buffer and restored in
        // finally even if the query fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            assertEquals("P2", names(tc.query("Property[Price=40]")));
        } finally {
            System.setOut(out);
        }
        // The trace contains the reply markup, including its xql:result element.
        assertTrue(buf.toString().contains("<xql:result>"));
    }
}
