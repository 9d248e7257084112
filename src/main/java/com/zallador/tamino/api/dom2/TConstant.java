/*
 * String constants shared across the package: HTTP header names, namespace prefixes and response
 * element names.
 */
package com.zallador.tamino.api.dom2;

// Misc constants
public class TConstant {
    // HTTP element
    public static final String X_INO_SESSIONID = "X-INO-sessionid";
    /**
     * Sent with the session id on PUT requests while a session is open, and read back from
     * responses to update the stored key.
     */
    public static final String X_INO_SESSIONKEY = "X-INO-sessionkey";
    public static final String X_INO_ID = "X-INO-id";
    public static final String X_INO_VERSION = "X-INO-Version";
    public static final String LastModified ="Last-Modified" ;
    public static final String INO = "ino:";
    public static final String SESSIONID = "sessionid";
    public static final String SESSIONKEY = "sessionkey";
    public static final String XQL = "xql:";
    public static final String XMLNS = "xmlns:";
    public static final String MSG = "message";
    public static final String RETV = "returnvalue";
    /**
     * Joined to INO, it names the ino:messagetext elements in the generated upload response.
     */
    public static final String MSGTTXT = "messagetext";
}
