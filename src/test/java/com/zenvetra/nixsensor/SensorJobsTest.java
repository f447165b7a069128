/*
 * Runs the sensor jobs end to end on Robolectric through AppTest's launch, drawer and idle
 * helpers, with a fresh SensorStandIn in range before each test. Most tests go through start,
 * which launches on the Scan screen and keeps its button, and then tap or tapRow, which click and
 * then idle the main looper so posted work has run before anything is asserted. advertise looks up
 * the already open device-list dialog before the sensor advertises, so the list must be shown
 * first. Stored colours are checked straight through the content provider, where the queries pick
 * recent scans by color_scan = 2 and saved colours by color_scan = 1.
 */
package com.zenvetra.nixsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager;
import com.zenvetra.nixsensor.bluetooth.GattUuids;
import com.zenvetra.nixsensor.fragment.ScanFragment;
import com.zenvetra.nixsensor.fragment.SelectionListFragment;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.stubs.SensorStandIn;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorValues;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The sensor jobs as a person does them, from the app's start with the stand-in sensor: connect
 * (and what stands in its way), scan, multi-scan, a drop, save, recent scans, battery and
 * disconnect in the drawer, and the device information in Settings.
 */
public class SensorJobsTest extends AppTest {
    /**
     * The address the default sensor is expected to show in its device-list row. The second sensor
     * in the first test uses a different one so that its row can be told apart.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Replaced before every test; tests change its reading or battery before the step that reads
     * them.
     */
    private SensorStandIn sensor;
    /**
     * The Scan screen's R.id.scan view, set only by start, so it stays null in any test that calls
     * neither start nor connect.
     */
    private TextView button;

    @Before
    public void setUpSensor() {
        // The sensor exists before the app launches, so the first tap on the button already finds
        // it in range.
        sensor = sensorInRange();
    }

    @Test
    public void connectListsTheSensorAndTurnsTheButtonIntoScan() {
        start();
        // Before any connection the same button offers to connect instead of scanning.
        assertEquals(app.getString(R.string.connect_to_nix), button.getText().toString());
        tap(button);
        // advertise also asserts that the list has exactly one row, so this sensor is the only
        // entry at first.
        ListView devices = advertise(SensorStandIn.NAME);
        View row = devices.getAdapter().getView(0, null, devices);
        TextView name = row.findViewById(android.R.id.text1);
        assertEquals(SensorStandIn.NAME, name.getText().toString());
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the drawable to the
        // right of the name.
        assertNotNull("signal bars", name.getCompoundDrawables()[2]);
        assertEquals(ADDRESS, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // a second sensor at the same signal strength gets a row of its own
        SensorStandIn.install("00:11:22:33:44:66").advertise();
        idle();
        // Two rows rather than one shows that rows are kept per device address, not merged by name
        // or signal.
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("00:11:22:33:44:66", ((TextView) devices.getAdapter().getView(1, null, devices)
                .findViewById(android.R.id.text2)).getText().toString());

        // One idle after the tap is enough for the whole connect sequence to finish on the looper
        // before the button text is checked.
        tapRow(devices, 0);
        // calibration, device information and notifications done: the button scans
        assertEquals(app.getString(R.string.scan_with_nix), button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void anotherModelGetsTheUnsupportedDeviceDialog() {
        start();
        tap(button);
        // Any name other than SensorStandIn.NAME counts as another model, here even though it is
        // the same device.
        tapRow(advertise("Nix Mini 2"), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unsupported_device), shadowOf(dialog).getTitle().toString());
        // A null connected device shows that the connection was refused and not only flagged by
        // the dialog.
        assertNull(BluetoothServiceManager.getInstance(app).getService().getConnectedDevice());
    }

    @Test
    public void connectWorksAfterCompareClosedItsOwnScanScreen() {
        start();
        // The popup from the compare screen's first colour has a scan item, which opens a
        // ScanFragment of its own.
        tap(drawer(5).getView().findViewById(R.id.color1));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.scan, 0);
        idle();
        assertTrue(current() instanceof ScanFragment);
        // The first back press leaves the scan screen that compare opened and the second leaves
        // compare, which returns to the home Scan screen whose button is tapped next.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        chooseSensor();
        assertEquals(app.getString(R.string.scan_with_nix), button.getText().toString());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenListsDevices() {
        // The adapter is off before launch, so the first tap must ask for Bluetooth instead of
        // opening the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        tap(button);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 1 is for Bluetooth; the location flow in the next test uses 2, which is how
        // the two results are told apart.
        assertEquals(1, request.requestCode);

        // The adapter is turned back on before the result arrives, because the app reads the
        // adapter state when it handles the result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(advertise(SensorStandIn.NAME));
    }

    @Test
    public void locationOffOpensLocationSettingsWhoseResultReachesTheScanScreen() {
        // Location mode is written into Settings.Secure before start, so the first tap already
        // sees it off.
        location(Settings.Secure.LOCATION_MODE_OFF);
        start();
        tap(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_error), shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        // Request code 2 ties the settings result back to the location request.
        assertEquals(2, request.requestCode);

        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        // The list opening here shows that the activity result reached the ScanFragment and that
        // it went on to open the device list.
        assertNotNull("device list opened by ScanFragment", advertise(SensorStandIn.NAME));
    }

    @Test
    public void scanShowsTheColourInTheSettingsOrderAndStoresARecentScan() {
        connect();
        // On Android the provider, and with it the database, exists from the app's start
        assertEquals(new ArrayList<String>(), recentScans());
        // color_systems gives the order as a colon-separated list and show_color the set to
        // display. The expected rows keep the color_systems order (XYZ, HEX, RGB), not the order
        // in which the set was built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("color_systems", "XYZ:HEX:CMYK:RGB:CIELAB:LCH(ab):ACES:ACEScg:Linear sRGB")
                .putStringSet("show_color", new HashSet<>(Arrays.asList("RGB", "HEX", "XYZ"))).commit();
        scan();
        // The values fit together: RGB 214, 121, 135 is hex D6, 79, 87, the same colour shown as
        // HEX and filled into the swatch.
        assertEquals(Arrays.asList("XYZ - X:38.8 Y:29.6 Z:26.5", "HEX - #D67987", "RGB - R:214 G:121 B:135"),
                texts((ViewGroup) main.findViewById(R.id.color_values)));
        ImageView swatch = main.findViewById(R.id.color_layout);
        assertEquals(0xFFD67987, ((ColorDrawable) swatch.getDrawable()).getColor());
        // The recent scan is named by the RGB text alone, without the "RGB - " label.
        assertEquals(Arrays.asList("R:214 G:121 B:135"), recentScans());

        // The Save tip lies over the whole window, so it circles the action bar's menu, SAVE COLOR in it
        idleFor(200);
        ShowcaseView tip = null;
        ViewGroup window = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < window.getChildCount(); i++) {
            // If no ShowcaseView is found, tip stays null and the contains check below throws
            // instead of failing an assertion.
            if (window.getChildAt(i) instanceof ShowcaseView) tip = (ShowcaseView) window.getChildAt(i);
        }
        // The save item's parent is the action bar's menu view; its rectangle in window
        // coordinates must contain the tip's centre.
        View menu = (View) main.findViewById(R.id.save).getParent();
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        assertTrue(new Rect(at[0], at[1], at[0] + menu.getWidth(), at[1] + menu.getHeight())
                .contains(tip.getShowcaseX(), tip.getShowcaseY()));
    }

    @Test
    public void multiScanPreviewsEachReadingAndAveragesThem() {
        // Set before connect so that the very first scan already needs two readings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("number_scans_screens", 2).commit();
        connect();
        // Z 200 lies beyond the white point: the preview shows it clamped, as the result does
        sensor.setReading(4000, 3000, 20000);
        tap(button);
        DialogFragment steps = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("scansteps");
        AlertDialog dialog = (AlertDialog) steps.getDialog();
        assertEquals("Scan 1 of 2", shadowOf(dialog).getTitle().toString());
        // The third field of the D65 white point is its Z, kept as a string, hence the parse.
        ColorValues white = ColorConverter.getWhitePoint("D65", true);
        double whiteZ = Double.parseDouble(white.third);
        assertEquals(rgb(40, 30, whiteZ), preview(dialog, 0));

        sensor.setReading(2000, 1000, 20000);
        // The positive button takes the next reading, so the reading has to be changed before the
        // tap.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Scan 2 of 2", shadowOf(dialog).getTitle().toString());
        assertEquals(rgb(20, 10, whiteZ), preview(dialog, 1));
        // On the last step the positive button reads Done instead of moving on.
        assertEquals(app.getString(R.string.done), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // the mean reading (3000, 2000, 20000)
        Cursor c = app.getContentResolver().query(ColorProviderUris.colorListUri, null, "color_scan = 2", null, null);
        assertTrue(c.moveToFirst());
        // The mean of 40 and 20 is 30, and the mean of 30 and 10 is 20. Z is 200 in both readings
        // and is stored as the white point's Z.
        assertEquals(30, c.getDouble(c.getColumnIndex("color_code_x")), 1e-9);
        assertEquals(20, c.getDouble(c.getColumnIndex("color_code_y")), 1e-9);
        assertEquals(whiteZ, c.getDouble(c.getColumnIndex("color_code_z")), 1e-9);
        // The stored colour_code is the same ARGB int that rgb builds from the averaged values.
        assertEquals(rgb(30, 20, whiteZ), c.getInt(c.getColumnIndex("color_code")));
        c.close();
    }

    @Test
    public void dropMidScanResetsTheScreenWithItsMessage() {
        connect();
        // The sensor's own button is held: the app waits a second before it triggers the scan
        BluetoothServiceManager.getInstance(app).getService().getCharacteristic(
                UUID.fromString(GattUuids.CUSTOM_SERVICE_UUID), UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID))
                .setValue(new byte[] {(byte) 0xFF});
        // With the characteristic set, the tap leaves the scan waiting, so the loading view is
        // still shown when the link drops.
        tap(button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
        // The disconnect comes through the sensor's Gatt shadow, the same path a real link loss
        // takes.
        shadowOf(sensor.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(app.getString(R.string.disconnected_in_middle), message());
        // Both the spinner and the button are reset, not only the message shown.
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(app.getString(R.string.connect_to_nix), button.getText().toString());
    }

    @Test
    public void saveStoresTheColourInTheChosenFolderAndRefusesAnEmptyName() {
        ContentValues folder = new ContentValues();
        folder.put("folder_name", "Kitchen");
        // The folder is inserted before launch, and parseId takes its row id from the returned URI
        // for the query at the end.
        int kitchen = (int) ContentUris.parseId(app.getContentResolver().insert(ColorProviderUris.folderListUri, folder));
        connect();
        scan();
        menu(R.id.save);
        AlertDialog dialog = saveDialog();
        // leaving the app and coming back keeps the open dialog
        mainController.pause().stop().restart().start().resume();
        idle();
        assertTrue(dialog.isShowing());
        tap(dialog.findViewById(R.id.select_folder));
        assertTrue(current() instanceof SelectionListFragment);
        ListView folders = current().getView().findViewById(R.id.list_view);
        // The folder list fills from a loader on a background thread, so a single idle is not
        // enough.
        until(() -> folders.getAdapter().getCount() == 1);
        View row = folders.getAdapter().getView(0, null, folders);
        assertEquals("Kitchen", ((TextView) row.findViewById(R.id.title)).getText().toString());
        tapRow(folders, 0);

        assertTrue(current() instanceof ScanFragment);
        // Looked up again after returning, because the dialog from before may have been replaced.
        dialog = saveDialog();
        EditText name = dialog.findViewById(R.id.color_name);
        assertEquals("Kitchen", ((EditText) dialog.findViewById(R.id.folder_name)).getText().toString());
        // With an empty name, the positive button sets an error on the name field and leaves the
        // dialog open.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.err_color_name), name.getError().toString());
        assertTrue(dialog.isShowing());

        name.setText("Wall");
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        Cursor c = app.getContentResolver().query(ColorProviderUris.colorListUri, null,
                "folder_id = " + kitchen + " AND color_scan = 1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Wall", c.getString(c.getColumnIndex("color_name")));
        assertEquals(0xFFD67987, c.getInt(c.getColumnIndex("color_code")));
        c.close();
        // Saving leaves no row with color_scan = 2, so the scan no longer counts as recent.
        assertEquals(new ArrayList<String>(), recentScans());
    }

    @Test
    public void recentScansListsNewestFirstAndClearAllEmptiesThem() {
        connect();
        scan();
        // The gap gives the second scan a later time stamp, which keeps the newest-first order
        // predictable.
        idleFor(1000);
        // With this darker reading the second scan comes out as R:173 G:0 B:102, the first title
        // expected below.
        sensor.setReading(2000, 1000, 1000);
        scan();
        ListView list = drawer(2).getView().findViewById(R.id.list_view);
        // The drawer's recent list loads in the background, like the folder list.
        until(() -> list.getAdapter().getCount() == 2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("R:173 G:0 B:102", "R:214 G:121 B:135"), titles);

        menu(R.id.clear_all);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.action_clear_all_confirm), shadowOf(confirm).getMessage().toString());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> list.getAdapter().getCount() == 0);
        // Clear all empties the provider too, not only the list on screen.
        assertEquals(new ArrayList<String>(), recentScans());
    }

    @Test
    public void drawerShowsBatteryAndDisconnectEndsTheConnection() {
        // Set before connect, since the battery is read while connecting.
        sensor.setBattery(85, true);
        connect();
        TextView battery = main.findViewById(R.id.battery_info);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals("85% " + app.getString(R.string.battery_charging), battery.getText().toString());

        ListView list = main.findViewById(R.id.list_view);
        // The drawer list's last row is the Disconnect footer while a sensor is connected.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(app.getString(R.string.disconnect),
                ((TextView) footer.findViewById(android.R.id.text1)).getText().toString());
        tap(footer);
        assertNull(BluetoothServiceManager.getInstance(app).getService().getConnectedDevice());
        assertEquals(app.getString(R.string.connect_to_nix), button.getText().toString());
        assertEquals(View.GONE, battery.getVisibility());
        // Once disconnected, the drawer list holds 9 rows.
        assertEquals(9, list.getAdapter().getCount());
    }

    @Test
    public void settingsShowDeviceInformationWhileConnected() {
        connect();
        PreferenceFragment settings = (PreferenceFragment) drawer(8);
        assertEquals(SensorStandIn.FIRMWARE_REVISION, settings.findPreference("fw_version").getSummary().toString());
        assertEquals(SensorStandIn.HARDWARE_REVISION, settings.findPreference("hw_version").getSummary().toString());
        // The serial number summary is the device address with spaces in place of the colons.
        assertEquals("00 11 22 33 44 55", settings.findPreference("serial_number").getSummary().toString());
    }

    private void location(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /** Starts the app on the Scan screen. */
    private void start() {
        // launch(true) starts on the Scan screen; SettingsJobsTest calls launch(false) when it
        // only needs the settings.
        launch(true);
        button = main.findViewById(R.id.scan);
    }

    private void tap(View view) {
        view.performClick();
        idle();
    }

    private void tapRow(ListView list, int position) {
        // The row view is built from the adapter, so tapping works even for rows that were never
        // laid out; position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The sensor advertises under the name; returns the device list's rows. */
    private ListView advertise(String name) {
        // The fragment is looked up before advertising, so it must already be open; a missing
        // fragment throws a NullPointerException in getDialog.
        DialogFragment list = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        sensor.advertise(name);
        idle();
        ListView devices = list.getDialog().findViewById(R.id.paired_devices);
        // Exactly one row is required, so a second sensor already advertising would fail here.
        assertEquals(1, devices.getAdapter().getCount());
        return devices;
    }

    private void connect() {
        start();
        chooseSensor();
    }

    /** Taps the Scan screen's button and the sensor in the device list that opens. */
    private void chooseSensor() {
        tap(button);
        tapRow(advertise(SensorStandIn.NAME), 0);
    }

    private void scan() {
        tap(button);
    }

    private void menu(int id) {
        Toolbar bar = main.findViewById(R.id.action_bar);
        // performIdentifierAction returns false when the toolbar has no such item, which fails the
        // test here.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private AlertDialog saveDialog() {
        // The save dialog lives in a DialogFragment tagged "folder_dialog", which is how it is
        // found again after a restart.
        DialogFragment save = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("folder_dialog");
        return (AlertDialog) save.getDialog();
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int preview(AlertDialog dialog, int position) {
        ListView rows = dialog.findViewById(R.id.list);
        ImageView colour = rows.getAdapter().getView(position, null, rows).findViewById(R.id.color_layout);
        return ((ColorDrawable) colour.getDrawable()).getColor();
    }

    private static int rgb(double x, double y, double z) {
        // Converts the values with ColorConverter and packs them with Color.rgb into an opaque
        // ARGB int, the form in which both ColorDrawable and the color_code column hold colours.
        ColorValues rgb = ColorConverter.xyzD50ToRgb(true, "D65", x, y, z);
        return android.graphics.Color.rgb(Integer.parseInt(rgb.first), Integer.parseInt(rgb.second),
                Integer.parseInt(rgb.third));
    }

    /** Names of the stored Recent scans rows, newest first. */
    private List<String> recentScans() {
        List<String> names = new ArrayList<>();
        // Sorted by time stamp, newest first, to match the order on screen.
        Cursor c = app.getContentResolver().query(ColorProviderUris.colorListUri, null, "color_scan = 2", null,
                "color_scan_time_stamp DESC");
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("color_name")));
        }
        c.close();
        return names;
    }

    /**
     * Assumes every child is a TextView; any other view makes the cast throw.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Idles the main looper until the condition holds (list loaders run on a background thread). */
    private void until(BooleanSupplier condition) {
        // At most 500 rounds of idling and a 10 ms sleep, about five seconds, before the final
        // assertion reports a timeout as a failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
