/*
 * Runs the app under Robolectric from its launcher intent through the splash question, the main
 * screen, a device scan and every navigation drawer entry, printing the visible texts and saving
 * one PNG per screen. start() builds each activity from an intent. show() idles, logs and drains
 * the activities started outside the app through others(), draws the window and its open dialogs
 * onto one bitmap, prints their texts with print(), and then dismisses tips through closeTip().
 * The order of calls matters: the sensor may only advertise after the Scan click, because
 * advertise() reports only to scans running at that moment.
 */
package com.zenvetra.nixsensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor.stubs.SensorStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a person does, Robolectric being the host: the launcher activity, the answer
 * "yes" to the device question, the sensor list with the stand-in sensor, then each drawer entry
 * and Back. Prints each screen's texts and saves it as target/start/<screen>.png. Not a test (its
 * name is not picked by surefire); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // The host's part: Bluetooth and location on, the sensor in range
        SensorStandIn sensor = sensorInRange();

        // The package manager's launch intent names the launcher activity. start() resolves that
        // activity class by name.
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(splash, "question");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's pending work run before the next started activity is read. The
        // cast below throws ClassCastException if the splash screen started anything other than
        // MainActivity.
        idle();
        main = (MainActivity) start(shadowOf(splash).getNextStartedActivity());
        show(main, "home");

        // Connect, as the Scan screen's button offers
        main.findViewById(R.id.scan).performClick();
        // The Scan click has to be handled before advertising, since SensorStandIn.advertise()
        // reaches only the LE scan callbacks registered when it is called.
        idle();
        sensor.advertise();
        show(main, "devices");
        // The device list lives in the latest dialog. getChildAt(0) needs at least one laid-out
        // row, which the idling inside show() gives it time to produce.
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.paired_devices);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        show(main, "connected");

        ListView entries = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                .getView().findViewById(R.id.list_view);
        // Position 0 is skipped because StartTest shows that drawer(0) keeps the home screen.
        // Footer rows are excluded by the bound: with 10 rows of which 1 is a footer, positions 1
        // to 8 are visited.
        for (int position = 1; position < entries.getCount() - entries.getFooterViewsCount(); position++) {
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            if (position == 1) show(main, "drawer");
            // The row's own text becomes the screen's print label and PNG name. This assumes each
            // row is a TextView.
            String entry = ((TextView) entries.getChildAt(position)).getText().toString();
            entries.performItemClick(entries.getChildAt(position), position, position);
            // An entry that started an activity outside the app leaves main on the same screen, so
            // there is nothing to save and no Back to press.
            if (others(entry)) continue;
            show(main, entry);
            main.onBackPressed();
        }
    }

    /** Starts the activity the intent names, as Android does. */
    private Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity. An intent
        // without a component throws NullPointerException here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Robolectric's setup() drives the activity through create, start, postCreate, resume and
        // visible before returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the activities started outside the app (permission prompts, browser). */
    private boolean others(String name) {
        boolean any = false;
        // Each getNextStartedActivity() call removes one intent, so this loop empties the queue.
        // It ends at null and sets any once something has been printed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            System.out.println("== " + name + ": starts " + intent);
        }
        return any;
    }

    /**
     * Prints the texts on screen and saves the screen, its open dialogs drawn on top; then closes
     * the tips shown, with their OK as a person does.
     */
    private void show(Activity activity, String name) throws Exception {
        idleFor(2500);
        // Draining here files intents started while the screen came up under this screen's name,
        // so the next screen does not report them.
        others(name);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's pixel size. For w360dp-h640dp at xhdpi (2x) that is
        // 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        screen.draw(canvas);
        print(screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs() also keeps dialogs that have since been dismissed, so only those
            // still showing are drawn.
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Each dialog is centred on the screen. A 600-pixel-wide dialog on a 720-pixel screen
            // is shifted by 60; save/restore undo the shift before the next dialog.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            print(window);
        }
        // Spaces become underscores, so an entry such as "Select Brand" is saved as
        // Select_Brand.png.
        File file = new File("target/start", name.replace(' ', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; Android ignores the quality argument for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        while (closeTip(screen)) idleFor(1000);
    }

    /**
     * Searches depth-first for the first shown showcase button and clicks it. The result is true
     * only when the click ran a listener, so the loop in show() closes one tip per pass and stops
     * once none is left.
     */
    private static boolean closeTip(View view) {
        if (view.getId() == com.github.amlcurran.showcaseview.R.id.showcase_button && view.isShown()) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (closeTip(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Prints each shown, non-empty TextView in tree order. Buttons and EditTexts extend TextView,
     * so their texts are printed as well.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
