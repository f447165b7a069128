package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.util.Log;

import com.zenvetra.nixsensor.R;

/**
 * A single process-wide instance; creating it also installs the crash handler for all threads.
 */
public class AnalyticsTracker {

    private com.google.android.gms.analytics.g tracker;
    private static AnalyticsTracker instance;
    boolean enabled=true;
    private AnalyticsTracker(Context ctx) {
        tracker = com.google.android.gms.analytics.c.a(ctx)
                .a(R.xml.analytics);
        tracker.c(true);

        com.google.android.gms.analytics.b exceptionReporter = new com.google.android.gms.analytics.b(tracker,
                Thread.getDefaultUncaughtExceptionHandler(), ctx);
        exceptionReporter.a(new com.google.android.gms.analytics.f(ctx, null) {
            @Override
            public String a(String threadName, Throwable e) {
                // The crash text is "{thread} " followed by the full stack trace.
                return "{" + threadName + "} " + Log.getStackTraceString(e);
            }
        });

        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
    }

    /**
     * The first caller's context is kept, and later contexts are ignored.
     */
    public static synchronized AnalyticsTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new AnalyticsTracker(ctx);
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, long value) {
        // When disabled, events are dropped before reaching the tracker.
        if (!enabled) return;
        if (tracker != null) {
            tracker.a(new com.google.android.gms.analytics.d.a()
                    .a(category)
                    .b(action)
                    .c(label)
                    .a(value)
                    .a());
        }
    }

    public enum AppSection {
        SCAN, COMPARE, CONVERTER, SEARCH, SHARE, LIKE, SETTINGS, FOLDERS, FAVOURITE, RECENT_SCANS
    }
}
