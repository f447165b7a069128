/*
 * Builds and maintains the SQLite database behind ColorsProvider, as one process-wide helper whose
 * single cached writable connection serves both reads and writes. The constructor opens the
 * database at once, which creates the folder and color tables and then reuses the upgrade path.
 * That path creates or prunes the paint tables and starts loadPaintLibrary. The import runs on a
 * background thread, reads every CSV asset under paintLibrary and writes the rows through the
 * content resolver, so they reach the tables via ColorsProvider. Each pass through the upgrade
 * path also clears three stored preferences before touching the tables.
 */
package com.zenvetra.nixsensor.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.opencsv.CSVReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Only getInstance constructs this helper, so all callers share one connection. Callers should not
 * close the returned database, because getWritableDatabase keeps handing out the cached handle
 * without reopening it.
 */
public class ColorsDatabase extends SQLiteOpenHelper {
    private static String DB_NAME = "colors.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next time
     * the database opens. onUpgrade only does table work when the target version equals this
     * value.
     */
    private static int DB_VERSION = 16;

    private static ColorsDatabase instance;
    /**
     * Set on the first getWritableDatabase call and returned unchanged afterwards; both the read
     * and write accessors hand out this one object.
     */
    private SQLiteDatabase cachedDatabase;
    /**
     * Holds the application context from getInstance; onUpgrade and the import task read it long
     * after construction.
     */
    Context context;

    private ColorsDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Assigned before the database is opened on the next line, because opening can run
        // onCreate or onUpgrade, which reach preferences and assets through this context.
        this.context = context;
        // Opening here runs table creation or upgrade during construction, so the first
        // getInstance call does that work on its own thread. cachedDatabase is still null at this
        // point, so the override falls through to the superclass.
        cachedDatabase = getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two helpers; later calls return the
     * existing instance and ignore the context they pass.
     */
    public static synchronized ColorsDatabase getInstance(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to a shorter-lived context such as an activity.
        if (instance == null)
            instance = new ColorsDatabase(context.getApplicationContext());
        return instance;
    }

    /**
     * Reads share the writable connection, so the whole process works through one handle.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Opens lazily, once; on first use the superclass call is what triggers onCreate or
        // onUpgrade.
        if (cachedDatabase == null)
            cachedDatabase = super.getWritableDatabase();
        return cachedDatabase;
    }

    /**
     * Called by the superclass only when the database file is new.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    /**
     * Runs both for real version changes and from createTables with oldVersion 1. A fresh install
     * goes from 1 to 16 and creates the paint tables. An install at 15 going to 16 keeps its
     * tables, only prunes old library rows, and then re-imports.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The three keys are removed on every pass through this method, including first creation.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("show_color");
        editor.remove("color_systems");
        editor.remove("order_color1");
        editor.apply();

        // Any other target version skips all table work and leaves only the preference reset.
        if (newVersion == DB_VERSION) {
            // Version 1 means the paint tables do not exist yet. The columns added next depend on
            // the table just created, so the order must stay create, then alter.
            if (oldVersion == 1) {
                createPaintTables(sqLiteDatabase);
                addPaintColorColumns(sqLiteDatabase);
            } else {
                // Existing installs keep paint_color but drop the rows whose file_name contains a
                // retired library name; the import below then adds the current assets again.
                deleteOldPaintLibraries(sqLiteDatabase);
            }
            // Started after the schema steps so the imported rows find the color_number,
            // color_added_timestamp and file_name columns. The call returns immediately and the
            // import continues in the background.
            loadPaintLibrary(sqLiteDatabase, 2);
        }

    }

    /**
     * Creates the user-side tables: folders, saved colors and recent scans. folder_id in the color
     * rows refers to a folder_list _id by value only, since no foreign key is declared.
     */
    private void createTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table folder_list(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("folder_name TEXT ); ").toString());

        // Stores XYZ coordinates as floats beside an integer color_code; recent_scan_color_list
        // below declares exactly the same columns.
        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table color_list(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("color_name TEXT, ")
                .append("color_description TEXT, ")
                .append("color_illuminent TEXT, ")
                .append("color_observer TEXT, ")
                .append("color_code_x FLOAT, ")
                .append("color_code_y FLOAT, ")
                .append("color_code_z FLOAT, ")
                .append("color_code INTEGER, ")
                .append("color_fav INTEGER, ")
                .append("color_scan INTEGER, ")
                .append("color_scan_time_stamp LONG, ")
                .append("folder_id INTEGER ); ").toString());

        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table recent_scan_color_list(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("color_name TEXT, ")
                .append("color_description TEXT, ")
                .append("color_illuminent TEXT, ")
                .append("color_observer TEXT, ")
                .append("color_code_x FLOAT, ")
                .append("color_code_y FLOAT, ")
                .append("color_code_z FLOAT, ")
                .append("color_code INTEGER, ")
                .append("color_fav INTEGER, ")
                .append("color_scan INTEGER, ")
                .append("color_scan_time_stamp LONG, ")
                .append("folder_id INTEGER ); ").toString());

        // A fresh database still needs the paint tables added by the upgrade path
        onUpgrade(sqLiteDatabase, 1, DB_VERSION);
    }

    /**
     * Removes imported paint rows by library name. Each entry becomes one DELETE whose pattern
     * matches any file_name containing it, so a row stored as name.csv_1234 is caught by the entry
     * name alone. Names that match no row delete nothing, so each leftover entry costs only one
     * statement.
     */
    private void deleteOldPaintLibraries(SQLiteDatabase sqLiteDatabase) {
        ArrayList<String> list = new ArrayList<>();
        // Entries are matched as LIKE patterns, so any underscore inside a name also acts as a
        // wildcard for any one character, which slightly widens the match.
        list.add("3M Opaque_Final_10-30-15");
        list.add("African_Paints_300_20180904_2314");
        list.add("African_Paints_850_20180904_2312");
        list.add("African_Paints_1000_20180904_2312");
        list.add("AkzoNobel_CP5_V04_1_2017-04-04");
        list.add("Arlon High Performance Cast Film_Final_11-05-15");
        list.add("Arlon_Cast Translucent Film_Final_11-05-15");
        list.add("Arlon_High Calendered_Final_11-05-15");
        list.add("AveryDennison_900SuperCast_V01_2017-02-23");
        list.add("AveryDennison_Supreme Wrapping Films_V02_2017-02-23");
        list.add("AveryDennisonEU_500 Event Film_V03_2017-02-15");
        list.add("AveryDennisonEU_700 Premium Film_V04_2017-02-17");
        list.add("AveryDennisonEU_777CastFilm_V03_2017-02-15");
        list.add("AveryDennisonEU_800PremiumCast_V03_2017-02-15");
        list.add("AveryDennisonEU_900 Super Cast_V03_2017-02-15");
        list.add("AveryDennisonEU_Supreme Wrapping Films_V03_2017-02-23");
        list.add("AveryDennisonEU_Translucent Films_V01_2017-02-23");
        list.add("Beauti-Tone_Beauti-Tone_V01.1_2017-06-12");
        list.add("Beauti-Tone_Blue_Jays_V1_2018-05-26");
        list.add("Beauti-Tone_Beauti-Tone_V04_2016-09-12");
        list.add("Beauti-Tone_Chatelaine_V01.2_2016-08-24");
        list.add("Beauti-Tone_Chatelaine_V01_2017-06-14");
        list.add("Beauti-Tone_ClassicColoursofCanada_V01.2_2016-08-24");
        list.add("Beauti-Tone_ClassicColoursofCanada_V02_2017-08-14");
        list.add("BeautiTone_Final_11-10-15");
        list.add("Beauti-Tone_Pro300_V02_2016-09-12");
        list.add("Beauti-Tone_Pro300_V01.1a_2017-06-23");
        list.add("Beauti-Tone_SimonChang_V01.4_2016-09-06");
        list.add("Beauti-Tone_SimonChang-V01_2017-06-20");
        list.add("Beauti-Tone_SimonChang-V02_2018-10-19");
        list.add("Beauti-Tone_StyleatHome_V01.1_2016-08-24");
        list.add("Beauti-Tone_StyleAtHome_V01.1_2017-06-23");
        list.add("Behr_ColourCollection_v01.5_2016-09-12");
        list.add("Behr_ColourCollection_V01.1_2017-06-23");
        list.add("Behr_InteriorExterior_Final_10-22-15");
        list.add("Behr_Marquee_Final-10-29-2015");
        list.add("Behr_Marquee_V01.3_2016-09-07");
        list.add("Behr_Marquee_V01.1_2017-06-23");
        list.add("Behr_PremiumPlusUltra_v02_2016-09-12");
        list.add("Behr_PremiumPlusUltra_v01.1_2017-06-23");
        list.add("BehrUltra_FINAL 02-19-2016");
        list.add("Benjamin Moore_Classics_v1.1_2018-06-24");
        list.add("Benjamin Moore_Color Stories_V01.1_2017-10-13");
        list.add("Benjamin Moore_Williamsburg_V01.1_2017-10-13");
        list.add("Benjamin Moore_Collections_V02_2016-09-12");
        list.add("Benjamin_Moore_Collections_V01.1a_2017-08-14");
        list.add("Benjamin Moore_Color Preview_Final_11-10-15");
        list.add("Benjamin Moore_Color Preview_V02a_2016-04-21");
        list.add("Benjamin Moore_Color Preview_V03_2016-09-12");
        list.add("Benjamin_Moore_Color_Preview_V01.1a_2017-06-23");
        list.add("Benjamin Moore_Origins_V03_2016-09-12");
        list.add("CanadianTire_Premier_V1.1_2017-06-23");
        list.add("BM_DesignersClassics_CSV_FINAL 03-21-2016a");
        list.add("Celco_AmbiancePlus_2018-10-29");
        list.add("CIL_CIL_V03_2016-09-12");
        list.add("CIL_Dulux_Merged_Doe_20160426");
        list.add("CIL_Final_10-29-15");
        list.add("CIL_CIL_v01.1a_2017-07-05");
        list.add("Cloverdale_Artisan_V01.1_2016-09-01");
        list.add("Cloverdale_Artisan_V01.1_2017-07-05");
        list.add("Cloverdale_Cloverdale Paint_V02_2016-09-12");
        list.add("Cloverdale_Cloverdale_Paint_V01.1a_2017-06-23");
        list.add("Cloverdale_EcoLogic_V02_2017-03-13");
        list.add("Cloverdale_Exterior Collection_V02_2017-03-13");
        list.add("Cloverdale_Porch and Floors_V02_2017-03-13");
        list.add("Cloverdale_Sharkskin_V02_2017-03-13");
        list.add("Cloverdale_Weather One_V02_2017-03-13");
        list.add("Color Guild_1320_20181214_1002");
        list.add("Color Guild_Color Is_V1_2018-05-26");
        list.add("Colourfal_Colour-Chic_2018-11-22");
        list.add("Comex_ColorLife 2_0_20181214_1054");
        list.add("Comex_ColorLife_20181214_1051");
        list.add("Crayola_original96_nix_final_03-21-16");
        list.add("Crayola_original96_nix_V03_2016-03-21");
        list.add("Doal_1320_20181214_1001");
        list.add("Doal_Color Is_20181214_0959");
        list.add("Doal_Color Is_20181217_1643");
        list.add("Dulux_CP4 The Master Palette_V04_2017-03-27");
        list.add("Dulux_CP4_20180415_1630");
        list.add("Dulux_CP4_20181214_1036");
        list.add("Dulux_CP5_20180415_1630");
        list.add("DuluxCanada_Dulux Colour System_V01.4a_2018-07-16");
        list.add("Dulux_Dulux_V03.1_2016-12-12");
        list.add("Dulux_Dulux_V03_2016-09-12");
        list.add("Dulux_Final_11-11-15");
        list.add("Dulux_Final_EDIT BY ALEX");
        list.add("Dunn-Edwards_Perfect Palette_V01.1_2017-07-31");
        list.add("FarrowAndBall_Colours_V01_2016-08-10");
        list.add("FarrowAndBall_Colours_V01_2017-06-06");
        list.add("Glidden_MasterPalette_V02.2_2017-07-05");
        list.add("Glidden_Pro_Master_Merge_V03.2_2016-09-12");
        list.add("Glidden_Pro_Master_Merge_V03.3_2016-12-12");
        list.add("Glidden_ProPaintProgram_V1a_2017-07-05");
        list.add("KellyMoore_ColorStudio Collection_V01.1_2017-10-13");
        list.add("KellyMoore_Comfortable Living_V02_2017-10-15");
        list.add("KellyMoore_Historic Lifestyles_V01.1_2017-10-15");
        // The apostrophe is doubled because the name is placed inside a single-quoted SQL literal;
        // a single quote would end the literal early.
        list.add("O''Leary Paint_Color Is_V01.1_2017-10-13");
        list.add("Oracal_Economy Cal_Final_11-05-15");
        list.add("Oracal_Economy Cal_V01_2015-11-05");
        list.add("Oracal_High Performance Cast_Final_11-05-15");
        list.add("Oracal_High Performance Cast_V01_2015-11-05");
        list.add("Oracal_Intermediate Cal_Final_11-05-15");
        list.add("Oracal_Intermediate Cal_V01_2015-11-05");
        list.add("Oracal_Premium Cast Metallic_Final_11-05-15");
        list.add("Oracal_Premium Cast Metallic_V01_2015-11-05");
        list.add("Oracal_Premium Cast_Final_11-05-15");
        list.add("Oracal_Premium Cast_V01_2015-11-05");
        list.add("ParaPaints_ColorJourneys_2018-10-29");
        list.add("Pintuco_Pintuco_V04.1_2017-04-10");
        list.add("PPG_Voice of Color_V05.1_2016-12-13");
        list.add("PPG_Voice of Color_V05_2016-06-20");
        list.add("PPG_VoiceOfColor_V01.2a_2018-03-19");
        list.add("PrattAndLambert_ColorJourneys_V01.1_2017-07-05");
        list.add("PrattAndLambert_ColorNarrative_V01.1_2017-07-05");
        list.add("Sayer_CP4_V04_2017-03-27");
        list.add("Sayer_CP4_20180415_1630");
        list.add("Sayer_CP4_20181214_1030.csv");
        list.add("Sayer_CP5_V04_1_2017-04-04");
        list.add("Sayer_CP5_20180415_1630");
        list.add("Sayer_CP5_20181214_1013.csv");
        list.add("SherwinWilliams_Color_V02_2016-09-12");
        list.add("SherwinWilliams_Color_V03.1_2017-04-10");
        list.add("SherwinWilliams_Color_V03_2016-12-08");
        list.add("SherwinWilliams_Color_V01.1_2017-07-05");
        list.add("SherwinWilliams_ColorSnap_V01.1_2017-04-10");
        list.add("SherwinWilliams_ColorSnap_V01.1_2017-07-05");
        list.add("SherwinWilliams_Concepts in Colour_V01_2017-02-14");
        list.add("SherwinWilliams_Concepts in Color_V01.1_2017-07-05");
        list.add("SherwinWilliams_HGTV_V01_2017-03-13");
        list.add("SherwinWilliams_HGTV_V01_2017-06-26");
        list.add("SICO_SICO6000_V04.2_2016-09-06");
        list.add("SICO_SICO6000_V01.1_2017-07-05");
        list.add("Sophicolor_Collections_NixProApp_20180821_1033");
        list.add("Sophicolor Collections Botanical V02 2017-10-20");
        list.add("Sophicolor Collections Celestial V02 2017-10-20");
        list.add("Sophicolor Collections Earthen V02 2017-10-20");
        list.add("Sophicolor Collections Neons V02 2017-10-20");
        list.add("Sophicolor_All Colours_V03_2018-04-24");
        list.add("SW_CiC_Final_10-22-15");
        list.add("SW_ColorCollection_Final_11-02-15");
        list.add("Valspar CSV_FINAL 02-22-2016");
        list.add("Valspar_Valspar_V02_2016-08-29");
        list.add("Valspar_Valspar_V1.1_2017-07-05");
        list.add("WebColors_HTML4.01_Final_02-17-16");
        list.add("WebColors_HTML4.01_V01_2016-02-17");
        list.add("WebColors_X11Colors_Final_02-17-16");
        list.add("WebColors_X11Colors_V01_2016-02-17");


        // One DELETE runs per name, in list order; each statement is independent, so the order
        // does not change the result.
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            String query = "DELETE FROM paint_color WHERE file_name LIKE '%" + name + "%'";
            sqLiteDatabase.execSQL(query);
        }
    }

    /**
     * Adds the three columns that the importer writes but createPaintTables omits. ALTER TABLE ADD
     * COLUMN fails when the column already exists, so this runs only right after the tables are
     * created.
     */
    private void addPaintColorColumns(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(new StringBuffer()
                .append("ALTER TABLE paint_color ADD COLUMN color_number TEXT ").toString());

        sqLiteDatabase.execSQL(new StringBuffer()
                .append("ALTER TABLE paint_color ADD COLUMN color_added_timestamp LONG ").toString());

        sqLiteDatabase.execSQL(new StringBuffer()
                .append("ALTER TABLE paint_color ADD COLUMN file_name LONG ").toString());
    }

    /**
     * Creates four paint tables. loadPaintLibrary fills paint_color and paint_country, adding one
     * paint_country row per imported color.
     */
    private void createPaintTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table paint_color(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("country TEXT, ")
                .append("state TEXT, ")
                .append("brand_name TEXT, ")
                .append("collection TEXT, ")
                .append("color_name TEXT, ")
                .append("color_code_x FLOAT, ")
                .append("color_code_y FLOAT, ")
                .append("color_code_z FLOAT, ")
                .append("note_1 TEXT, ")
                .append("note_2 TEXT, ")
                .append("note_3 TEXT, ")
                .append("note_4 TEXT, ")
                .append("note_5 TEXT, ")
                .append("note_6 TEXT, ")
                .append("note_7 TEXT, ")
                .append("note_8 TEXT, ")
                .append("note_9 TEXT, ")
                .append("note_10 TEXT ); ").toString());

        // Holds country and state pairs, duplicated once per imported color; the distinct query in
        // ColorsProvider collapses them when read.
        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table paint_country(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("country TEXT, ")
                .append("state TEXT ); ").toString());

        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table paint_brand(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("brand_name TEXT, ")
                .append("collection TEXT, ")
                .append("store TEXT ); ").toString());

        sqLiteDatabase.execSQL(new StringBuffer()
                .append("create table paint_address(")
                .append("_id INTEGER PRIMARY KEY, ")
                .append("store TEXT, ")
                .append("country TEXT, ")
                .append("state TEXT, ")
                .append("city TEXT, ")
                .append("zip TEXT, ")
                .append("address TEXT, ")
                .append("lat FLOAT, ")
                .append("lang FLOAT, ")
                .append("phone_1 TEXT, ")
                .append("phone_2 TEXT ); ").toString());
    }

    /**
     * Imports every CSV asset in the paintLibrary folder on an AsyncTask and returns at once. All
     * writes go through the content resolver to ColorsProvider, whose synchronized delete and
     * bulkInsert wait for its onCreate to finish. A failure anywhere stops the rest of the import
     * but leaves the batches already inserted in place.
     */
    void loadPaintLibrary(final SQLiteDatabase sqLiteDatabase, final int version) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                InputStream csvFileStream;
                CSVReader csvReader;
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    // commit stores the flag synchronously on this background thread, before any
                    // rows are deleted or inserted.
                    editor.putString("paint_query", "first").commit();

                    // The pattern has no %, and _ matches any one character, so this removes only
                    // rows whose file_name is exactly paint followed by one character. Going
                    // through the provider also sends a change notification.
                    context.getContentResolver().delete(ColorProviderUris.paintColorUri, "file_name LIKE 'paint_'", null);

                    if (version != 2){
                    }

                    // AssetManager.list returns bare entry names, and each file is imported in the
                    // order returned. An empty or null result skips the loop, and the task still
                    // reports success.
                    String[] fileNames = context.getAssets().list("paintLibrary");
                    if (fileNames != null && fileNames.length > 0) {
                        for (String fileName : fileNames) {
                            csvFileStream = context.getAssets().open("paintLibrary/" + fileName);
                            // opencsv splits fields on commas and honours quoted fields, so a
                            // quoted field may contain commas; the bytes are decoded as UTF-8.
                            csvReader = new CSVReader(new InputStreamReader(csvFileStream, "UTF-8"), ',');
                            // skip the header row
                            csvReader.readNext();
                            // The two lists are filled in step, so each flush inserts matching
                            // color and country batches.
                            ArrayList<ContentValues> colorValues = new ArrayList<>();
                            ArrayList<ContentValues> countryValues = new ArrayList<>();
                            // All rows of this file share one timestamp. For example, asset a.csv
                            // read at 1234 gives file_name a.csv_1234 to every row, which ties
                            // them to one import.
                            long timeStamp = System.currentTimeMillis();
                            String[] line;
                            // Each row needs at least 19 fields (indexes 0 to 18). A shorter row
                            // throws, ends the task through the catch below, and skips the
                            // remaining files.
                            while ((line = csvReader.readNext()) != null) {

                                // Every data row adds a country entry, even when the pair was
                                // already seen.
                                ContentValues countryValue = new ContentValues();
                                countryValue.put("country", line[0]);
                                countryValue.put("state", line[1]);
                                countryValues.add(countryValue);

                                ContentValues colorValue = new ContentValues();
                                colorValue.put("country", line[0]);
                                colorValue.put("state", line[1]);
                                colorValue.put("brand_name", line[2]);
                                colorValue.put("collection", line[3]);
                                colorValue.put("color_number", line[4]);
                                colorValue.put("color_name", line[5]);
                                // Negative coordinates are scaled by 100 and others are kept as
                                // they are: -0.25 is stored as -25, while 0.25 stays 0.25. A field
                                // that is not a number throws NumberFormatException and aborts the
                                // import.
                                if (Double.parseDouble(line[6]) < 0)
                                    colorValue.put("color_code_x", Double.parseDouble(line[6]) * 100);
                                else
                                    colorValue.put("color_code_x", Double.parseDouble(line[6]));
                                if (Double.parseDouble(line[7]) < 0)
                                    colorValue.put("color_code_y", Double.parseDouble(line[7]) * 100);
                                else
                                    colorValue.put("color_code_y", Double.parseDouble(line[7]));
                                if (Double.parseDouble(line[8]) < 0)
                                    colorValue.put("color_code_z", Double.parseDouble(line[8]) * 100);
                                else
                                    colorValue.put("color_code_z", Double.parseDouble(line[8]));
                                // Fields 9 to 18 go unchanged to note_1 through note_10.
                                colorValue.put("note_1", line[9]);
                                colorValue.put("note_2", line[10]);
                                colorValue.put("note_3", line[11]);
                                colorValue.put("note_4", line[12]);
                                colorValue.put("note_5", line[13]);
                                colorValue.put("note_6", line[14]);
                                colorValue.put("note_7", line[15]);
                                colorValue.put("note_8", line[16]);
                                colorValue.put("note_9", line[17]);
                                colorValue.put("note_10", line[18]);
                                colorValue.put("color_added_timestamp", timeStamp);
                                // This is the value deleteOldPaintLibraries matches later, through
                                // the asset name it contains.
                                colorValue.put("file_name", fileName + "_" + timeStamp);
                                colorValues.add(colorValue);

                                // Flushes every 1000 rows to bound memory. A file of 2500 rows is
                                // written as 1000, then 1000, then the last 500 in the flush after
                                // the loop.
                                if (colorValues.size() == 1000) {
                                    // Each bulkInsert runs as one transaction in ColorsProvider.
                                    // The list holds at least one entry here, so toArray returns
                                    // an array of exactly the list's length.
                                    context.getContentResolver().bulkInsert(ColorProviderUris.paintColorUri, colorValues.toArray(new ContentValues[1]));
                                    context.getContentResolver().bulkInsert(ColorProviderUris.paintCountryUri, countryValues.toArray(new ContentValues[1]));
                                    colorValues.clear();
                                    countryValues.clear();
                                }
                            }

                            // Writes the leftover rows when the row count is not a multiple of
                            // 1000; after an exact multiple, both lists are already empty.
                            if (colorValues.size() > 0) {
                                context.getContentResolver().bulkInsert(ColorProviderUris.paintColorUri, colorValues.toArray(new ContentValues[1]));
                                context.getContentResolver().bulkInsert(ColorProviderUris.paintCountryUri, countryValues.toArray(new ContentValues[1]));
                                colorValues.clear();
                                countryValues.clear();
                            }

                            // Closed once the file is fully read; the next file opens its own
                            // stream and reader.
                            csvReader.close();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from asset access, CSV reading, number parsing or missing fields
                    // all land here, and the task reports false.
                    e.printStackTrace();
                    return false;
                }
                // Reached only when every listed file was imported without an exception.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
            }
        }.execute((Void) null);
    }
}
