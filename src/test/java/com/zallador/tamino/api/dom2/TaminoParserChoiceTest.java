/*
 * Checks that TaminoClient's SAX mode passes result documents to caller handlers as events, and
 * also hands them back as text, DOM and replayed events. It also checks that the DOM and SAX
 * parser classes chosen through its static setters are used, or reported as missing with code
 * 8401. Parser choice, namespace awareness and validation are set statically, so restoreDefaults
 * resets them after each test. Recorder turns events into a compact string that the assertions
 * compare.
 */
package com.zallador.tamino.api.dom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/** SAX mode, and the parsers that TaminoClient can read its replies with. */
public class TaminoParserChoiceTest extends StandIn {
    /**
     * DOM factory class that restoreDefaults puts back after each test.
     */
    static final String JAXP = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";

    /** Writes the element names and comments it is given. */
    static class Recorder extends DefaultHandler2 {
        /**
         * Elements are written as < plus the qualified name and comments as ! plus their text, so
         * one stored document gives <P!c1<t.
         */
        StringBuffer events = new StringBuffer();

        public void startElement(String uri, String local, String qName, Attributes atts) {
            events.append('<').append(qName);
        }

        public void comment(char[] ch, int start, int length) {
            events.append('!').append(ch, start, length);
        }
    }

    @After
    public void restoreDefaults() throws Exception {
        TaminoClient.setDomImplementation(JAXP);
        TaminoClient.setSaxImplementation("org.apache.xerces.parsers.SAXParser");
        TaminoClient.setNamespaceAware(true);
        TaminoClient.setValidating(false);
        // Building a client confirms that the restored parser settings load.
        new TaminoClient(db());
    }

    /**
     * Inserts P documents numbered by attribute n, each with a comment ci and a t child holding
     * vi, so events can be matched to their document.
     */
    static TaminoClient withDocs(int n) throws Exception {
        TaminoClient tc = new TaminoClient(newCollection());
        for (int i = 1; i <= n; i++)
            tc.insert(new StringBuffer("<P n=\"" + i + "\"><!--c" + i + "--><t>v" + i + "</t></P>"));
        return tc;
    }

    @Test
    public void saxModeGivesTheDocumentsAndEvents() throws Exception {
        TaminoClient tc = withDocs(7);
        tc.enableSaxApi(true);
        Recorder h = new Recorder();
        // One Recorder fills all three handler slots, so element and comment events land in a
        // single string.
        tc.setSAXHandlers(h, h, h);
        TaminoResult r = tc.query("P");
        // Events cover the whole reply in order, from ino:response through each P and its comment.
        assertTrue(h.events.toString(), h.events.toString().startsWith("<ino:response<xql:query<xql:result<P!c1<t<P!c2"));
        // The page holds 5 of the 7 matching documents.
        assertEquals(5, r.numDocsInResult());
        assertEquals(7, r.getTotalCount());
        assertTrue(r.getResultAsXML().toString().contains("<t>v5</t></P></xql:result>"));
        assertEquals("ino:response", r.getResultAsDOM().getDocumentElement().getNodeName());
        // Indexes start at 0, so index 1 is the document with n=2, and index 5 lies past the five
        // on the page and gives null.
        assertTrue(r.getDocumentAsXML(1).toString().matches("<P [^>]*n=\"2\"><!--c2--><t>v2</t></P>"));
        assertEquals("2", r.getDocumentAsDOM(1).getDocumentElement().getAttribute("n"));
        assertNull(r.getDocumentAsXML(5));

        // getAttrFromNext reads the next document without moving past it, since getNextXML then
        // returns that same document.
        String id = r.getAttrFromNext("id");
        String next = r.getNextXML().toString();
        assertTrue(next, next.contains("ino:id=\"" + id + "\"") && next.contains("<t>v1</t>"));
        assertEquals("2", r.getNextDOM().getDocumentElement().getAttribute("n"));
        Recorder one = new Recorder();
        // Each getNext call advances by one: XML gave document 1, DOM document 2, and these events
        // document 3.
        r.getNextEvents(one, one);
        assertEquals("<P!c3<t", one.events.toString());
        one = new Recorder();
        // With null as the second handler no comment events arrive, so only <P<t is recorded.
        r.getDocumentAsEvents(0, one, null);
        assertEquals("<P<t", one.events.toString());
        one = new Recorder();
        r.getResultAsEvents(one, null);
        assertTrue(one.events.toString().contains("<xql:result<P<t"));

        int n = 0;
        // Enumeration in SAX mode walks all seven documents across pages, each given as markup
        // starting with <P.
        for (TaminoResult all = tc.query("P"); all.hasMoreElements(); n++)
            assertTrue(all.nextElement().toString().startsWith("<P"));
        assertEquals(7, n);

        // With no handlers and false, the page still holds its five documents.
        tc.setSAXHandlers(null, null, null, false);
        assertEquals(5, tc.query("P").numDocsInResult());
        // With a content handler and false, no XML text is kept and the page reports no documents.
        tc.setSAXHandlers(h, null, null, false);
        TaminoResult noXml = tc.query("P");
        assertNull(noXml.getResultAsXML());
        assertEquals(0, noXml.numDocsInResult());
    }

    @Test
    public void eachDomParserReadsTheReplies() throws Exception {
        // Stored once, then read back through each DOM implementation in turn.
        String url = withDocs(1).baseUrl;
        for (String impl : new String[] {JAXP, "org.apache.xerces.parsers.DOMParser", "com.renredex.dom.DOM", "com.renredex.dom.DocumentBuilderFactoryImpl"}) {
            TaminoClient.setDomImplementation(impl);
            TaminoClient tc = new TaminoClient(url);
            Element e = (Element) tc.query("P").nextElement();
            // P's tags are stripped so that only the comment and the t element are compared.
            assertEquals(impl, "<!--c1--><t>v1</t>", tc.serialize(e).toString().replaceAll("</?P[^>]*>", ""));
            // Only the first two parsers in the list report namespace awareness.
            assertEquals(impl, !impl.startsWith("com.renredex"), tc.isNameSpaceAware());
        }
        TaminoClient tc = new TaminoClient(url);
        tc.setSAXimplementer("org.apache.xerces.parsers.SAXParser");
        assertEquals(1, tc.query("P").getTotalCount());
        // An unknown SAX driver fails only when a query needs it, with 8401.
        tc.setSAXimplementer("no.such.Driver");
        try {
            tc.query("P");
            fail("no driver");
        } catch (TaminoError e) {
            assertEquals(8401, e.responseCode);
        }
        // An unknown DOM factory fails as soon as a client is constructed.
        TaminoClient.setDomImplementation("no.such.Factory");
        try {
            new TaminoClient(url);
            fail("no parser");
        } catch (TaminoError e) {
            assertEquals(8401, e.responseCode);
        }
    }

    @Test
    public void parserSettingsReachTheParser() throws Exception {
        String url = withDocs(1).baseUrl;
        // These static settings apply to clients built afterwards.
        TaminoClient.setNamespaceAware(false);
        TaminoClient.setValidating(true);
        TaminoClient tc = new TaminoClient(url);
        assertFalse(tc.isNameSpaceAware());
        assertTrue(tc.isValidating());
        TaminoClient.setSaxImplementation("com.jclark.xml.sax.Driver");
        tc.enableSaxApi(true);
        assertEquals(1, tc.query("P").numDocsInResult());
        // An unknown SAX class fails with 8401 by the time SAX mode is enabled on a new client.
        TaminoClient.setSaxImplementation("no.such.Parser");
        try {
            new TaminoClient(url).enableSaxApi(true);
            fail("no SAX parser");
        } catch (TaminoError e) {
            assertEquals(8401, e.responseCode);
        }
    }
}
