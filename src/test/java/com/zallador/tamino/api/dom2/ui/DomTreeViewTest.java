/*
 * Checks the rows DomTreeView shows for a small parsed document: element rows give the name with
 * attributes in parentheses, and some rows carry text after " -- ". With the static expanded flag
 * off, six rows are visible; with it on, a new view shows ten, reaching b and z. The flag is
 * static, so collapse turns it off after each test to keep it out of later ones.
 */
package com.zallador.tamino.api.dom2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DomTreeViewTest {
    static String rows(DomTreeView t) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.getRowCount(); i++)
            sb.append(t.convertValueToText(t.getPathForRow(i).getLastPathComponent(), false, false, false, i, false)).append('|');
        return sb.toString();
    }

    @After
    public void collapse() {
        DomTreeView.setExpandedTree(false);
    }

    @Test
    public void showsElementsTextAndAttributes() throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<r id=\"1\">\n  <p k=\"v\" j=\"w\">text</p><m>a<b>c</b>d</m><x><y><z>deep</z></y></x></r>")));
        DomTreeView t = new DomTreeView(d);
        String shown = rows(t);
        // The expected text lists j:w before k:v, although the source gives k first.
        assertTrue(shown, shown.startsWith("#document|r (id:1)|p -- ") && shown.contains("text] (j:w,k:v)|m|x|y|"));
        assertEquals(6, t.getRowCount());

        DomTreeView.setExpandedTree(true);
        t = new DomTreeView(d);
        shown = rows(t);
        assertEquals(shown, 10, t.getRowCount());
        assertTrue(shown, shown.contains("|b -- ") && shown.contains("|z -- ") && shown.contains("a]|"));
    }
}
