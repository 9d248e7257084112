package com.zallador.tamino.db.tools.loader;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaminoLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs TaminoLoad.main as the command line does and returns what it printed. */
	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TaminoLoad.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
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
	public void missingFileOrUrlIsReported() {
		assertTrue(run("-t").contains("No input file given"));
		assertTrue(run("-f", "x.xml").contains("No URL given"));
	}
}
