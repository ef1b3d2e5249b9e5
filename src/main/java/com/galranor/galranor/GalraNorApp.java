package com.galranor.galranor;

import android.app.Application;
import android.util.Log;

/**
 * The application: keeps its own instance for code that needs a context outside any activity.
 */
public class GalraNorApp extends Application {

    /**
     * Null only until onCreate has run.
     */
    private static GalraNorApp singleton;

    /**
     * Set in onCreate, so it is available before any activity starts.
     */
    public static GalraNorApp getSingleton() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
    }

    /**
     * No analytics service is served, so the screen view is recorded in the log.
     */
    public void sendGoogleAnalyticsView(String viewName) {
        // Logged at info level under the tag GalraNorApp.
        Log.i("GalraNorApp", "Screen view: " + viewName);
    }
}
