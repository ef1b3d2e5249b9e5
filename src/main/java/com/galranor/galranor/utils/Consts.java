/*
 * Compile-time settings for the remote services. Two private flags, both false, choose between the
 * test and non-test host, client id and client secret. The services base URL can also be
 * overridden at class initialisation with the system property "galranor.services.url", which falls
 * back to the flag-chosen host.
 */
package com.galranor.galranor.utils;

public class Consts {

    public static final boolean LOG_API = false;



    private static final boolean TEST_ZOOZ_SERVER = false;
    private static final boolean TEST_GALRANOR_SERVER = false;

    public static final String ZOOZ_SERVER = TEST_ZOOZ_SERVER?"https://sandbox.zooz.com/":"https://app.zooz.com/" ;
    /**
     * System.getProperty is read once, when this class is first loaded, so changing the property
     * later has no effect.
     */
    public static final String URL_SERVICES = System.getProperty("galranor.services.url", TEST_GALRANOR_SERVER?"https://testing.fitapp.example":"https://fitapp.example") ;
    public static final String URL_GYM_IMAGES = "https://static2.fitapp.example/media/gym/image/";
    public static final String ZOOZ_APP_UNIQUE_ID = "YOUR_ZOOZ_APP_ID";

    public static final String SERVER_PASSWORD_SERVER = "YOUR_SERVER_PASSWORD";
    public final static String CLIENT_ID = TEST_GALRANOR_SERVER ?
            "YOUR_TEST_CLIENT_ID":
            "YOUR_CLIENT_ID";
    public final static String CLIENT_SECRET = TEST_GALRANOR_SERVER ?
            "YOUR_TEST_CLIENT_SECRET":
            "YOUR_CLIENT_SECRET";

}
