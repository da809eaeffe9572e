/*
 * Starts a WebServer before each test and stops it afterwards; subclasses read or stop it through
 * server.
 */
package com.ixravan.languagepassport;

import org.junit.After;
import org.junit.Before;

import webserver.WebServer;

/** Runs the server stand-in around each test. */
abstract class WithServer {
    WebServer server;

    @Before
    public void runServer() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
