/*
 * Robolectric tests of the splash screen's first-run question and its later countdown, of the main
 * screen's drawer navigation with the drawer lock and the back stack, and of restoring screens
 * after a recreate. The preference keys "device_check" and "have_device" record the user's answer.
 */
package com.zenvetra.nixsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.zenvetra.nixsensor.fragment.ColorConverterFragment;
import com.zenvetra.nixsensor.fragment.CompareFragment;
import com.zenvetra.nixsensor.fragment.PaintListFragment;
import com.zenvetra.nixsensor.fragment.ScanFragment;
import com.zenvetra.nixsensor.fragment.SettingsFragment;
import com.zenvetra.nixsensor.fragment.SwatchListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher's splash screen, the main screen and its navigation drawer.
 */
public class StartTest extends AppTest {

    /**
     * The app's default shared preferences, which hold the keys the assertions read.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void yesOpensScanHomeAfterAskingPermissions() {
        launch(true);
        // Each default is the opposite of the expected value, so the assertion passes only if the
        // key was actually stored.
        assertFalse(prefs().getBoolean("device_check", true));
        assertTrue(prefs().getBoolean("have_device", false));
        assertTrue(current() instanceof ScanFragment);
        assertEquals(app.getString(R.string.scan), main.getSupportActionBar().getTitle());
        // Location first; once answered (denied), storage
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The request is answered as denied through the activity-result path. The assertions then
        // expect the location rationale toast, followed by a second request for storage.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        assertEquals(app.getString(R.string.location_permission_rationale), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void noThenWebSiteOpensConverterHomeAndBrowser() {
        // With empty preferences the splash screen asks its question; the cast on the next line
        // assumes that dialog is an AlertDialog.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Answering "no" opens a second dialog, and its web_site view is clicked here.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.web_site).performClick();
        idle();
        assertTrue(splash.isFinishing());
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent must carry exactly this address, compared as a string.
        assertEquals("http://vendor.example", browser.getDataString());
        follow(splash);
        assertTrue(current() instanceof ColorConverterFragment);
        assertFalse(prefs().getBoolean("have_device", true));
    }

    @Test
    public void noThenBackOpensConverterHome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Back on the second dialog takes the same path as the web-site button, minus the browser.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertTrue(splash.isFinishing());
        follow(splash);
        assertTrue(current() instanceof ColorConverterFragment);
    }

    @Test
    public void laterStartOpensMainAfterCountdownUnlessLeft() throws Exception {
        // commit() writes synchronously, so the splash screens built next see device_check as
        // false.
        prefs().edit().putBoolean("device_check", false).commit();
        // This instance is paused, as if the user had left it. The assertion further down requires
        // that its countdown never finishes it.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup().pause();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // A later start asks nothing and starts nothing at once; the next screen opens only when
        // the countdown ends.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The Timer runs on its own thread
        Thread.sleep(2200);
        idle();
        assertFalse(left.get().isFinishing());
        assertTrue(splash.isFinishing());
        follow(splash);
        assertTrue(current() instanceof ScanFragment);
    }

    @Test
    public void drawerOpensEachScreenAndBackReturns() {
        launch(true);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Both arrays are indexed by drawer position. Index 0 (home) is not used, and index 7 is
        // null because that entry opens a browser and is checked after the loop.
        Class<?>[] screens = {ScanFragment.class, SwatchListFragment.class, SwatchListFragment.class,
                SwatchListFragment.class, ColorConverterFragment.class, CompareFragment.class,
                PaintListFragment.class, null, SettingsFragment.class};
        // "Select Brand" is a literal title rather than a string resource.
        String[] titles = {null, app.getString(R.string.favr), app.getString(R.string.recent),
                app.getString(R.string.swatches), app.getString(R.string.converter),
                app.getString(R.string.compare), "Select Brand", null, app.getString(R.string.settings)};
        Fragment home = current();
        // Selecting home again must keep the very same fragment instance.
        assertEquals(home, drawer(0));
        for (int position = 1; position < 9; position++) {
            if (position == 7) continue;
            Fragment screen = drawer(position);
            assertEquals(screens[position], screen.getClass());
            assertEquals(titles[position], main.getSupportActionBar().getTitle().toString());
            // The drawer is locked closed on every sub-screen and unlocked again once Back returns
            // home.
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));
            main.onBackPressed();
            idle();
            assertEquals(home, current());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        }
        // The guide is a web page
        drawer(7);
        assertEquals("http://vendor.example/guide/", shadowOf(main).getNextStartedActivity().getDataString());
        // Back goes through the stack, then leaves the app
        Fragment favourites = drawer(1);
        drawer(4);
        main.onBackPressed();
        idle();
        assertEquals(favourites, current());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedMainBringsBackItsScreens() {
        // launch(false) starts on the converter home screen, as the check after Back shows.
        launch(false);
        Fragment favourites = drawer(1);
        // recreate() replaces the activity, so main is reassigned to the new instance.
        main = mainController.recreate().get();
        idle();
        assertTrue(current() instanceof SwatchListFragment);
        // The restored list must carry the same "query" argument as the one opened before the
        // recreate.
        assertEquals(favourites.getArguments().getString("query"), current().getArguments().getString("query"));
        main.onBackPressed();
        idle();
        assertTrue(current() instanceof ColorConverterFragment);
        // The home screen found under the restored list must also be visible after Back, not only
        // present.
        assertTrue(current().isVisible());
    }
}
