/*
 * Reads a properties resource that sits beside the class and holds an internal and an official
 * version string. When both values are present and valid, map replaces an exact match of the
 * internal version with the official one. Any other input, or a missing or invalid resource, is
 * returned unchanged.
 */
package com.zallador.tamino.api.dom2;

import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

class TaminoVersionMapping {
	public TaminoVersionMapping() {
		// The resource name is resolved relative to this class's package.
		InputStream ins = getClass().getResourceAsStream ("TaminoVersion.properties");
		if (ins == null) return;
   		Properties props = new Properties ();
   		try {
   			props.load (ins);
   			internalVersion = (String) props.get ("InternalVersion");
   			officialVersion = (String) props.get ("OfficialVersion");
   			useMapping = (internalVersion != null) && isVersionValid (internalVersion) &&
							(officialVersion != null) && isVersionValid(officialVersion);
   			
   		} catch (Exception e) {		
		} finally {
			try { ins.close (); } catch (Exception e) { }
		}
	}

	public String map (final String s) {
		if (s == null) return s;
		if (!useMapping) return s;
		// Only an exact string match is replaced.
		return s.equals (internalVersion) ? officialVersion : s;  		
	}
	
	public boolean usesMapping () { return useMapping; }
	
	private boolean isVersionValid (final String s) {
		StringTokenizer tokens = new StringTokenizer (s, ".");
		int counter = 0;
		while (tokens.hasMoreElements ()) {
			try { Integer.parseInt (tokens.nextToken ()); counter++; } catch (NumberFormatException e) { return false; }
		}
		return counter >= 4; // at least four numeric parts
	}

	private boolean useMapping = false;
	private String internalVersion = "";
	private String officialVersion = "";

}
