/*
 * Exercises TaminoClient and TaminoNonXml against the server reached through db() and
 * newCollection(). It covers schema definition and removal, sessions with commit and rollback, and
 * XPath-addressed node updates. It also covers document-mode put, get, head and delete, binary
 * documents stored from streams and files, and HTTP basic authentication against a separately
 * started XmlDbServer. Each test builds its own clients, and most work in a fresh collection from
 * newCollection(), so data is shared only through the collection named x that schemasAndMetadata
 * defines and removes. Failures are checked through the responseCode of the TaminoError thrown.
 */
package com.zallador.tamino.api.dom2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import stub.XmlDbServer;

/** Schemas, sessions, node updates, document mode, non-XML documents and basic auth. */
public class TaminoClientModesTest extends StandIn {
    /**
     * Schema for a collection named x with two doctypes, A and B, each with a root node of the
     * same name; schemasAndMetadata defines it once under other names and once as it stands, then
     * removes B and finally the whole collection.
     */
    static final String SCHEMA = "<ino:collection xmlns:ino=\"http://namespaces.zallador.com/tamino/response\" ino:name=\"x\">"
            + "<ino:doctype ino:name=\"A\"><ino:node ino:name=\"A\"/></ino:doctype>"
            + "<ino:doctype ino:name=\"B\"><ino:node ino:name=\"B\"/></ino:doctype></ino:collection>";

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards; nonXmlDocuments
     * uses it for the file-based store and fetch.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns a DOM element into markup through the client's own serializer, so assertions can
     * compare text.
     */
    static String xml(TaminoClient tc, Element e) throws TaminoError {
        return tc.serialize(e).toString();
    }

    /**
     * Lists the ino:name of each doctype in a metadata reply, space separated, giving "A B" for
     * SCHEMA; it expects the result's first child to be the collection and every child of that to
     * be an element, since each sibling is cast to Element.
     */
    static String doctypes(TaminoResult r) {
        StringBuffer sb = new StringBuffer();
        for (Element c = (Element) r.getResult().getFirstChild().getFirstChild(); c != null; c = (Element) c.getNextSibling())
            sb.append(c.getAttribute("ino:name")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void schemasAndMetadata() throws Exception {
        // Client on the database URL itself; define and undefine get the collection names as
        // arguments.
        TaminoClient tc = new TaminoClient(db());
        // "0" means success; the names given here replace the collection and doctype names written
        // in SCHEMA, which is why the metadata later shows books and Book.
        assertEquals("0", tc.define(new StringBuffer(SCHEMA), "books", "Book").getReturnValue());
        // Defining from the parsed element keeps the names inside SCHEMA, so this creates
        // collection x.
        tc.define(tc.newDocument(new StringBuffer(SCHEMA)).getDocumentElement());
        String all = xml(tc, tc.getDbCollectionsMetaData().getResult());
        assertTrue(all, all.contains("ino:name=\"books\"") && all.contains("<ino:doctype ino:name=\"Book\"><ino:node ino:name=\"Book\">")
                && all.contains("ino:name=\"x\""));

        // Bound to collection x, so its metadata and queries are scoped to that collection.
        TaminoClient x = new TaminoClient(db() + "/x");
        assertEquals("A B", doctypes(x.getCollectionMetaData()));
        assertEquals("B", doctypes(x.extractDocTypeMetaData("B")));
        x.insert(new StringBuffer("<A>1</A>"));
        x.insert(new StringBuffer("<B>2</B>"));
        // Removing doctype B also drops the stored B document, as the counts that follow show,
        // while A and its document survive.
        tc.undefine("x", "B");
        assertEquals("A", doctypes(x.getCollectionMetaData()));
        assertEquals(0, x.query("B").getTotalCount());
        assertEquals(1, x.query("A").getTotalCount());
        // Undefining the whole collection deletes its remaining document and its entry in the
        // database metadata.
        tc.undefine("x");
        assertEquals(0, x.query("A").getTotalCount());
        assertTrue(!xml(tc, tc.getDbCollectionsMetaData().getResult()).contains("ino:name=\"x\""));
        // tc's URL names no collection, so asking it for collection metadata fails with 8411.
        try {
            tc.getCollectionMetaData();
            fail("no collection in the URL");
        } catch (TaminoError e) {
            assertEquals(8411, e.responseCode);
        }
    }

    @Test
    public void sessionsCommitAndRollBack() throws Exception {
        String url = newCollection();
        // s runs the session while outside works without one, so outside sees only committed data.
        TaminoClient s = new TaminoClient(url), outside = new TaminoClient(url);
        s.setUserID("someone", "pw");
        s.startSession(TaminoClient.Protected, TaminoClient.LockwaitNo);
        s.insert(new StringBuffer("<A>1</A>"));
        assertEquals(1, s.query("A").getTotalCount());
        // The uncommitted insert is visible inside the session but not to the other client.
        assertEquals(0, outside.query("A").getTotalCount());
        s.commit(false);
        assertEquals(1, outside.query("A").getTotalCount());
        s.insert(new StringBuffer("<A>2</A>"));
        // Rolling back discards only the second insert, leaving the committed A; the session is
        // still active afterwards, since starting another one fails with 8402.
        s.rollback(true);
        assertEquals(1, s.query("A").getTotalCount());
        try {
            s.startSession();
            fail("started twice");
        } catch (TaminoError e) {
            assertEquals(8402, e.responseCode);
        }
        s.insert(new StringBuffer("<A>3</A>"));
        // Ending the session without a commit drops the third insert, so outside still counts one
        // document.
        s.endSession();
        assertEquals(1, outside.query("A").getTotalCount());
        // After endSession there is no session to commit, which gives 8403.
        try {
            s.commit(false);
            fail("no session");
        } catch (TaminoError e) {
            assertEquals(8403, e.responseCode);
        }
    }

    @Test
    public void nodeUpdates() throws Exception {
        TaminoClient tc = new TaminoClient(newCollection());
        // doc addresses the inserted document as doctype/@id, the form the node update methods
        // take ahead of their XPath.
        String doc = "Doc/@" + tc.insert(new StringBuffer("<Doc><a>1</a><b>2</b></Doc>")).getInoId();
        // The text holds an escaped ampersand, a plus, an equals sign and a percent sign, and the
        // final comparison checks that they survive the round trip unchanged.
        Element n = tc.newDocument(new StringBuffer("<n>x &amp; 1+1=2 100%</n>")).getDocumentElement();
        tc.insertBefore(doc, "/Doc/b[.='2']", n);
        tc.appendChild(doc, "/Doc", tc.newDocument(new StringBuffer("<z/>")).getDocumentElement());
        tc.replaceChild(doc, "/Doc/a", tc.newDocument(new StringBuffer("<r>0</r>")).getDocumentElement());
        tc.removeChild(doc, "/Doc/b");
        Element stored = tc.getDocument(doc).getDocument().getDocumentElement();
        // Starting from a, b: insertBefore gives a, n, b; appendChild adds z; replaceChild turns a
        // into r; removeChild drops b, leaving r, n, z. The Doc tags are stripped because this
        // test does not fix their attributes.
        assertEquals("<r>0</r><n>x &amp; 1+1=2 100%</n><z></z>", xml(tc, stored).replaceFirst("^<Doc[^>]*>", "").replace("</Doc>", ""));
        // Removing a node that the XPath does not match reports a non-zero return value instead of
        // throwing.
        assertTrue(!"0".equals(tc.removeChild(doc, "/Doc/none").getReturnValue()));
    }

    @Test
    public void documentMode() throws Exception {
        TaminoClient tc = new TaminoClient(newCollection());
        // Stores under a chosen name in doctype/name form; 200 is the HTTP status.
        assertEquals(200, tc.putXMLDocument("Note/first", new StringBuffer("<?xml version=\"1.0\"?><Note>one</Note>")).getResponseCode());
        tc.putDocument("Note/second", tc.newDocument(new StringBuffer("<Note>two</Note>")).getDocumentElement());
        assertEquals("one", tc.getDocument("Note/first").getDocument().getDocumentElement().getTextContent());
        TaminoResultInfo head = tc.head("Note/second");
        assertEquals("text/xml", head.getContentType());
        // Last-Modified must fall within a minute of now.
        assertTrue(System.currentTimeMillis() - head.getLastModified().getTime() < 60000);
        // Without a name the server picks an ino:id, and the Location points at
        // baseUrl/doctype/@id.
        TaminoResult put = (TaminoResult) tc.put("<Note>three</Note>");
        assertEquals(tc.baseUrl + "/Note/@" + put.getInoId(), put.getLocation());
        // Three documents: two stored by name and one through put.
        assertEquals(3, tc.query("Note").getTotalCount());
        tc.deleteDocument("Note/first");
        assertEquals(2, tc.query("Note").getTotalCount());
        // head on the deleted document fails with 8400.
        try {
            tc.head("Note/first");
            fail("no document");
        } catch (TaminoError e) {
            assertEquals(8400, e.responseCode);
        }
    }

    @Test
    public void nonXmlDocuments() throws Exception {
        String url = newCollection();
        TaminoNonXml nx = new TaminoNonXml(url);
        // 3000 arbitrary bytes that the fixed seed makes the same on every run.
        byte[] bytes = new byte[3000];
        new Random(1).nextBytes(bytes);
        nx.setNonXML("pic/one.png", new ByteArrayInputStream(bytes), "image/png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nx.getNonXML("pic/one.png", out);
        assertArrayEquals(bytes, out.toByteArray());
        // Content type and length describe the document just fetched.
        assertEquals("image/png", nx.getContentType());
        assertEquals(3000, nx.getLength());
        // The same bytes split over two concatenated streams must still arrive whole; no content
        // type is passed here.
        nx.setNonXML("pic/parts", new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 1000), new ByteArrayInputStream(bytes, 1000, 2000)));
        out.reset();
        nx.getNonXML("pic/parts", out);
        assertArrayEquals(bytes, out.toByteArray());

        File in = tmp.newFile(), back = tmp.newFile();
        Files.write(in.toPath(), bytes);
        // The 3000-byte file passes through a buffer much smaller than itself, in both directions.
        nx.setBufferSize(100);
        // The file-based setNonXML takes no type argument, so the type set here is used for it and
        // is read back at the end.
        nx.setContentType("application/x-test");
        nx.setNonXML("pic/two", in.getPath());
        nx.getNonXML("pic/two", back.getPath());
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
        assertEquals("application/x-test", nx.getContentType());

        // The static helpers take a full URL and return the HTTP status as a string.
        assertEquals("200", TaminoNonXml.SetNonXML(url + "/pic/three", in.getPath(), "text/plain"));
        assertEquals("200", TaminoNonXml.GetNonXML(url + "/pic/three", back.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
        try {
            // A missing source file fails inside the client with INTERNAL_ERROR rather than a
            // server code, so pic/four is never stored.
            nx.setNonXML("pic/four", new File(tmp.getRoot(), "none").getPath(), null);
            fail("no file");
        } catch (TaminoError e) {
            assertEquals(TaminoError.INTERNAL_ERROR, e.responseCode);
        }
        try {
            // Fetching that absent document fails with TRANSPORT_ERROR.
            nx.getNonXML("pic/four", out);
            fail("no document");
        } catch (TaminoError e) {
            assertEquals(TaminoError.TRANSPORT_ERROR, e.responseCode);
        }
    }

    @Test
    public void basicAuthentication() throws Exception {
        // Port 0 lets the server pick a free port; it demands admin/secret, and finally stops it
        // even when an assertion fails.
        XmlDbServer secured = new XmlDbServer(0, "admin", "secret");
        try {
            TaminoClient tc = new TaminoClient("http://localhost:" + secured.getPort() + "/tamino/db/c");
            // A wrong HTTP password is rejected with 8412.
            tc.setHTTPuser("admin", "wrong");
            try {
                tc.query("x");
                fail("wrong password");
            } catch (TaminoError e) {
                assertEquals(8412, e.responseCode);
            }
            tc.setHTTPuser("admin", "secret");
            assertEquals("0", tc.query("x").getReturnValue());
            // setUserID is separate from the HTTP credentials: with those now correct, a wrong
            // user password fails only when the session starts, with 8404.
            tc.setUserID("admin", "wrong");
            try {
                tc.startSession();
                fail("wrong user password");
            } catch (TaminoError e) {
                assertEquals(8404, e.responseCode);
            }
        } finally {
            secured.stop();
        }
    }
}
