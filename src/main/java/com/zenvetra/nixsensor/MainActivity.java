/*
 * Hosts the app's screens as fragments in R.id.container and tracks them with a stack of random
 * UUID tags, where the top tag is the visible fragment and the ones beneath it stay detached in
 * the FragmentManager. switchFragment pushes or resets the stack, onBackPressed pops one level,
 * and popToRoot unwinds down to a PaintCompareFragment. Every change runs in one transaction that
 * is committed and executed at once. The tag stack is saved under "stacks" and restored in
 * onCreate, and onResumeFragments then re-attaches the top fragment. Drawer lock and indicator
 * follow the stack depth, and startup permission requests run in a chain: location first, then
 * storage.
 */
package com.zenvetra.nixsensor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager;
import com.zenvetra.nixsensor.fragment.ColorConverterFragment;
import com.zenvetra.nixsensor.fragment.NavigationDrawerFragment;
import com.zenvetra.nixsensor.fragment.PaintCompareFragment;
import com.zenvetra.nixsensor.fragment.ScanFragment;
import com.zenvetra.nixsensor.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Stack;
import java.util.UUID;

/**
 * Main container for application. Contains multiple fragments.
 */
public class MainActivity extends BaseActivity {

    private Bundle savedState;
    private NavigationDrawerFragment navigationDrawer;
    private DrawerLayout drawerLayout;
    /**
     * Holds only fragment tags, with the visible one on top; the fragments themselves are looked
     * up by tag in the FragmentManager.
     */
    private Stack<String> fragmentStack = new Stack<>();
    /**
     * Read by onOptionsItemSelected to swallow the home button; only setDrawerLocked sets it, so
     * case 2 of switchFragment locks the drawer without changing this flag.
     */
    boolean drawerLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Request location access for scan use
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked before super.onCreate and only on API 23 and up; the storage request follows
            // from this chain.
            requestLocationPermission();
        }

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            ArrayList<String> list = (ArrayList<String>) savedInstanceState.getSerializable("stacks");
            // Stack iterates bottom to top, so the saved ArrayList and this addAll keep the same
            // order, and peek returns the tag that was on top.
            fragmentStack.addAll(list);
        }
        setContentView(R.layout.activity_main);
        // Initialize analytics
        AnalyticsTracker.getInstance(this);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setupDrawer(drawerLayout);
        // Shows the home screen only when nothing was restored; otherwise onResumeFragments
        // re-attaches the restored top.
        showInitialScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("stacks", new ArrayList<String>(fragmentStack));
    }

    /**
     * Gets the current fragment in the stack
     *
     * @return the current fragment
     */
    @Override
    public Fragment getCurrentFragment() {
        if (!fragmentStack.isEmpty()) {
            // Returns null on an empty stack, and also when no fragment carries the top tag.
            return getSupportFragmentManager().findFragmentByTag(fragmentStack.peek());
        }

        return null;
    }

    /**
     * Removes fragments from the stack until the paint compare fragment is on top, then re-attaches it
     *
     * @return always null
     */
    @Override
    public Fragment popToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Pops and removes every fragment above the first PaintCompareFragment found from the top,
        // then re-attaches that fragment; for stack [P, A, B] it removes B and A and attaches P.
        while (!fragmentStack.isEmpty()) {
            Fragment currFragment = fm.findFragmentByTag(fragmentStack.peek());
            if (!(currFragment instanceof PaintCompareFragment)) {
                ft.remove(currFragment);
                fragmentStack.pop();
            }
            else {
                reattachTopFragment(fm, ft);
                break;
            }
        }
        // Allowing state loss avoids an exception if this runs after state was saved, and
        // executing at once lets getCurrentFragment see the result right away.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

        return null;
    }

    @Override
    public void onBackPressed() {

        // Example: [A, B, C] pops C, removes it and attaches B; [A, B] pops B, unlocks the drawer,
        // shows the indicator and attaches A; [A] pops A and falls through to the default back,
        // leaving the stack empty.
        if (fragmentStack.isEmpty()) {
            super.onBackPressed();
        }
        else {
            String topKey = fragmentStack.pop();
            if (fragmentStack.isEmpty()) {
                // No more fragments left to be popped
                super.onBackPressed();
                return;
            }
            else if (fragmentStack.size() == 1) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                navigationDrawer.setDrawerIndicator(true);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Pop the fragment and attach the next one in the stack
            ft.remove(fm.findFragmentByTag(topKey));
            reattachTopFragment(fm, ft);

            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    private void pushFragment(Fragment fragment, FragmentTransaction ft) {
        // A fresh UUID per push keeps tags unique, so several instances of the same fragment class
        // can be on the stack together.
        String key = UUID.randomUUID().toString();
        ft.add(R.id.container, fragment, key);
        fragmentStack.push(key);
    }

    /**
     * Adds the new fragment and hides the other fragments in the stack
     */
    @Override
    public void switchFragment(Fragment fragment, int animationType) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // 0 pushes on top, 1 resets the stack to just the new fragment, and 2 pushes with the
        // drawer locked closed; any other value commits an empty transaction.
        switch (animationType) {
            case 0:
                replaceTopFragment(fragment, fm, ft);
                break;
            case 1:
                // Hide the current fragment
                if (!fragmentStack.isEmpty()) {
                    // Only the top fragment is detached; clear then drops the remaining tags, so
                    // replaceTopFragment sees an empty stack and only adds the new fragment.
                    ft.detach(fm.findFragmentByTag(fragmentStack.pop()));
                }
                fragmentStack.clear();
                replaceTopFragment(fragment, fm, ft);
                break;
            case 2:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                navigationDrawer.setDrawerIndicator(false);
                replaceTopFragment(fragment, fm, ft);
                break;
        }

        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // If the state was restored then re-attach the top fragment
        if (savedState != null && !fragmentStack.isEmpty()) {
            savedState = null;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            reattachTopFragment(fm, ft);

            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    public void setDrawerLocked(boolean locked) {
        // Sets both the drawer's lock mode and the flag that onOptionsItemSelected checks.
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLocked = locked;
    }

    /*************** PRIVATE METHODS **********************/

    /**
     * Request permission to acquire SDCARD access.
     */
    private void requestStoragePermission() {
        // Request code 2 matches case 2 in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    /**
     * Request permission to acquire LOCATION access for Bluetooth scanning use.
     */
    private void requestLocationPermission() {
        // If location is already granted, storage is asked for at once; otherwise it is asked from
        // the callback for code 1, so the two system dialogs never overlap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        } else {
            requestStoragePermission();
        }
    }

    private void replaceTopFragment(Fragment fragment, FragmentManager fm, FragmentTransaction ft) {
        if (!fragmentStack.isEmpty()) {
            // Detach keeps the fragment and its state in the manager and only tears down its view,
            // so reattachTopFragment can bring it back.
            ft.detach(fm.findFragmentByTag(fragmentStack.peek()));
        }
        pushFragment(fragment, ft);
    }

    private void reattachTopFragment(FragmentManager fm, FragmentTransaction ft) {
        // Needs a non-empty stack, because Stack.peek throws EmptyStackException when it is empty.
        ft.attach(fm.findFragmentByTag(fragmentStack.peek()));
    }

    private void showInitialScreen() {
        // Binds on every onCreate; onDestroy disconnects the same singleton.
        BluetoothServiceManager.getInstance(getApplicationContext()).bindAndConnect();
        // Display the first screen if nothing was restored
        if (fragmentStack.isEmpty()) {
            showHomeScreen();
        }
    }

    /*************** CALLBACKS **********************/

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The storage request follows whether or not location was granted; a refusal only
            // shows the rationale toast.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, getString(R.string.location_permission_rationale), Toast.LENGTH_LONG).show();
                }
                requestStoragePermission();
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, getString(R.string.file_permission_rationale), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnect the Bluetooth service
        BluetoothServiceManager.getInstance(getApplicationContext()).disconnect();
        super.onDestroy();
    }

    private void showHomeScreen() {
        // Show the scan screen if the user has a device, otherwise the color converter
        boolean haveDevice = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("have_device", true);
        Fragment currentFragment;
        if (haveDevice)
            currentFragment = new ScanFragment();
        else
            currentFragment = new ColorConverterFragment();

        // Type 0 on an empty stack only adds and pushes the first fragment.
        switchFragment(currentFragment, 0);

        // Default action bar has just a menu button
        navigationDrawer.setDrawerIndicator(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Order matters: a locked drawer swallows home; next, an enabled drawer toggle may consume
        // it; only then does home act as back.
        if (item.getItemId() == android.R.id.home && drawerLocked) {
            return true;
        }
        if (navigationDrawer.getDrawerToggle().isDrawerIndicatorEnabled() &&
                navigationDrawer.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
