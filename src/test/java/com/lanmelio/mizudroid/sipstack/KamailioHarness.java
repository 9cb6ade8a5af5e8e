package com.lanmelio.mizudroid.sipstack;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that run against kamailio on loopback: it starts before the class's tests and stops after them. */
abstract class KamailioHarness {

    @BeforeClass
    public static void server() throws Exception {
        Kamailio.start();
    }

    @AfterClass
    public static void serverStop() throws Exception {
        Kamailio.stop();
    }
}
