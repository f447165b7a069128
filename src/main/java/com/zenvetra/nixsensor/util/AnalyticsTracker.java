/*
 * Keeps one lazily built analytics tracker for the process, configured from an XML resource with
 * advertising-id collection on, and during that first build installs a crash reporter as the
 * default uncaught-exception handler. sendEvent sends one event hit per call and does nothing
 * while enabled is false.
 */
package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.util.Log;

import com.zenvetra.nixsensor.R;

public class AnalyticsTracker {

    private com.google.android.gms.analytics.Tracker tracker;
    private static AnalyticsTracker instance;
    boolean enabled=true;
    private AnalyticsTracker(Context ctx) {
        tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(ctx)
                .newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);

        // The reporter is handed the handler that was the default before it, so that earlier
        // handler still runs after a crash is reported.
        com.google.android.gms.analytics.ExceptionReporter exceptionReporter = new com.google.android.gms.analytics.ExceptionReporter(tracker,
                Thread.getDefaultUncaughtExceptionHandler(), ctx);
        exceptionReporter.setExceptionParser(new com.google.android.gms.analytics.StandardExceptionParser(ctx, null) {
            @Override
            public String getDescription(String threadName, Throwable e) {
                // A crash on the main thread is described as "{main} " followed by the full stack
                // trace.
                return "{" + threadName + "} " + Log.getStackTraceString(e);
            }
        });

        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
    }

    public static synchronized AnalyticsTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new AnalyticsTracker(ctx);
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, long value) {
        if (!enabled) return;
        if (tracker != null) {
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    public enum AppSection {
        SCAN, COMPARE, CONVERTER, SEARCH, SHARE, LIKE, SETTINGS, FOLDERS, FAVOURITE, RECENT_SCANS
    }
}
