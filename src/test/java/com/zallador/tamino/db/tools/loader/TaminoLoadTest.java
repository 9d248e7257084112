/*
 * Drives TaminoLoad.main with command-line arguments and checks what it prints and what a
 * TaminoClient query then finds in the target collection. run captures System.out and System.err
 * in one buffer and restores both in finally, even when main throws. names renders a query result
 * as space-separated text@ino:id pairs in result order, so assertions compare plain strings.
 */
package com.zallador.tamino.db.tools.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.zallador.tamino.api.dom2.StandIn;
import com.zallador.tamino.api.dom2.TaminoClient;
import com.zallador.tamino.api.dom2.TaminoError;
import com.zallador.tamino.api.dom2.TaminoResult;

public class TaminoLoadTest extends StandIn {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs TaminoLoad.main as the command line does and returns what it printed, errors included. */
	static String run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// This is set after setOut, so System.out is already the buffer stream, and errors land in
		// the same buffer in print order.
		System.setErr(System.out);
		try {
			TaminoLoad.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	File file(String xml) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes("utf-8"));
		return f;
	}

	static String names(String url, String query) throws Exception {
		TaminoResult r = new TaminoClient(url).query(query);
		StringBuffer sb = new StringBuffer();
		while (r.hasMoreElements()) {
			Element e = (Element) r.nextElement();
			sb.append(e.getTextContent()).append('@').append(e.getAttribute("ino:id")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void helpAndVersion() {
		String help = run("-h");
		assertTrue(help, help.contains("-f FILE") && help.contains("(default 10)"));
		String version = run("-v");
		assertTrue(version, version.contains("Version " + TlVars.VERSION));
	}

	@Test
	public void countOnlyCountsTheTopLevelRecords() throws Exception {
		File f = tmp.newFile("recs.xml");
		Files.write(f.toPath(), ("<load><R ino:id=\"1\"><a>x</a><a>y</a></R><R/>"
				+ "<R><![CDATA[<b>]]><!-- c --></R></load>").getBytes("utf-8"));
		String out = run("-t", "-f", f.getPath());
		assertTrue(out, out.contains("3 records in " + f.getPath()));
	}

	@Test
	public void uploadsTheRecordsInBlocks() throws Exception {
		File f = file("<?xml version=\"1.0\"?><load><R ino:id=\"500\">a&amp;b</R><R>caf\u00e9 \u20ac</R><R><![CDATA[x<y]]></R></load>");
		String url = newCollection();
		// With -m 2 the three records go up in two blocks, 2 then 1. The first record keeps its
		// ino:id 500, and the next two get 501 and 502, as both the printed range and the query
		// show.
		String out = run("-f", f.getPath(), "-u", url, "-m", "2", "-l", "-p");
		assertTrue(out, out.contains("3 records of " + f.getPath() + " loaded to " + url) && out.contains("Blocks: 2"));
		assertTrue(out, out.contains("<R ino:id=\"500\">a&amp;b</R><R>caf\u00e9 \u20ac</R>") && out.contains("ino:id range stored: 500 - 502"));
		assertEquals("a&b@500 caf\u00e9 \u20ac@501 x<y@502", names(url, "R"));

		String other = newCollection();
		out = run("-f", f.getPath(), "-u", other, "-i", "-l", "-e");
		// The -e output escapes the records: é, below 256, as %E9, the euro sign as %u20AC and a
		// space as %20.
		assertTrue(out, out.contains("%3CR%3Ea%26amp%3Bb%3C%2FR%3E%3CR%3Ecaf%E9%20%u20AC"));
		// Under -i the records still load, but none keeps the id 500 given in the file.
		assertTrue(names(other, "R[.='a&b']").matches("a&b@\\d+") && !names(other, "R").contains("@500"));
	}

	@Test
	public void loadsAFileOfRecordsAsAnEntity() throws Exception {
		File f = file("<R>one</R>\n<R>two</R>\n");
		String url = newCollection();
		// A path relative to the working directory must be reported as given.
		String relative = Paths.get("").toAbsolutePath().relativize(f.toPath().toAbsolutePath()).toString();
		assertTrue(run("-f", relative, "-u", url, "-d").contains("2 records of " + relative));
		assertEquals("one two", names(url, "R").replaceAll("@\\d+", ""));
		run("-f", f.getAbsolutePath(), "-u", url, "-d");
		// Loading the same two records again adds them beside the first two, giving four.
		assertEquals(4, new TaminoClient(url).query("R").getTotalCount());

		String lib = newCollection();
		assertEquals("0", new TaminoClient(lib).xmlLoad(f.getPath()).getReturnValue());
		assertEquals("one two", names(lib, "R").replaceAll("@\\d+", ""));
		for (File bad : new File[] {new File(tmp.getRoot(), "none.xml"), tmp.newFile("empty.xml")})
			try {
				new TaminoClient(lib).xmlLoad(bad.getPath());
				fail(bad.getName());
			} catch (TaminoError e) {
				// A missing file and an empty one both fail with response code 8499.
				assertEquals(8499, e.responseCode);
			}
	}

	@Test
	public void anErrorReplyStopsTheLoadUnlessItIsTolerated() throws Exception {
		TaminoClient tc = new TaminoClient(db());
		tc.define(new StringBuffer("<ino:collection xmlns:ino=\"http://namespaces.zallador.com/tamino/response\" ino:name=\"strict\">"
				+ "<ino:doctype ino:name=\"R\"><ino:node ino:name=\"R\"/></ino:doctype></ino:collection>"));
		File f = file("<load><R>1</R><Other/><R>2</R></load>");
		// Only doctype R is defined in strict, so Other is refused with 8205. Because -m 1 sends
		// one record per block, the first R is already stored when the load stops.
		String out = run("-f", f.getPath(), "-u", db() + "/strict", "-m", "1");
		assertTrue(out, out.contains("ino:returnvalue=8205") && !out.contains("loaded to"));
		assertEquals("1", names(db() + "/strict", "R").replaceAll("@\\d+", ""));
		// With -a 8205 the load goes on past that reply and reports it, so both R records are
		// stored beside the first run's R, giving 1 1 2.
		out = run("-f", f.getPath(), "-u", db() + "/strict", "-m", "1", "-a", "8205");
		assertTrue(out, out.contains("No Exception for Tamino Error: 8205") && out.contains("Doctype Other is not defined"));
		assertTrue(out, out.contains("3 records of"));
		assertEquals("1 1 2", names(db() + "/strict", "R").replaceAll("@\\d+", ""));
	}

	@Test
	public void missingFileOrUrlIsReported() {
		assertTrue(run("-t").contains("No input file given"));
		assertTrue(run("-f", "x.xml").contains("No URL given"));
	}
}
