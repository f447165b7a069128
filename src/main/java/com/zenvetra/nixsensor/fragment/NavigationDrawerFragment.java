/*
 * Shows the app's navigation drawer: a list of sections, a battery readout for the connected
 * sensor and a "disconnect" footer that is visible only while a device is connected. onCreateView
 * builds the views. The host then calls setupDrawer, which wires the drawer toggle and registers
 * statusReceiver. From then on, local Bluetooth broadcasts update the battery text and add or
 * remove the footer. Item clicks map a list position to a new fragment plus argument bundle and
 * hand it to BaseActivity.switchFragment. setDrawerIndicator and the click handlers use
 * drawerToggle and drawerLayout, so they rely on setupDrawer having run first.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.adapter.NavigationDrawerAdapter;
import com.zenvetra.nixsensor.bluetooth.BluetoothLeService;
import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager;
import com.zenvetra.nixsensor.bluetooth.GattUuids;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.ColorEntry;

public class NavigationDrawerFragment extends android.support.v4.app.Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    protected static final String TAG = "NavigationDrawerFragment";

    View deviceInfoView;
    TextView batteryInfoView;
    private Activity activity;
    View rootView;

    /**
     * Last reported charge in percent, capped at 100 by setBatteryLevel; it is kept across a
     * disconnect, and only the charging flag is reset.
     */
    int batteryLevel;
    boolean charging = false;

    View disconnectFooter;

    ListView listView;
    NavigationDrawerAdapter adapter;

    private DrawerLayout drawerLayout;

    /**
     * Runs only after setupDrawer registers it, and it touches batteryInfoView and listView, so
     * onCreateView must already have built those views.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

            if((BluetoothLeService.ACTION_DATA_READ.equals(action) ||
                    BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action))
                    && uuid != null){
               // Battery level and charging state arrive as separate characteristics, and each
               // uses only the first byte of its payload.
               if(uuid.equals(GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID)){
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
                    setBatteryLevel(data[0]);
                }else if(uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_04_UUID)){
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
                    setCharging(data[0]);
                }
            }
            else if(BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)){
                // Hides the readout and drops the footer so the drawer shows no stale device state
                // after the link is lost.
                batteryInfoView.setVisibility(View.GONE);
                charging = false;
                listView.removeFooterView(disconnectFooter);
            } else if(BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)){
                // Works after setAdapter only because onCreateView added a footer before the
                // adapter was set.
                listView.addFooterView(disconnectFooter);
            }
        }
    };

    /**
     * Lists exactly the four actions that statusReceiver branches on; any other action would be
     * ignored there anyway.
     */
    private static IntentFilter buildFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_DATA_READ);
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        return filter;
    }

        /**
         * Assumes the host is an AppCompatActivity; any other activity makes this cast throw.
         */
        private ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    private void setCharging(int charging) {
        // The byte from the receiver is widened with its sign, so a first byte of 0xFF arrives as
        // -1 and is the only value that counts as charging; every other value means not charging.
        this.charging = charging == -1;
        updateBatteryView();
    }

    private int getBatteryIcon() {
        // Picks an icon band from batteryLevel with upper-inclusive limits. For example, 45 falls
        // in the 30 to 50 band and gets the 50 icon, and 95 gets the full icon.
        if(charging) {
            // battery is charging
            if(batteryLevel <= 20) {
                return R.drawable.ic_battery_charging_20;
            } else if(batteryLevel > 20 && batteryLevel <= 30) {
                return R.drawable.ic_battery_charging_30;
            } else if(batteryLevel > 30 && batteryLevel <= 50) {
                return R.drawable.ic_battery_charging_50;
            }else if(batteryLevel > 50 && batteryLevel <= 60) {
                return R.drawable.ic_battery_charging_60;
            }else if(batteryLevel > 60 && batteryLevel <= 80) {
                return R.drawable.ic_battery_charging_80;
            }else if(batteryLevel > 80 && batteryLevel <= 90) {
                return R.drawable.ic_battery_charging_90;
            } else {
                return R.drawable.ic_battery_charging_full;
            }
        } else {
            // battery is not charging
            if(batteryLevel <= 20) {
                return R.drawable.ic_battery_20;
            } else if(batteryLevel > 20 && batteryLevel <= 30) {
                return R.drawable.ic_battery_30;
            } else if(batteryLevel > 30 && batteryLevel <= 50) {
                return R.drawable.ic_battery_50;
            }else if(batteryLevel > 50 && batteryLevel <= 60) {
                return R.drawable.ic_battery_60;
            }else if(batteryLevel > 60 && batteryLevel <= 80) {
                return R.drawable.ic_battery_80;
            }else if(batteryLevel > 80 && batteryLevel <= 90) {
                return R.drawable.ic_battery_90;
            } else {
                return R.drawable.ic_battery_full_black;
            }
        }
    }

    public NavigationDrawerFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that setupDrawer registered through the same
        // LocalBroadcastManager.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout's own layout params are not applied
        // against a container.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, null);
        deviceInfoView = rootView.findViewById(R.id.device_info);
        batteryInfoView = (TextView) rootView.findViewById(R.id.battery_info);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new NavigationDrawerAdapter(getActivity());
        listView.setOnItemClickListener(this);

        // The footer is a plain one-line list item whose clicks go to onClick, which disconnects,
        // rather than to onItemClick.
        disconnectFooter = inflater.inflate(android.R.layout.simple_list_item_1, null);
        ((TextView)disconnectFooter
                .findViewById(android.R.id.text1)).setText(R.string.disconnect);
        disconnectFooter.setOnClickListener(this);

        // register the footer before setting the adapter, then hide it until a device connects
        listView.addFooterView(disconnectFooter);
        listView.setAdapter(adapter);
        listView.removeFooterView(disconnectFooter);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so onItemClick can pass a Context to getRecentScansFolderId.
        this.activity = activity;
    }

    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Must be called by the host after the fragment is attached. It configures the home button and
     * creates drawerToggle, which setDrawerIndicator and getDrawerToggle depend on.
     */
    public void setupDrawer(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close){
            @Override
            public void onDrawerOpened(View view){
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View drawerView){
                super.onDrawerClosed(drawerView);
            }
        };

        // The toggle becomes the drawer's listener, so it tracks slide and open/close events to
        // animate the indicator.
        drawerLayout.setDrawerListener(drawerToggle);

        // Registration happens here rather than in a lifecycle callback, so no Bluetooth updates
        // are received until setupDrawer runs.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                statusReceiver, buildFilter());
    }

    public void setDrawerIndicator(final boolean toShow){
        drawerToggle.setDrawerIndicatorEnabled(toShow);
        // syncState is posted to the drawer's message queue so it runs after the current pass and
        // the indicator matches the drawer's real open state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    public android.support.v7.app.ActionBarDrawerToggle getDrawerToggle(){
        return drawerToggle;
    }

    /**
     * Both branches set the same icon call and differ only in the suffix string. For example, 80
     * while charging reads "80% " followed by the charging text.
     */
    void updateBatteryView() {
        batteryInfoView.setVisibility(View.VISIBLE);
        int id = getBatteryIcon();
        if(charging){
            batteryInfoView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id), null, null, null);
            batteryInfoView.setText(batteryLevel + "% " + getString(R.string.battery_charging));
        } else {
            batteryInfoView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id), null, null, null);
            batteryInfoView.setText(batteryLevel + "% " + getString(R.string.battery_charge));
        }
    }

    protected void setBatteryLevel(int batteryLevel) {
        // Only the upper bound is clamped, so a reported 110 is shown as 100.
        this.batteryLevel = batteryLevel > 100 ? 100 : batteryLevel;
        updateBatteryView();
    }

    @Override
    public void onClick(View view){
        // Closes the drawer first, then asks the shared Bluetooth service to disconnect. The
        // resulting GATT_DISCONNECTED broadcast is what hides the battery view and removes this
        // footer.
        drawerLayout.closeDrawer(Gravity.START);
        BluetoothServiceManager
                .getInstance(getActivity())
                .getService()
                .disconnect();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        drawerLayout.closeDrawer(Gravity.START);
        // Stays null for positions that should not navigate, such as 0 when the scan screen is
        // already shown or any position above 8. A null value skips the switch at the end.
        android.support.v4.app.Fragment newFragment = null;
        Bundle args = new Bundle();
        /* change to the selected fragment */
        switch (position) {
            // Opens the paint list at its brand level, passing a root ColorEntry with id 0 and no
            // parent value.
            case 6: {
                ColorEntry colorEntry = new ColorEntry(0, getString(R.string.select_brand), null,
                        ColorEntry.FilterLevel.BRAND);
                newFragment = new PaintListFragment();
                args.putString("title", "Select Brand");

                args.putParcelable("paint_data", colorEntry);
            }
            break;
            case 0: {

                android.support.v4.app.Fragment currentFragment = ((BaseActivity)getActivity()).getCurrentFragment();
                // Selecting the scan screen while it is already current does nothing, so it is not
                // recreated.
                if(currentFragment != null && currentFragment instanceof ScanFragment)
                    break;
                newFragment = new ScanFragment();
            }
            break;
            case 1: {
                newFragment = new SwatchListFragment();

                args.putString("title", getString(R.string.favr));
                args.putString("type", "color");
                args.putString("query", "color_fav = 1");
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.FAVOURITE.toString(), "Opened", null, 0L);
            }
            break;
            case 2: {
                // Limits the list to scans stored in the recent-scans folder whose color_scan
                // value is 2, newest first. The sort string also carries a LIMIT clause.
                int folderId = SwatchListFragment.getRecentScansFolderId(activity);
                newFragment = new SwatchListFragment();
                ((SwatchListFragment) newFragment).clearAllVisible = true;
                args.putString("title", getString(R.string.recent));
                args.putString("type", "color");
                args.putString("query", "folder_id = " + folderId + " AND color_scan = 2");
                args.putString("sort", "color_scan_time_stamp DESC LIMIT 10000");
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.RECENT_SCANS.toString(), "Opened", null, 0L);
            }
            break;
            case 3: {
                newFragment = new SwatchListFragment();
                args.putString("title", getString(R.string.swatches));
                // A null query together with type "folder" makes the list show folders rather than
                // colors.
                args.putString("query", null);
                args.putString("type", "folder");
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.FOLDERS.toString(), "Opened", null, 0L);
            }
            break;
            case 4:{
                newFragment = new ColorConverterFragment();
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.CONVERTER.toString(), "Opened", null, 0L);
            }
            break;
            case 5:{
                newFragment = new CompareFragment();
                args.putString("title", getString(R.string.compare));
                args.putString("type", "swatches");
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.COMPARE.toString(), "Opened", null, 0L);
            }
            break;
            // Opens an external web page through ACTION_VIEW. It returns early because no fragment
            // switch is needed, and any failure, such as no app able to handle the intent, is only
            // logged.
            case 7:
                try{
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://vendor.example/guide/")));
                } catch(Exception e){
                    Log.e("about us failed","Launching about us failed ");
                }
                return;
            case 8:{
                newFragment = new SettingsFragment();
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent(AnalyticsTracker.AppSection.SETTINGS.toString(), "Opened", null, 0L);
            }
            break;
        }
        // The same bundle is attached whichever case ran. The cases that put nothing into it, such
        // as 0 and 4, pass an empty bundle.
        if (newFragment != null) {
            newFragment.setArguments(args);
            ((BaseActivity)getActivity()).switchFragment(newFragment, 2);
        }

    }
}
