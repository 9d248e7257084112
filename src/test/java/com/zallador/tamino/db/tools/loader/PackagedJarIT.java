/*
 * Starts the built jar target/xmldb-client.jar in a child JVM from the current java.home, as a
 * user would, and checks what it prints. With -t and -f, it must report two records for a file
 * whose root holds two R elements, the nested S not counted. Run as main class, TaminoClient must
 * print a three-part dotted version. run merges stderr into stdout and reads to the end before
 * waitFor.
 */
package com.zallador.tamino.db.tools.loader;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The programs as a user starts them from the packaged jar. */
public class PackagedJarIT {
	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	@Test
	public void loaderAndVersionFromTheJar() throws Exception {
		File f = File.createTempFile("records", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), "<load><R/><R><S/></R></load>".getBytes("utf-8"));
		String out = run(java(), "-jar", "target/xmldb-client.jar", "-t", "-f", f.getPath());
		assertTrue(out, out.contains("2 records in " + f.getPath()));
		out = run(java(), "-cp", "target/xmldb-client.jar", "com.zallador.tamino.api.dom2.TaminoClient").trim();
		assertTrue(out, out.matches("\\d+\\.\\d+\\.\\d+"));
	}
}
