/*
 * Checks settings, the guide and analytics as a person reaches them, on top of AppTest's launch,
 * drawer and idle. settings launches only when there is no activity yet, then opens drawer item 8;
 * tap clicks a preference's row, and converterRows opens the converter with an L* value and
 * returns the text of its rows. A change is made in Settings and then checked where it takes
 * effect: in the converter, in the next scan, in the tips shown, or in the intents and pages
 * started.
 */
package com.zenvetra.nixsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenvetra.nixsensor.fragment.DisclaimersFragment;
import com.zenvetra.nixsensor.fragment.RegulatoryInfoFragment;
import com.zenvetra.nixsensor.fragment.SettingsFragment;
import com.zenvetra.nixsensor.stubs.SensorStandIn;
import com.zenvetra.nixsensor.util.AnalyticsTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Settings, the guide and analytics, each as a person reaches them. */
public class SettingsJobsTest extends AppTest {

    private SettingsFragment settings() {
        // Reuses the running activity, so a test can go back and forth between Settings and other
        // screens without relaunching.
        if (main == null) launch(false);
        return (SettingsFragment) drawer(8);
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        SettingsFragment s = (SettingsFragment) current();
        Preference p = s.findPreference(key);
        ListView list = s.getListView();
        ListAdapter rows = s.getPreferenceScreen().getRootAdapter();
        // The row is matched by identity with the Preference object; an unknown key clicks nothing
        // and still idles.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == p) list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> converterRows(String l) {
        // Drawer item 4 is the converter, whose L* field drives the rows read below.
        drawer(4);
        ((EditText) main.findViewById(R.id.l_value)).setText(l);
        // Setting the text triggers the converter's update, which is posted and needs an idle to
        // finish.
        idle();
        LinearLayout values = main.findViewById(R.id.color_values);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < values.getChildCount(); i++) rows.add(((TextView) values.getChildAt(i)).getText().toString());
        return rows;
    }

    @Test
    public void illuminantAndObserverReachTheConverter() {
        settings();
        tap("illuminant");
        shadowOf(dialog()).clickOnItem(4); // D50
        tap("observer");
        shadowOf(dialog()).clickOnItem(1); // 10°
        idle();
        // Summaries show the chosen entry, which proves the dialog choice was stored.
        assertEquals("D50", ((SettingsFragment) current()).findPreference("illuminant").getSummary());
        assertEquals("10°", ((SettingsFragment) current()).findPreference("observer").getSummary());

        List<String> rows = converterRows("50");
        assertEquals("Illuminant: D50 Observer: 10°", ((TextView) main.findViewById(R.id.illuminent)).getText().toString());
        // L* 50 is Y 18.4; X and Z follow the D50 10° white (96.72, 81.43), not D65 2° (95.05, 108.88)
        assertTrue(rows.toString(), rows.contains("XYZ: 17.8, 18.4, 15.0"));

        // Goes back through the drawer on the same activity, so the D50 and 10° choices are still
        // in effect.
        settings();
        tap("illuminant");
        shadowOf(dialog()).clickOnItem(0); // Daylight
        // L* 100 is the Daylight 10° white itself
        rows = converterRows("100");
        // At the white point, RGB is full white and CMYK has no ink.
        assertTrue(rows.toString(), rows.containsAll(List.of("RGB: 255, 255, 255", "CMYK: 0%, 0%, 0%, 0%")));
    }

    @Test
    public void colorSystemsDialogOrdersAndHidesConverterRows() {
        settings();
        tap("color_systems");
        AlertDialog d = dialog();
        ListView list = (ListView) shadowOf(d).getView();
        // All nine colour systems are listed, whether ticked or not.
        assertEquals(9, list.getCount());
        View first = list.getChildAt(0);
        assertTrue(((CheckedTextView) first.findViewById(R.id.list_row_draganddrop_textview)).isChecked());
        // drag RGB by its handle one row down
        View handle = first.findViewById(R.id.list_row_draganddrop_touchview);
        // Touches the handle's centre horizontally and the row's middle vertically, since only the
        // handle starts a drag.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            // Ten moves of 0.16 row height each come to 1.6 rows, enough to pass the middle of the
            // next row.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y + k * first.getHeight() * 0.16f, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.6f, 0));
        // Lets the list settle after the drop before rows are clicked by position.
        idleFor(1000);
        // untick CMYK, tick ACES (below the fold: its row as the list builds it)
        list.getChildAt(2).findViewById(R.id.list_row_draganddrop_textview).performClick();
        list.getAdapter().getView(6, null, list).findViewById(R.id.list_row_draganddrop_textview).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // RGB now follows HEX, and the rest keep their order.
        assertEquals("HEX:RGB:CMYK:CIELAB:LCH(ab):XYZ:ACES:ACEScg:Linear sRGB",
                PreferenceManager.getDefaultSharedPreferences(app).getString("color_systems", ""));
        // CMYK is gone from the ticked set and ACES has been added.
        assertEquals(new HashSet<>(Arrays.asList("RGB", "HEX", "CIELAB", "LCH(ab)", "XYZ", "ACES")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("show_color", null));
        List<String> rows = converterRows("50");
        // Only the displayed labels are compared, in order: CMYK is missing, and ACES does not
        // appear among the converter's rows.
        assertEquals(Arrays.asList("HEX", "RGB", "CIELAB", "LCH(ab)", "XYZ"), rows.stream().map(r -> r.split(":")[0]).toList());
    }

    @Test
    public void numberOfScansAndHapticReachTheNextScan() {
        SensorStandIn sensor = sensorInRange();
        // A battery value is set before launch so that the connection has one to read.
        sensor.setBattery(85, false);
        launch(true);
        settings();
        tap("number_scans_screens");
        ((NumberPicker) dialog().findViewById(R.id.number_picker)).setValue(2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Toggles haptic feedback; the asserts at the end expect no vibration on the scan.
        tap("haptic");
        // Read back from preferences, so the number picker's value was stored.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("number_scans_screens", 1));

        // Drawer item 0 is the Scan screen, where the button opens the device list.
        drawer(0);
        TextView scan = main.findViewById(R.id.scan);
        scan.performClick(); // device list
        idle();
        sensor.advertise();
        idle();
        ListView devices = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog().findViewById(R.id.paired_devices);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        idle();
        scan.performClick();
        idle();
        // the first of two readings opens the steps dialog, and nothing vibrates
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("scansteps"));
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // Zero milliseconds and no pattern mean the vibrator was never used.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertNull(shadowOf(vibrator).getPattern());
    }

    /** A tip shown over the content, or over the whole window when it points into the action bar. */
    private ShowcaseView tip() {
        // Searches the content view first and then the whole decor view, and returns only a tip
        // that is showing.
        for (ViewGroup parent : new ViewGroup[] {main.findViewById(android.R.id.content), (ViewGroup) main.getWindow().getDecorView()})
            for (int i = 0; i < parent.getChildCount(); i++)
                if (parent.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) parent.getChildAt(i)).isShowing())
                    return (ShowcaseView) parent.getChildAt(i);
        return null;
    }

    @Test
    public void tutorialsShowTheTipsAgainOnce() {
        settings();
        idleFor(3000); // the tip comes after 2 s, and sets itself up 0.1 s later
        assertNotNull(tip());
        // Dismisses tips one by one, idling a second each time so the next can appear, until none
        // is showing.
        for (ShowcaseView tip; (tip = tip()) != null; idleFor(1000)) // the home screen's tip too
            tip.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        // The library keeps the tips already seen in the showcase_internal preferences; that flag
        // being set is why the tip stays hidden below.
        assertTrue(app.getSharedPreferences("showcase_internal", 0).getBoolean("hasShot7", false));
        settings();
        idleFor(3000);
        assertNull(tip()); // seen once, not again

        // Tutorials clears those preferences and confirms with a toast, so the tips show again.
        tap("tutorials");
        assertEquals(app.getString(R.string.show_tutorial_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("showcase_internal", 0).getAll().isEmpty());
        settings();
        idleFor(3000);
        assertNotNull(tip());
    }

    @Test
    public void aboutRowsShowVersionAndStartTheirIntents() {
        settings();
        assertEquals("App version v1.0", ((SettingsFragment) current()).findPreference("version").getTitle());
        // Each row holds a key, the expected action and the expected data after decoding; share
        // has no data, hence null.
        String[][] expected = {
                {"about_us", Intent.ACTION_VIEW, "http://vendor.example/about/"},
                {"share", Intent.ACTION_SEND, null},
                {"email", Intent.ACTION_SENDTO, "mailto:support@vendor.example"},
                {"rate", Intent.ACTION_VIEW, "market://details?id=com.example.launcher"}};
        for (String[] row : expected) {
            // Cleared before each tap, so getNextStartedActivity returns only the intent from that
            // tap.
            shadowOf(main).clearNextStartedActivities();
            tap(row[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(row[0], row[1], started.getAction());
            // Decoded first so that escaped characters in the URI do not break the comparison.
            assertEquals(row[0], row[2], Uri.decode(started.getDataString()));
        }
        shadowOf(main).clearNextStartedActivities();
        tap("share");
        // Share is tapped once more to check the text it sends as EXTRA_TEXT.
        assertEquals(app.getString(R.string.recommend_text), shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void regulatoryInfoAndDisclaimersShowTheirAssetPages() throws Exception {
        settings();
        tap("regulatory_info");
        assertTrue(current() instanceof RegulatoryInfoFragment);
        String page = shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/fcc/fcc.html", page);
        // Opening the asset throws if the file is missing from the assets, so the loaded URL
        // points to a real page.
        app.getAssets().open("fcc/fcc.html").close();

        settings();
        tap("disclaimers");
        assertTrue(current() instanceof DisclaimersFragment);
        page = shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/legal/disclaimers.html", page);
        app.getAssets().open("legal/disclaimers.html").close();
    }

    /** Waits for GA's worker thread to log a dry-run hit containing the text. */
    private boolean gaLogged(String text) throws InterruptedException {
        // Polls up to 100 times with a 100 ms sleep, about ten seconds, because GA logs from its
        // own worker thread.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
                if (item.msg.contains("Would have sent hit") && item.msg.contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void analyticsSendsEventsAndReportsCrashes() throws Exception {
        Field instance = AnalyticsTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the tracker's static instance, so launch has to build it again and install its
        // handler.
        instance.set(null, null);
        // Cleared first, so the handler read after launch can only have been installed during that
        // launch.
        Thread.setDefaultUncaughtExceptionHandler(null);
        GoogleAnalytics.getInstance(app).setDryRun(true); // hits are logged, never sent
        launch(false);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionReporter);

        drawer(5);
        // Opening drawer item 5 logs a COMPARE event with the action Opened.
        assertTrue(gaLogged("ea=Opened, ec=COMPARE"));
        // Calls the handler directly instead of throwing, so the test thread keeps running.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(gaLogged("exd={" + Thread.currentThread().getName() + "} java.lang.IllegalStateException: boom"));
        // Reset so that GA's reporter does not stay installed for the tests that run after this
        // one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
