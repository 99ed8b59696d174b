package com.quadalor;

import android.app.Application;
import android.content.Context;

import app.language.AppUtils;
import app.language.CrashHandler;

/**
 * The application: at start it installs the crash handler (which saves a report for the next start) and applies the
 * light/dark choice.
 */
public final class App extends Application {

    /** The application context, for code that runs without one (the report sender reads the server setting through it). */
    public static Context appContext;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before anything else in the app runs, so code without a context finds it.
        appContext = this;
        // The handler that was the default until now goes to CrashHandler, so it stays reachable
        // after this one replaces it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        AppUtils.applyNightMode(this);
    }
}
