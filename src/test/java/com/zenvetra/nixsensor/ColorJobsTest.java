/*
 * Drives each colour feature through MainActivity as a user would, fed either by a connected
 * SensorStandIn sensor or by rows inserted straight into the colour provider. The helpers come in
 * layers: folder and colour write provider rows; connect and launch bring the app up; drawer,
 * popup, menu, longPress and tap move between screens; text, column and list read back what is
 * shown or stored. Lists fill from the provider asynchronously, so readers of a list go through
 * await, which polls while it runs the main looper. Each test builds its own data on the fresh
 * application that AppTest prepares.
 */
package com.zenvetra.nixsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvetra.nixsensor.fragment.ColorConverterFragment;
import com.zenvetra.nixsensor.fragment.ColorDetailFragment;
import com.zenvetra.nixsensor.fragment.CompareFragment;
import com.zenvetra.nixsensor.fragment.ManualEntryFragment;
import com.zenvetra.nixsensor.fragment.PaintCompareFragment;
import com.zenvetra.nixsensor.fragment.SelectionListFragment;
import com.zenvetra.nixsensor.fragment.SwatchListFragment;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.stubs.SensorStandIn;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/** The colour jobs: converter, manual entry, compare, colour detail, favourites, folders and sharing. */
public class ColorJobsTest extends AppTest {
    // The stand-in sensor's calibration and reading give XYZ (40, 30, 20), shown as #D67987
    static final String ROSE = "#D67987";
    /**
     * Package names of the apps behind the first four entries of SHARES, in the same order. The
     * email and other buttons at indices 4 and 5 have no entry.
     */
    static final String[] APPS = {"com.facebook.katana", "com.twitter.android", "com.google.android.apps.plus", "com.pinterest"};
    static final int[] SHARES = {R.id.facebook_share, R.id.twitter_share, R.id.gplus_share, R.id.pi_share, R.id.email_share, R.id.other_share};

    // ---- the app's own ways to make colours and to reach the screens

    /** Starts with a sensor and connects it through the Scan screen's device list. */
    private void connect() {
        // Set up before launch, so the sensor is in range with its calibration and reading by the
        // time the Scan screen looks for it.
        SensorStandIn sensor = sensorInRange();
        launch(true);
        // With no sensor connected, this press leads to the device list used below.
        current().getView().findViewById(R.id.scan).performClick();
        idle();
        // Advertises only after the list is open; idle then lets the found device reach the list.
        sensor.advertise();
        idle();
        ListView devices = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.paired_devices);
        // The row comes from the adapter, as in AppTest.drawer. Row 0 is the only device
        // advertising.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // A second of clock time lets the delayed steps of the connection run before the test goes
        // on.
        idleFor(1000);
    }

    private void scan() {
        current().getView().findViewById(R.id.scan).performClick();
        // The reading reaches the screen only after delayed steps, hence the second of clock time.
        idleFor(1000);
    }

    private int folder(String name) {
        ContentValues v = new ContentValues();
        v.put("folder_name", name);
        // The provider returns the new row's Uri, and parseId takes the _id at its end.
        return (int) ContentUris.parseId(app.getContentResolver().insert(ColorProviderUris.folderListUri, v));
    }

    /** Stores a colour as ScanFragment does: saveScanToDb (scan 2, Recent Scans) or onSave (scan 1). */
    private int colour(String name, float x, float y, float z, int folderId, int scan) {
        ColorValues rgb = ColorConverter.xyzD50ToRgb(true, "D65", x, y, z);
        ContentValues v = new ContentValues();
        v.put("color_name", name);
        // << binds tighter than |, so RGB 214, 121, 135 packs as 0xFF000000 | 0xD60000 | 0x7900 |
        // 0x87 = 0xFFD67987, an opaque ARGB int.
        v.put("color_code", 0xFF000000 | Integer.parseInt(rgb.first) << 16 | Integer.parseInt(rgb.second) << 8 | Integer.parseInt(rgb.third));
        v.put("color_code_x", x);
        v.put("color_code_y", y);
        v.put("color_code_z", z);
        v.put("color_scan", scan);
        // Saved colours (scan 1) carry a description; Recent Scans rows store null.
        v.put("color_description", scan == 1 ? "kept" : null);
        v.put("color_illuminent", "D65");
        v.put("color_observer", "2°");
        v.put("folder_id", folderId);
        v.put("color_scan_time_stamp", System.currentTimeMillis());
        return (int) ContentUris.parseId(app.getContentResolver().insert(ColorProviderUris.colorListUri, v));
    }

    private String column(int id, String name) {
        // The id goes into the selection text, with no selection arguments.
        Cursor c = app.getContentResolver().query(ColorProviderUris.colorListUri, new String[]{name}, "_id = " + id, null, null);
        // Null when no row has the id. Integers come back as text, for example color_fav as "1".
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. Each round runs the main looper so that
        // background loads can deliver their results there.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checked once more so that a timeout fails here instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Every text under the view, joined by "|". */
    static String text(View view) {
        // EditText and Button are TextViews too, so their text is included; other leaves add
        // nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, which gives text such as "RGB: 214,
            // 121, 135|HEX: #D67987|".
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    /**
     * Appends instead of replacing, so the field's input check sees the whole new text: "61"
     * followed by "9" tests "619".
     */
    private void type(int id, String text) {
        ((EditText) view(id)).append(text);
        idle();
    }

    /**
     * Spinner positions, as the converter test shows: 0 Lab, 1 RGB, 2 CMYK, 3 HEX.
     */
    private void mode(int position) {
        ((Spinner) view(R.id.labs)).setSelection(position);
        idle();
    }

    private Menu menu() {
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
    }

    private void menu(int item) {
        // Runs the item as if it were chosen from the toolbar, without opening an overflow menu.
        menu().performIdentifierAction(item, 0);
        idle();
    }

    private void popup(View anchor, int item) {
        anchor.performClick();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Long-presses the row and picks the item from its popup menu. */
    private void longPress(AbsListView list, int row, int item) {
        // row serves as both position and id. The row must already be a child, which list() waits
        // for.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private void tap(AbsListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    private void confirm(String input) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (input != null) {
            // The rename prompts show a bare EditText as the dialog view. Delete prompts pass null
            // and are only confirmed.
            EditText field = (EditText) shadowOf(dialog).getView();
            field.setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AbsListView list() throws InterruptedException {
        // Favourites can switch to grid_view, so whichever view is visible is used.
        AbsListView list = (AbsListView) view(view(R.id.list_view).getVisibility() == View.VISIBLE ? R.id.list_view : R.id.grid_view);
        // Waits until the adapter is set and every row is a child, because tap and longPress take
        // rows with getChildAt.
        await(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    // ---- converter

    @Test
    public void converterShowsEachInputBlockAndConvertsAcceptedEntries() {
        launch(false);
        assertTrue(current() instanceof ColorConverterFragment);
        int[] blocks = {R.id.lab_layout, R.id.rgb_layout, R.id.cmyk_layout, R.id.html_layout};
        // Counting down from HEX to Lab makes each setSelection move the spinner, and leaves it on
        // the Lab block that is typed into next. At each position only the matching block is
        // VISIBLE and the others are GONE.
        for (int position = 3; position >= 0; position--) {
            mode(position);
            for (int b = 0; b < 4; b++) assertEquals(b == position ? View.VISIBLE : View.GONE, view(blocks[b]).getVisibility());
        }
        assertEquals("Illuminant: D65 Observer: 2°", ((TextView) view(R.id.illuminent)).getText().toString());

        // Typed in pieces so that each piece is checked against the text so far: a piece that
        // would take the value out of range is dropped and the earlier text stays.
        type(R.id.l_value, "61");
        type(R.id.l_value, "9"); // 619 is refused
        type(R.id.l_value, ".4");
        type(R.id.a_value, "37.7");
        type(R.id.b1_value, "8.4");
        assertEquals("61.4", ((EditText) view(R.id.l_value)).getText().toString());
        // Lab 61.4, 37.7, 8.4 converts to RGB 214, 121, 135, the colour named ROSE.
        assertTrue(text(view(R.id.color_values)).startsWith("RGB: 214, 121, 135|HEX: " + ROSE + "|"));

        mode(1);
        type(R.id.r_value, "25");
        type(R.id.r_value, "6"); // 256 is refused
        assertEquals("25", ((EditText) view(R.id.r_value)).getText().toString());
        type(R.id.g_value, "121");
        type(R.id.b_value, "135");
        // 25, 121 and 135 are 0x19, 0x79 and 0x87, so the preview's drawable holds 0xFF197987.
        assertEquals(0xFF197987, ((ColorDrawable) ((ImageView) view(R.id.color_layout)).getDrawable()).getColor());
        assertEquals("RGB: 25, 121, 135|HEX: #197987|CMYK: 81%, 10%, 0%, 47%|CIELAB: 46.5, -21.2, -15.3|"
                + "LCH(ab): 46.5, 26.2, 215.7°|XYZ: 11.6, 15.6, 25.3|", text(view(R.id.color_values)));

        mode(2);
        type(R.id.k_value, "16");
        ((EditText) view(R.id.k_value)).getText().insert(1, "0"); // 106 is refused
        type(R.id.m_value, "43");
        type(R.id.y_value, "37");
        assertEquals("16", ((EditText) view(R.id.k_value)).getText().toString());
        // The CMYK line shows the typed percentages again after the conversion through the other
        // systems.
        assertTrue(text(view(R.id.color_values)), text(view(R.id.color_values)).contains("CMYK: 0%, 43%, 37%, 16%|"));

        mode(3);
        type(R.id.hex_value, "D67987");
        // Hex digits typed without "#" are accepted and give the same RGB as the Lab entry.
        assertTrue(text(view(R.id.color_values)).startsWith("RGB: 214, 121, 135|HEX: " + ROSE + "|"));
    }

    // ---- the order chosen in Settings, stored as color_systems

    @Test
    public void settingsOrderShowsOnConverterAndCompare() {
        launch(false);
        // as ReorderListPrefernce.onDialogClosed stores an OK
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("color_systems", "XYZ:ACES:CIELAB:HEX:RGB:CMYK:LCH(ab):ACEScg:Linear sRGB")
                .putStringSet("show_color", new HashSet<>(Arrays.asList("XYZ", "CIELAB", "RGB"))).commit();
        // Drawer position 4 is the converter, following NavigationDrawerAdapter's LABELS.
        drawer(4);
        mode(3);
        type(R.id.hex_value, "D67987");
        // Only the systems in show_color appear, in color_systems order: XYZ, then CIELAB, then
        // RGB. ACES, HEX, CMYK and the rest are left out.
        assertEquals("XYZ: 38.9, 29.7, 26.6|CIELAB: 61.4, 37.7, 8.4|RGB: 214, 121, 135|", text(view(R.id.color_values)));

        // Position 5 is Compare.
        drawer(5);
        popup(view(R.id.color1), R.id.manual);
        mode(3);
        type(R.id.hex_value, "D67987");
        view(R.id.done).performClick();
        idle();
        // Compare shows each label and its values as separate TextViews, hence the extra "|" after
        // each name.
        assertEquals("XYZ:|38.9, 29.7, 26.6|CIELAB:|61.4, 37.7, 8.4|RGB:|214, 121, 135|", text(view(R.id.lab1)));
    }

    // ---- manual entry

    @Test
    public void manualEntryReturnsItsColourToCompareOrAsksForOne() {
        launch(false);
        Fragment compare = drawer(5);
        // R.id.manual opens ManualEntryFragment for the second pane; done returns to the same
        // CompareFragment.
        popup(view(R.id.color2), R.id.manual);
        assertTrue(current() instanceof ManualEntryFragment);
        // Done with nothing typed keeps the entry screen and shows a toast.
        view(R.id.done).performClick();
        idle();
        assertEquals("Enter a color first", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof ManualEntryFragment);

        mode(2);
        type(R.id.m_value, "43");
        type(R.id.y_value, "37");
        type(R.id.k_value, "16");
        ((EditText) view(R.id.k_value)).getText().insert(1, "0"); // 106 is refused
        view(R.id.done).performClick();
        idle();
        assertEquals(compare, current());
        assertTrue(text(view(R.id.lab2)), text(view(R.id.lab2)).contains("CMYK:|0%, 43%, 37%, 16%|"));
        // Only the pane that asked for a colour is filled; the first pane stays empty.
        assertEquals("", text(view(R.id.lab1)));

        popup(view(R.id.color1), R.id.manual);
        mode(1);
        type(R.id.r_value, "255");
        type(R.id.g_value, "255");
        type(R.id.b_value, "255");
        view(R.id.done).performClick();
        idle();
        assertEquals(compare, current());
        assertTrue(text(view(R.id.lab1)), text(view(R.id.lab1)).contains("HEX:|#FFFFFF|"));

        // a Lab value begun with "-" and left so counts as 0
        popup(view(R.id.color1), R.id.manual);
        // No mode call here: a fresh entry screen opens on the Lab block.
        type(R.id.l_value, "50");
        // a* holds only a minus sign and b* is left empty; both show as 0.0.
        type(R.id.a_value, "-");
        view(R.id.done).performClick();
        idle();
        assertEquals(compare, current());
        assertTrue(text(view(R.id.lab1)), text(view(R.id.lab1)).contains("CIELAB:|50.0, 0.0, 0.0|"));
    }

    // ---- compare

    @Test
    public void compareTakesAScanAndASavedColourAndShowsTheirDeltaE() throws Exception {
        connect();
        int reds = folder("Reds");
        // Stored with scan 1, so Sky is the one row the saved-colour picker lists.
        colour("Sky", 20, 25, 45, reds, 1);
        Fragment compare = drawer(5);
        // Choosing scan for the first pane opens the Scan screen. The scan made there fills the
        // pane and returns to the same CompareFragment.
        popup(view(R.id.color1), R.id.scan);
        scan();
        assertEquals(compare, current());
        assertTrue(text(view(R.id.lab1)).contains("HEX:|" + ROSE + "|"));

        popup(view(R.id.color2), R.id.saved);
        assertTrue(current() instanceof SelectionListFragment);
        tap(list(), 0);
        assertEquals(compare, current());
        String second = text(view(R.id.lab2));
        // Sky's XYZ (20, 25, 45) is shown as #0694CA.
        assertTrue(second, second.contains("HEX:|#0694CA|"));

        // the ΔE is taken between the Lab values shown in the two panes
        double[] lab1 = lab(text(view(R.id.lab1))), lab2 = lab(second);
        String[] deltaE = ((TextView) view(R.id.compare)).getText().toString().split("\n");
        // Only the format of ΔE2000 is checked: a number with exactly two decimals.
        assertTrue(deltaE[0].matches("Delta-E2000: \\d+\\.\\d\\d"));
        // ΔE76 is the Euclidean distance between the two Lab triples. The 0.2 margin allows for
        // the shown values being rounded to one decimal.
        double de76 = Math.sqrt(Math.pow(lab1[0] - lab2[0], 2) + Math.pow(lab1[1] - lab2[1], 2) + Math.pow(lab1[2] - lab2[2], 2));
        assertEquals(de76, Double.parseDouble(deltaE[1].substring("Delta-E76: ".length())), 0.2);
    }

    private static double[] lab(String pane) {
        // Takes the text after "CIELAB:|" up to the next "|", then splits, for example, "61.3,
        // 37.7, 8.4" into three numbers.
        String[] values = pane.split("CIELAB:\\|")[1].split("\\|")[0].split(", ");
        return new double[]{Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2])};
    }

    // ---- colour detail

    /** Opens the only Recent scan's detail screen. */
    private int openRecentScan() throws InterruptedException {
        // Stored as a Recent scan (folder Recent Scans, scan 2), so drawer position 2 lists it at
        // row 0.
        int id = colour("R:214 G:121 B:135", 40, 30, 20, folder("Recent Scans"), 2);
        launch(false);
        drawer(2);
        tap(list(), 0);
        assertTrue(current() instanceof ColorDetailFragment);
        return id;
    }

    @Test
    public void colourDetailShowsItsSystemsTogglesFavouriteAndOpensCompareAndPaint() throws Exception {
        int id = openRecentScan();
        assertEquals("R:214 G:121 B:135", main.getSupportActionBar().getTitle().toString());
        assertEquals("Illuminant: D65  Observer: 2°|RGB - R:214 G:121 B:135|HEX - " + ROSE + "|CMYK - C:0% M:43% Y:37% K:16%|"
                + "CIELAB - L:61.3 a:37.7 b:8.4|LCH(ab) - L:61.3 c:38.7 h:12.6°|XYZ - X:38.8 Y:29.6 Z:26.5|",
                text(view(R.id.illuminent)) + text(view(R.id.color_values)));

        // The like item flips color_fav between 1 and 0, with its own toast for each direction.
        menu(R.id.like);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals("1", column(id, "color_fav"));
        menu(R.id.like);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertEquals("0", column(id, "color_fav"));

        // Compare opens with this colour already in the first pane.
        view(R.id.compare).performClick();
        idle();
        assertTrue(current() instanceof CompareFragment);
        assertTrue(text(view(R.id.lab1)).contains("HEX:|" + ROSE + "|"));
        main.onBackPressed();
        idle();

        menu(R.id.paint);
        assertTrue(current() instanceof PaintCompareFragment);
        // compare_data holds ColorSample.encode text, which parses back to a LAB sample with L*
        // 61.3, as shown on the detail screen.
        ColorSample lab = ColorSample.parse(current().getArguments().getString("compare_data"));
        assertEquals(ColorSample.ColorModel.LAB, lab.model);
        assertEquals(61.3, Double.parseDouble(lab.values.first), 0.05);
    }

    @Test
    public void colourDetailSavesARecentScanIntoAChosenFolder() throws Exception {
        // Created before launch, so the folder picker has one folder besides Recent Scans.
        int reds = folder("Reds");
        int id = openRecentScan();
        // Save is offered for a Recent scan.
        assertTrue(menu().findItem(R.id.save).isVisible());
        menu(R.id.save);
        AlertDialog save = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("folder_dialog")).getDialog();
        ((EditText) save.findViewById(R.id.color_name)).setText("Rose");
        save.findViewById(R.id.select_folder).performClick();
        idle();
        assertTrue(current() instanceof SelectionListFragment);
        AbsListView folders = list();
        assertEquals(1, folders.getCount()); // the picker leaves Recent Scans out
        tap(folders, 0);
        // The dialog is looked up again by its tag after the picker returns; the picker has filled
        // folder_name.
        save = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("folder_dialog")).getDialog();
        assertEquals("Reds", ((EditText) save.findViewById(R.id.folder_name)).getText().toString());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Color saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Rose", main.getSupportActionBar().getTitle().toString());
        // Saving moves the row: scan becomes 1, folder_id becomes the chosen folder and the name
        // becomes the one typed.
        assertEquals("1", column(id, "color_scan"));
        assertEquals("" + reds, column(id, "folder_id"));
        assertEquals("Rose", column(id, "color_name"));
    }

    @Test
    public void saveDialogLeftOpenComesBackOnTheRotatedScreen() throws Exception {
        openRecentScan();
        menu(R.id.save);
        // recreate rebuilds the activity as a rotation does. The dialog fragment must come back
        // showing, with its dialog built on the new activity.
        main = mainController.recreate().get();
        idle();
        Dialog save = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("folder_dialog")).getDialog();
        assertSame(main, ((ContextWrapper) save.getContext()).getBaseContext());
        assertTrue(save.isShowing());
        ((EditText) save.findViewById(R.id.color_name)).setText("Rose");
        ((AlertDialog) save).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Color saved", ShadowToast.getTextOfLatestToast());
    }

    // ---- favourites, folders

    @Test
    public void favouritesListInGridSearchRenameDeleteAndShowEmptyText() throws Exception {
        int reds = folder("Reds");
        // Both rows go into Reds as saved colours, and are then marked favourite.
        for (int id : new int[]{colour("Rose", 40, 30, 20, reds, 1), colour("Sky", 20, 25, 45, reds, 1)}) {
            ContentValues like = new ContentValues();
            like.put("color_fav", 1); // as the detail screen's like stores it
            app.getContentResolver().update(ColorProviderUris.colorListUri, like, "_id = " + id, null);
        }
        launch(false);
        drawer(1);
        assertEquals("Rose|Sky|", text(list()));
        // list_type switches from the list to the grid; the same two names show in the grid.
        menu(R.id.list_type);
        assertEquals(View.VISIBLE, view(R.id.grid_view).getVisibility());
        assertEquals(View.GONE, view(R.id.list_view).getVisibility());
        assertEquals("Rose|Sky|", text(list()));

        ((SearchView) MenuItemCompat.getActionView(menu().findItem(R.id.search_button))).setQuery("sk", false);
        // The filter runs asynchronously, so its result is awaited; "sk" matches only Sky.
        await(() -> text(view(R.id.grid_view)).equals("Sky|"));

        longPress(list(), 0, R.id.edit_name);
        confirm("Blue sky");
        // Both rows show after the rename, Sky now as Blue sky, still second.
        await(() -> text(view(R.id.grid_view)).equals("Rose|Blue sky|"));

        for (int left = 1; left >= 0; left--) {
            // Always row 0, because each delete moves the next row up. left is copied into count
            // because the lambda needs an effectively final local.
            longPress(list(), 0, R.id.delete_color);
            assertEquals("Delete this color?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
            confirm(null);
            int count = left;
            await(() -> ((AbsListView) view(R.id.grid_view)).getCount() == count);
        }
        // With no rows left, the empty view is shown with its text.
        assertEquals(View.VISIBLE, view(android.R.id.empty).getVisibility());
        assertEquals("No favourite colors yet", ((TextView) view(android.R.id.empty)).getText().toString());
    }

    @Test
    public void foldersOpenSearchRenameAndDeleteWithTheirColours() throws Exception {
        int reds = folder("Reds");
        colour("Rose", 40, 30, 20, reds, 1);
        colour("Sky", 20, 25, 45, reds, 1);
        // Stored as "Recent Scans" but listed as "Recent scans", after Reds.
        folder("Recent Scans");
        launch(false);
        drawer(3);
        assertEquals("Reds|Recent scans|", text(list()));
        ((SearchView) MenuItemCompat.getActionView(menu().findItem(R.id.search_button))).setQuery("red", false);
        // "red" matches only Reds.
        await(() -> text(view(R.id.list_view)).equals("Reds|"));

        tap(list(), 0);
        assertEquals("Reds", main.getSupportActionBar().getTitle().toString());
        // Opening a folder titles the screen with its name and lists its colours.
        assertEquals("Rose|Sky|", text(list()));
        main.onBackPressed();
        idle();

        longPress(list(), 0, R.id.edit_name);
        confirm("Blues");
        // After going back, both folders show again, the first renamed to Blues.
        await(() -> text(view(R.id.list_view)).equals("Blues|Recent scans|"));

        longPress(list(), 0, R.id.delete_folder);
        assertEquals("Delete this folder and all of its colors?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        confirm(null);
        await(() -> text(view(R.id.list_view)).equals("Recent scans|"));
        // Deleting a folder also removes its colours from the provider.
        Cursor left = app.getContentResolver().query(ColorProviderUris.colorListUri, null, "folder_id = " + reds, null, null);
        assertEquals(0, left.getCount());
        left.close();
        longPress(list(), 0, R.id.delete_folder);
        confirm(null);
        // Recent Scans can be deleted the same way, which empties the list.
        await(() -> ((AbsListView) view(R.id.list_view)).getCount() == 0);
        assertEquals(View.VISIBLE, view(android.R.id.empty).getVisibility());
        assertEquals("No folders yet", ((TextView) view(android.R.id.empty)).getText().toString());
    }

    @Test
    public void listsWithoutATypeBrowseToTheFolderAndTheColour() throws Exception {
        int reds = folder("Reds");
        int rose = colour("Rose", 40, 30, 20, reds, 1);
        launch(false);
        // With only data_type, plus query for colours, a SelectionListFragment browses: a folder
        // row opens SwatchListFragment and a colour row opens ColorDetailFragment.
        Bundle args = new Bundle();
        args.putString("data_type", "folders");
        Fragment list = new SelectionListFragment();
        list.setArguments(args);
        main.switchFragment(list, 2);
        idle();
        tap(list(), 0);
        assertTrue(current() instanceof SwatchListFragment);

        args = new Bundle();
        args.putString("data_type", "colors");
        args.putString("query", "folder_id = " + reds);
        list = new SelectionListFragment();
        list.setArguments(args);
        main.switchFragment(list, 2);
        idle();
        tap(list(), 0);
        assertTrue(current() instanceof ColorDetailFragment);
        // The detail screen receives the tapped row's _id as its id argument.
        assertEquals(rose, current().getArguments().getInt("id"));
    }

    // ---- sharing

    private void installSharingApps() throws Exception {
        for (String app : APPS) {
            ComponentName share = new ComponentName(app, app + ".Share");
            // Each package gets an activity that accepts ACTION_SEND for any type, so a share
            // intent aimed at it resolves.
            shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("*/*");
            shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
    }

    /** Taps the six share buttons of the screen and checks the intents they start. */
    private void shareAll() {
        String image = "content://com.zenvetra.nixsensor.fileprovider/nix_img/nix.png";
        for (int i = 0; i < SHARES.length; i++) {
            // The image is deleted first to prove that each tap writes it again.
            new File(app.getFilesDir(), "nix_img/nix.png").delete();
            view(SHARES[i]).performClick();
            idle();
            Intent sent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The image goes out as a content Uri from the app's FileProvider under nix_img, not
            // as a file path.
            assertEquals(image, String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
            assertTrue(new File(app.getFilesDir(), "nix_img/nix.png").length() > 0);
            String text = sent.getStringExtra(Intent.EXTRA_TEXT);
            // The button at index 1 sends "HEX: " text. The others send the "HEX - " line followed
            // by the CMYK line.
            assertTrue(text, text.contains(i == 1 ? "HEX: " + ROSE : "HEX - " + ROSE + "\nCMYK - C:0% M:43% Y:37% K:16%\n"));
            if (i < APPS.length) {
                assertEquals(APPS[i], sent.getComponent().getPackageName());
            } else {
                assertEquals(app.getPackageName(), sent.getStringExtra(ShareCompat.EXTRA_CALLING_PACKAGE));
                assertEquals(i == 4 ? "text/html" : "*/*", sent.getType());
                assertEquals("My color", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            }
        }
    }

    @Test
    public void shareButtonsOfScanResultAndColourDetailStartTheirIntents() throws Exception {
        installSharingApps();
        connect();
        // The scan leaves its result on screen and also adds it at row 0 of drawer position 2.
        scan();
        shareAll();
        drawer(2);
        tap(list(), 0);
        assertTrue(current() instanceof ColorDetailFragment);
        shareAll();
        menu(R.id.share);
        assertEquals("*/*", shadowOf(main).getNextStartedActivity().getType());
    }

    @Test
    public void shareToAnAppThatIsNotInstalledShowsItsMessage() throws Exception {
        openRecentScan();
        shadowOf(app).checkActivities(true); // as Android, starting an intent nothing handles throws
        String[] messages = {"Facebook is not installed", "Twitter is not installed", "Google+ is not installed", "Pinterest is not installed"};
        for (int i = 0; i < messages.length; i++) {
            view(SHARES[i]).performClick();
            idle();
            // Each of the first four buttons shows its own not-installed message when no activity
            // accepts its intent.
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
