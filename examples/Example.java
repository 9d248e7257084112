/*
 * Runs one round trip against the XML store: two Property documents are inserted, Property is
 * queried, and the result is printed as a tree. The same result then fills an HTML table built on
 * BasicHTMLDocument, one row per result element with a Name and a Price cell, which is serialized
 * and printed. Last, the result document is shown in a Swing tree view.
 */
import com.renredex.dom.html.BasicHTMLDocument;
import com.zallador.tamino.api.dom2.TaminoClient;
import com.zallador.tamino.api.dom2.TaminoResult;
import com.zallador.tamino.api.dom2.ui.DomTreeView;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

/** Stores two documents, queries them and shows the result as a tree, an HTML table and a window. */
public class Example {
    public static void main(String[] args) throws Exception {
        // A first argument replaces the default database URL.
        TaminoClient tc = new TaminoClient(args.length > 0 ? args[0] : "http://localhost:8080/tamino/db/demo");
        tc.insert(new StringBuffer("<Property><Name>Harbour view</Name><Price>120</Price></Property>"));
        tc.insert(new StringBuffer("<Property><Name>Old mill</Name><Price>80</Price></Property>"));
        TaminoResult result = tc.query("Property");
        System.out.println(TaminoClient.getTree(result.getResult()));

        BasicHTMLDocument html = new BasicHTMLDocument();
        HTMLTableElement table = (HTMLTableElement) html.createElement("table");
        html.appendChild(table);
        table.createCaption().appendChild(html.createTextNode(result.getTotalCount() + " properties"));
        // The head row is inserted through the thead section, so it stays out of the body rows
        // that follow.
        HTMLTableRowElement head = (HTMLTableRowElement) ((HTMLTableSectionElement) table.createTHead()).insertRow(0);
        String[] fields = {"Name", "Price"};
        for (String field : fields)
            head.insertCell(-1).appendChild(html.createTextNode(field));
        while (result.hasMoreElements()) {
            Element property = (Element) result.nextElement();
            HTMLTableRowElement row = (HTMLTableRowElement) table.insertRow(-1);
            for (String field : fields)
                row.insertCell(-1).appendChild(html.createTextNode(property.getElementsByTagName(field).item(0).getTextContent()));
        }
        System.out.println(tc.serialize(table));

        DomTreeView.setExpandedTree(true);
        JFrame frame = new JFrame("Query result");
        frame.add(new JScrollPane(new DomTreeView(result.getDocument())));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 500);
        frame.setVisible(true);
    }
}
