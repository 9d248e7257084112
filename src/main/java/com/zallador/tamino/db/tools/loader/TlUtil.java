package com.zallador.tamino.db.tools.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class TlUtil {
	
	/**
	 * 
	 * @param fileName
	 * @param s_Separator
	 * @return
	 */
	public static String dirFromPath(String fileName,String s_Separator){
		// Text before a lone separator, or between the first and last: "a.ent" gives "", "a/b.ent"
		// gives "a", "x/y/z.ent" gives "y", "file:/a.ent" gives null.
		int lastSeparator = fileName.lastIndexOf(s_Separator);
		int firstSeparator = fileName.indexOf(s_Separator);
		if (lastSeparator == firstSeparator){
			String thedir = fileName.substring(0,(lastSeparator == -1)?0:lastSeparator);
			if (thedir.toUpperCase().equals("FILE:"))
				return null;
			return thedir; 
		}
		return fileName.substring((firstSeparator == -1)?0:firstSeparator+1,(lastSeparator == -1)? 0:lastSeparator);
	}

	/**
	 * 
	 * @param fileName
	 * @param s_Separator
	 * @return
	 */
	public static String fileFromPath(String fileName,String s_Separator){
		// "x/y/z.ent" gives "z.ent"; a name without a separator is returned whole.
		int lastSeparator = fileName.lastIndexOf(s_Separator);
		return fileName.substring((lastSeparator == -1)? 0 :lastSeparator+1);
	}
  
	/**
	 * 
	 * @param file
	 * @return
	 */
	public static URL fileToURL(File file){
		// On Windows C:\a\b.xml becomes /C:/a/b.xml, so the URL is file:/C:/a/b.xml.
		String path = file.getAbsolutePath();
		// use '/' as separator in the URL path
		String fSep = TlVars.s_FileSeparator;
		if (fSep != null && fSep.length()==1)
			path = path.replace(fSep.charAt(0),'/');
		if (path.length() > 0 && path.charAt(0) != '/')
			path = '/' + path;
		try {
			return new URL("file", null, path);
		} catch (MalformedURLException e) {
			throw new Error("unexpected MalformedURLException");
		}
	}
	
    /**
     * 
     * @param theVal
     * @return
     */
    public static String UnicodeToEscape(String theVal){
        int i;
        StringBuffer out     = new StringBuffer(theVal.length());
	    for(i = 0;i < theVal.length();i++){
	        Character theChar = new Character(theVal.charAt(i));
	        int val = theVal.codePointAt(i);
            // Characters above 255 become decimal references, e.g. U+20AC gives &#8364;; a
            // surrogate pair gives one reference to its code point.
            if (val > 255){
		        out.append("&#" + val + ";");
		        i += Character.charCount(val) - 1;
            } else 
		        out.append(theChar);
	        }
	    return out.toString();
	}

}
