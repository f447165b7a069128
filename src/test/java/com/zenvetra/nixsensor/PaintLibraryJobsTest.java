/*
 * Robolectric tests that drive the app from launch through its navigation drawer into the paint
 * library, paint match, import, copy-to-library and export jobs, then check screens, dialogs,
 * toasts, files and provider rows. Every test starts with start(), which creates the colour
 * provider, launches the activity and drains the AsyncTask queue, so the bundled sample library is
 * loaded before any drawer entry is opened. Lists fill through loaders off the main thread, so
 * list() polls until enough rows appear before titles() or tap() read or click rows by their title
 * text. saveFolder() writes folders and colours straight through the content provider, and
 * openCloseables() reads Robolectric's CloseGuard set so cursor leaks can be compared as counts.
 */
package com.zenvetra.nixsensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor.fragment.CompareFragment;
import com.zenvetra.nixsensor.fragment.LibraryDetailFragment;
import com.zenvetra.nixsensor.fragment.PaintCompareFragment;
import com.zenvetra.nixsensor.fragment.PaintListFragment;
import com.zenvetra.nixsensor.fragment.SettingsFragment;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.ColorEntry;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.DialogHelper;
import com.zenvetra.nixsensor.util.LabColor;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The paint library jobs (paint match, browsing, library detail, import, the bundled library) from the app's start. */
public class PaintLibraryJobsTest extends AppTest {

    /** Waits for the AsyncTasks queued so far (they run one after another), then idles. */
    private void tasks() throws Exception {
        // Because SERIAL_EXECUTOR runs tasks one at a time in queue order, this latch is only
        // counted down after every AsyncTask queued before it has finished; a 60 second timeout
        // makes assertTrue fail instead of hanging.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // idle() comes after the wait so results that the finished tasks post back to the main
        // thread are handled before the test reads the screen.
        idle();
    }

    /** Idles until the current fragment's list shows more than `rows` rows (loaders run off the main thread). */
    private AbsListView list(int id, int rows) throws Exception {
        // Polls up to 400 times with 10 ms sleeps, about four seconds plus idling, and looks up
        // current() again each pass because navigation may replace the fragment; with rows = 1 it
        // waits for at least two rows, such as "Select all" and one brand.
        for (int i = 0; i < 400; i++) {
            AbsListView list = current().getView().findViewById(id);
            if (list.getAdapter() != null && list.getAdapter().getCount() > rows) return list;
            Thread.sleep(10);
            idle();
        }
        // fail() throws, so the return after it only satisfies the compiler.
        fail("no rows in " + current());
        return null;
    }

    private List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // Each row is built fresh with a null convertView, so titles come from the adapter's data
        // for every position, not only the rows laid out on screen.
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private Fragment tap(AbsListView list, String title) {
        // The assertion message lists all titles, so a missing row shows what the list held
        // instead.
        int i = titles(list).indexOf(title);
        assertTrue(title + " in " + titles(list), i >= 0);
        // The position doubles as the row id, and the call returns current() after idling so
        // callers get the fragment the click navigated to.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
        return current();
    }

    private void start() throws Exception {
        // Android creates the app's providers as its process starts; Robolectric on first use
        app.getContentResolver().acquireContentProviderClient(ColorProviderUris.paintColorUri).close();
        launch(false);
        // Draining the task queue here lets the bundled library finish loading before a test opens
        // the library.
        tasks();
    }

    private Fragment library() throws Exception {
        start();
        // Drawer entry 6 yields the fragment that the first test asserts is a PaintListFragment.
        return drawer(6);
    }

    private SettingsFragment settings() throws Exception {
        start();
        return (SettingsFragment) drawer(8);
    }

    private void tap(SettingsFragment settings, String key) {
        // The preference's row is found by identity among the settings list adapter's items; if
        // the key has no row nothing is clicked and nothing fails.
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) list.performItemClick(adapter.getView(i, null, list), i, i);
        idle();
    }

    /** Saves a folder and its colours as the scan's save dialog writes them. */
    private void saveFolder(String folder, String... names) {
        ContentValues values = new ContentValues();
        values.put("folder_name", folder);
        // The new folder's id is parsed from the URI the insert returns and stored in each
        // colour's folder_id.
        long folderId = ContentUris.parseId(app.getContentResolver().insert(ColorProviderUris.folderListUri, values));
        for (int i = 0; i < names.length; i++) {
            values = new ContentValues();
            values.put("color_name", names[i]);
            values.put("color_code", 0xFFE0C030);
            values.put("folder_id", folderId);
            values.put("color_scan", 1);
            // X and Y drop by 10 per colour, so colour 0 gets 59.65/58.15 and colour 1 gets
            // 49.65/48.15, while Z stays 8.37 and every colour shares the same code and timestamp.
            values.put("color_code_x", 59.65 - 10 * i);
            values.put("color_code_y", 58.15 - 10 * i);
            values.put("color_code_z", 8.37);
            // The export test expects the first colour's description "note 0" as the second CSV
            // field.
            values.put("color_description", "note " + i);
            values.put("color_illuminent", app.getString(R.string.def_illuminant));
            values.put("color_observer", app.getString(R.string.def_observer));
            values.put("color_scan_time_stamp", 1700000000000L);
            app.getContentResolver().insert(ColorProviderUris.colorListUri, values);
        }
    }

    private String message() {
        // Reads the latest alert dialog's message; it throws if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Fragment openPaint(String brand, String collection, String colour) throws Exception {
        library();
        // Brand and collection levels wait for more than one row because "Select all" comes first,
        // while the colour level needs only one row.
        tap(list(R.id.list_view, 1), brand);
        tap(list(R.id.list_view, 1), collection);
        return tap(list(R.id.list_view, 0), colour);
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void bundledLibraryArrivesAtStartAndListsItsBrands() throws Exception {
        assertTrue(library() instanceof PaintListFragment);
        assertEquals(List.of("Select all", "Harbor Paints", "Northfield Coatings"), titles(list(R.id.list_view, 1)));
        Cursor rows = app.getContentResolver().query(ColorProviderUris.paintColorUri, new String[]{"_id"},
                "file_name LIKE ?", new String[]{"sample_paints.csv_%"}, null);
        assertEquals(8, rows.getCount());
        rows.close();
    }

    @Test
    public void browseBrandThenCollectionThenColourOpensItsDetail() throws Exception {
        library();
        tap(list(R.id.list_view, 1), "Harbor Paints");
        AbsListView collections = list(R.id.list_view, 1);
        assertEquals(List.of("Select all", "Classic", "Coastal"), titles(collections));
        // Position 2 is Coastal because "Select all" takes position 0, and the list items are
        // ColorEntry objects.
        assertEquals("Coastal", ((ColorEntry) collections.getItemAtPosition(2)).getName());
        tap(list(R.id.list_view, 1), "Coastal");
        assertEquals(List.of("Warm White - HP-101", "Harbor Blue - HP-102"), titles(list(R.id.list_view, 1)));
        Fragment detail = tap(list(R.id.list_view, 1), "Harbor Blue - HP-102");
        assertTrue(detail instanceof LibraryDetailFragment);
        // Colour rows are titled "name - number", and the detail screen shows the number with a
        // label.
        assertEquals("Number: HP-102", text(detail, R.id.number));
    }

    @Test
    public void libraryDetailShowsNotesSharesAndOpensCompare() throws Exception {
        Fragment detail = openPaint("Harbor Paints", "Coastal", "Harbor Blue - HP-102");
        assertEquals("Brand: Harbor Paints", text(detail, R.id.brand));
        assertEquals("Collection: Coastal", text(detail, R.id.collection));
        assertEquals("Name: Harbor Blue", text(detail, R.id.name));
        LinearLayout notes = detail.getView().findViewById(R.id.notes_layout);
        // The notes layout holds a heading view followed by the note text.
        assertEquals("Equivalent to", ((TextView) notes.getChildAt(0)).getText().toString());
        assertEquals("Classic CL-17", ((TextView) notes.getChildAt(1)).getText().toString());

        detail.getView().findViewById(R.id.other_share).performClick();
        // Sharing starts an activity whose EXTRA_TEXT carries the detail text.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Name: Harbor Blue"));

        detail.getView().findViewById(R.id.compare).performClick();
        idle();
        assertTrue(current() instanceof CompareFragment);
        // Compare receives the paint as a "color1" argument string that ColorSample parses; its
        // model is XYZ and its first value is 9.09.
        ColorSample first = ColorSample.parse(current().getArguments().getString("color1"));
        assertEquals(ColorSample.ColorModel.XYZ, first.model);
        assertEquals(9.09, Double.parseDouble(first.values.first), 1e-4);
    }

    @Test
    public void libraryColourWithEmptyNoteColumnsOpensWithoutNotes() throws Exception {
        start();
        ContentValues paint = new ContentValues();
        paint.put("brand_name", "Harbor Paints");
        paint.put("collection", "Coastal");
        paint.put("color_number", "HP-103");
        paint.put("color_name", "Sand");
        paint.put("color_code_x", 60.1);
        paint.put("color_code_y", 61.2);
        paint.put("color_code_z", 50.3);
        // The inserted paint sets no note columns, which is the case this test covers.
        app.getContentResolver().insert(ColorProviderUris.paintColorUri, paint);
        drawer(6);
        tap(list(R.id.list_view, 1), "Harbor Paints");
        tap(list(R.id.list_view, 1), "Coastal");
        // Coastal now holds three colours, the two bundled ones plus Sand, so the list waits for
        // more than two rows.
        Fragment detail = tap(list(R.id.list_view, 2), "Sand - HP-103");
        assertEquals("Name: Sand", text(detail, R.id.name));
        // With no notes, the notes layout gets no children at all, not even a heading.
        assertEquals(0, ((LinearLayout) detail.getView().findViewById(R.id.notes_layout)).getChildCount());
    }

    @Test
    public void paintMatchRanksTheChosenBrandsPaintsByDeltaE() throws Exception {
        start();
        saveFolder("Walls", "Yellow wall");
        drawer(3);
        tap(list(R.id.list_view, 0), "Walls");
        tap(list(R.id.list_view, 0), "Yellow wall");
        shadowOf(main).clickMenuItem(R.id.paint);
        idle();
        // The paint menu item on a saved colour opens the paint match screen.
        PaintCompareFragment match = (PaintCompareFragment) current();

        match.getView().findViewById(R.id.select_paint).performClick();
        idle();
        tap(list(R.id.list_view, 1), "Northfield Coatings");
        tap(list(R.id.list_view, 1), "Select all");
        // Choosing a brand and then "Select all" returns to the same match fragment instead of
        // opening a new one.
        assertSame(match, current());
        AbsListView paints = list(R.id.compare_list, 0);
        List<String> names = titles(paints);
        // Paints come in ascending delta E order; Sunflower shows 0.0 for both metrics, so it
        // matches the saved colour's values.
        assertEquals(List.of("Sunflower - NF-210", "Blush - NF-305", "Forest - NF-306", "Slate - NF-211"), names);
        assertEquals("DE2000: 0.0  DE76: 0.0", ((TextView) paints.getAdapter().getView(0, null, paints).findViewById(R.id.sub_title)).getText().toString());
        // a paint's detail opened from this list leaves as many cursors open as from the library
        int open = openCloseables();
        assertTrue(tap(paints, "Sunflower - NF-210") instanceof LibraryDetailFragment);
        // Records how many closeables opening a detail from the match list leaves open, to compare
        // with opening the same paint from the library below.
        int fromMatch = openCloseables() - open;
        main.onBackPressed();
        idle();

        LinearLayout crumbs = match.getView().findViewById(R.id.paint_path);
        assertEquals("Northfield Coatings", ((TextView) crumbs.getChildAt(0)).getText().toString());
        // Breadcrumb child 0 names the brand and child 2 the collection choice, with child 1
        // between them.
        assertEquals("All collections", ((TextView) crumbs.getChildAt(2)).getText().toString());
        crumbs.getChildAt(2).performClick();
        idle();
        // Clicking the collection crumb reopens that brand's collection list.
        assertEquals(List.of("Select all", "Heritage", "Studio"), titles(list(R.id.list_view, 1)));

        drawer(6);
        tap(list(R.id.list_view, 1), "Northfield Coatings");
        tap(list(R.id.list_view, 1), "Studio");
        AbsListView studio = list(R.id.list_view, 0);
        open = openCloseables();
        tap(studio, "Sunflower - NF-210");
        // Opening the same paint through the library must leave exactly as many closeables open as
        // opening it from the match list.
        assertEquals(fromMatch, openCloseables() - open);
    }

    /** Cursors and other closeables opened and not yet closed, as Robolectric's CloseGuard counts them. */
    private static int openCloseables() throws Exception {
        // The count relies on Robolectric's private static field openCloseGuards; it is read by
        // reflection with a null target because it is static, and renaming that field would break
        // this helper.
        Field guards = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
        guards.setAccessible(true);
        return ((Set<?>) guards.get(null)).size();
    }

    @Test
    public void progressShownForAPaintSearchCountsAsShowingFromTheStart() throws Exception {
        start();
        DialogHelper.showProgressDialog(main, "Searching…", false);
        assertTrue(DialogHelper.isProgressDialogShowing()); // its dialog is built when the commit runs
        idle();
        // The dialog must still report showing once the commit has run after idle, not only before
        // it.
        assertTrue(DialogHelper.isProgressDialogShowing());
        DialogHelper.hideProgressDialog();
        // Hiding resets the state at once, without idling.
        assertFalse(DialogHelper.isProgressDialogShowing());
    }

    @Test
    public void paintOrderKeepsTheComparatorContract() {
        ColorEntry near = new ColorEntry(1, "near", new LabColor(0, 0, 0));
        ColorEntry far = new ColorEntry(2, "far", new LabColor(0, 0, 0));
        near.setSortValue(1.5);
        far.setSortValue(4);
        // Checks the comparator's contract on sort values: comparing an entry with itself gives
        // zero, and swapping 1.5 and 4 flips the sign.
        assertEquals(0, ColorEntry.VALUE_COMPARATOR.compare(near, near));
        assertTrue(ColorEntry.VALUE_COMPARATOR.compare(near, far) < 0);
        assertTrue(ColorEntry.VALUE_COMPARATOR.compare(far, near) > 0);
    }

    @Test
    public void paintEntriesComeBackWholeFromAParcel() {
        ColorEntry paint = new ColorEntry(7, "Pebble - LP-1", new LabColor(60, 1, 2));
        paint.setCollection("Shore");
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new ColorEntry[]{paint}, 0);
        // The read position is rewound to 0 because writing leaves it at the end; without this
        // createTypedArray would read past the data.
        parcel.setDataPosition(0);
        ColorEntry back = parcel.createTypedArray(ColorEntry.CREATOR)[0];
        parcel.recycle();
        // The field a is expected to hold 60.0, the first LabColor constructor argument.
        assertEquals("Pebble - LP-1 Shore 60.0", back.getName() + " " + back.getCollection() + " " + back.getColor().a);
    }

    @Test
    public void importedCsvLandsInTheLibraryUnderItsName() throws Exception {
        File csv = new File(app.getCacheDir(), "lakeside.csv");
        // The file has 19 columns (country and state, brand, collection, number, name, X, Y, Z,
        // then ten note columns); one row has a note and the other has none.
        Files.writeString(csv.toPath(), "country,state,brand_name,collection,color_number,color_name,x,y,z,n1,n2,n3,n4,n5,n6,n7,n8,n9,n10\n"
                + "Canada,Quebec,Lakeside Paints,Shore,LP-1,Pebble,30.1,31.2,32.3,Matte,,,,,,,,,\n"
                + "Canada,Quebec,Lakeside Paints,Shore,LP-2,Reed,20.5,25.0,10.2,,,,,,,,,,\n");
        SettingsFragment settings = settings();
        tap(settings, "import");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The import starts a chooser for a result with request code 1023, and the test answers
        // with a file URI to the CSV.
        assertEquals(1023, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        idle();

        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with an empty name keeps the dialog open and puts an error on the text field
        // instead of importing.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText field = (EditText) shadowOf(name).getView();
        assertTrue(name.isShowing());
        assertEquals("Name cannot be empty", field.getError().toString());
        field.setText("Lakeside");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tasks();
        assertEquals("Import complete", message());

        Cursor rows = app.getContentResolver().query(ColorProviderUris.paintColorUri, new String[]{"color_name"},
                "file_name LIKE ?", new String[]{"Lakeside_%"}, null);
        assertEquals(2, rows.getCount());
        rows.close();
        drawer(6);
        assertTrue(titles(list(R.id.list_view, 1)).contains("Lakeside Paints"));
    }

    @Test
    public void deleteImportedRemovesTheChosenImportsRows() throws Exception {
        SettingsFragment settings = settings();
        tap(settings, "delete_imported");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String entry = choice.getListView().getAdapter().getItem(0).toString();
        // Each import is listed as the file name, a dash and a dd/Mon hh:mm:ss time.
        assertTrue(entry, entry.matches("sample_paints\\.csv - \\d\\d/\\w{3} \\d\\d:\\d\\d:\\d\\d"));
        int open = openCloseables();
        shadowOf(choice).clickOnItem(0);
        idle();
        // Clicking the import reloads a list; the closeable count must return to where it was, so
        // that reload closes its cursor.
        assertEquals(open, openCloseables()); // the reloaded list leaves no cursor open
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Imported colors deleted", ShadowToast.getTextOfLatestToast());
        Cursor rows = app.getContentResolver().query(ColorProviderUris.paintColorUri, null, null, null, null);
        // Only the bundled import existed, so deleting it leaves the paint table empty.
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void copyToLibraryMakesTheFolderAUserDefinedCollection() throws Exception {
        SettingsFragment settings = settings();
        saveFolder("Kitchen", "Tile", "Grout");
        tap(settings, "copy_to_library");
        // Picking the folder from the folder list runs the copy as a task, and the settings screen
        // stays current afterwards.
        tap(list(R.id.list_view, 0), "Kitchen");
        tasks();
        assertSame(settings, current());
        assertEquals("Import complete", message());

        drawer(6);
        // Copied folders appear under the brand "User defined", with the folder as a collection
        // and each colour titled with a number in save order.
        tap(list(R.id.list_view, 1), "User defined");
        tap(list(R.id.list_view, 1), "Kitchen");
        assertEquals(List.of("Tile - 1", "Grout - 2"), titles(list(R.id.list_view, 1)));
    }

    @Test
    public void exportWritesTheFolderToDownloadsWithEveryColourSystem() throws Exception {
        // a device has its public Downloads folder; Robolectric's external storage starts empty
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns false if the folder already exists, so this also checks external storage
        // starts without Downloads.
        assertTrue(downloads.mkdirs());
        SettingsFragment settings = settings();
        saveFolder("Kitchen 50%", "Tile"); // a percent sign is plain text in a folder name
        tap(settings, "export");
        tap(list(R.id.list_view, 0), "Kitchen 50%");
        tasks();
        String[] files = downloads.list();
        assertEquals(1, files.length);
        // The file name keeps the folder name, percent sign included, and adds a colordata part of
        // digits and underscores.
        assertTrue(files[0], files[0].matches("Kitchen 50% colordata_[0-9_]+\\.csv"));
        assertEquals("Colors exported: \"" + files[0] + "\"", message());

        List<String> lines = Files.readAllLines(new File(downloads, files[0]).toPath());
        assertTrue(lines.get(0).endsWith("\"L\",\"A\",\"B\",\"L\",\"C\",\"H\",\"X\",\"Y\",\"Z\",\"R\",\"G\",\"B\",\"HEX\",\"C\",\"M\",\"Y\",\"K\","
                + "\"ACES-R\",\"ACES-G\",\"ACES-B\",\"ACEScg-R\",\"ACEScg-G\",\"ACEScg-B\",\"Lin.sRGB-R\",\"Lin.sRGB-G\",\"Lin.sRGB-B\","));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"Tile\",\"note 0\","));
        // Splitting on the quoted separator gives 29 pieces for one colour row; the header ends
        // with the colour system columns and a trailing comma.
        assertEquals(29, lines.get(1).split("\",\"").length);
        assertEquals("\"Folder name\",\"Kitchen 50%\"", lines.get(4));
        assertEquals("\"Observer\",\"2\"", lines.get(6));
    }

    @Test
    public void exportWithoutAFolderAsksForOne() throws Exception {
        SettingsFragment settings = settings();
        tap(settings, "export");
        // Backing out of the folder list without choosing returns to settings and shows a toast
        // asking for a folder.
        main.onBackPressed();
        idle();
        assertSame(settings, current());
        assertEquals("Select a folder to export", ShadowToast.getTextOfLatestToast());
    }
}
