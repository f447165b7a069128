/*
 * Shows the splash layout and then opens MainActivity. On first run it asks whether the user owns
 * the device, stores the answer in "have_device" and clears "device_check" so the question isn't
 * asked again. A "yes" opens MainActivity; a "no" shows a second dialog whose buttons and cancel
 * all open it too. Once the question has been answered, each resume starts a two-second Timer that
 * opens MainActivity, and each pause cancels it.
 */
package com.zenvetra.nixsensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * SplashScreen screen of this application
 */
public class SplashScreen extends Activity implements View.OnClickListener {

    /**
     * Delay in milliseconds passed to Timer.schedule.
     */
    private static final int COUNTDOWN_TIME = 2000;

    Timer timer;
    private AlertDialog dialog;

    /**
     * Returns true only when the question was already answered, meaning onResume may start the
     * timer; returns false while a dialog is or will be waiting for the user.
     */
    private boolean showDeviceCheck() {
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("device_check", true))
            return true;
        // A resume while the question is still showing keeps that dialog
        if (dialog != null && dialog.isShowing())
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashScreen.this, R.style.AppTheme));
        builder.setMessage(R.string.nix_device_check)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each commit writes synchronously, so both values are stored before
                        // MainActivity reads "have_device".
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("device_check", false).commit();
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("have_device", true).commit();
                        openMainActivity();
                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("device_check", false).commit();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("have_device", false).commit();
                showFirstScreenDialog();
            }
        });
        // Not cancelable, so back or an outside tap cannot skip the answer.
        dialog = builder.setCancelable(false).show();
        return false;
    }

    protected void openMainActivity() {
        // Dismisses whichever dialog is current before finishing, so no dialog window outlives the
        // activity.
        if (dialog != null)
            dialog.dismiss();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    protected void showFirstScreenDialog() {

        LayoutInflater inflater = LayoutInflater.from(SplashScreen.this);
        View root = inflater.inflate(R.layout.firstscreen_dialog, null);

        root.findViewById(R.id.web_site).setOnClickListener(this);
        root.findViewById(R.id.app).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashScreen.this, R.style.AppTheme));
        builder.setView(root);
        // Back or a tap outside goes on to the app, as the app button does
        dialog = builder.setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        openMainActivity();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.web_site:
                openMainActivity();
                try {
                    // MainActivity is started first, then the browser; a failure to start the
                    // viewer is only logged.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
                    startActivity(myIntent);
                } catch (Exception e) {
                    Log.e("about us failed", "Launching about us failed ");
                }
                break;

            case R.id.app:
                openMainActivity();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending switch while in the background; a cancelled Timer can't be reused, which
        // is why onResume builds a new one.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (showDeviceCheck()) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's own background thread, not the main thread.
                    openMainActivity();
                }
            }, COUNTDOWN_TIME);
        }

    }
}
