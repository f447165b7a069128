/*
 * Base activity that forwards every onActivityResult to listeners registered at runtime, and
 * declares the fragment-navigation methods that subclasses such as MainActivity implement.
 */
package com.zenvetra.nixsensor;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base activity that notifies registered listeners when an activity result is received.
 */
public abstract class BaseActivity extends AppCompatActivity {

    ArrayList<ActivityResultListener> listeners = new ArrayList<>();

    public abstract void switchFragment(Fragment fragment, int animationType);

    public abstract Fragment popToRoot();

    public abstract Fragment getCurrentFragment();

    // Add a listener
    public synchronized void addResultListener(ActivityResultListener listener) {
        // Duplicates are allowed, and a listener added twice is called twice per result.
        listeners.add(listener);
    }

    // Remove a listener from the list
    public synchronized void removeResultListener(ActivityResultListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A copy is iterated, so listeners can remove themselves during dispatch without a
        // ConcurrentModificationException; null entries are skipped.
        for (ActivityResultListener listener : new ArrayList<>(listeners)) {
            if (listener != null) {
                listener.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
