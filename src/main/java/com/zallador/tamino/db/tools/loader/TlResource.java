/*
 * Looks up user-facing texts in the StringBundle resource bundle, which is loaded once when the
 * class initializes. getMessage returns the key itself when the bundle has no entry for it.
 */
package com.zallador.tamino.db.tools.loader;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TlResource {
    private static final String MY_PACKAGE = "com.zallador.tamino.db.tools.loader";
    private static final String MY_RESOURCE = "com.zallador.tamino.db.tools.loader.resource.StringBundle";
    public static ResourceBundle myStrings;
    
    static {
        try {
            myStrings = ResourceBundle.getBundle(MY_RESOURCE);
        }
        catch (MissingResourceException e) {
        }
    }
    public static String getMessage(String key) {
        try {
            return myStrings.getString(key);
        }
        catch (MissingResourceException e) {
            return key;
        }
    }
}
