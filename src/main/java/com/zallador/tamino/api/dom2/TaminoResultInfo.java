package com.zallador.tamino.api.dom2;

import java.util.Date;

/**
 * ResultInfo interface, contains generic information about the result of the request 
 */
public interface TaminoResultInfo {

    /**
     * obtain the last modified date
     * @return The date when the result was last modified
     */
    public Date getLastModified();

    /**
     * obtain the version
     * @return The version of the result
     */
    public String getVersion();


    /**
     * obtain the MIME content type 
     * @return The MIME content type of the result
     */
    public String getContentType();

    /**
     * obtain the HTTP server name 
     * @return The HTTP server of the result
     */
     public String getServer();
    
    /**
     * obtain the HTTP Status Code
     * @return The HTTP Status Code of the result
     */
     public int getResponseCode();

    
    /**
     * obtain the InoId (of an inserted object)
     * @return The InoId of the object of the result
     */
     public String getInoId();
}
