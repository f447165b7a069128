/*
 * Shows one library color entry. onAttach reads the row id, swatch color and an optional table URI
 * from the arguments. onCreateView then queries that row through the content resolver, and
 * bindCursor fills the brand, collection, name and number views and the notes list. Share and
 * compare clicks build their payloads from those bound fields. A SaveColorDialogFragment listener
 * moves the entry into a folder. Because the instance is retained, the inflated view, the bound
 * fields and any pending dialog survive recreation; onResume redraws the notes and shows the
 * dialog again.
 */
package com.zenvetra.nixsensor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;
import com.zenvetra.nixsensor.util.SaveColorDialogFragment;
import com.zenvetra.nixsensor.util.ShareContent;
import com.zenvetra.nixsensor.util.ShareHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The arguments must be set before attach, because onAttach reads them unconditionally.
 */
public class LibraryDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only when the row comes from the color list, where it reads color_fav as 1; library
     * tables leave it false.
     */
    private boolean favorite = false;

    /**
     * CIE XYZ values read from the color_code_x/y/z columns; convertXyz turns them into the
     * encoded sample used for comparison.
     */
    private float colorX;
    private float colorY;
    private float colorZ;

    /**
     * Content URI string of a library table from the "table" argument. Null means the row lives in
     * the app's own color list, which changes the columns bindCursor reads.
     */
    String table;
    int color;
    int colorId;
    /**
     * Read from the row's color_scan column for the color list, or forced to 1 for library tables.
     */
    int colorScan;

    String illuminant, observer;
    String brandName, colorNameValue, colorNumber;
    String brandText, collectionText, nameText, numberText;
    String rgbText, hexText;

    /**
     * Starts as the "title" argument and is replaced by the name chosen when the save dialog
     * completes.
     */
    String colorName;

    ImageView colorView;
    TextView nameView, collectionView, numberView, brandView;
    LinearLayout notesLayout;
    LinearLayout notesValuesLayout;

    Cursor cursor;
    View rootView;
    View scanInfoView;
    Set<String> showColors;
    /**
     * Each bind appends the color_systems preference split on ':'.
     */
    ArrayList<String> colorOrder = new ArrayList<>();
    /**
     * Filled only for library tables, from up to ten note columns; both showNotes and the share
     * text read it.
     */
    ArrayList<String> notes = new ArrayList<>();

    /**
     * Non-null while a save dialog is pending; the listener callbacks and onResume do nothing with
     * it once it is null.
     */
    SaveColorDialogFragment folderDialog;

    SaveColorDialogFragment.SaveColorListener dialogListener =
                                new SaveColorDialogFragment.SaveColorListener() {
        @Override
        public void onSelectFolder() {
            // folderDialog is deliberately kept here, not cleared, so that when this fragment
            // resumes onResume shows it again, with folder_name and folder_id from preferences
            // applied if folder_id is not -1.
            if (folderDialog != null) {
                folderDialog.getDialog().dismiss();
                Fragment folderListFragment = new SelectionListFragment();
                Bundle args = new Bundle();
                args.putString("data_type", "folders");
                args.putString("type", "selection");
                folderListFragment.setArguments(args);
                ((BaseActivity)getActivity()).switchFragment(folderListFragment, 2);
            }
        }

        @Override
        public void onSave(String colorName, String note, String folderName, int folderId) {
            if (folderDialog != null) {
                folderDialog.getDialog().dismiss();
                folderDialog = null;
                // An empty folder name falls back to the blank_folder string, so both the new
                // folder row and the default_folder preference get a readable name.
                if (folderName.equals(""))
                    folderName = getString(R.string.blank_folder);

                // Create the folder first when none was picked
                if (folderId == -1) {
                    ContentValues folderValues = new ContentValues();
                    folderValues.put("folder_name", folderName);
                    Uri newFolderUri = getActivity().getContentResolver().insert(ColorProviderUris.folderListUri,
                            folderValues);
                    folderId = (int) ContentUris.parseId(newFolderUri);
                }

                ContentValues values = new ContentValues();
                values.put("color_name", colorName);
                values.put("folder_id", folderId);
                values.put("color_scan", 1);
                values.put("color_description", note);
                // Updates the row matching colorId, renaming it, linking it to the folder, storing
                // the note as its description and marking color_scan as 1.
                getActivity().getContentResolver().update(ColorProviderUris.colorListUri, values,
                        "_id = " + colorId, null);

                // Remembers the folder as the default for the next save.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("default_folder", folderName);
                editor.putInt("default_folder_id", folderId);
                editor.apply();

                LibraryDetailFragment.this.colorName = colorName;
                setupActionBar();

                Toast.makeText(getActivity(), getString(R.string.saved_color),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            if (folderDialog != null) {
                folderDialog.getDialog().dismiss();
                folderDialog = null;
            }
        }
    };

    /**
     * The cursor must already sit on a valid row; every getColumnIndex call here assumes the
     * column exists in the queried table.
     */
    private void bindCursor(Cursor cursor) {
        String descriptionColumnName;
        // Library tables carry no color_scan column, so a fixed 1 is used, and the description
        // comes from color_number.
        if (table == null) {
            colorScan = cursor.getInt(cursor.getColumnIndex("color_scan"));
            descriptionColumnName = "color_description";
        } else {
            colorScan = 1;
            descriptionColumnName = "color_number";
        }

        String description = cursor.getString(cursor.getColumnIndex(descriptionColumnName));

        // Illuminant and observer come from preferences with resource defaults; convertXyz tags
        // the XYZ sample with them.
        illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("illuminant",
                getString(R.string.def_illuminant));

        observer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("observer",
                getString(R.string.def_observer));

        brandText = getString(R.string.brand) + ": " +
                cursor.getString(cursor.getColumnIndex("brand_name"));
        brandName = cursor.getString(cursor.getColumnIndex("brand_name"));
        brandView.setText(brandText);

        collectionText = getString(R.string.collection) + ": " +
                cursor.getString(cursor.getColumnIndex("collection"));
        collectionView.setText(collectionText);

        nameText = getString(R.string.name) + ": " +
                cursor.getString(cursor.getColumnIndex("color_name"));
        colorNameValue = cursor.getString(cursor.getColumnIndex("color_name"));
        nameView.setText(nameText);

        numberText = getString(R.string.number) + ": " +
                cursor.getString(cursor.getColumnIndex("color_number"));
        colorNumber = cursor.getString(cursor.getColumnIndex("color_number"));
        numberView.setText(numberText);

        colorX = cursor.getFloat(cursor.getColumnIndex("color_code_x"));
        colorY = cursor.getFloat(cursor.getColumnIndex("color_code_y"));
        colorZ = cursor.getFloat(cursor.getColumnIndex("color_code_z"));

        scanInfoView.setVisibility(View.VISIBLE);

        // The default set for show_color holds the same systems as def_color_systems, so an unset
        // preference shows all of them.
        Set<String> keysColor = new HashSet<>();
        // Joins the default systems with ':', for example {"A","B","C"} becomes "A:B:C". This is
        // the same format that color_systems is split on below.
        String def = "";
        for (String system : getActivity().getResources().getStringArray(R.array.def_color_systems)) {
            if (def.isEmpty())
                def = system;
            else
                def = def + ":" + system;
        }

        for (String system : getActivity().getResources().getStringArray(R.array.def_color_systems)) {
            keysColor.add(system);
        }

        showColors = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getStringSet("show_color", keysColor);

        // An unset color_systems preference yields the default order; for example "A:B:C" splits
        // into A, B, C.
        String[] orderColors = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("color_systems", def).split(":");
        for (String order : orderColors) {
            colorOrder.add(order);
        }

        if (table != null) {
            notes.clear();
            boolean header;
            // Reads note_1 to note_10 in order, so notes keep their column order.
            for (int i = 1; i <= 10; i++) {
                // An empty (null) note column reads as an empty note.
                String noteValue = cursor.isNull(cursor.getColumnIndex("note_" + i)) ? "" : cursor.getString(cursor.getColumnIndex("note_" + i));
                // Notes starting with a dot are not shown
                header = false;
                // Dot-prefixed notes are flagged and skipped by the check below.
                if (noteValue.startsWith(".")) {
                    header = true;
                }

                // A note containing one of these markers is replaced entirely by the localized
                // label, so any text after the marker is not kept.
                if (noteValue.contains("Equivalent to:")) {
                    noteValue = getString(R.string.equivalent_to);
                } else if (noteValue.contains("Alternate name:")) {
                    noteValue = getString(R.string.alternate_name);
                }

                if (noteValue != null && !noteValue.isEmpty() && !header) {
                    notes.add(noteValue);
                }
            }
        }
    }

    /**
     * Restores standard navigation with an up arrow and the fixed library_color title. It runs
     * again whenever the view is reused or a save completes, because another fragment may have
     * changed the shared action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.library_color));
    }

    /**
     * The floats become strings through concatenation; for example, 41.2f gives "41.2". This
     * depends on bindCursor having set colorX/Y/Z, observer and illuminant first.
     */
    private String convertXyz() {
        ColorValues colorValues = new ColorValues(colorX + "", colorY + "", colorZ + "");
        ColorSample colorSample = new ColorSample(ColorSample.ColorModel.XYZ, observer, illuminant, colorValues);
        return ColorSample.encode(colorSample);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notes are rebuilt on every resume, because showNotes clears the container before adding
        // views.
        showNotes();

        // A dialog still pending after the folder picker is shown again here. A folder picked in
        // the list replaces the dialog's folder only when a folder_id was stored.
        if (folderDialog != null) {
            String folderName = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("folder_name","");
            int folderId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt("folder_id",-1);
            if (folderId != -1)
                folderDialog.setFolder(folderName, folderId);
            folderDialog.show(getActivity().getSupportFragmentManager(), "folder_dialog");
        }
    }

    /**
     * The retained instance keeps rootView, so later calls skip inflation and the content query
     * and only restore the action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if (rootView == null) {
            // Inflated with no parent; the container adds the returned view itself.
            rootView = inflater.inflate(R.layout.library_detail_layout, null);
            colorView = (ImageView) rootView.findViewById(R.id.color_layout);
            scanInfoView = rootView.findViewById(R.id.scan_info);
            notesLayout = (LinearLayout) rootView.findViewById(R.id.notes_layout);
            notesValuesLayout = (LinearLayout) rootView.findViewById(R.id.notes_values);
            brandView = (TextView) rootView.findViewById(R.id.brand);
            collectionView = (TextView) rootView.findViewById(R.id.collection);
            nameView = (TextView) rootView.findViewById(R.id.name);
            numberView = (TextView) rootView.findViewById(R.id.number);
            rootView.findViewById(R.id.facebook_share).setOnClickListener(this);
            rootView.findViewById(R.id.twitter_share).setOnClickListener(this);
            rootView.findViewById(R.id.gplus_share).setOnClickListener(this);
            rootView.findViewById(R.id.pi_share).setOnClickListener(this);
            rootView.findViewById(R.id.email_share).setOnClickListener(this);
            rootView.findViewById(R.id.other_share).setOnClickListener(this);
            rootView.findViewById(R.id.compare).setOnClickListener(this);
            loadColorData();
        } else {
            setupActionBar();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        colorName = bundle.getString("title");
        colorId = bundle.getInt("id");
        color = bundle.getInt("color");
        // Missing "table" yields null, which selects the color list path in loadColorData and
        // bindCursor.
        table = bundle.getString("table", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained, so fields such as rootView and notes survive a configuration
        // change and onCreateView can reuse them.
        setRetainInstance(true);
    }

    /**
     * The write-storage permission request is not awaited, so loading goes on whether or not it is
     * granted; request code 2 identifies it in the activity's result callback.
     */
    void loadColorData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
        // The swatch uses the color int from the arguments, not a value from the database row.
        colorView.setImageDrawable(new ColorDrawable(color));
        setupActionBar();

        if (table != null) {
            // Both branches select only the row whose _id equals colorId.
            cursor = getActivity().getContentResolver().query(Uri.parse(table), null, "_id = " + colorId, null, null);
        } else {
            cursor = getActivity().getContentResolver().query(ColorProviderUris.colorListUri, null, "_id = " + colorId, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                favorite = cursor.getInt(cursor.getColumnIndex("color_fav")) == 1;
            }
        }
        // Positions on the first row for both branches; bindCursor then reads it and the cursor is
        // closed at once.
        cursor.moveToFirst();
        bindCursor(cursor);
        cursor.close();

        // For example, color 0xFF3366CC gives "R:51 G:102 B:204".
        rgbText = "RGB - R:" + Color.red(color)
                + " G:" + Color.green(color)
                + " B:" + Color.blue(color);

        // Drops the alpha part of the ARGB hex string
        hexText = "HEX - #" + Integer.toHexString(color).toUpperCase(Locale.getDefault()).replaceFirst("FF", "");
    }

    /**
     * Each note becomes its own full-width 16sp TextView. The notes section is made visible only
     * if at least one note is added.
     */
    void showNotes() {
        notesLayout.removeAllViews();
        for (int i = 0 ; i < notes.size(); i++) {
            TextView note = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.text_view, null);
            note.setText(notes.get(i));
            note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
            notesLayout.addView(note, layoutParams);
            notesValuesLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The share text is rebuilt on each click from the labelled fields set by bindCursor,
        // followed by a Notes heading and one line per note when notes exist.
        String shareString = getString(R.string.library_share_string) +
                brandText + "\n" + collectionText + "\n" + nameText + "\n" + numberText + "\n";

        if (notes.size() > 0)
            shareString += "\n" + getString(R.string.notes) + ":\n";
        for (int i = 0 ; i < notes.size() ; i++) {
            shareString += notes.get(i) + "\n";
        }

        String shareStringFb = shareString + "\nhttp://www.colorbrand.example";
        // The swatch view is captured as the shared image; its subject and body go to every share
        // target below except where Twitter overrides them.
        ShareContent shareContent = new ShareContent(ShareHelper.captureView(colorView),
                getString(R.string.library_share_subject), shareStringFb);

        switch (v.getId()) {
            case R.id.compare:
                Fragment compareFragment = new CompareFragment();
                Bundle compareArgs = new Bundle();
                // The encoded XYZ sample is passed as color1 for CompareFragment to use.
                compareArgs.putString("color1", convertXyz());
                compareFragment.setArguments(compareArgs);
                ((BaseActivity) getActivity())
                        .switchFragment(compareFragment, 2);
                // Logs that the compare screen was opened under the COMPARE section.
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.COMPARE.toString(),
                                "opened","",0L);
                break;

            case R.id.facebook_share:
                ShareHelper.shareToFacebook(getActivity(), shareContent);
                break;
            case R.id.twitter_share:
                // Twitter gets a short "brand: name - number" string through setLink instead of
                // the full multi-line text.
                String shareStringTwitter = getString(R.string.library_share_twitter) +
                        brandName + ": " + colorNameValue + " - " + colorNumber;
                shareContent.setLink(shareStringTwitter);
                ShareHelper.shareToTwitter(getActivity(), shareContent);
                break;
            case R.id.pi_share:
                ShareHelper.shareToPinterest(getActivity(), shareContent);
                break;
            case R.id.gplus_share:
                ShareHelper.shareToGooglePlus(getActivity(), shareContent);
                break;
            case R.id.email_share:
                ShareHelper.shareByEmail(getActivity(), shareContent);
                break;
            case R.id.other_share:
                ShareHelper.shareToAnyApp(getActivity(), shareContent);
                break;
        }
    }
}
