package com.zallador.tamino.api.dom2;

/**
 * Class TaminoError is the exception class related to Tamino errors codes
 */
public class TaminoError extends Exception {

    /**
     * Holds the Java Exception.
     */
    public final Exception underlyingException;

    /**
     * Holds the error code.
     */
    public final int responseCode;

    /**
     * Holds the error text description.
     */
    public final String errorText;

	// -------------------------- base value  8400   new code Tamino Java API  --------------------------
    static private final int ERROR_BASE = 8400;

    /** Transport layer error ( InputStream unsuported ). */
    public static final int TRANSPORT_ERROR = ERROR_BASE;

    /** Parsing error ( Empty response from server ). */
    public static final int PARSER_ERROR = ERROR_BASE+1;

    /** Invocation failed while opening a session. */
    public static final int SESSION_OPEN_ERROR = ERROR_BASE+2;

    /** Session not open exception. */
    public static final int SESSION_NOT_OPEN_ERROR = ERROR_BASE+3;

    /** Session failure while performing an action. */
    public static final int SESSION_FAILURE_ERROR = ERROR_BASE+4;

    /** URL invalid ( format incorrect ). */
    public static final int URL_INVALID = ERROR_BASE+5;

    /** DEL not specified. */
    public static final int DEL_NOT_SPECIFIED = ERROR_BASE+6;

    /** Node type invalide. */
    public static final int NODE_TYPE_INVALID = ERROR_BASE+7;

    /** session ID not valid */
    public static final int SESSION_ID_INVALID = ERROR_BASE+8;

    /** no response received from server */
    public static final int NO_TAMINO_RESPONSE = ERROR_BASE+9;

    /** attempt was made to change the base context URL in the middle of a transaction */
    public static final int URL_CHG_TRANSACTION = ERROR_BASE+10;

    /** invalid parameter passed */
    public static final int INVALID_PARAMETER = ERROR_BASE+11;

    /** authorisation is required */
    public static final int HTTP_401_AUTHORIZATION_REQUIRED = ERROR_BASE+12;

    /** internal error in the API */
    public static final int INTERNAL_ERROR = ERROR_BASE+99;

    /**
     * Constructor easy access :-).
     * Enrich Java Exception object with error code and
     * an empty message.
     */
    public TaminoError(int nErrorCode) {
        // getMessage then ends with a trailing space, for example "TaminoError[8400] ".
        this(nErrorCode, "");
    }

    /**
     * Constructor easy access :-).
     * Enrich Java Exception object with error code and message.
     */
    public TaminoError(int nErrorCode, String szErrorMessage) { 
        // getMessage holds the code and the text, for example "TaminoError[8405] URL did not exist
        // x". errorText holds the text alone.
        super("TaminoError["+nErrorCode+"] "+szErrorMessage);
        responseCode = nErrorCode;
        errorText = szErrorMessage;
        // Nothing is passed as the Exception cause, so callers read underlyingException, which is
        // null here.
        underlyingException = null;
    }

    /**
     * Constructor easy access :-).
     * Enrich Java Exception object with error code,
     * message and underlying exception.
     */
    public TaminoError(int nErrorCode, String szErrorMessage, Exception e) {
        super("TaminoError["+nErrorCode+"] "+szErrorMessage);
        responseCode = nErrorCode;
        errorText = szErrorMessage;
        // The exception is kept only in this field. It is not the cause that getCause returns.
        underlyingException = e;
    }
}
