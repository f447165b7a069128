/*
 * Displays one color row from a content provider: loadColor queries the row by id, bindCursor
 * copies its XYZ values, description, notes and the user's illuminant, observer and color-system
 * preferences into fields, and onResume turns those fields into one text row per visible color
 * system. RGB and HEX come from the packed color argument, while every other system is recomputed
 * from the raw XYZ through ColorConverter, CmykConverter and ColorMath. Menu items and buttons
 * reuse the same formatters to build share text, pass encoded samples to the compare screens,
 * toggle the favorite flag and run the save-to-folder dialog, whose listener writes the folder and
 * color rows. The instance is retained and its inflated view reused, so the data load runs once
 * per instance.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.CmykConverter;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorMath;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;
import com.zenvetra.nixsensor.util.SaveColorDialogFragment;
import com.zenvetra.nixsensor.util.ShareContent;
import com.zenvetra.nixsensor.util.ShareHelper;
import com.zenvetra.nixsensor.provider.ColorProviderUris;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shows one stored color. With no "table" argument the row comes from colorListUri and can be
 * favorited and saved. Otherwise the row comes from the URI in "table", and favorite and save are
 * hidden.
 */
public class ColorDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Packed ARGB color from the "color" argument; it fills the swatch and is the only source of
     * the RGB and HEX strings.
     */
    int color;
    /**
     * 1 means the row is already saved, or comes from a "table" URI; in both cases the save menu
     * item is hidden and the showcase uses its no-save wording.
     */
    int colorScan;
    String title;
    int colorId;
    /**
     * Holds the query result only during loadColor, which closes it right after bindCursor.
     */
    Cursor cursor;

    TextView compareButton;
    TextView descriptionView;
    TextView illuminantView;
    TextView observerView;

    ImageView colorImage;
    View scanInfoView;
    LinearLayout colorValuesLayout;
    LinearLayout notesValuesLayout;
    LinearLayout notesLayout;

    View rootView;
    ShowcaseView showcaseView;
    MenuItem saveMenuItem;

    /**
     * Non-null while a save flow is in progress; onSelectFolder keeps it set so onResume can
     * reopen the dialog after the folder list returns.
     */
    SaveColorDialogFragment folderDialog;

    String illuminant;
    String observer;
    private boolean favorite = false;
    /**
     * Systems the user chose to show, read from "show_color" with the def_color_systems array as
     * default; a system needs to be in both this set and systemNames to get a row.
     */
    Set<String> visibleSystems;

    String rgbText, hexText, hexLabelText, table;
    /**
     * Raw tristimulus values from the row, stored unadapted; each formatter adapts them to the
     * current illuminant and observer itself.
     */
    private float colorX, colorY, colorZ;

    /**
     * Display order of color systems, split from the "color_systems" preference; bindCursor
     * appends to it, so it is filled only once because loadColor runs once per instance.
     */
    ArrayList<String> systemNames = new ArrayList<String>();
    /**
     * Non-empty note_1 to note_10 values, filled only for rows loaded through a "table" URI.
     */
    ArrayList<String> notes = new ArrayList<String>();

    /**
     * Callbacks from SaveColorDialogFragment; every method first checks folderDialog, so a
     * callback arriving after the flow ended does nothing.
     */
    SaveColorDialogFragment.SaveColorListener folderListener = new SaveColorDialogFragment.SaveColorListener() {


        @Override
        public void onSelectFolder() {
            // The dialog is dismissed but folderDialog is kept, which is the signal onResume uses
            // to show it again once the folder list hands control back.
            if (folderDialog != null) {
                folderDialog.getDialog().dismiss();
                Fragment fragment = new SelectionListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("data_type", "folders");
                bundle.putString("type", "selection");
                fragment.setArguments(bundle);
                ((BaseActivity) getActivity()).switchFragment(fragment, 2);
            }
        }

        @Override
        public void onSave(String colorName, String description, String folderName, int folderId) {
            // Clearing folderDialog here ends the save flow so onResume will not reopen the
            // dialog.
            if (folderDialog != null) {
                folderDialog.getDialog().dismiss();
                folderDialog = null;
                // An empty folder name is replaced with the blank_folder string, so the new folder
                // row and the stored default never carry an empty name.
                if (folderName.equals("")) {
                    folderName = getString(R.string.blank_folder);
                }

                // A new folder has to be created first
                if (folderId == -1) {
                    // The folder id comes from the URI the provider returns for the inserted row,
                    // via ContentUris.parseId; e.g. a returned URI ending in /7 gives folderId 7.
                    ContentValues values = new ContentValues();
                    values.put("folder_name", folderName);

                    Uri uri = getActivity().getContentResolver().insert(ColorProviderUris.folderListUri, values);
                    folderId = (int) ContentUris.parseId(uri);
                }

                ContentValues values = new ContentValues();
                values.put("color_name", colorName);
                values.put("folder_id", folderId);
                // Setting color_scan to 1 marks the color as saved; on the next load bindCursor
                // reads it and the save item stays hidden.
                values.put("color_scan", 1);
                values.put("color_description", description);
                getActivity().getContentResolver().update(ColorProviderUris.colorListUri, values, "_id = " + colorId,
                        null);

                // The chosen folder is stored under default_folder and default_folder_id; onResume
                // reads other keys, folder_name and folder_id, when it restores the dialog.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).edit();
                edit.putString("default_folder", folderName);
                edit.putInt("default_folder_id", folderId);
                edit.apply();

                // The save item is hidden right away and the action bar title updated to the new
                // name, so the screen matches the saved state without a reload.
                saveMenuItem.setVisible(false);
                title = colorName;
                setupActionBar();
                Toast.makeText(getActivity(), getString(R.string.saved_color), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onCancel() {
            // Clearing the reference also stops onResume from reopening the dialog.
            if (folderDialog != null) {
                folderDialog.getDialog().dismiss();
                folderDialog = null;
            }

        }
    };



    /**
     * Called from loadColor on first creation, from onCreateView when the retained view is reused,
     * and after a save, so the title always shows the current name.
     */
    private void setupActionBar() {
        ActionBar actionbar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(title);
    }

    /**
     * Builds an XYZ sample from the unadapted row values plus the current observer and illuminant
     * and encodes it with ColorSample.encode; the compare button sends it as "color1".
     */
    private String xyzSampleData() {
        ColorValues cv = new ColorValues(colorX + "", colorY + "", colorZ + "");
        ColorSample cs = new ColorSample(ColorSample.ColorModel.XYZ, observer, illuminant,
                cv);

        return ColorSample.encode(cs);
    }

    /**
     * Adapts the XYZ to the chosen illuminant, converts it to Lab and encodes it as a LAB sample
     * for the paint compare screen; the boolean tells the converters whether the observer equals
     * the default observer string.
     */
    private String labSampleData() {
        ColorValues cv = ColorConverter.adaptXyz(
                observer.equals(getString(R.string.def_observer)),
                illuminant, colorX, colorY, colorZ);

        ColorValues lab = ColorConverter
                .xyzToLab(observer
                                .equals(getString(R.string.def_observer)),
                        illuminant, Double.parseDouble(cv.first),
                        Double.parseDouble(cv.second),
                        Double.parseDouble(cv.third));

        ColorSample cs = new ColorSample(ColorSample.ColorModel.LAB, observer, illuminant,
                lab);
        return ColorSample.encode(cs);
    }

    /**
     * Converter output is concatenated as returned, with no rounding, unlike the XYZ, Lab and LCH
     * formatters.
     */
    private String linearSrgbText() {
        ColorValues cv = ColorConverter.xyzToLinearSrgb(observer.equals(getString(R.string.def_observer)), illuminant, colorX, colorY, colorZ);
        return "Lin. sRGB - R:" + cv.first + " G:" + cv.second + " B:" + cv.third;
    }

    private String acesText() {
        ColorValues cv = ColorConverter.xyzToAces(observer.equals(getString(R.string.def_observer)), illuminant, colorX, colorY, colorZ);
        return "ACES - R:" + cv.first + " G:" + cv.second + " B:" + cv.third;
    }

    private String acescgText() {
        ColorValues cv = ColorConverter.xyzToAcesCg(observer.equals(getString(R.string.def_observer)), illuminant, colorX, colorY, colorZ);
        return "ACEScg - R:" + cv.first + " G:" + cv.second + " B:" + cv.third;
    }

    /**
     * The (int) casts truncate toward zero, so a cyan of 12.9 is shown as "C:12%"; the values are
     * not rounded.
     */
    private String cmykText() {
        ColorValues cv = CmykConverter.xyzToCmyk(colorX, colorY, colorZ);
        return "CMYK - C:" + (int) Double.parseDouble(cv.first) + "% M:" + (int) Double.parseDouble(cv.second) + "% Y:" + (int) Double.parseDouble(cv.third) + "% K:" + (int) Double.parseDouble(cv.fourth) + "%";
    }

    /**
     * Same truncated CMYK values as cmykText in the shorter layout used for the Twitter text.
     */
    private String cmykShortText() {
        ColorValues cv = CmykConverter.xyzToCmyk(colorX, colorY, colorZ);
        return "CMYK: " + (int) Double.parseDouble(cv.first) + "% " + (int) Double.parseDouble(cv.second) + "% " + (int) Double.parseDouble(cv.third) + "% " + (int) Double.parseDouble(cv.fourth) + "%";
    }

    /**
     * Returns L, C and h in that order: the XYZ is adapted, the white point for the same
     * illuminant and observer is parsed into an array, ColorMath converts to Lab and then to LCH.
     */
    private double[] lchValues() {
        ColorValues cv = ColorConverter.adaptXyz(
                observer.equals(getString(R.string.def_observer)),
                illuminant, colorX, colorY, colorZ);

        double[] xyz = {Double.parseDouble(cv.first), Double.parseDouble(cv.second), Double.parseDouble(cv.third)};
        double[] whitePoint = new double[3];

        ColorValues white = ColorConverter.getWhitePoint(illuminant, observer.equals(getString(R.string.def_observer)));
        whitePoint[0] = Double.parseDouble(white.first);
        whitePoint[1] = Double.parseDouble(white.second);
        whitePoint[2] = Double.parseDouble(white.third);

        double[] lab = ColorMath.xyzToLab(xyz, whitePoint);
        return ColorMath.labToLch(lab);
    }

    private String lchText() {
        double[] lch = lchValues();
        // Locale.US keeps the decimal point a period on any device locale; e.g. an L of 53.2345
        // prints as "53.2", and the hue gets a degree sign.
        return "LCH(ab) - L:" + String.format(Locale.US, "%.1f", lch[0]) + " c:" + String.format(Locale.US, "%.1f", lch[1]) + " h:" + String.format(Locale.US, "%.1f", lch[2]) + "\u00B0";
    }

    private void showShowcase() {
        // A new showcase is built only when none is showing, so repeated onResume calls do not
        // stack overlays; singleShot(6L) lets the library show it just once for that id.
        if (showcaseView == null || !showcaseView.isShowing()) {
            int message = R.string.showcase_color_view_title_with_save;
            // The message matches the menu: when the save item is hidden the title omits the save
            // hint.
            if (colorScan == 1) {
                message = R.string.showcase_color_view_title_without_save;
            }

            // Highlights the third child of the action bar
            showcaseView = new ShowcaseView.Builder(getActivity(), true).useDecorViewAsParent()
                    .setTarget(
                            new ViewTarget(((ViewGroup) getActivity().findViewById(
                                    R.id.action_bar))
                                    .getChildAt(2))).setContentTitle(message)
                    .setContentText(R.string.showcase_color_view_detail)
                    .setStyle(R.style.CustomShowcaseTheme2).singleShot(6L).build();
            showcaseView.setBlocksTouches(true);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The margin is 15 dp in pixels; at density 2.0 it is 30 px, giving a 60 px top margin
            // and a bottom margin of 30 px with a hardware menu key or 120 px without one.
            int margin = (int) (15 * getResources().getDisplayMetrics().density);
            if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey())
                lps.setMargins(margin, margin * 2, margin, margin);
            else
                lps.setMargins(margin, margin * 2, margin, margin * 4);
            showcaseView.setButtonPosition(lps);
        }
    }

    /**
     * Requires a cursor already moved to its row; besides copying row data it reads the
     * illuminant, observer and color-system preferences that every formatter depends on.
     */
    private void bindCursor(Cursor cursor) {
        String descriptionColumn = "color_description";

        // Rows from a "table" URI cannot be saved, so colorScan is forced to 1, and their
        // description is taken from the color_number column instead of color_description.
        if (table == null) {
            colorScan = cursor.getInt(cursor
                    .getColumnIndex("color_scan"));
        } else {
            colorScan = 1;
            descriptionColumn = "color_number";
        }

        final String description = cursor.getString(cursor
                .getColumnIndex(descriptionColumn));

        // With no description the view is hidden rather than showing an empty label.
        if (description != null && !description.isEmpty()) {
            descriptionView.setText(getString(R.string.descriptin) + ": "
                    + description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        illuminant = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString(
                "illuminant", getString(R.string.def_illuminant));
        observer = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString(
                "observer", getString(R.string.def_observer));
        illuminantView.setText(getString(R.string.illuminant)
                + ": " + illuminant + "  "
                + getString(R.string.observer) + ": " + observer);
        // Illuminant and observer share one line, so the separate observer view is always hidden.
        observerView.setVisibility(View.GONE);

        colorX = cursor.getFloat(cursor
                .getColumnIndex("color_code_x"));
        colorY = cursor.getFloat(cursor
                .getColumnIndex("color_code_y"));
        colorZ = cursor.getFloat(cursor
                .getColumnIndex("color_code_z"));
        scanInfoView.setVisibility(View.VISIBLE);

        Set<String> systems = new HashSet<>();
        String[] allSystems = getActivity().getResources()
                .getStringArray(R.array.color_systems);
        String colorSystems = "";
        // Joins every known system with ":" to form the default order; e.g. RGB, HEX, XYZ becomes
        // "RGB:HEX:XYZ", which the split below turns back into an array when the preference is
        // unset.
        for (String system : allSystems) {
            if (colorSystems.isEmpty()) {
                colorSystems = system;
            } else {
                colorSystems += ":" + system;
            }
        }

        String[] defSystems = getActivity().getResources().getStringArray(
                R.array.def_color_systems);
        for (String system : defSystems) {
            systems.add(system);
        }
        visibleSystems = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getStringSet("show_color", systems);

        String[] colorSystemsArr = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString(
                        "color_systems", colorSystems)
                .split(":");

        for (String system : colorSystemsArr) {
            systemNames.add(system);
        }

        if (table != null) {
            // Blank or null notes are skipped, so notes holds only the filled columns in column
            // order.
            notes.clear();
            for (int i = 1; i <= 10; i++) {
                String note = cursor
                        .getString(cursor.getColumnIndex("note_" + i));
                if (note != null && !note.isEmpty()) {
                    notes.add(note);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The showcase introduces the save and favorite items, which exist only for rows from
        // colorListUri.
        if (table == null) {
            showShowcase();
        }
        // The values layout is cleared before rebuilding, so rows are not duplicated on each
        // resume.
        colorValuesLayout.removeAllViews();
        for (String systemName : systemNames) {
            addSystemRow(systemName);
        }

        // A non-null folderDialog that is not open means a save dialog was left for the folder
        // list, so it is shown again. The stored folder is preselected only when folder_id is not -1.
        if (folderDialog != null && !folderDialog.isAdded()) {
            // The stored folder is read from folder_name and folder_id, which differ from the
            // default_folder keys written by onSave.
            String folderName = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).getString(
                            "folder_name", "");
            int folderId = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getInt("folder_id", -1);
            if (folderId != -1)
                folderDialog.setFolder(folderName, folderId);
            folderDialog.show(getActivity().getSupportFragmentManager(), "folder_dialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With setRetainInstance the fragment and rootView survive recreation; a second pass skips
        // inflation and loading and only restores the action bar.
        if (rootView == null) {
            // Inflated with a null parent, so the caller attaches rootView and layout params from
            // the XML root are not applied against a parent.
            rootView = inflater.inflate(R.layout.color_detail_layout, null);
            colorImage = (ImageView) rootView.findViewById(R.id.color_layout);
            scanInfoView = rootView.findViewById(R.id.scan_info);
            colorValuesLayout = (LinearLayout) rootView
                    .findViewById(R.id.color_values);
            notesLayout = (LinearLayout) rootView
                    .findViewById(R.id.notes_layout);
            notesValuesLayout = (LinearLayout) rootView
                    .findViewById(R.id.notes_values);
            compareButton = (TextView) rootView.findViewById(R.id.compare);
            descriptionView = (TextView) rootView
                    .findViewById(R.id.description);
            illuminantView = (TextView) rootView.findViewById(R.id.illuminent);
            observerView = (TextView) rootView.findViewById(R.id.observer);

            // The compare button and every share button route to onClick, which tells them apart
            // by view id.
            compareButton.setOnClickListener(this);
            rootView.findViewById(R.id.facebook_share).setOnClickListener(this);
            rootView.findViewById(R.id.twitter_share).setOnClickListener(this);
            rootView.findViewById(R.id.gplus_share).setOnClickListener(this);
            rootView.findViewById(R.id.pi_share).setOnClickListener(this);
            rootView.findViewById(R.id.email_share).setOnClickListener(this);
            rootView.findViewById(R.id.other_share).setOnClickListener(this);

            loadColor();

        } else {
            setupActionBar();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Expects arguments with "title", "id" and "color"; "table" is optional and its absence
        // selects colorListUri as the source.
        Bundle bundle = getArguments();
        title = bundle.getString("title");
        colorId = bundle.getInt("id");
        color = bundle.getInt("color");
        table = bundle.getString("table", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the loaded fields and rootView across configuration
        // changes, which onCreateView relies on to avoid reloading.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.color_detail_menu, menu);
        MenuItem favItem = menu.findItem(R.id.like);

        // favorite and colorScan are set by loadColor during onCreateView, so the icon and save
        // item reflect the loaded row.
        if (favorite) {
            favItem.setIcon(R.drawable.ic_star_full);
        }

        if (table != null) {
            favItem.setVisible(false);
        }

        saveMenuItem = menu.findItem(R.id.save);
        if (colorScan == 1) {
            saveMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.paint:
                Fragment fragment = new PaintCompareFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.action_paint));
                // The paint screen gets the encoded Lab sample under "compare_data".
                bundle.putString("compare_data", labSampleData());
                fragment.setArguments(bundle);
                ((BaseActivity) getActivity()).switchFragment(fragment, 2);
                break;

            case R.id.like:
                // Rows from a "table" URI cannot be favorited; returning false leaves the item
                // unhandled.
                if (table != null) {
                    return false;
                }

                ContentValues values = new ContentValues();
                // Writes the opposite of the current flag, e.g. favorite true writes color_fav 0.
                values.put("color_fav", favorite ? 0 : 1);

                int updated = getActivity().getContentResolver()
                        .update(ColorProviderUris.colorListUri, values,
                                "_id = " + colorId, null);

                // The flag flips whatever update returns; the icon and toast below change only
                // when at least one row was updated.
                favorite = !favorite;

                if (updated > 0) {
                    int image = R.drawable.ic_star_border;
                    if (favorite) {
                        image = R.drawable.ic_star_full;
                        Toast.makeText(getActivity(),
                                getString(R.string.add_to_fav),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.remove_from_fav),
                                Toast.LENGTH_SHORT).show();
                    }
                    item.setIcon(image);
                }

                // The analytics label reports the state after the toggle.
                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.LIKE.toString(), favorite ? "LIKED" : "UNLIKED", "", 0L);
                break;

            case R.id.save:
                folderDialog = SaveColorDialogFragment.newInstance(435345);
                folderDialog.setListener(folderListener);
                folderDialog.show(getActivity().getSupportFragmentManager(), "folder_dialog");
                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.SCAN.toString(), "SAVED_SCANNED_COLOR", "", 0L);

                break;

            case R.id.share:
                // Unlike the text built in onClick, this share text also includes the LCH line;
                // the image is a capture of the color swatch.
                String content = getString(R.string.share_color_text) + rgbText + "\n";
                content += hexText + "\n";
                content += cmykText() + "\n";
                content += xyzText() + "\n";
                content += labText() + "\n";
                content += lchText() + "\n";
                content += acesText() + "\n";
                content += acescgText() + "\n";
                content += linearSrgbText() + "\n";

                content += "\n" + getString(R.string.illuminant) + ": "
                        + illuminant;
                content += "\n" + getString(R.string.observer) + ": "
                        + observer;
                content += "\n\nhttp://www.colorapp.example";

                ShareContent shareContent = new ShareContent(
                        ShareHelper.captureView(colorImage),
                        getString(R.string.share_color_subject), content);
                ShareHelper.shareToAnyApp(getActivity(), shareContent);
                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.SHARE.toString(), "Shared", "", 0L);

                break;
            default:
                break;
        }

        // Every item other than like on a table row is reported as handled, including unknown ids.
        return true;
    }

    /**
     * Adapts the raw XYZ to the chosen illuminant and observer before printing one decimal per
     * component.
     */
    String xyzText() {
        ColorValues cv = ColorConverter.adaptXyz(
                observer.equals(getString(R.string.def_observer)),
                illuminant, colorX, colorY, colorZ);
        return "XYZ - X:" + String.format(Locale.US, "%.1f", Double.parseDouble(cv.first)) + " Y:" + String.format(Locale.US, "%.1f", Double.parseDouble(cv.second)) + " Z:" + String.format(Locale.US, "%.1f", Double.parseDouble(cv.third));
    }

    String labText() {
        ColorValues cv = ColorConverter.adaptXyz(
                observer.equals(getString(R.string.def_observer)),
                illuminant, colorX, colorY, colorZ);
        ColorValues lab = ColorConverter
                .xyzToLab(observer
                                .equals(getString(R.string.def_observer)),
                        illuminant, Double.parseDouble(cv.first),
                        Double.parseDouble(cv.second),
                        Double.parseDouble(cv.third));

        return "CIELAB - L:" + String.format(Locale.US, "%.1f", Double.parseDouble(lab.first)) + " a:" + String.format(Locale.US, "%.1f", Double.parseDouble(lab.second)) + " b:" + String.format(Locale.US, "%.1f", Double.parseDouble(lab.third));
    }

    /**
     * Same adapted Lab values as labText without component letters, for the Twitter text.
     */
    String labShortText() {
        ColorValues cv = ColorConverter.adaptXyz(
                observer.equals(getString(R.string.def_observer)),
                illuminant, colorX, colorY, colorZ);
        ColorValues lab = ColorConverter
                .xyzToLab(observer
                                .equals(getString(R.string.def_observer)),
                        illuminant, Double.parseDouble(cv.first),
                        Double.parseDouble(cv.second),
                        Double.parseDouble(cv.third));
        return "CIELAB: " + String.format(Locale.US, "%.1f", Double.parseDouble(lab.first)) + " " + String.format(Locale.US, "%.1f", Double.parseDouble(lab.second)) + " " + String.format(Locale.US, "%.1f", Double.parseDouble(lab.third));
    }

    @Override
    public void onClick(View v) {
        // The share text and swatch capture are built before the switch on every click, the
        // compare button included, so each share case can use them.
        String content = getString(R.string.share_color_text) + rgbText + "\n";
        content += hexText + "\n";
        content += cmykText() + "\n";
        content += xyzText() + "\n";
        content += labText() + "\n";
        content += acesText() + "\n";
        content += acescgText() + "\n";
        content += linearSrgbText() + "\n";

        content += "\n" + getString(R.string.illuminant) + ": " + illuminant;
        content += "\n" + getString(R.string.observer) + ": " + observer;
        content += "\n\nhttp://www.colorapp.example";

        ShareContent shareContent = new ShareContent(
                ShareHelper.captureView(colorImage),
                getString(R.string.share_color_subject), content);
        switch (v.getId()) {
            case R.id.compare:
                Fragment compareFragment = new CompareFragment();
                Bundle compareBundle = new Bundle();
                // Compare receives the unadapted XYZ sample, not the Lab one the paint screen
                // gets.
                compareBundle.putString("color1", xyzSampleData());
                compareFragment.setArguments(compareBundle);
                ((BaseActivity) getActivity()).switchFragment(compareFragment, 2);
                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.COMPARE.toString(), "opened", "", 0L);
                break;

            case R.id.facebook_share:
                ShareHelper.shareToFacebook(getActivity(), shareContent);
                break;

            case R.id.twitter_share:
                String text = getString(R.string.share_color_twitter) + labShortText() + "\n";
                text += hexLabelText + "\n";
                text += cmykShortText() + "\n";

                // For Twitter the link field is replaced with a shorter text of Lab, hex and CMYK.
                shareContent.setLink(text);
                ShareHelper.shareToTwitter(getActivity(), shareContent);
                break;

            case R.id.gplus_share:
                ShareHelper.shareToGooglePlus(getActivity(), shareContent);
                break;

            case R.id.pi_share:
                ShareHelper.shareToPinterest(getActivity(), shareContent);
                break;

            case R.id.email_share:
                ShareHelper.shareByEmail(getActivity(), shareContent);
                break;

            case R.id.other_share:
                ShareHelper.shareToAnyApp(getActivity(), shareContent);
                break;
        }

    }

    /**
     * Adds a row only when name is a known system and in visibleSystems; e.g. with order "HEX:RGB"
     * and show_color {"RGB"}, the HEX call adds nothing and the RGB call adds the RGB text.
     */
    void addSystemRow(String name) {
        String value = "";
        if (name.equals("RGB") && visibleSystems.contains("RGB")) {
            value = rgbText;
        } else if (name.equals("HEX") && visibleSystems.contains("HEX")) {
            value = hexText;
        } else if (name.equals("XYZ") && visibleSystems.contains("XYZ")) {
            value = xyzText();
        } else if (name.equals("CMYK") && visibleSystems.contains("CMYK")) {
            value = cmykText();
        } else if (name.equals("CIELAB") && visibleSystems.contains("CIELAB")) {
            value = labText();
        } else if (name.equals("ACEScg") && visibleSystems.contains("ACEScg")) {
            value = acescgText();
        } else if (name.equals("ACES") && visibleSystems.contains("ACES")) {
            value = acesText();
        } else if (name.equals("Linear sRGB") && visibleSystems.contains("Linear sRGB")) {
            value = linearSrgbText();
        } else if (name.equals("LCH(ab)") && visibleSystems.contains("LCH(ab)")) {
            value = lchText();
        }

        // An empty value means the system is hidden or unknown, so no view is added.
        if (!value.isEmpty()) {
            TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.text_view, null);
            text.setText(value);
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            colorValuesLayout.addView(text, lps);
        }

        // The notes list is cleared and rebuilt on every call, so after onResume loops over all
        // systems it holds each note once; with no system names it is never built.
        notesLayout.removeAllViews();
        for (int i = 0; i < notes.size(); i++) {
            TextView text = (TextView) LayoutInflater
                    .from(getActivity()).inflate(R.layout.text_view,
                            null);

            text.setText(notes.get(i));
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            notesLayout.addView(text, lps);
            // The notes container is shown only when at least one note exists.
            notesValuesLayout.setVisibility(View.VISIBLE);
        }
    }

    void loadColor() {
        // On API 23 and later write storage is requested if missing; the request is asynchronous
        // and loading continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }

        colorImage.setImageDrawable(new ColorDrawable(color));

        setupActionBar();

        // A "table" argument is parsed as the content URI to query; otherwise the row comes from
        // colorListUri, the only source with a color_fav column.
        if (table != null) {
            cursor = getActivity().getContentResolver()
                    .query(Uri.parse(table), null,
                            "_id = " + colorId, null,
                            null);
        } else {
            cursor = getActivity().getContentResolver()
                    .query(ColorProviderUris.colorListUri, null, "_id = " + colorId,
                            null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                favorite = cursor.getInt(cursor.getColumnIndex("color_fav")) == 1;
            }
        }

        // The cursor is positioned again for both branches, since the table branch has not moved
        // it yet.
        cursor.moveToFirst();
        bindCursor(cursor);
        cursor.close();

        // RGB comes from the color argument, not the row; e.g. 0xFF3366CC gives "RGB - R:51 G:102
        // B:204".
        rgbText = "RGB - R:"
                + Color.red(color) + " G:"
                + Color.green(color) + " B:"
                + Color.blue(color);

        // The leading "FF" alpha byte is stripped from the hex value
        hexText = "HEX - #"
                + Integer.toHexString(color).toUpperCase(Locale.getDefault()).replaceFirst("FF", "");
        // Same hex digits as hexText with the "HEX: #" prefix used in the Twitter text; e.g.
        // 0xFF3366CC gives "HEX: #3366CC".
        hexLabelText = "HEX: #"
                + Integer.toHexString(color).toUpperCase(Locale.getDefault()).replaceFirst("FF", "");
    }
}
