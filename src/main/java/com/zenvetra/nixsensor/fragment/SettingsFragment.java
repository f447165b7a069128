/*
 * Runs the app settings screen: it loads the preference hierarchy from R.xml.settings, wires this
 * fragment as the click and change listener, shows the app version and, while a device is
 * connected, device details stored in default shared preferences. Export and copy-to-library take
 * two steps: a click sets a flag and switches to a folder picker, and the next onResume reads
 * folder_id and folder_name from default shared preferences, runs the transfer and clears the
 * flag. The instance is retained across activity recreation, so these flags and the initialized
 * guard survive. Each resume also schedules a one-time tutorial showcase after a delay.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager;
import com.zenvetra.nixsensor.bluetooth.GattUuids;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.ColorDataTransfer;

/**
 * App settings management screen.
 */
public class SettingsFragment extends com.github.machinarius.preferencefragment.PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    //Showcase views
    ShowcaseView showcaseView;

    //Preference to show confirmation message when saving the delete imported selection
    ListPreference deleteImportedPreference;

    //This variable indicates whether user requested export previously
    boolean exportRequested = false;

    //This variable indicates whether user requested copy to library previously
    boolean copyToLibraryRequested = false;

    //Indicates if preferences are initialized
    boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the pending export and copy flags, alive when the
        // activity is recreated, for example on rotation.
        setRetainInstance(true);
        // Every key that setupPreferences and the listeners look up must be defined in this XML.
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        // Each return to this screen, including the return from the folder picker, passes through
        // here.
        super.onResume();

        setupActionBar();

        //Show showcase view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 2000 ms after resume. Any exception thrown while
                // building the showcase is caught and ignored, so the screen keeps working.
                try {
                    showShowcase();
                } catch (Exception e) {

                }
            }
        }, 2000);

        // The flag is set just before the folder picker is shown, so this export runs once, on the
        // first onResume() call after that, using the folder stored under folder_id and folder_name. A
        // folder_id of -1 means none was stored.
        if (exportRequested) { //Additional handling of export
            String folderName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("folder_name", "");
            int folderId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folder_id", -1);

            if (folderId != -1) {
                ColorDataTransfer.exportColorData(getActivity(), folderId, folderName);
            } else {  //if none selected, then show toast
                Toast.makeText(getActivity(), getString(R.string.export_folder_select), Toast.LENGTH_SHORT).show();
            }
            // Cleared so that a later resume, for example coming back from another screen, does
            // not export again.
            exportRequested = false;
        }

        if(copyToLibraryRequested) { //Additional handling of copy to library
            String folderName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("folder_name", "");
            int folderId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folder_id", -1);

            // Unlike export, a missing folder here is skipped without any message to the user.
            if (folderId != -1) {
                ColorDataTransfer.importUserDefinedColors(getActivity(), folderId, folderName);
            }
            // Reset for the same reason as exportRequested, so the copy runs at most once per
            // request.
            copyToLibraryRequested = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView can run again for the same retained instance when its view is recreated.
        // The flag limits setupPreferences to the first call, and the preference objects keep the
        // listeners and summaries set then.
        if (!initialized) {
            setupPreferences();
            initialized = true;
        }

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    private void setupActionBar() {
        // The host activity must be a BaseActivity, or the cast throws.
        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.settings));
    }

    /**
     * Initializes the preferences fields, set listeners and persisted values
     */
    void setupPreferences() {

        //Set version and version default summary
        Preference versionPref = findPreference("version");
        // If the package lookup fails, pInfo stays null and the version becomes empty, so the
        // title ends in " v" with nothing after it.
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo != null ? pInfo.versionName : "";

        versionPref.setTitle(getString(R.string.app_version) + " v" + version);

        // All ten keys send their clicks to onPreferenceClick, which dispatches on the key. Each
        // key must exist in the settings XML, because findPreference returns null for an unknown
        // key and the call on it would throw.
        findPreference("about_us").setOnPreferenceClickListener(this);
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("email").setOnPreferenceClickListener(this);
        findPreference("rate").setOnPreferenceClickListener(this);
        findPreference("export").setOnPreferenceClickListener(this);
        findPreference("import").setOnPreferenceClickListener(this);
        findPreference("copy_to_library").setOnPreferenceClickListener(this);
        findPreference("tutorials").setOnPreferenceClickListener(this);
        findPreference("regulatory_info").setOnPreferenceClickListener(this);
        findPreference("disclaimers").setOnPreferenceClickListener(this);

        // The device detail summaries are read from default shared preferences, keyed by GATT
        // characteristic UUID strings, and show "" when nothing is stored. With no connected
        // device, the whole device_info entry is removed from the screen keyed prefernce_screen,
        // spelled as it is here.
        if (BluetoothServiceManager.getInstance(getActivity()).getService().getConnectedDevice() != null) {

            findPreference("fw_version").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(GattUuids.FIRMWARE_REVISION_CHARACTERISTIC_UUID, ""));
            findPreference("hw_version").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(GattUuids.HARDWARE_REVISION_CHARACTERISTIC_UUID, ""));
            findPreference("serial_number").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(GattUuids.CUSTOM_CHARACTERISTIC_0E_UUID, ""));

        } else {
            //If no device connected then don't show the device details
            ((PreferenceScreen) findPreference("prefernce_screen")).removePreference(findPreference("device_info"));
        }


        // The cast requires delete_imported to be declared as a ListPreference.
        deleteImportedPreference = (ListPreference) findPreference("delete_imported");
        deleteImportedPreference.setOnPreferenceChangeListener(this);

        Preference illuminantPref = findPreference("illuminant");
        illuminantPref.setOnPreferenceChangeListener(this);
        // Shows the stored value, or the resource default if nothing has been saved yet.
        // onPreferenceChange keeps this summary current afterwards.
        illuminantPref.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(illuminantPref.getKey(), getString(R.string.def_illuminant)));

        Preference observerPref = findPreference("observer");
        observerPref.setOnPreferenceChangeListener(this);
        observerPref.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(observerPref.getKey(), getString(R.string.def_observer)));


    }

    /**
     * Handles value changes for illuminant, observer and delete_imported, and sends an analytics
     * event for every change with the new value cast to String.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, final Object value) {

        if (preference.getKey().equals("illuminant") || preference.getKey().equals("observer")) {

            // List preference values are strings, so the cast holds for these two keys.
            preference.setSummary((String) value);

        } else if (preference.getKey().equals("delete_imported")) {
            // The message appends the selected value. OK deletes the imported colors for that
            // value, and Cancel only closes the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(getString(R.string.delete_import_msg) + " " + value)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // value is final so the listener can capture it; it is read when OK is
                            // pressed, after onPreferenceChange has returned.
                            ColorDataTransfer.deleteImportedColors(getActivity(), (String) value);
                        }
                    });
            alertDialogBuilder.setNegativeButton(R.string.cancel, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }

        //Track preference changes
        AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.SETTINGS.toString(), preference.getTitle().toString(), (String) value, 0);

        // Returning true lets the framework persist the new value. For delete_imported the
        // selection is saved whether or not the dialog is later confirmed.
        return true;
    }

    /**
     * Dispatches on the clicked key, with at most one branch running, then sends an analytics
     * event titled with the preference for every click. Each branch that starts an external
     * activity catches its exception and only logs it, so a missing handler app does not crash the
     * screen.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().equals("share")) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.recommend_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.recommend_text));
                startActivity(sendIntent);
            } catch (Exception e) {
                Log.e("Share failed", "Sharing failed ");
            }
        } else if (preference.getKey().equals("rate")) {
            try {
                // Opens the app's store listing through a market URI. If no app handles it, the
                // exception is logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.launcher")));
            } catch (Exception e) {
                Log.e("Review failed", "Launching market for review failed ");
            }
        } else if (preference.getKey().equals("email")) {
            try {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));
                startActivity(emailIntent);
            } catch (Exception e) {
                Log.e("Share failed", "Sharing failed " + e);
            }
        } else if (preference.getKey().equals("about_us")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/about/")));
            } catch (Exception e) {
                Log.e("about us failed", "Launching about us failed ");
            }
        } else if (preference.getKey().equals("copy_to_library")) {

            // Set before the picker opens, so onResume() copies into the chosen folder afterwards.
            copyToLibraryRequested = true;

            // Opens the same folder picker, with the same arguments, as the export branch. Only
            // the flag set above tells onResume which transfer to run.
            android.support.v4.app.Fragment folderPickerLibraryFragment = new SelectionListFragment();

            Bundle args = new Bundle();
            args.putString("data_type", "folders");
            args.putString("type", "export");

            folderPickerLibraryFragment.setArguments(args);

            ((BaseActivity) getActivity()).switchFragment(folderPickerLibraryFragment, 2);

        } else if (preference.getKey().equals("export")) {
            //Ask for Write external access permission if not already granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                // The permission request is asynchronous. The code goes on at once to set the flag
                // and open the picker, and the result reaches the activity under request code 2.
                android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }

            // Set before the picker opens, so the export runs in onResume() after a folder is chosen.
            exportRequested = true;

            android.support.v4.app.Fragment folderPickerLibraryFragment = new SelectionListFragment();

            Bundle args = new Bundle();
            args.putString("data_type", "folders");
            args.putString("type", "export");

            folderPickerLibraryFragment.setArguments(args);

            ((BaseActivity) getActivity()).switchFragment(folderPickerLibraryFragment, 2);

        } else if (preference.getKey().equals("import")) {

            // Import needs no flag or onResume step; the file choice is handed to
            // ColorDataTransfer with the activity.
            ColorDataTransfer.pickFileForImport(getActivity());

        }else if (preference.getKey().equals("tutorials")) {  //Reset the tutorial
            //Show showcase again
            getActivity().getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).edit().clear().commit();
            Toast.makeText(getActivity(), R.string.show_tutorial_txt, Toast.LENGTH_SHORT).show();
        }else if (preference.getKey().equals("regulatory_info")) {  //Show fcc summary
            // Regulatory info and disclaimers open as separate fragments through the same
            // switchFragment call as the folder picker.
            android.support.v4.app.Fragment fccFragment = new RegulatoryInfoFragment();

            ((BaseActivity) getActivity()).switchFragment(fccFragment, 2);
        }else if (preference.getKey().equals("disclaimers")) {  //Show disclaimers
            android.support.v4.app.Fragment disclaimersFragment = new DisclaimersFragment();

            ((BaseActivity) getActivity()).switchFragment(disclaimersFragment, 2);
        }

        //Track preference click by title
        AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.SETTINGS.toString(), preference.getTitle().toString(), "", 0);

        // Returning false leaves the click unconsumed, so the framework's default handling for the
        // preference still runs.
        return false;

    }

    /**
     * Shows the settings tutorial showcase
     */
    private void showShowcase(){

        // A new showcase is built only when none exists or the previous one is no longer showing,
        // so repeated resumes do not stack overlays.
        if (showcaseView == null || !showcaseView.isShowing()) {

            // The target is a fixed pixel point taken from dimension resources. The single-shot id
            // makes the library show this showcase only until its stored state is cleared.
            showcaseView = new ShowcaseView.Builder(getActivity(), true)
                    .setTarget(new com.github.amlcurran.showcaseview.targets.PointTarget(getResources().getDimensionPixelSize(R.dimen.setting_x_point), getResources().getDimensionPixelSize(R.dimen.setting_y_point)))
                    .setContentTitle(R.string.showcase_setting_view_title)
                    .singleShot(7L)
                    .setContentText(R.string.showcase_setting_view_detail)
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .build();
            // While the showcase is shown, touches do not pass through to the settings list
            // beneath it.
            showcaseView.setBlocksTouches(true);

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Together with ALIGN_PARENT_RIGHT, this anchors the showcase button to the
            // bottom-right corner.
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // 15 dp is converted to pixels, and the cast truncates. At density 2.0 this gives 30
            // px; at density 1.5 it gives 22.5, which becomes 22.
            int margin = (int) (15 * getResources().getDisplayMetrics().density);

            // Only the bottom margin differs between the two branches. At density 2.0 it is 30 px
            // with a permanent menu key and 120 px without one.
            if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey())
                lps.setMargins(margin, margin * 2, margin, margin);
            else
                lps.setMargins(margin, margin * 2, margin, margin * 4);
            // Applied after build(), so it replaces the button placement the builder set.
            showcaseView.setButtonPosition(lps);
        }

    }
}
