/*
 * Shared base for Robolectric tests that drive the real UI. setUpApp registers the sensor's LE
 * service before each test. launch and follow walk from SplashScreen to MainActivity, and idle,
 * idleFor and drawer run the main looper and move between screens. Subclasses call sensorInRange
 * before launch when a sensor must be found. dropSingletons runs after every test, so statics
 * still holding the previous application, its database or its file roots never reach the next
 * test.
 */
package com.zenvetra.nixsensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager;
import com.zenvetra.nixsensor.provider.ColorsDatabase;
import com.zenvetra.nixsensor.stubs.SensorStandIn;
import com.zenvetra.nixsensor.util.DialogHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the tests that start the app as a person does: the launcher's SplashScreen, its device
 * question, then MainActivity and its fragments. Robolectric gives each test a new application,
 * so the app's process-wide singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected MainActivity main;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the bound service that MainActivity binds
        SensorStandIn.registerLeService(app);
    }

    @After
    public void dropSingletons() throws Exception {
        // The database is closed as well as dropped, so its connection to the old test's file is
        // released.
        ColorsDatabase database = (ColorsDatabase) clear(ColorsDatabase.class, "instance");
        if (database != null) database.close();
        // LocalBroadcastManager keeps the old application and its registered receivers in this
        // static.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(DialogHelper.class, "activeProgressFragment");
        clear(BluetoothServiceManager.class, "instance");
        // FileProvider keeps each authority's roots, under this test's files dir, in a static map
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Reads a private static by reflection, sets it to null and returns the old value so the
     * caller can release it.
     */
    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /**
     * The host's part for the sensor jobs: Bluetooth and location on, the stand-in sensor in range
     * with a calibration under which its reading (4000, 3000, 2000) gives XYZ (40, 30, 20), RGB
     * 214/121/135, #D67987.
     */
    protected SensorStandIn sensorInRange() {
        SensorStandIn sensor = SensorStandIn.install("00:11:22:33:44:55");
        double[] x = new double[10], y = new double[10], z = new double[10];
        // Only one coefficient per axis is nonzero. 0.01 × 4000 = 40, 0.01 × 3000 = 30 and 0.01 ×
        // 2000 = 20, the XYZ named above.
        x[3] = y[6] = z[8] = 0.01;
        sensor.setCalibration(x, y, z);
        sensor.setReading(4000, 3000, 2000);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return sensor;
    }

    /** Starts the launcher activity, answers its device question and follows it to MainActivity. */
    protected MainActivity launch(boolean haveDevice) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button answers that a device is at hand, the negative one that it is not.
        question.getButton(haveDevice ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        if (!haveDevice) {
            // Without a device a second dialog follows. Clicking its R.id.app view starts
            // MainActivity, which then opens on the converter.
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.app).performClick();
            idle();
        }
        return follow(splash);
    }

    /** Builds the MainActivity that the activity started, as Android would. */
    protected MainActivity follow(android.app.Activity from) {
        // Robolectric does not start the next activity by itself. The Intent that SplashScreen
        // passed to startActivity is taken and built here with setup, which runs create, start and
        // resume.
        Intent next = shadowOf(from).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        idle();
        return main;
    }

    protected void idle() {
        // Runs every task already queued on the main looper, such as fragment transactions and
        // posted callbacks; delayed tasks wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        // Moves the main looper's clock forward, so callbacks posted with a delay of up to millis
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Fragment current() {
        return main.getCurrentFragment();
    }

    /** Taps the drawer's row at the position. */
    protected Fragment drawer(int position) {
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView().findViewById(R.id.list_view);
        // getView with a null convertView builds a fresh row from NavigationDrawerAdapter, so the
        // tap works whether or not the ListView has laid the row out. The id passed equals the
        // position, as getItemId returns.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
        return current();
    }
}
