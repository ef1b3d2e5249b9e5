package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service (not served by any registry): reports go to
 * the device log, tagged with the user set last.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private static String userName;
    private static String userEmail;

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    /** Reports a caught (non-fatal) exception for the current user. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception, user " + userName + " <" + userEmail + ">", throwable);
    }
}
