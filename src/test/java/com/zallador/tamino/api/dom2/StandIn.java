package com.zallador.tamino.api.dom2;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.XmlDbServer;

/** Starts the server stand-in of stubs/ on a free port for the tests of a class. */
public abstract class StandIn {
    protected static XmlDbServer server;
    private static int collections;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new XmlDbServer(0, null, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    public static String db() {
        return "http://localhost:" + server.getPort() + "/tamino/db";
    }

    /** The URL of a collection no other test uses. */
    public static String newCollection() {
        return db() + "/c" + (++collections);
    }
}
