/*
 * Initializes CmykConverter with the application context once per process, before any activity
 * runs.
 */
package com.zenvetra.nixsensor;

import android.app.Application;

import com.zenvetra.nixsensor.util.CmykConverter;

public class NixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CmykConverter.init(getApplicationContext());
    }
}
