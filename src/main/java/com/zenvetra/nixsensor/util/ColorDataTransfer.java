/*
 * Moves color data between CSV files, the content provider's paint tables and the user's color
 * folders. Each job runs on an AsyncTask that shows a progress dialog first and a result message
 * at the end. A CSV import runs from the picker result to a name dialog to a background parse,
 * which bulk-inserts into the paint color and paint country URIs and tags every row with a
 * file_name made of the name plus the import time; deleteImportedColors removes rows by that
 * file_name. Export converts each stored XYZ using the illuminant and observer preferences and
 * writes a CSV to Downloads. importUserDefinedColors copies a folder's colors into the paint
 * tables in the same row shape.
 */
package com.zenvetra.nixsensor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvetra.nixsensor.ActivityResultListener;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ColorDataTransfer
{

    protected static final String TAG = "g";

    /************************************************************************/
    /** Import code **/

    public static void pickFileForImport(final Context context) {
        ((BaseActivity)context).addResultListener(new ActivityResultListener() {
            @Override
            public void handleActivityResult(int requestCode, int resultCode, Intent data) {
                ((BaseActivity)context).removeResultListener(this);

                // 1023 is the same request code startFilePicker passes; a cancel or any other code
                // does nothing.
                if (requestCode == 1023) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = data.getData();
                        Log.d(TAG, "File Uri: " + uri.toString());
                        showImportNameDialog(context, uri);
                    }

                }
            }
        });

        // The listener is registered before the picker starts so the result has a receiver, and
        // the context must be a BaseActivity for both casts.
        startFilePicker(context);

    }

    /**
     * The name entered here becomes the prefix of every imported row's file_name.
     */
    protected static void showImportNameDialog(final Context context, final Uri uri) {
        final EditText nameInput = new EditText(context);

        // Because the dialog is not cancelable, only the two buttons close it, and Cancel closes
        // it without importing.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.choose_a_name_for_import)
                .setCancelable(false)
                .setView(nameInput)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        alertDialog.show();

        // The positive button gets a null listener at build time and is replaced after show(),
        // because getButton returns null until the dialog is shown; the replaced listener also
        // keeps the dialog open when the name is empty.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty name shows an error on the field and the dialog stays up; a name of
                // only spaces passes this check.
                if (nameInput.getText().toString().isEmpty()) {
                    nameInput.setError(context.getText(R.string.name_empty));
                } else {
                    // The import runs asynchronously, so the dismiss call that follows is not
                    // delayed.
                    importColorData(context, uri, nameInput.getText().toString());
                    alertDialog.dismiss();
                }
            }
        });

    }

    protected static void importColorData(final Context context, final Uri uri, final String folderName) {
        new AsyncTask<Void,Void,Boolean>() {
            // The descriptor is opened on the UI thread in onPreExecute and read in
            // doInBackground; if the open throws, it stays null and the background step fails into
            // its catch, so import failure is reported.
            ParcelFileDescriptor fileDescriptor;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogHelper.showProgressDialog(context, context.getString(R.string.importing_data), false);

                try {
                    fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String [] nextLine;
                    // Each data row needs at least 19 columns: country, state, brand, collection,
                    // number, name, X, Y, Z, then ten notes; a shorter row throws and ends the
                    // import as a failure.
                    CSVReader reader = new CSVReader(new FileReader(fileDescriptor.getFileDescriptor()), ',');

                    // skip the header
                    reader.readNext();

                    // The two lists grow in step, with one country entry per color row, duplicates
                    // included.
                    ArrayList<ContentValues> paintColors = new ArrayList<ContentValues>();
                    ArrayList<ContentValues> paintCountries = new ArrayList<ContentValues>();


                    // One time is used for the whole file, so every row gets the same timestamp
                    // and file_name; for example, the name Spring at 1700000000000 gives
                    // Spring_1700000000000, the key deleteImportedColors matches.
                    long importTime = System.currentTimeMillis();

                    while ((nextLine = reader.readNext()) != null) {
                        ContentValues countryValue = new ContentValues();
                        countryValue.put("country", nextLine[0]);
                        countryValue.put("state", nextLine[1]);
                        paintCountries.add(countryValue);

                        ContentValues colorValue = new ContentValues();
                        colorValue.put("country", nextLine[0]);
                        colorValue.put("state", nextLine[1]);
                        colorValue.put("brand_name", nextLine[2]);
                        colorValue.put("collection", nextLine[3]);
                        colorValue.put("color_number", nextLine[4]);
                        colorValue.put("color_name", nextLine[5]);
                        // A negative X, Y or Z is multiplied by 100 and a non-negative one is
                        // kept, so -0.42 becomes -42 and 0.42 stays 0.42; a non-numeric field
                        // throws NumberFormatException and fails the import.
                        colorValue.put("color_code_x", (Double.parseDouble(nextLine[6]) < 0D ? Double.parseDouble(nextLine[6]) * 100D : Double.parseDouble(nextLine[6])));
                        colorValue.put("color_code_y", (Double.parseDouble(nextLine[7]) < 0D ? Double.parseDouble(nextLine[7]) * 100D : Double.parseDouble(nextLine[7])));
                        colorValue.put("color_code_z", (Double.parseDouble(nextLine[8]) < 0D ? Double.parseDouble(nextLine[8]) * 100D : Double.parseDouble(nextLine[8])));
                        colorValue.put("note_1", nextLine[9]);
                        colorValue.put("note_2", nextLine[10]);
                        colorValue.put("note_3", nextLine[11]);
                        colorValue.put("note_4", nextLine[12]);
                        colorValue.put("note_5", nextLine[13]);
                        colorValue.put("note_6", nextLine[14]);
                        colorValue.put("note_7", nextLine[15]);
                        colorValue.put("note_8", nextLine[16]);
                        colorValue.put("note_9", nextLine[17]);
                        colorValue.put("note_10", nextLine[18]);
                        colorValue.put("color_added_timestamp", importTime);
                        colorValue.put("file_name", folderName + "_" + importTime);
                        paintColors.add(colorValue);

                        // Rows are flushed every 1000 to bound memory, and batches already
                        // inserted stay in the provider even if a later row fails.
                        if (paintColors.size() == 1000) {

                            // toArray allocates an array of the list's size when the list holds
                            // more than the one slot passed in.
                            context.getContentResolver().bulkInsert(ColorProviderUris.paintColorUri,
                                    paintColors.toArray(new ContentValues[1]));

                            context.getContentResolver().bulkInsert(ColorProviderUris.paintCountryUri,
                                    paintCountries.toArray(new ContentValues[1]));

                            paintColors.clear();
                            paintCountries.clear();
                        }

                    }

                    // The remainder after the last full batch is inserted here, so 2500 rows go in
                    // as batches of 1000, 1000 and 500.
                    if (paintColors.size() > 0) {
                        context.getContentResolver().bulkInsert(ColorProviderUris.paintColorUri,
                                paintColors.toArray(new ContentValues[1]));

                        context.getContentResolver().bulkInsert(ColorProviderUris.paintCountryUri,
                                paintCountries.toArray(new ContentValues[1]));

                        paintColors.clear();
                        paintCountries.clear();
                    }

                    reader.close();
                }
                catch (Exception e) {
                    // Any exception, whether from I/O, number parsing or a short row, maps to a
                    // false result.
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                DialogHelper.hideProgressDialog();
                DialogHelper.showMessage(context, result ? context.getString(R.string.import_success) :
                        context.getString(R.string.import_failed));
            }

        }.execute();
    }


    /**
     * Only paint color rows whose file_name equals filename are deleted, which is the name_time
     * key written at import; paint country rows are left in place.
     */
    public static void deleteImportedColors(Context context, String filename) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // paint_query is set to first with a synchronous commit before the delete runs on the
        // calling thread.
        sharedPreferences.edit().putString("paint_query", "first").commit();
        context.getContentResolver().delete(ColorProviderUris.paintColorUri,
                "file_name = ?", new String[]{filename});
        Toast.makeText(context, context.getString(R.string.delete_imported_complete),
                Toast.LENGTH_SHORT).show();
    }

    private static void startFilePicker(Context context) {
        // ACTION_GET_CONTENT with any MIME type and CATEGORY_OPENABLE asks for content that can be
        // opened as a stream, which openFileDescriptor later needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The chooser starts from the activity with request code 1023, the code the listener in
        // pickFileForImport checks.
        try {
            ((BaseActivity) context).startActivityForResult(
                    Intent.createChooser(intent, context.getString(R.string.import_file_select)),
                    1023);

        } catch (ActivityNotFoundException ex) {

            // Only a toast is shown here; the listener added by pickFileForImport is removed only
            // when some result arrives.
            Toast.makeText(context, context.getString(R.string.file_manager_error),
                    Toast.LENGTH_SHORT).show();
        }
    }




    /************************************************************************/
    /** Export code **/

    public static void exportColorData(final Context context, final int folderId, final String folderName) {
        // Writes every color of folderId to a CSV in the public Downloads folder; folderName names
        // the file and appears in the footer.
        new AsyncTask<Void,Void,Boolean>() {
            // fileName is set in doInBackground and read in onPostExecute for the success message.
            String folderPath;
            String fileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogHelper.showProgressDialog(context, context.getString(R.string.exporting_data), false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                folderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/"  + Environment.DIRECTORY_DOWNLOADS;

                // folderId is an int concatenated into the selection string.
                Cursor data = context.getContentResolver().query(ColorProviderUris.colorListUri,
                        null, "folder_id = " + folderId, null, null);

                // build the file name
                if (folderName.isEmpty()) {
                    // Without a folder name the file is colordata_ plus the time in
                    // yyyy_dd_MM_HH_mm_ss, with the day before the month.
                    fileName = String.format("colordata_%s.csv",
                            new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss", Locale.US)
                            .format(System.currentTimeMillis()));
                } else {
                    // remove illegal characters from file name
                    fileName = folderName.replaceAll("[|?*<\":>+\\[\\]/']", "_").replace("%", "%%") +
                            " colordata_%s.csv";
                    // Characters in the bracket class become underscores, and each % is doubled so
                    // String.format keeps it as a literal while filling %s with the time; for
                    // example, A/B 5% becomes A_B 5%% colordata_%s.csv and then A_B 5% colordata_
                    // followed by the time.
                    fileName = String.format(fileName,
                            new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss", Locale.US)
                            .format(System.currentTimeMillis()));
                }
                String illuminant, observer;
                //prefs
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Illuminant and observer fall back to the string resources; they drive every
                // conversion below and are written to the footer.
                illuminant = sp.getString("illuminant",
                        context.getString(R.string.def_illuminant));
                observer = sp.getString("observer",
                        context.getString(R.string.def_observer));

                File file = new File(folderPath + "/" + fileName);
                try {
                    // write a new file
                    if (data != null && data.getCount() > 0) {
                        // With a null or empty cursor no file is created, yet the task still
                        // returns true and success is reported.
                        FileOutputStream fos = new FileOutputStream(file);

                        //Write UTF-8 BOM
                        fos.write(0xef);
                        fos.write(0xbb);
                        fos.write(0xbf);
                        // The three raw bytes EF BB BF are the UTF-8 byte order mark, written
                        // before the CSV writer wraps the stream.
                        CSVWriter out = new CSVWriter(new OutputStreamWriter(fos), ',');

                        // One 30-slot array is reused for the header and every row; the header and
                        // each row fill the same indices 0 to 28, so no value from a previous row
                        // carries into the next.
                        String[] rowData = new String[30];
                        // write the header
                        rowData[0] = context.getString(R.string.name);
                        rowData[1] = context.getString(R.string.descriptin);
                        rowData[2] = context.getString(R.string.time_stamp);
                        // Columns in order are name, description, time, Lab, LCh, XYZ, RGB, hex,
                        // CMYK, then ACES, ACEScg and linear sRGB triples.
                        rowData[3] = "L";
                        rowData[4] = "A";
                        rowData[5] = "B";
                        rowData[6] = "L";
                        rowData[7] = "C";
                        rowData[8] = "H";
                        rowData[9] = "X";
                        rowData[10] = "Y";
                        rowData[11] = "Z";
                        rowData[12] = "R";
                        rowData[13] = "G";
                        rowData[14] = "B";
                        rowData[15] = "HEX";
                        rowData[16] = "C";
                        rowData[17] = "M";
                        rowData[18] = "Y";
                        rowData[19] = "K";
                        rowData[20] = "ACES-R";
                        rowData[21] = "ACES-G";
                        rowData[22] = "ACES-B";
                        rowData[23] = "ACEScg-R";
                        rowData[24] = "ACEScg-G";
                        rowData[25] = "ACEScg-B";
                        rowData[26] = "Lin.sRGB-R";
                        rowData[27] = "Lin.sRGB-G";
                        rowData[28] = "Lin.sRGB-B";

                        out.writeNext(rowData);

                        // write the data
                        data.moveToFirst();
                        // The cursor is known to be non-empty here, so the do-while writes the
                        // first row before advancing.
                        do {
                            rowData[0] = data.getString(data.getColumnIndex("color_name"));

                            rowData[1] = data.getString(data.getColumnIndex("color_description"));
                            // A null description is written as an empty string, while a null name
                            // is passed through unchanged.
                            if (rowData[1] == null)
                                rowData[1] = "";

                            long timestamp = data.getLong(data.getColumnIndex("color_scan_time_stamp"));
                            // The scan time is formatted as yyyy-MM-dd HH:mm:ss in the device's
                            // default time zone.
                            rowData[2] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(timestamp);

                            // Stored XYZ is read as float and widened to double; these raw values
                            // feed RGB, CMYK and the three profile conversions, while Lab, LCh and
                            // the XYZ columns use the adapted values.
                            double x = data.getFloat(data.getColumnIndex("color_code_x"));
                            double y = data.getFloat(data.getColumnIndex("color_code_y"));
                            double z = data.getFloat(data.getColumnIndex("color_code_z"));

                            //check observer 2
                            boolean isObserver2 = observer.equals(context.getString(R.string.def_observer));
                            //calculate XYZ
                            ColorValues adaptedXyz = ColorConverter.adaptXyz(isObserver2, illuminant, x, y, z);
                            //calculate Lab
                            ColorValues lab = ColorConverter.xyzToLab(isObserver2, illuminant,
                                    Double.parseDouble(adaptedXyz.first),
                                    Double.parseDouble(adaptedXyz.second),
                                    Double.parseDouble(adaptedXyz.third));
                            // The converters return ColorValues holding strings, so each value is
                            // parsed back to double and formatted with two decimals in Locale.US,
                            // which keeps the decimal point a dot.
                            rowData[3] = String.format(Locale.US , "%.2f", Double.parseDouble(lab.first));
                            rowData[4] = String.format(Locale.US , "%.2f", Double.parseDouble(lab.second));
                            rowData[5] = String.format(Locale.US , "%.2f", Double.parseDouble(lab.third));
                            //calculate Lch
                            double[] lch = ColorMath.labToLch(new double[]{
                                    Double.parseDouble(lab.first),
                                    Double.parseDouble(lab.second),
                                    Double.parseDouble(lab.third)
                            });
                            // labToLch keeps L, sets chroma to sqrt(a²+b²) and gives hue in
                            // degrees within [0,360); for example, a=0 and b=-10 gives C=10 and
                            // H=270.
                            rowData[6] = String.format(Locale.US , "%.2f", lch[0]);
                            rowData[7] = String.format(Locale.US , "%.2f", lch[1]);
                            rowData[8] = String.format(Locale.US , "%.2f", lch[2]);

                            //XYZ
                            rowData[9] = String.format(Locale.US , "%.2f", Double.parseDouble(adaptedXyz.first));
                            // These XYZ columns hold the adapted values, not the raw stored ones.
                            rowData[10] = String.format(Locale.US , "%.2f", Double.parseDouble(adaptedXyz.second));
                            rowData[11] = String.format(Locale.US , "%.2f", Double.parseDouble(adaptedXyz.third));

                            ColorValues rgb = ColorConverter.xyzD50ToRgb(isObserver2, illuminant, x, y, z);
                            // The RGB strings go in as they are and must parse as ints for the hex
                            // column below.
                            rowData[12] = rgb.first;
                            rowData[13] = rgb.second;
                            rowData[14] = rgb.third;
                            // Color.argb with alpha 255 gives FFrrggbb, and removing the first FF
                            // leaves six hex digits; for example, 255,0,16 gives FFFF0010 and then
                            // #FF0010.
                            rowData[15] = '#' + Integer.toHexString(Color.argb(255,
                                            Integer.parseInt(rgb.first),
                                            Integer.parseInt(rgb.second),
                                            Integer.parseInt(rgb.third)))
                                    .toUpperCase(Locale.getDefault())
                                    .replaceFirst("FF", "");

                            //CMYK
                            ColorValues cmyk = CmykConverter.xyzToCmyk(x, y, z);
                            // Each CMYK value is truncated toward zero to a whole percent, so 12.9
                            // becomes 12%.
                            rowData[16] = (int)Double.parseDouble(cmyk.first) + "%";
                            rowData[17] = (int)Double.parseDouble(cmyk.second) + "%";
                            rowData[18] = (int)Double.parseDouble(cmyk.third) + "%";
                            rowData[19] = (int)Double.parseDouble(cmyk.fourth) + "%";

                            //RGB profiles
                            ColorValues rgbKind;
                            //ACES-RGB
                            rgbKind = ColorConverter.xyzToAces(isObserver2, illuminant, x, y, z);
                            rowData[20] = rgbKind.first;
                            rowData[21] = rgbKind.second;
                            rowData[22] = rgbKind.third;
                            //ACEScg-RGB
                            rgbKind = ColorConverter.xyzToAcesCg(isObserver2, illuminant, x, y, z);
                            rowData[23] = rgbKind.first;
                            rowData[24] = rgbKind.second;
                            rowData[25] = rgbKind.third;
                            //Lin.sRGB-RGB
                            rgbKind = ColorConverter.xyzToLinearSrgb(isObserver2, illuminant, x, y, z);
                            rowData[26] = rgbKind.first;
                            rowData[27] = rgbKind.second;
                            rowData[28] = rgbKind.third;

                            // A row is written only after all 29 columns are filled.
                            out.writeNext(rowData);
                        } while (data.moveToNext());
                        data.close();

                        //append detailed information
                        PackageInfo pInfo = null;
                        try {
                            // The app's version name goes into the footer and is blank when the
                            // package lookup fails.
                            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        String version = pInfo != null ? pInfo.versionName : "";
                        // A one-cell empty row separates the color rows from the footer's
                        // key/value rows.
                        out.writeNext(new String[]{""});
                        out.writeNext(new String[]{context.getString(R.string.app_version), version});
                        out.writeNext(new String[]{context.getString(R.string.folder_name), folderName});
                        out.writeNext(new String[]{context.getString(R.string.illuminant), illuminant});
                        //check observer 2
                        String observerCode = (observer.equals(context.getString(R.string.def_observer)) ? "2" : "10");
                        // The observer is written as 2 when the preference equals the default
                        // observer string, and as 10 otherwise.
                        out.writeNext(new String[]{context.getString(R.string.observer), observerCode});


                        // The writer is flushed and closed before file.length() is read, so the
                        // size given to DownloadManager covers all written data.
                        out.flush();
                        out.close();

                        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                        // Registering the finished file with DownloadManager lists it in Downloads
                        // as scannable text/csv and shows a notification.
                        downloadManager.addCompletedDownload(fileName, "Nix color data", true, "text/csv",
                                file.getAbsolutePath(), file.length(), true);

                        // The media scanner broadcast asks the system to index the new file.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        context.sendBroadcast(intent);

                    }

                } catch (IOException e) {
                    // Only an IOException maps to failure in this block.
                    e.printStackTrace();
                    return false;
                } finally {
                    // The cursor is closed on every path, including an empty result.
                    if (data != null)
                        data.close();
                }


                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                DialogHelper.hideProgressDialog();
                // On success the message quotes the generated fileName.
                DialogHelper.showMessage(context, result ? context.getString(R.string.export_success) + ": \"" + fileName + "\"" :
                        context.getString(R.string.export_fail));
            }

        }.execute();
    }


    /************************************************************************/
    /** Import User Defined Colors **/

    public static void importUserDefinedColors(final Context context,
                                               final int folderId, final String folderName) {
        // Copies every color of folderId into the paint tables as an import would, so
        // deleteImportedColors can remove the copies by file_name.
        new AsyncTask<Void,Void,Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogHelper.showProgressDialog(context, context.getString(R.string.importing_data), false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                Cursor data = context.getContentResolver().query(ColorProviderUris.colorListUri,
                        null, "folder_id = " + folderId, null, null);


                if (data != null && data.getCount() > 0) {

                    try {
                        data.moveToFirst();

                        ArrayList<ContentValues> paintColors = new ArrayList<ContentValues>();
                        ArrayList<ContentValues> paintCountries = new ArrayList<ContentValues>();


                        long importTime = System.currentTimeMillis();
                        // color_number counts from 1 in cursor order and is stored as a decimal
                        // string.
                        int colorNumber = 1;
                        do {
                            // A null name or description becomes an empty string.
                            String colorName = (data.isNull(data.getColumnIndex("color_name")) ? "" : data.getString(data.getColumnIndex("color_name")));
                            String colorDesc = (data.isNull(data.getColumnIndex("color_description")) ? "" : data.getString(data.getColumnIndex("color_description")));
                            double x = data.getFloat(data.getColumnIndex("color_code_x"));
                            double y = data.getFloat(data.getColumnIndex("color_code_y"));
                            double z = data.getFloat(data.getColumnIndex("color_code_z"));

                            // Country and state are the same fixed values for every copied color.
                            ContentValues countryValue = new ContentValues();
                            countryValue.put("country", "Canada");
                            countryValue.put("state", "Ontario");
                            paintCountries.add(countryValue);

                            ContentValues colorValue = new ContentValues();
                            colorValue.put("country", "Canada");
                            colorValue.put("state", "Ontario");
                            // The brand is the user-defined brand string and the collection is the
                            // folder name.
                            colorValue.put("brand_name", context.getString(R.string.user_defined_brand));
                            colorValue.put("collection", folderName);
                            colorValue.put("color_number", String.format(Locale.US, "%d", colorNumber++));
                            colorValue.put("color_name", colorName);
                            // XYZ is copied as it is, without the negative-value scaling the CSV
                            // import applies.
                            colorValue.put("color_code_x", x);
                            colorValue.put("color_code_y", y);
                            colorValue.put("color_code_z", z);

                            // The description goes to note_1 and the other nine notes are blank.
                            colorValue.put("note_1", colorDesc);
                            colorValue.put("note_2", "");
                            colorValue.put("note_3", "");
                            colorValue.put("note_4", "");
                            colorValue.put("note_5", "");
                            colorValue.put("note_6", "");
                            colorValue.put("note_7", "");
                            colorValue.put("note_8", "");
                            colorValue.put("note_9", "");
                            colorValue.put("note_10", "");
                            colorValue.put("color_added_timestamp", importTime);
                            // file_name uses the same name_time format as importColorData.
                            colorValue.put("file_name", folderName + "_" + importTime);
                            paintColors.add(colorValue);
                        } while (data.moveToNext());
                        data.close();

                        // All rows go in through one pair of bulk inserts, without 1000-row
                        // batching.
                        if (paintColors.size() > 0) {
                            context.getContentResolver().bulkInsert(ColorProviderUris.paintColorUri,
                                    paintColors.toArray(new ContentValues[1]));

                            context.getContentResolver().bulkInsert(ColorProviderUris.paintCountryUri,
                                    paintCountries.toArray(new ContentValues[1]));

                            paintColors.clear();
                            paintCountries.clear();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        // The cursor is closed here whether the copy succeeds or throws.
                        data.close();
                    }

                } else if (data != null) {
                    // A non-null empty cursor is closed and still counts as success.
                    data.close();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                DialogHelper.hideProgressDialog();
                DialogHelper.showMessage(context, result ? context.getString(R.string.import_success) :
                        context.getString(R.string.import_failed));
            }

        }.execute();
    }
}
