/*
 * Checks the table elements that BasicHTMLDocument creates, driving them only through the DOM HTML
 * interfaces. The tests build tables, sections, rows and cells, then assert child order, row and
 * cell indexes and the live collections after inserts, deletes, nested tables and deep clones. The
 * last test covers the column, textarea, title and list elements and the fallback for other tags.
 */
package com.renredex.dom.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableColElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;
import org.w3c.dom.html.HTMLTextAreaElement;
import org.w3c.dom.html.HTMLTitleElement;
import org.w3c.dom.html.HTMLUListElement;

public class BasicHTMLTableElementTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh document.
     */
    BasicHTMLDocument doc = new BasicHTMLDocument();

    HTMLTableElement table() {
        return (HTMLTableElement) doc.createElement("table");
    }

    static String children(Node n) {
        StringBuffer sb = new StringBuffer();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            sb.append(c.getNodeName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void sectionsKeepTheirOrder() {
        HTMLTableElement t = table();
        HTMLTableRowElement body = (HTMLTableRowElement) t.insertRow(0);
        t.createTFoot();
        t.createTHead();
        HTMLTableCaptionElement caption = (HTMLTableCaptionElement) t.createCaption();
        caption.setAlign("top");
        // A second createCaption returns the existing caption instead of adding another.
        assertSame(caption, t.createCaption());
        // The parts were created in the order tbody, tfoot, thead, caption, yet the table keeps
        // them as caption, thead, tfoot, tbody.
        assertEquals("caption thead tfoot tbody", children(t));
        assertEquals("top", t.getCaption().getAlign());

        HTMLTableRowElement head = (HTMLTableRowElement) ((HTMLTableSectionElement) t.getTHead()).insertRow(0);
        assertEquals(2, t.getRows().getLength());
        assertSame(head, t.getRows().item(0));
        // Rows are counted across sections in that order, so the head row is 0. The body row moves
        // to 1 but stays 0 within its own section.
        assertEquals(1, body.getRowIndex());
        assertEquals(0, body.getSectionRowIndex());
        assertEquals(1, t.getTBodies().getLength());

        t.deleteCaption();
        t.deleteTHead();
        t.deleteTFoot();
        assertEquals("tbody", children(t));
        assertNull(t.getCaption());
        // An uppercase CAPTION appended directly is still found, so tag names are compared without
        // case.
        assertSame(t.appendChild(doc.createElement("CAPTION")), t.getCaption());
    }

    @Test
    public void rowsAndCellsByIndex() {
        HTMLTableElement t = table();
        HTMLTableRowElement r0 = (HTMLTableRowElement) t.insertRow(0);
        // Index 5 is past the end of a one-row table, so the row is appended. Once row 1 is
        // inserted, this row is at 2.
        HTMLTableRowElement r2 = (HTMLTableRowElement) t.insertRow(5);
        BasicHTMLTableRowElement r1 = (BasicHTMLTableRowElement) t.insertRow(1);
        assertEquals(1, r1.getRowIndex());
        assertEquals(2, r2.getSectionRowIndex());
        HTMLTableSectionElement body = (HTMLTableSectionElement) t.getTBodies().item(0);
        assertEquals(3, body.getRows().getLength());
        body.deleteRow(0);
        assertEquals(0, r1.getSectionRowIndex());
        // A deleted row has no table above it and reports -1.
        assertEquals(-1, r0.getRowIndex());
        // An index with no row deletes nothing, so two rows remain.
        t.deleteRow(7);
        assertEquals(2, t.getRows().getLength());

        HTMLTableCellElement b = (HTMLTableCellElement) r1.insertCell(0);
        HTMLTableCellElement a = (HTMLTableCellElement) r1.insertCell(0);
        // As with rows, an index past the end appends a third cell.
        r1.insertCell(9);
        assertEquals(3, r1.getCells().getLength());
        assertEquals(1, r1.getCellIndex(b));
        assertEquals(1, b.getCellIndex());
        r1.deleteCell(0);
        assertEquals(0, r1.getCellIndex(b));
        assertEquals(-1, r1.getCellIndex(a));
        HTMLTableCellElement upper = (HTMLTableCellElement) r1.appendChild(doc.createElement("TD"));
        // After deleteCell(0), b is at 0 and the empty cell is at 1, so the appended uppercase TD
        // counts as cell 2.
        assertEquals(2, r1.getCellIndex(upper));
    }

    @Test
    public void nestedTablesAndClones() {
        HTMLTableElement t = table();
        HTMLTableRowElement row = (HTMLTableRowElement) t.insertRow(0);
        Node cell = (Node) row.insertCell(0);
        HTMLTableElement inner = table();
        cell.appendChild(inner);
        HTMLTableRowElement innerRow = (HTMLTableRowElement) inner.insertRow(0);
        innerRow.insertCell(0);
        // The inner table's row and cell are not counted for the outer table, because
        // HTMLTableChildCollectionImpl does not search inside nested tables.
        assertEquals(1, t.getRows().getLength());
        assertEquals(1, row.getCells().getLength());
        assertEquals(0, innerRow.getRowIndex());
        assertEquals(1, t.getTBodies().getLength());

        // The copy's collections must search the copy: a row inserted into it leaves the original
        // with one row.
        HTMLTableElement copy = (HTMLTableElement) t.cloneNode(true);
        copy.insertRow(1);
        assertEquals(2, copy.getRows().getLength());
        assertEquals(1, t.getRows().getLength());
        HTMLTableRowElement copiedRow = (HTMLTableRowElement) copy.getRows().item(0);
        assertFalse(copiedRow == row);
        assertEquals(1, copiedRow.getCells().getLength());
        assertEquals(0, copiedRow.getRowIndex());
    }

    @Test
    public void otherElements() {
        HTMLTableColElement col = (HTMLTableColElement) doc.createElement("colgroup");
        col.setSpan(3);
        col.setAlign("char");
        col.setCh(".");
        assertEquals(3, col.getSpan());
        assertEquals(".", ((BasicHTMLElement) col).getAttribute("char"));
        assertEquals(0, ((HTMLTableColElement) doc.createElement("col")).getSpan());

        HTMLTextAreaElement area = (HTMLTextAreaElement) doc.createElement("textarea");
        area.setDefaultValue("first");
        // Value and default value share one content, so each setter shows through the other
        // getter.
        assertEquals("first", area.getValue());
        area.setValue("second");
        assertEquals("second", area.getDefaultValue());
        assertNull(area.getForm());
        area.setReadOnly(true);
        assertTrue(area.getReadOnly());
        area.setReadOnly(false);
        // Setting false removes the attribute rather than storing a value.
        assertFalse(((BasicHTMLElement) area).hasAttribute("readonly"));

        HTMLTitleElement title = (HTMLTitleElement) doc.createElement("title");
        title.setText("Results");
        assertEquals("Results", title.getText());
        // The title text is kept as a text child of the element.
        assertEquals("Results", ((Node) title).getFirstChild().getNodeValue());

        HTMLUListElement ul = (HTMLUListElement) doc.createElement("ul");
        ul.setCompact(true);
        ul.setType("disc");
        assertTrue(ul.getCompact());
        assertEquals("disc", ul.getType());
        assertEquals(BasicHTMLElement.class, doc.createElement("p").getClass());
    }
}
