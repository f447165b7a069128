/*
 * A selection dialog that scans for Bluetooth LE devices while it is resumed, lists the matching
 * advertisers strongest first, and hands the chosen device to a listener. onStart supplies the
 * handler and Bluetooth adapter that setScanning needs, and onResume then starts a scan that a 15
 * second timeout ends. Each scan result has its local name parsed from the raw advertising record
 * and filtered by name substrings, then is posted to the UI thread, where addDevice drops repeated
 * addresses and inserts the rest into parallel lists read by DeviceAdapter. Picking a row stops
 * the scan and dismisses the dialog, then either calls the listener or offers to open other apps.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.bluetooth.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

public class DeviceListFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * Created in onCreateDialog, so addDevice and the list depend on the dialog having been built.
	 */
	DeviceAdapter adapter = null;

	protected static final String TAG = "e";

	ListView deviceList;
	TextView emptyView;
	ProgressBar progressBar;

	int scanCount = 0;

	/**
	 * rssiKeys holds the RSSI of the entry at the same position, sorted descending, so adapter
	 * position 0 is the strongest signal seen.
	 */
	ArrayList<BluetoothDeviceInfo> devicesByRssi = new ArrayList<BluetoothDeviceInfo>();
	ArrayList<Integer> rssiKeys = new ArrayList<Integer>();
	/**
	 * Kept in arrival order rather than signal order. It is only used to skip repeated addresses
	 * and to test whether anything was found.
	 */
	ArrayList<String> addresses = new ArrayList<String>();

	/**
	 * bluetoothAdapter and handler are assigned in onStart, so setScanning only works from onStart
	 * onwards.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	private DeviceSelectListener listener;

	/**
	 * Stored in onAttach and used by launchApp. getActivity() is not used there because the dialog
	 * has already been dismissed by then.
	 */
	Activity hostActivity;

	/**
	 * The listener is a plain field and is not in the arguments bundle, so a fragment the system
	 * recreates has a null listener. onItemClick then only stops the scan and dismisses.
	 */
	public static DeviceListFragment newInstance(DeviceSelectListener listener) {
		DeviceListFragment dialog = new DeviceListFragment();
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list, null);

		deviceList = (ListView) contentView.findViewById(R.id.paired_devices);
		progressBar = (ProgressBar) contentView.findViewById(R.id.searching);
		emptyView = (TextView) contentView.findViewById(R.id.no_device_found);

		adapter = new DeviceAdapter();
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The "searching" title stays until addDevice accepts the first device and switches it.
		builder.setTitle(R.string.device_list_title_searching)
				.setCancelable(false)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops the scan and removes the pending timeout; the AlertDialog closes
						// itself after the button click.
						setScanning(false);
					}
				})
				.setView(contentView);

		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		handler = new Handler();
		bluetoothAdapter = ((BluetoothManager) getActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Scanning starts on every onResume() and stops on every onPause().
		setScanning(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing cancels both the live scan and its pending timeout, so a new scan starts cleanly
		// on the next onResume.
		setScanning(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The scan is stopped before dismissing so no further results reach addDevice.
		setScanning(false);
		dismiss();
		if (listener != null) {
			// getItemAtPosition returns DeviceAdapter.getItem, which is the BluetoothDeviceInfo at
			// that sorted position.
			BluetoothDeviceInfo deviceInfo = (BluetoothDeviceInfo) parent.getItemAtPosition(position);
			BluetoothDevice device = deviceInfo.device;
			// Only two name substrings are accepted here, while the scan filter accepts three.
			// Devices matching only the third are listed but lead to the unsupported dialog.
			if (deviceInfo.name.toLowerCase(Locale.US).contains("nix pro") ||
					deviceInfo.name.toLowerCase(Locale.US).contains("nix qc")) {
				listener.onDeviceSelected(device);
			} else {
				showUnsupportedDialog();
			}
		}
	}

	/**
	 * Each of the two launch buttons passes one package name to launchApp. The neutral button only
	 * dismisses.
	 */
	private void showUnsupportedDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setTitle(getString(R.string.unsupported_device))
				.setMessage(getString(R.string.unsupported_device_message))
				.setPositiveButton(getString(R.string.launch_nixpaint), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchApp("com.nixsensor.nixpaint");
					}
				})
				.setNegativeButton(getString(R.string.launch_nixdigital), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchApp("com.nixsensor.nixdigital");
					}
				})
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Runs on the UI thread, posted from scanCallback, because it touches views and the adapter.
	 */
	public void addDevice(BluetoothDeviceInfo bluetoothDevice, int rssi) {
		if (addresses.contains(bluetoothDevice.device.getAddress())) {
			return;
		}

		// The first accepted device hides the progress bar, shows the list and switches the title.
		// Later devices skip this block.
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			getDialog().setTitle(R.string.device_list_title);
		}

		// Inserted after the entries of equal or stronger signal
		int position = 0;
		// The first position whose key is weaker than rssi is chosen. For example, with keys [-40,
		// -60, -60], a new -60 lands at index 3 after the equal entries, and a new -50 lands at
		// index 1.
		while (position < rssiKeys.size() && rssiKeys.get(position) >= rssi) {
			position++;
		}
		devicesByRssi.add(position, bluetoothDevice);
		// Appended at the end, not at position, since this list only serves contains() and size().
		addresses.add(bluetoothDevice.device.getAddress());
		// Inserted at the same index as the device, so rssiKeys.get(i) stays the signal of
		// devicesByRssi.get(i).
		rssiKeys.add(position, rssi);
		adapter.notifyDataSetChanged();
	}

	public class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devicesByRssi.size();
		}

		@Override
		public Object getItem(int position) {
			return devicesByRssi.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The platform two-line layout supplies text1 for the name and text2 for the
				// address.
				convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			BluetoothDeviceInfo bluetoothDevice = devicesByRssi.get(position);
			BluetoothDevice device = bluetoothDevice.device;
			if (device != null) {
				String name = bluetoothDevice.name;
				TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				if (textView != null) {
					textView.setText(name);
					setSignalIcon(textView, rssiKeys.get(position));
				}
				textView = (TextView) convertView.findViewById(android.R.id.text2);
				textView.setText(device.getAddress());
			}
			convertView.setTag(devicesByRssi.get(position));
			return convertView;
		}

		void setSignalIcon(TextView tv, int rssi) {
			int drawableID;
			// Bands are -42 and above for five bars, -54 to -43 for four, -67 to -55 for three,
			// -75 to -68 for two, -90 to -76 for one, and below -90 for none. For example, -60
			// gives three bars. The icon is set as the right-hand compound drawable.
			if (rssi >= -42) {
				drawableID = R.drawable.signal_bars_5;
			} else if (rssi < -42 && rssi >= -54) {
				drawableID = R.drawable.signal_bars_4;
			} else if (rssi < -54 && rssi >= -67) {
				drawableID = R.drawable.signal_bars_3;
			} else if (rssi < -67 && rssi >= -75) {
				drawableID = R.drawable.signal_bars_2;
			} else if (rssi < -75 && rssi >= -90) {
				drawableID = R.drawable.signal_bars_1;
			} else {
				drawableID = R.drawable.signal_bars_0;
			}
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawableID), null);
		}
	}

	private void setScanning(boolean start) {
		if (start) {
			// Every start posts its own timeout, which stops the scan after 15000 ms. If no
			// address was added by then, it swaps the progress bar for the empty message.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bluetoothAdapter.stopLeScan(scanCallback);
					Log.i("DevicesDialogList", "Search timeout");
					scanCount = 0;
					if (addresses.size() == 0) {
						progressBar.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}, 15000);
			// The same scanCallback instance is passed to start and stop, since stopLeScan matches
			// on that instance.
			bluetoothAdapter.startLeScan(scanCallback);
		} else {
			bluetoothAdapter.stopLeScan(scanCallback);
			// The pending timeout goes too, so it cannot stop a later scan early
			handler.removeCallbacksAndMessages(null);
			Log.i("DevicesDialogList", "Manually stopping search");
		}
	}

	BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Callbacks that arrive while getActivity() returns null are dropped.
			if(getActivity() == null) {
				return;
			}

			boolean filterDevice = false;
			// The name is read from the advertising bytes rather than from the device object.
			// Records with no local name give null and are filtered out.
			final String name = parseDeviceName(scanRecord);
			if (name != null) {
				filterDevice = name.toLowerCase(Locale.US).contains("nix pro") ||
						name.toLowerCase(Locale.US).contains("nix mini") ||
						name.toLowerCase(Locale.US).contains("nix qc");

			}

			if (!filterDevice) {
				return;
			}

			// Scan results are handed to the UI thread because addDevice updates views.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BluetoothDeviceInfo info = new BluetoothDeviceInfo(device, name);
					addDevice(info, rssi);
				}
			});
		}
	};

	// Returns the first local name (AD type 0x08 or 0x09) found in the advertising record
	private static String parseDeviceName(byte[] scanRecord) {
		int offset = 0;
		// Each AD structure is a length byte followed by that many bytes, the first being the
		// type. The loop only starts a structure when at least the length and type bytes fit.
		while (offset < (scanRecord.length - 2)) {
			int len = scanRecord[offset++] & 0xFF;
			// A zero length marks the padding after the last structure.
			if (len == 0) break;

			int type = scanRecord[offset++] & 0xFF;
			switch (type) {
				case 0x08:
				case 0x09:
					// A name that runs past the end of the record gives null rather than a partial
					// name.
					if (len - 1 > scanRecord.length - offset) {
						return null;
					}
					byte[] nameBytes = new byte[len - 1];
					for (int s = 0; s < (len - 1); s++) {
						nameBytes[s] = scanRecord[offset++];
					}

					// For example, bytes 05 09 41 42 43 44 give len 5 and type 0x09, and the four
					// data bytes decode with the platform default charset to "ABCD".
					return new String(nameBytes);
				default:
					// The type byte was already read, so len - 1 data bytes are skipped to reach
					// the next length byte.
					offset += (len - 1);
					break;
			}
		}

		return null;
	}

	private void launchApp(String pkg) {
		if (hostActivity == null) {
			return;
		}

		PackageManager pm = hostActivity.getPackageManager();
		// The fallbacks run in order: the package's launch intent, then a market: URI for a store
		// app, then the store's web page in a browser. A null launch intent means the package
		// cannot be launched, and it is turned into NameNotFoundException so it shares the
		// fallback path.
		try {
			Intent i = pm.getLaunchIntentForPackage(pkg);
			if (i == null) {
				throw new PackageManager.NameNotFoundException();
			}
			hostActivity.startActivity(i);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Nix Digital app not found");
			try {
				//Check if Play Store is installed on the device
				hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + pkg)));
			} catch (ActivityNotFoundException anfe) {
				//Take the user to the Play Store in the browser
				hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
			}

		}
	}

	/**
	 * Implemented by the host to receive the device chosen in onItemClick.
	 */
	interface DeviceSelectListener {
		void onDeviceSelected(BluetoothDevice device);
	}
}
