/*
 * Drives a Bluetooth LE color sensor from a single screen. It connects to a device, reads three
 * sets of calibration coefficients, runs a trigger handshake over writable characteristics, and
 * turns the returned raw readings into XYZ, RGB and the other color formats shown as text rows.
 * The GATT broadcast receiver is the hub: each read, write and descriptor-write completion it gets
 * advances a chained pass (pending characteristic reads, then notification descriptors) or the
 * next step of the scan handshake. State such as connectionState, dataRequested, ackPending,
 * buttonPressed, scanIndex and the raw sample arrays is shared by the receiver, click handlers and
 * dialog callbacks, and resetScreen resets it together. A finished scan is averaged, mapped
 * through the coefficient polynomials, clamped and displayed, then either auto-saved to a
 * recent-scans folder or handed back as the selected color.
 */
package com.zenvetra.nixsensor.fragment;

import static com.zenvetra.nixsensor.util.ColorConverter.adaptXyz;
import static com.zenvetra.nixsensor.util.ColorConverter.getWhitePoint;
import static com.zenvetra.nixsensor.util.ColorConverter.xyzD50ToRgb;
import static com.zenvetra.nixsensor.util.ColorConverter.xyzToAces;
import static com.zenvetra.nixsensor.util.ColorConverter.xyzToAcesCg;
import static com.zenvetra.nixsensor.util.ColorConverter.xyzToLab;
import static com.zenvetra.nixsensor.util.ColorConverter.xyzToLinearSrgb;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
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

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zenvetra.nixsensor.ActivityResultListener;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.MainActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.bluetooth.BluetoothLeService;
import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager;
import com.zenvetra.nixsensor.bluetooth.BluetoothServiceManager.BluetoothServiceListener;
import com.zenvetra.nixsensor.bluetooth.GattUuids;
import com.zenvetra.nixsensor.fragment.DeviceListFragment.DeviceSelectListener;
import com.zenvetra.nixsensor.fragment.ScanDialogFragment.ScanStepsListener;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.AnalyticsTracker.AppSection;
import com.zenvetra.nixsensor.util.CmykConverter;
import com.zenvetra.nixsensor.util.ColorMath;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;
import com.zenvetra.nixsensor.util.DialogHelper;
import com.zenvetra.nixsensor.util.SaveColorDialogFragment;
import com.zenvetra.nixsensor.util.SaveColorDialogFragment.SaveColorListener;
import com.zenvetra.nixsensor.util.ShareContent;
import com.zenvetra.nixsensor.util.ShareHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

/**
 * Set as the single listener of BluetoothServiceManager in setupViews and onResume. It is also the
 * callback target for the device picker, the multi-sample scan dialog and the activity results
 * that startScan launches.
 */
public class ScanFragment extends Fragment implements View.OnClickListener, ActivityResultListener,
		BluetoothServiceListener, DeviceSelectListener, ScanStepsListener {
	protected static final String TAG = "i";

	TextView scanButton, illuminantText, observerText;
	View loadingView, valuesLayout, rootView;

	ImageView colorImage;
	LinearLayout colorValuesLayout;
	/**
	 * Static, so every instance shares it; setupViews assigns it and setTriggerFeedback uses it
	 * only when haptics are on.
	 */
	private static Vibrator vibrator;
	/**
	 * Non-null only while a multi-sample series is in progress: created on the first sample when
	 * numberOfScans is above 1, and cleared in onScanFinished.
	 */
	ScanDialogFragment scanStepsDialog;

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created in setupViews; it delays the trigger write by one second after the feedback write to
	 * characteristic 03 is confirmed.
	 */
	private Handler handler;
	MenuItem saveMenuItem, paintMenuItem;
	/**
	 * Samples averaged into one result, read from the number_scans_screens preference on each
	 * resume; it also sizes the three raw sample arrays.
	 */
	private int numberOfScans = 1;
	/**
	 * Address to connect once the service is bound; set by connectDevice or from the manager's
	 * saved address, and cleared by disconnectGatt.
	 */
	protected String deviceAddress;
	/**
	 * Counts disconnects seen while still connecting. Four retries happen, and the fifth
	 * disconnect gives up. It returns to 0 on connect, on service discovery, on a processed result
	 * and when the connect timer gives up.
	 */
	int reconnectAttempts = 0;
	// 0: disconnected, 1: connecting, 2: connected, 3: scanning
	int connectionState = 0;
	/**
	 * Bound service used for every GATT operation; cleared on unbind and by disconnectGatt,
	 * refreshed from the manager in checkConnection and startScan.
	 */
	private BluetoothLeService leService;

	// Queue for all characteristics that need to be read from the device
	Stack<BluetoothGattCharacteristic> pendingCharacteristics = new Stack<>();
	// Queue for all characteristics that need to be have notifications enabled
	Stack<BluetoothGattCharacteristic> pendingDescriptors = new Stack<>();

	/**
	 * Latest string value of every characteristic read, keyed by UUID string; this class only
	 * writes to it.
	 */
	HashMap<String, String> receivedData = new HashMap<>();

	/**
	 * Ten calibration coefficients per output axis, filled from characteristics 0B, 0C and 0D. An
	 * empty coefficientsX tells onClick that they still have to be read.
	 */
	ArrayList<Double> coefficientsX = new ArrayList<>();
	ArrayList<Double> coefficientsY = new ArrayList<>();
	ArrayList<Double> coefficientsZ = new ArrayList<>();
	/**
	 * One slot per sample in the current series, reallocated on every resume; parseSensorBytes
	 * fills index scanIndex.
	 */
	int[] rawValuesX, rawValuesY, rawValuesZ;
	/**
	 * Handshake gates. ackPending is set once the trigger write to 01 is confirmed, and
	 * dataRequested once the following zero write to 05 is confirmed. Only then is the next sensor
	 * notification on 02 accepted.
	 */
	protected boolean dataRequested = false, ackPending = false;

	/**
	 * Set when the confirmation of writing FF to 03 arrives. It decides whether a read of 05
	 * showing FF sends feedback first or writes the trigger directly.
	 */
	boolean buttonPressed = false;
	/**
	 * scanIndex is the next free sample slot; colorCode is the opaque RGB of the last result.
	 */
	int scanIndex = 0, colorCode = Color.WHITE;
	/**
	 * From the type argument. When it equals selection, a finished scan is stored as
	 * selected_color and the screen goes back instead of auto-saving.
	 */
	String selectionType;
	/**
	 * Set when a scan starts before coefficients are read. The end of the descriptor pass consumes
	 * it and requests data instead of enabling the button.
	 */
	boolean startScanPending = false;
	/**
	 * characteristicsQueued marks the read pass as finished, so later read completions pop nothing
	 * more; only resetScreen clears it.
	 */
	boolean characteristicsQueued = false, hapticEnabled;
	ShowcaseView scanShowcase, drawerShowcase;
	/**
	 * Started by connectDevice to time out a connection attempt; cancelled once an existing
	 * connection is adopted or a result is processed.
	 */
	CountDownTimer connectTimer;

	/**
	 * Row id of the auto-saved recent-scan color for the current result, or -1. onSave deletes
	 * that row when the user saves the color into a folder.
	 */
	int folderId = -1;

	/**
	 * Display order of color systems, from the color_systems preference; shownColorSystems filters
	 * which of them get a row.
	 */
	ArrayList<String> colorSystems = new ArrayList<>();
	Set<String> shownColorSystems;
	/**
	 * Cached by processScanResult because they come out of the RGB conversion. hexLabel is the
	 * short form used only in the twitter_share text.
	 */
	String rgbText, hexText;
	String hexLabel;

	/**
	 * Save dialog kept across the trip to the folder list so onResume can show it again; cleared
	 * on save or cancel.
	 */
	SaveColorDialogFragment folderDialog;

	/**
	 * Calibrated XYZ of the last result, clamped to the default white point. Every text conversion
	 * and every saved row starts from these.
	 */
	double colorX, colorY, colorZ;

	/**
	 * Full second-degree polynomial in the three raw channels, with ten terms in this order: x²,
	 * xy, xz, x, y², yz, y, z², z, constant. The list must hold at least ten entries. Example:
	 * coefficients all zero except index 3 = 0.5 give 0.5·rawX, so rawX 2000 maps to 1000.
	 */
	private double evaluatePolynomial(ArrayList<Double> coefficients, double rawX, double rawY, double rawZ) {
		return coefficients.get(0) * (rawX * rawX) + coefficients.get(1) * rawX * rawY
				+ coefficients.get(2) * rawX * rawZ + coefficients.get(3) * rawX
				+ coefficients.get(4) * (rawY * rawY) + coefficients.get(5) * rawY * rawZ
				+ coefficients.get(6) * rawY + coefficients.get(7) * (rawZ * rawZ)
				+ coefficients.get(8) * rawZ + coefficients.get(9);
	}

	/**
	 * Widens a signed byte without sign extension: byte -1 becomes 255, not -1.
	 */
	private int unsignedByte(byte value) {
		return value & 0xFF;
	}

	/**
	 * Combines a little-endian pair: lo 0x34 and hi 0x12 give 0x1234, which is 4660. The result
	 * always lies in 0..65535.
	 */
	private int unsignedShort(byte loByte, byte hiByte) {
		// High byte shifted by 8 bits
		return unsignedByte(loByte) + (unsignedByte(hiByte) << 8);
	}

	/**
	 * Writes 255 or 0 as one unsigned byte to characteristic 05 with an acknowledged write. The
	 * completion returns as ACTION_DATA_WRITE, where a zero write with ackPending set opens the
	 * data gate.
	 */
	private void setLamp(boolean on) {
		BluetoothGattCharacteristic characteristic = leService.getCharacteristic(
				UUID.fromString(GattUuids.CUSTOM_SERVICE_UUID),
				UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID));

		if (on) {
			characteristic.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		} else {
			characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		leService.writeCharacteristic(characteristic);
	}

	/**
	 * Short CMYK form for the twitter share text. The int cast truncates each percentage toward
	 * zero, so 12.9 shows as 12.
	 */
	private String cmykText() {
		ColorValues cmyk = CmykConverter.xyzToCmyk(colorX, colorY, colorZ);
		return "CMYK: " + (int) Double.parseDouble(cmyk.first) + "% " + (int) Double.parseDouble(cmyk.second)
				+ "% " + (int) Double.parseDouble(cmyk.third) + "% " + (int) Double.parseDouble(cmyk.fourth) + "%";
	}

	/**
	 * Adapts the stored XYZ to the chosen illuminant, converts it to Lab, and prints each part
	 * with one decimal in US format, so the separator is always a point. The observer flag is true
	 * only when the preference equals the default observer string.
	 */
	private String cielabLongText() {
		// Get user preferences for XYZ and calculations
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(getString(R.string.def_observer));

		ColorValues adaptedXyz = adaptXyz(isObserver2, illuminant, colorX, colorY, colorZ);
		ColorValues cie = xyzToLab(isObserver2, illuminant, Double.parseDouble(adaptedXyz.first), Double
				.parseDouble(adaptedXyz.second), Double.parseDouble(adaptedXyz.third));

		return "CIELAB - L:" + String.format(Locale.US, "%.1f", Double.parseDouble(cie.first)) + " a:"
				+ String.format(Locale.US, "%.1f", Double.parseDouble(cie.second)) + " b:"
				+ String.format(Locale.US, "%.1f", Double.parseDouble(cie.third));
	}

	/**
	 * Same conversion as cielabLongText but without per-part labels; only the twitter share text
	 * uses it.
	 */
	private String cielabText() {
		// Get user preferences for XYZ and calculations
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(getString(R.string.def_observer));

		ColorValues adaptedXyz = adaptXyz(isObserver2, illuminant, colorX, colorY, colorZ);
		ColorValues cie = xyzToLab(isObserver2, illuminant, Double.parseDouble(adaptedXyz.first), Double
				.parseDouble(adaptedXyz.second), Double.parseDouble(adaptedXyz.third));

		return "CIELAB: " + String.format(Locale.US, "%.1f", Double.parseDouble(cie.first)) + " "
				+ String.format(Locale.US, "%.1f", Double.parseDouble(cie.second)) + " "
				+ String.format(Locale.US, "%.1f", Double.parseDouble(cie.third));
	}

	/**
	 * Unlike the other converters, this one builds the white point itself and uses ColorMath for
	 * Lab and then LCh. It returns L, chroma and hue in that order.
	 */
	private double[] lchValues() {
		// Get user preferences for XYZ and calculations
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(getString(R.string.def_observer));

		ColorValues adaptedXyz = adaptXyz(isObserver2, illuminant, colorX, colorY, colorZ);
		double[] xyz = new double[] { Double.parseDouble(adaptedXyz.first), Double.parseDouble(adaptedXyz.second),
				Double.parseDouble(adaptedXyz.third) };
		double[] whitePoint = new double[3];
		ColorValues white = getWhitePoint(illuminant, isObserver2);
		whitePoint[0] = Double.parseDouble(white.first);
		whitePoint[1] = Double.parseDouble(white.second);
		whitePoint[2] = Double.parseDouble(white.third);

		double[] lab = ColorMath.xyzToLab(xyz, whitePoint);
		return ColorMath.labToLch(lab);
	}

	/**
	 * All three values are rounded to one decimal, and the hue gets a degree sign.
	 */
	private String lchText() {
		double[] lch = lchValues();
		return "LCH(ab) - L:" + String.format(Locale.US, "%.1f", lch[0]) + " c:"
				+ String.format(Locale.US, "%.1f", lch[1]) + " h:" + String.format(Locale.US, "%.1f", lch[2]) + "\u00B0";
	}

	/**
	 * Shows the XYZ after adaptation to the selected illuminant and observer, not the stored
	 * values.
	 */
	private String xyzText() {
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(getString(R.string.def_observer));

		// xyz text
		ColorValues xyz = adaptXyz(isObserver2, illuminant, colorX, colorY, colorZ);
		return "XYZ - X:" + String.format(Locale.US, "%.1f", Double.parseDouble(xyz.first)) + " Y:"
				+ String.format(Locale.US, "%.1f", Double.parseDouble(xyz.second)) + " Z:"
				+ String.format(Locale.US, "%.1f", Double.parseDouble(xyz.third));
	}

	/**
	 * Keeps each stored channel between 0 and the matching component of the default illuminant's
	 * white, taken with the observer flag true, whatever the user's preference. A computed X of -3
	 * becomes 0, and one above the white's X becomes that X.
	 */
	private void clampColorValues() {
		ColorValues d65 = getWhitePoint(getString(R.string.def_illuminant), true);
		double d65x = Double.parseDouble(d65.first);
		double d65y = Double.parseDouble(d65.second);
		double d65z = Double.parseDouble(d65.third);
		if (colorX < 0) {
			colorX = 0;
		} else if (colorX > d65x) {
			colorX = d65x;
		}

		if (colorY < 0) {
			colorY = 0;
		} else if (colorY > d65y) {
			colorY = d65y;
		}

		if (colorZ < 0) {
			colorZ = 0;
		} else if (colorZ > d65z) {
			colorZ = d65z;
		}
	}

	/**
	 * Rebuilds the result rows from scratch. Because removeAllViews runs first, calling it again
	 * after a preference change doesn't duplicate rows.
	 */
	private void showColorValues() {
		String text = getString(R.string.illuminant) + ": "
				+ PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("illuminant",
						getActivity().getString(R.string.def_illuminant)) + " " + getString(R.string.observer) + ": "
				+ PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("observer",
						getActivity().getString(R.string.def_observer));
		illuminantText.setText(text);
		observerText.setVisibility(View.GONE);
		colorValuesLayout.removeAllViews();
		for (String s : colorSystems) {
			addColorRow(s);
		}
	}

	/**
	 * Runs each time the screen returns, so this is where preference changes take effect: haptics,
	 * sample count and color systems. It also re-verifies a connection marked as connected.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Takes the one listener slot back from a second scan screen (Compare's), whose onDestroy clears it
		BluetoothServiceManager.getInstance(getActivity().getApplicationContext()).setListener(this);

		// Only state 2 is re-verified; checkConnection resets the screen if the service, the saved
		// address or the discovered services are gone.
		if (connectionState == 2) {
			checkConnection();
		}

		hapticEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("haptic",
				true);

		// The new arrays discard any partial series, so the sample count can't change in the
		// middle of one.
		numberOfScans = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
				"number_scans_screens", 1);
		rawValuesX = new int[numberOfScans];
		rawValuesY = new int[numberOfScans];
		rawValuesZ = new int[numberOfScans];

		// Redraws the rows with the current preferences only when a result exists.
		if (colorCode != Color.WHITE) {
			loadColorSystems();
			showColorValues();
		}

		// Show active features with a bit of delay.
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed call may run after the screen is gone; any failure is swallowed.
				try {
					showScanShowcase();
				} catch (Exception e) {
				}
			}
		}, 2000);

		// Paired with the unregister in onPause, so GATT broadcasts are handled only while the
		// screen is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createGattFilter());

		// A save dialog still pending (not open) is shown again with the folder chosen in the folder
		// list, when prefs hold an id other than -1.
		if (folderDialog != null && !folderDialog.isAdded()) {
			String folderName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
					"folder_name", "");
			int id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folder_id", -1);
			// -1 means no folder was chosen in the list, so the dialog keeps its own folder.
			if (id != -1) {
				folderDialog.setFolder(folderName, id);
			}
			folderDialog.show(getActivity().getSupportFragmentManager(), "folder_dialog");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
	}

	/**
	 * Frees the manager's single listener slot; the remaining screen claims it again in its
	 * onResume.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		BluetoothServiceManager.getInstance(getActivity().getApplicationContext()).setListener(
				null);
	}

	/**
	 * Preview color of one sample for the multi-sample dialog. It uses the same polynomial and
	 * clamping as processScanResult but on local copies, so the stored result fields stay
	 * untouched.
	 */
	int computeScanColor(int rawX, int rawY, int rawZ) {
		double colorX = evaluatePolynomial(coefficientsX, rawX, rawY, rawZ);
		double colorY = evaluatePolynomial(coefficientsY, rawX, rawY, rawZ);
		double colorZ = evaluatePolynomial(coefficientsZ, rawX, rawY, rawZ);
		ColorValues white = getWhitePoint(getString(R.string.def_illuminant), true);
		colorX = Math.max(0, Math.min(colorX, Double.parseDouble(white.first)));
		colorY = Math.max(0, Math.min(colorY, Double.parseDouble(white.second)));
		colorZ = Math.max(0, Math.min(colorZ, Double.parseDouble(white.third)));

		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(getString(R.string.def_observer));

		// Rgb
		ColorValues rgb = xyzD50ToRgb(isObserver2, illuminant, colorX, colorY, colorZ);
		return Color.argb(255, Integer.parseInt(rgb.first), Integer.parseInt(rgb.second),
				Integer.parseInt(rgb.third));
	}

	/**
	 * Floor of the mean of non-negative values, computed without summing them, so the total can't
	 * overflow int: each value adds its quotient, and the remainders carry over. For {5, 6, 7}:
	 * quotients 1+2+2 give 5, and remainders 2+0+1 make 3, which carries 1, so the result is 6 =
	 * 18/3. An empty array returns 0 without dividing.
	 */
	int combineSamples(int[] values) {
		int average = 0, remainder = 0;
		for (int i = 0; i < values.length; ++i) {
			average += values[i] / values.length;
			remainder += values[i] % values.length;
			average += remainder / values.length;
			remainder %= values.length;
		}
		return average;
	}

	/**
	 * The view is inflated once and kept, since the instance is retained; later calls only set up
	 * the action bar again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.scan_layout, null);
			scanButton = (TextView) rootView.findViewById(R.id.scan);
			loadingView = rootView.findViewById(R.id.loading);
			colorImage = (ImageView) rootView.findViewById(R.id.color_layout);
			valuesLayout = rootView.findViewById(R.id.values_layout);
			colorValuesLayout = (LinearLayout) rootView.findViewById(R.id.color_values);
			illuminantText = (TextView) rootView.findViewById(R.id.illuminent);
			observerText = (TextView) rootView.findViewById(R.id.observer);

			scanButton.setOnClickListener(this);
			rootView.findViewById(R.id.facebook_share).setOnClickListener(this);
			rootView.findViewById(R.id.twitter_share).setOnClickListener(this);
			rootView.findViewById(R.id.gplus_share).setOnClickListener(this);
			rootView.findViewById(R.id.pi_share).setOnClickListener(this);
			rootView.findViewById(R.id.email_share).setOnClickListener(this);
			rootView.findViewById(R.id.other_share).setOnClickListener(this);

			setupViews();
		} else {
			setupActionBar();
		}

		return rootView;
	}

	/**
	 * The service was unbound; further GATT calls need a fresh reference from checkConnection,
	 * startScan or onConnected.
	 */
	@Override
	public void onDisconnected() {
		leService = null;
	}

	/**
	 * Request 1 is the Bluetooth-enable prompt and request 2 the location settings, both started
	 * by startScan. Cancelling 1 shows the Bluetooth-off message, cancelling 2 only re-enables the
	 * button, and any other result opens the device picker. For example, (2, RESULT_OK) fails the
	 * else-if's first test but passes its second and reaches the picker without re-enabling the
	 * button.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		((BaseActivity) getActivity()).removeResultListener(this);
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			DialogHelper.showMessage(getActivity(), getString(R.string.bt_off));
		} else if (requestCode != 2 || resultCode != Activity.RESULT_CANCELED) {
			// Bluetooth or location is available now, let the user pick a device
			showBluetoothPrompt();
			return;
		}

		scanButton.setEnabled(true);
	}

	/**
	 * The button stays disabled until the descriptor pass ends or the screen is reset.
	 */
	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		scanButton.setEnabled(false);
		connectDevice(device);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps connection state, coefficients and the result across
		// configuration changes; onCreateView relies on this to reuse its view.
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null) {
			selectionType = args.getString("type", null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.scan, menu);
		saveMenuItem = menu.findItem(R.id.save);
		paintMenuItem = menu.findItem(R.id.paint);
		// With no result yet there is nothing to save or compare.
		if (colorCode == Color.WHITE) {
			saveMenuItem.setVisible(false);
			paintMenuItem.setVisible(false);
		}
	}

	/**
	 * Called when the service binds and again by the receiver for each reconnect retry. With no
	 * pending address the service is only stored.
	 */
	@Override
	public void onConnected(BluetoothLeService leService) {
		this.leService = leService;
		if (deviceAddress != null) {
			this.leService.connect(deviceAddress);
		}
	}

	/**
	 * Reads four 16-bit little-endian values from the first eight bytes, one byte at a time, so
	 * the buffer's own byte order plays no part. Fewer than eight bytes throws
	 * BufferUnderflowException, and scanIndex must be below numberOfScans.
	 */
	protected void parseSensorBytes(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// The first value is not used
		unsignedShort(bb.get(), bb.get());

		// Keep this read order: the second pair goes to rawValuesX, the third to rawValuesZ and
		// the fourth to rawValuesY.
		rawValuesX[scanIndex] = unsignedShort(bb.get(), bb.get());
		rawValuesZ[scanIndex] = unsignedShort(bb.get(), bb.get());
		rawValuesY[scanIndex] = unsignedShort(bb.get(), bb.get());
	}

	/**
	 * Reads ten little-endian doubles, so the payload must hold at least 80 bytes. add(i, ...)
	 * inserts at index i, so entries already present move behind the new ones, and indices 0–9
	 * hold the latest read.
	 */
	void readCoefficients(byte[] bytes, ArrayList<Double> list) {
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 10; ++i) {
			list.add(i, bb.getDouble());
		}
	}

	/**
	 * Every item is reported as handled, including ids not listed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			// save color data
			folderDialog = SaveColorDialogFragment.newInstance(435345);
			// folderDialogListener handles the dialog's outcomes; the field keeps the dialog so it
			// survives a trip to the folder list.
			folderDialog.setListener(folderDialogListener);
			folderDialog.show(getActivity().getSupportFragmentManager(), "folder_dialog");

			AnalyticsTracker.getInstance(getActivity()).sendEvent(AppSection.SCAN.toString(),
					"SAVED_SCANNED_COLOR", "", 0);
			break;
		case R.id.paint:
			Fragment frag = new PaintCompareFragment();
			Bundle b = new Bundle();
			b.putString("title", getString(R.string.action_paint));

			// The comparison receives the result as a Lab sample under the current illuminant and
			// observer, encoded by ColorSample.
			b.putString("compare_data", labCompareData());

			frag.setArguments(b);
			((BaseActivity) getActivity()).switchFragment(frag, 2);
			break;
		}
		return true;
	}

	/**
	 * Blanks the stored hardware, firmware and serial strings before a read pass. Those
	 * characteristics are read only when present, so values from an earlier device don't remain.
	 */
	void clearDeviceInfo() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(
				GattUuids.FIRMWARE_REVISION_CHARACTERISTIC_UUID, "").commit();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(
				GattUuids.HARDWARE_REVISION_CHARACTERISTIC_UUID, "").commit();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(
				GattUuids.CUSTOM_CHARACTERISTIC_0E_UUID, "").commit();
	}

	/**
	 * Queue characteristics so they can be read and discovered
	 */
	protected void discoverServices() {
		clearDeviceInfo();
		// Loops through available GATT Services for the
		// current connected selected Bluetooth LE device
		List<BluetoothGattService> gattServices = leService.getSupportedGattServices();

		// Service UUIDs are compared as UUID.toString strings, which are lowercase, so the
		// constants must use that form to match.
		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().toString().equals(GattUuids.GENERIC_ACCESS_SERVICE_UUID)) {
				// From the GATT Services, we are looking
				// for these GATT Characteristics:
				BluetoothGattCharacteristic batteryLevelCharacteristic = gattService
						.getCharacteristic(UUID.fromString(GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID));
				// Battery level is both read and subscribed. setCharacteristicNotification only
				// enables delivery on the phone; the device side is switched on later by the
				// descriptor write queued here.
				pendingCharacteristics.push(batteryLevelCharacteristic);
				pendingDescriptors.push(batteryLevelCharacteristic);
				// Sets the characteristics to be used to display data from the
				// device
				leService.setCharacteristicNotification(batteryLevelCharacteristic, true);
				continue;
			}
			// In the custom service, 04 is read and subscribed, 05 and 02 are only subscribed, 0B
			// to 0D are only read for coefficients, and 0E is read when the device offers it.
			if (gattService.getUuid().toString().equals(GattUuids.CUSTOM_SERVICE_UUID)) {
				BluetoothGattCharacteristic customCharacteristic04 = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_04_UUID));
				leService.setCharacteristicNotification(customCharacteristic04, true);
				pendingCharacteristics.push(customCharacteristic04);
				pendingDescriptors.push(customCharacteristic04);

				BluetoothGattCharacteristic customCharacteristic05 = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID));
				leService.setCharacteristicNotification(customCharacteristic05, true);
				pendingDescriptors.push(customCharacteristic05);

				BluetoothGattCharacteristic customCharacteristic02 = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_02_UUID));
				leService.setCharacteristicNotification(customCharacteristic02, true);
				pendingDescriptors.push(customCharacteristic02);

				BluetoothGattCharacteristic customCharacteristic0B = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_0B_UUID));
				// The stacks pop the last pushed entry first, so within this service 0E (if
				// present) is read before 0D, 0C, 0B and 04.
				pendingCharacteristics.push(customCharacteristic0B);

				BluetoothGattCharacteristic customCharacteristic0C = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_0C_UUID));
				pendingCharacteristics.push(customCharacteristic0C);

				BluetoothGattCharacteristic customCharacteristic0D = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_0D_UUID));
				pendingCharacteristics.push(customCharacteristic0D);

				BluetoothGattCharacteristic customCharacteristic0E = gattService
						.getCharacteristic(UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_0E_UUID));
				// Optional characteristic, pushed only when the device has it.
				if (customCharacteristic0E != null) {
					pendingCharacteristics.push(customCharacteristic0E);
				}
				continue;
			}

			if (gattService.getUuid().toString().equals(GattUuids.DEVICE_INFORMATION_SERVICE_UUID)) {
				BluetoothGattCharacteristic hwRevisionCharacteristic = gattService
						.getCharacteristic(UUID.fromString(GattUuids.HARDWARE_REVISION_CHARACTERISTIC_UUID));
				// Revision characteristics are optional as well; whichever exist are read and
				// stored under their UUID keys.
				if (hwRevisionCharacteristic != null) {
					pendingCharacteristics.push(hwRevisionCharacteristic);
				}
				BluetoothGattCharacteristic fwRevisionCharacteristic = gattService
						.getCharacteristic(UUID.fromString(GattUuids.FIRMWARE_REVISION_CHARACTERISTIC_UUID));
				if (fwRevisionCharacteristic != null) {
					pendingCharacteristics.push(fwRevisionCharacteristic);
				}
			}
		}
		// Queue read characteristics
		writeNextCharacteristic();
	}

	/**
	 * Handles every GATT event from the service while the screen is resumed. Each branch either
	 * advances the read or descriptor pass, or moves the scan handshake one step; the handshake is
	 * read 05, write 01, write 05, then the notification on 02.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.i(TAG, "Device Connected");
				// A fresh link clears the retry count.
				reconnectAttempts = 0;
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// Losing the link mid-scan (state 3) resets with the interruption message. While
				// connecting (state 1) it retries through onConnected. Otherwise it resets with
				// the plain disconnect message.
				if (connectionState == 3) {
					resetScreen(getString(R.string.disconnected_in_middle));
					DialogHelper.hideProgressDialog();
				} else if (connectionState == 1) {
					// implementing reconnection
					++reconnectAttempts;
					// Attempts 1 to 4 retry; the fifth disconnect resets the screen and the
					// counter.
					if (reconnectAttempts < 5) {
						Log.e(TAG, "Connection attempt failed! Retrying...");
						onConnected(leService);
						return;
					} else {
						resetScreen(getString(R.string.disconnected_in_middle));
						DialogHelper.hideProgressDialog();
						reconnectAttempts = 0;
					}
				} else {
					resetScreen(getString(R.string.disconnect_msg));
				}

			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Discovery is complete: checkConnection moves to state 2 and starts the read pass
				// when the saved address and the services are available.
				reconnectAttempts = 0;
				DialogHelper.hideProgressDialog();
				checkConnection();

			} else if (BluetoothLeService.ACTION_DATA_READ.equals(action) && uuid != null) {
				// Every read result is recorded before it is dispatched by UUID.
				receivedData.put(uuid, intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));

				// Reads of these two are only recorded.
				if (uuid.equals(GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID)
					|| uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_02_UUID)) {
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID)) {
					// A read of 05 starts a scan, requested by requestDataRead. If the value shows
					// FF and no press is marked, feedback is sent first, and its confirmation
					// schedules the trigger a second later; otherwise the trigger is written at
					// once.
					String value = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX);
					if (value.contains("FF") && !buttonPressed) {
						setTriggerFeedback(true);
					} else {
						setScanTrigger(true);
					}

				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_0B_UUID)) {
					// Each coefficient read fills the list for its axis.
					readCoefficients(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY),
							coefficientsX);
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_0C_UUID)) {
					readCoefficients(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY),
							coefficientsY);
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_0D_UUID)) {
					readCoefficients(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY),
							coefficientsZ);
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_04_UUID)) {
					// Re-broadcast as ACTION_DATA_AVAILABLE with the bytes but no EXTRA_UUID, so
					// this receiver's own DATA_AVAILABLE branch skips its copy.
					Intent monitorIntent = new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE);
					monitorIntent.putExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY,
							intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
					final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
					broadcastManager.sendBroadcast(monitorIntent);
				} else if (uuid.equals(GattUuids.HARDWARE_REVISION_CHARACTERISTIC_UUID)) {

					// Stored under the characteristic's UUID as key, the same keys that
					// clearDeviceInfo blanks.
					PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.edit()
							.putString(GattUuids.HARDWARE_REVISION_CHARACTERISTIC_UUID,
									intent.getStringExtra(BluetoothLeService.EXTRA_DATA))
							.commit();

				} else if (uuid.equals(GattUuids.FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {

					PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.edit()
							.putString(GattUuids.FIRMWARE_REVISION_CHARACTERISTIC_UUID,
									intent.getStringExtra(BluetoothLeService.EXTRA_DATA))
							.commit();
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_0E_UUID)) {
					Log.i(TAG, "DEVICE_SERIAL_NUMBER_CHARACTERISTIC "
						+ intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX));
					PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.edit()
							.putString(GattUuids.CUSTOM_CHARACTERISTIC_0E_UUID,
									intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX))
							.commit();

				}
				// Advances the read pass. Once the pass has finished, this returns at once, so
				// scan-time reads of 05 don't disturb it.
				writeNextCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action) && uuid != null) {
				// Notifications on 02 carry the sensor sample.
				if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_02_UUID)) {
					byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
					// Notifications that arrive before the handshake completes are dropped.
					if (!dataRequested) {
						return;
					}
					// Both gates close before parsing, so a repeated notification can't count as a
					// second sample.
					ackPending = false;
					dataRequested = false;
					parseSensorBytes(data);
					setTriggerFeedback(false);
					// After the increment, scanIndex counts the samples taken, and the newest sits
					// at scanIndex - 1.
					++scanIndex;
					// With one sample the result is processed at once. Otherwise the dialog
					// collects samples, and onScanRequested and onScanFinished drive the rest.
					if (numberOfScans == 1) {
						processScanResult();
						scanIndex = 0;
						buttonPressed = false;
					} else {
						// The first sample opens the dialog with its preview color; later samples
						// are added to it.
						if (scanStepsDialog == null) {
							scanStepsDialog = ScanDialogFragment.newInstance(numberOfScans, computeScanColor(
									rawValuesX[0], rawValuesY[0], rawValuesZ[0]));
							scanStepsDialog.setListener(ScanFragment.this);
							scanStepsDialog.show(getActivity().getSupportFragmentManager(), "scansteps");
						} else {
							scanStepsDialog.addScannedColor(computeScanColor(rawValuesX[scanIndex - 1],
									rawValuesY[scanIndex - 1], rawValuesZ[scanIndex - 1]));
						}
					}
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID)) {
					String value = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX);
					value.contains("FF");
				}
			} else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
				// Write confirmations report the value written as hex.
				String value = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX);
				if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID)) {
					// Only a zero write to 05 after the trigger was confirmed opens the data gate;
					// other writes to 05 have no effect here.
					if (value.contains("00") && ackPending) {
						dataRequested = true;
						return;
					}
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_03_UUID)) {
					// Confirmation of FF written to 03 by setTriggerFeedback(true): it marks the
					// press and schedules the trigger one second later. A zero write clears the
					// press instead.
					if (value.contains("FF")) {
						buttonPressed = true;
						// ask for reading with one sec delay, if user has not released trigger
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// ackPending is cleared so that only the confirmation of this
								// trigger write sets it again.
								ackPending = false;
								setScanTrigger(true);
							}
						}, 1000);
						return;
					}
					buttonPressed = false;
				} else if (uuid.equals(GattUuids.CUSTOM_CHARACTERISTIC_01_UUID)) {
					// Confirmation of the trigger: arms ackPending and writes zero to 05, and the
					// confirmation of that write sets dataRequested.
					if (value.contains("FF")) {
						ackPending = true;
						setLamp(false);
					}
				}
			} else if (BluetoothLeService.ACTION_DATA_DESCRIPTER_WRITE.equals(action)) {
				// Each descriptor write completion starts the next, keeping one GATT write in
				// flight at a time.
				writeNextDescriptor();
			}
		}
	};

	/**
	 * Request the next characteristic's read
	 */
	private void writeNextCharacteristic() {
		// One read at a time: the next is popped only when the receiver sees the previous read
		// complete. When the stack empties, the descriptor pass starts, and the flag turns later
		// calls into no-ops until resetScreen.
		if (characteristicsQueued) {
			return;
		}
		if (!pendingCharacteristics.isEmpty()) {
			BluetoothGattCharacteristic characteristic = pendingCharacteristics.pop();
			leService.readCharacteristic(characteristic);
		} else {
			// After all characteristics have been processed,
			// process all descriptors
			characteristicsQueued = true;
			writeNextDescriptor();
		}
	}

	/**
	 * Pops one characteristic and writes ENABLE_NOTIFICATION_VALUE to its client configuration
	 * descriptor, then waits for ACTION_DATA_DESCRIPTER_WRITE to call back. With nothing left, a
	 * pending scan requests data; otherwise the button is enabled, which ends the connect
	 * sequence.
	 */
	private void writeNextDescriptor() {
		if (!pendingDescriptors.isEmpty()) {
			BluetoothGattCharacteristic characteristic = pendingDescriptors.pop();
			List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
			for (BluetoothGattDescriptor descriptor : descriptors) {
				if (descriptor.getUuid().toString().equals(GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID)) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					leService.writeDescriptor(descriptor);
					return;
				}
			}
		} else {
			// A scan started before the coefficients were read resumes here instead of enabling
			// the button.
			if (startScanPending) {
				startScanPending = false;
				// request for data
				requestDataRead();
				return;
			}
			// The scan button is enabled here
			scanButton.setEnabled(true);
		}
	}

	/**
	 * Same adaptation and Lab step as cielabLongText, but returns an encoded ColorSample tagged
	 * with the raw observer and illuminant strings.
	 */
	private String labCompareData() {
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		String observer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer));
		ColorValues adaptedXyz = adaptXyz(observer.equals(getString(R.string.def_observer)), illuminant, colorX, colorY, colorZ);
		ColorValues cie = xyzToLab(observer.equals(getString(R.string.def_observer)), illuminant,
				Double.parseDouble(adaptedXyz.first), Double.parseDouble(adaptedXyz.second),
				Double.parseDouble(adaptedXyz.third));

		ColorSample s = new ColorSample(ColorSample.ColorModel.LAB, observer, illuminant, cie);
		return ColorSample.encode(s);
	}

	/**
	 * Starts the scan handshake by reading 05; the receiver's read branch continues it.
	 */
	private void requestDataRead() {
		BluetoothGattCharacteristic characteristic = leService.getCharacteristic(
				UUID.fromString(GattUuids.CUSTOM_SERVICE_UUID),
				UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_05_UUID));

		leService.readCharacteristic(characteristic);
	}

	/**
	 * Sets state 0 and drops the service and address; any exception from close is swallowed.
	 */
	private void disconnectGatt() {
		try {
			connectionState = 0;
			if (leService != null) {
				leService.close();
			}
			leService = null;
			deviceAddress = null;
		} catch (Exception e) {
		}
	}

	/**
	 * colorSystems comes from the color_systems preference, a colon-separated list. Its default
	 * joins the whole resource array, so RGB and HEX give RGB:HEX. shownColorSystems comes from
	 * the show_color set and defaults to def_color_systems.
	 */
	private void loadColorSystems() {
		// Default set
		Set<String> defaultSet = new HashSet<>();

		String values = "";
		String[] systems = getActivity().getResources().getStringArray(R.array.color_systems);
		for (String s : systems) {
			if (values.isEmpty()) {
				values = s;
			} else {
				values = values + ":" + s;
			}
		}

		String[] defSystems = getActivity().getResources().getStringArray(R.array.def_color_systems);
		for (String s : defSystems) {
			defaultSet.add(s);
		}
		// Get the current shown color systems from the saved set, or default
		// set if none has been saved
		shownColorSystems = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("show_color", defaultSet);

		// clear comes first, so reloading after a preference change replaces the order instead of
		// appending to it.
		String[] list = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("color_systems", values)
				.split(":");
		colorSystems.clear();
		for (String s : list) {
			colorSystems.add(s);
		}
	}

	/**
	 * Also called on each view reuse, so the bar shows this screen's title and up arrow again.
	 */
	private void setupActionBar() {
		BaseActivity activity = (BaseActivity) getActivity();
		ActionBar bar = activity.getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(getString(R.string.scan));
	}

	/**
	 * Only the did-hide event acts: after the scan showcase, the drawer showcase follows when
	 * have_device is true, which is also the default.
	 */
	OnShowcaseEventListener showcaseListener = new OnShowcaseEventListener() {

		@Override
		public void onShowcaseViewHide(ShowcaseView showcaseView) {

		}

		@Override
		public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
			// After user is done with the scan showcase, highlight drawer
			boolean hasDevice = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("have_device", true);
			if (hasDevice) {
				showDrawerShowcase();
			}
		}

		@Override
		public void onShowcaseViewShow(ShowcaseView showcaseView) {

		}
	};

	/**
	 * Skips when detached or already showing. Single-shot id 1 lets the library show it only once.
	 */
	private void showScanShowcase() {
		if (getActivity() == null) {
			return;
		}
		if (scanShowcase != null && scanShowcase.isShowing()) {
			// already showing
			return;
		}
		scanShowcase = new ShowcaseView.Builder(getActivity(), true).setTarget(
				new ViewTarget(scanButton)).setContentTitle(R.string.showcase_click_to_scan).setContentText(R.string.showcase_click_to_scan_detail)
				.setStyle(R.style.CustomShowcaseTheme2).singleShot(1L).build();
		scanShowcase.setBlocksTouches(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The margin is 15 dp in pixels, so density 2 gives 30 px.
		int margin = (int) (getResources().getDisplayMetrics().density * 15);

		// Without a permanent menu key the bottom margin is four times the margin, for example 120
		// px at density 2.
		if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
			lp.setMargins(margin, margin * 2, margin, margin);
		} else {
			lp.setMargins(margin, margin * 2, margin, margin * 4);
		}

		scanShowcase.setButtonPosition(lp);
		scanShowcase.setOnShowcaseEventListener(showcaseListener);
	}

	private void showDrawerShowcase() {
		if (getActivity() == null) {
			return;
		}
		// The target is computed when the library asks for it: a point half the action bar's
		// height from the left edge, at the bar's vertical centre in window coordinates.
		Target pointProvider = new Target() {
			@Override
			public Point getPoint() {
				View view = getActivity().findViewById(R.id.action_bar);

				int[] locations = new int[2];
				view.getLocationInWindow(locations);

				// For a 56 px bar whose top is at window y 24, this gives the point (28, 52).
				return new Point(view.getHeight() / 2, locations[1] + view.getHeight() / 2);
			}
		};

		if (drawerShowcase != null && drawerShowcase.isShowing()) {
			// already showing
			return;
		}

		// Single-shot id 2, attached to the decor view so it can cover the action bar.
		drawerShowcase = new ShowcaseView.Builder(getActivity(), true).useDecorViewAsParent().setTarget(
				pointProvider).setContentTitle(R.string.showcase_drawer).setContentText(R.string.showcase_drawer_detail)
				.setStyle(R.style.CustomShowcaseTheme2).singleShot(2L).build();
		drawerShowcase.setBlocksTouches(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int margin = (int) (getResources().getDisplayMetrics().density * 15);
		if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
			lp.setMargins(margin, margin * 2, margin, margin);
		} else {
			lp.setMargins(margin, margin * 2, margin, margin * 4);
		}
		drawerShowcase.setButtonPosition(lp);

	}

	/**
	 * One-time setup for a new view: it claims the listener slot, gets the adapter, adopts any
	 * existing connection, loads the color systems and gets the vibrator.
	 */
	void setupViews() {
		setupActionBar();

		BluetoothServiceManager.getInstance(getActivity().getApplicationContext()).setListener(this);
		handler = new Handler();
		BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = manager.getAdapter();

		// checkConnection copes with a null adapter on devices without Bluetooth.
		checkConnection();
		loadColorSystems();
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Unknown names and systems missing from the shown set leave value empty, so no row is added.
	 */
	void addColorRow(String system) {
		String value = "";
		if (system.equals("RGB") && shownColorSystems.contains("RGB")) {
			value = rgbText;
		} else if (system.equals("HEX") && shownColorSystems.contains("HEX")) {
			value = hexText;
		} else if (system.equals("XYZ") && shownColorSystems.contains("XYZ")) {
			value = xyzText();
		} else if (system.equals("CMYK") && shownColorSystems.contains("CMYK")) {
			value = cmykLabeledText();
		} else if (system.equals("CIELAB") && shownColorSystems.contains("CIELAB")) {
			value = cielabLongText();
		} else if (system.equals("ACEScg") && shownColorSystems.contains("ACEScg")) {
			value = acesCgText();
		} else if (system.equals("ACES") && shownColorSystems.contains("ACES")) {
			value = acesText();
		} else if (system.equals("Linear sRGB") && shownColorSystems.contains("Linear sRGB")) {
			value = linearSrgbText();
		} else if (system.equals("LCH(ab)") && shownColorSystems.contains("LCH(ab)")) {
			value = lchText();
		}

		if (!value.isEmpty()) {
			TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.text_view, null);
			tv.setText(value);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			colorValuesLayout.addView(tv, lp);

		}
	}

	/**
	 * Adopts a live connection from the manager. This needs an enabled adapter, a saved address, a
	 * bound service and discovered services. If state isn't 2 yet, it moves to 2, starts the read
	 * pass and disables the button until that pass ends. Otherwise the service is closed, and a
	 * screen that believed it was connected is reset.
	 */
	void checkConnection() {
		// Only checks the connection when Bluetooth is available and enabled
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			String savedAddress = BluetoothServiceManager.getInstance(getActivity()).getDeviceAddress();
			leService = BluetoothServiceManager.getInstance(getActivity()).getService();
			if (savedAddress != null && leService != null && leService.getSupportedGattServices() != null) {
				if (connectionState != 2) {
					if (connectTimer != null) {
						connectTimer.cancel();
					}
					deviceAddress = savedAddress;
					connectionState = 2;
					discoverServices();
					scanButton.setText(R.string.scan_with_nix);
					scanButton.setEnabled(false);
				}
			} else {
				if (leService != null) {
					leService.close();
				}
				if (connectionState == 2) {
					connectionState = 0;
					resetScreen(getString(R.string.disconnected_in_middle));
				}
			}
		}
	}

	void startScan() {
		// Checked in order: Bluetooth on, location on, then the saved device or the device picker.
		// Each earlier step returns and resumes through handleActivityResult.
		if (!bluetoothAdapter.isEnabled()) {
			((BaseActivity) getActivity()).addResultListener(this);
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			getActivity().startActivityForResult(enableBtIntent, 1);
			return;
		}

		if (!isLocationEnabled(getContext())) {
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setMessage(getString(R.string.location_error));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							((BaseActivity) getActivity()).addResultListener(ScanFragment.this);
							Intent enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							getActivity().startActivityForResult(enableIntent, 2);
						}
					});
			alertDialog.show();
			return;
		}

		// A saved device skips the picker; discoverServices re-enables the button at the end of
		// the descriptor pass.
		String savedAddress = BluetoothServiceManager.getInstance(getActivity()).getDeviceAddress();
		if (savedAddress != null) {
			if (connectTimer != null) {
				connectTimer.cancel();
			}
			deviceAddress = savedAddress;
			connectionState = 2;
			leService = BluetoothServiceManager.getInstance(getActivity()).getService();
			discoverServices();
			scanButton.setText(R.string.scan_with_nix);
			scanButton.setEnabled(false);
		} else {
			showBluetoothPrompt();
		}
	}

	/**
	 * From KitKat on, LOCATION_MODE must not be OFF, and a missing setting counts as off. On
	 * earlier versions, any allowed provider counts as enabled.
	 */
	public static boolean isLocationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode;
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			String locationProviders = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * The picker answers through onDeviceSelected.
	 */
	void showBluetoothPrompt() {
		// Show the device selection dialog
		DeviceListFragment frag = DeviceListFragment.newInstance(this);
		frag.show(getFragmentManager(), "dialog");
	}

	/**
	 * Writes 255 or 0 to characteristic 01; the confirmation of 255 arms ackPending.
	 */
	private void setScanTrigger(boolean on) {
		BluetoothGattCharacteristic characteristic = leService.getCharacteristic(
				UUID.fromString(GattUuids.CUSTOM_SERVICE_UUID),
				UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_01_UUID));

		if (on) {
			characteristic.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		} else {
			characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}

		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		leService.writeCharacteristic(characteristic);
	}

	/**
	 * Writes 03, and vibrates when haptics are on: one 100 ms pulse for on. For off, the pattern
	 * 0, 100, 50, 100 gives two 100 ms pulses 50 ms apart, and -1 means no repeat.
	 */
	private void setTriggerFeedback(boolean on) {
		BluetoothGattCharacteristic characteristic = leService.getCharacteristic(
				UUID.fromString(GattUuids.CUSTOM_SERVICE_UUID),
				UUID.fromString(GattUuids.CUSTOM_CHARACTERISTIC_03_UUID));

		if (on) {
			characteristic.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			if (hapticEnabled) {
				vibrator.vibrate(100);
			}
		} else {
			characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			if (hapticEnabled) {
				long[] pattern = { 0, 100, 50, 100 };
				vibrator.vibrate(pattern, -1);
			}
		}

		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		leService.writeCharacteristic(characteristic);
	}

	/**
	 * Labelled CMYK for the result rows and the full share text; each percentage is truncated.
	 */
	private String cmykLabeledText() {
		ColorValues cmyk = CmykConverter.xyzToCmyk(colorX, colorY,
				colorZ);
		return "CMYK - C:" + (int) Double.parseDouble(cmyk.first) + "% M:"
				+ (int) Double.parseDouble(cmyk.second) + "% Y:"
				+ (int) Double.parseDouble(cmyk.third) + "% K:"
				+ (int) Double.parseDouble(cmyk.fourth) + "%";
	}

	/**
	 * This and the two ACES converters print the strings ColorConverter returns unchanged, with no
	 * extra rounding.
	 */
	private String linearSrgbText() {
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(
				getString(R.string.def_observer));
		ColorValues rgb = xyzToLinearSrgb(isObserver2, illuminant, colorX, colorY, colorZ);
		return "Lin. sRGB - R:" + rgb.first + " G:" + rgb.second + " B:" + rgb.third;
	}

	private String acesText() {
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(
				getString(R.string.def_observer));
		ColorValues rgb = xyzToAces(
				isObserver2, illuminant, colorX, colorY, colorZ);
		return "ACES - R:" + rgb.first + " G:" + rgb.second + " B:" + rgb.third;
	}

	private String acesCgText() {
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(
				getString(R.string.def_observer));
		ColorValues rgb = xyzToAcesCg(isObserver2, illuminant, colorX, colorY, colorZ);
		return "ACEScg - R:" + rgb.first + " G:" + rgb.second + " B:" + rgb.third;
	}

	@Override
	public void onClick(View view) {
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		String observer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("observer",
				getActivity().getString(R.string.def_observer));

		// The full share text is built on every click, including the scan button, before the
		// switch picks the action.
		String shareText = getString(R.string.share_color_text) + rgbText + "\n";
		shareText += hexText + "\n";
		shareText += cmykLabeledText() + "\n";
		shareText += xyzText() + "\n";
		shareText += cielabLongText() + "\n";
		shareText += lchText() + "\n";
		shareText += acesText() + "\n";
		shareText += acesCgText() + "\n";
		shareText += linearSrgbText() + "\n";
		shareText += "\n" + getString(R.string.illuminant) + ": " + illuminant;
		shareText += "\n" + getString(R.string.observer) + ": " + observer;
		shareText += "\n\nhttp://www.colorapp.example";

		ShareContent shareContent = new ShareContent(ShareHelper.captureView(colorImage),
				getString(R.string.share_color_subject), shareText);
		switch (view.getId()) {
		case R.id.facebook_share:
			ShareHelper.shareToFacebook(getActivity(), shareContent);
			break;
		case R.id.twitter_share:
			// The twitter target gets a shorter text in the link slot: unlabelled Lab, hexLabel
			// and short CMYK.
			String twitterText = getString(R.string.share_color_twitter) + cielabText() + "\n";
			twitterText += hexLabel + "\n";
			twitterText += cmykText() + "\n";
			shareContent.setLink(twitterText);
			ShareHelper.shareToTwitter(getActivity(), shareContent);
			break;
		case R.id.gplus_share:
			ShareHelper.shareToGooglePlus(getActivity(), shareContent);
			break;
		case R.id.pi_share:
			ShareHelper.shareToPinterest(getActivity(), shareContent);
			break;
		case R.id.scan:
			// The button text acts as the mode: the scan label means connected and ready, and any
			// other text starts the connect steps.
			if (scanButton.getText().toString().equals(getString(R.string.scan_with_nix))) {
				// folderId goes back to -1 so that saving the new result doesn't delete the
				// previous result's auto-saved row.
				folderId = -1;
				// With no coefficients the read pass runs again, and startScanPending turns its
				// end into a data request.
				if (coefficientsX.size() == 0) {
					// coefficients have not been requested yet
					startScanPending = true;
					// Start discover services again. writeNextDescriptor will
					// trigger a data request, when done with characteristics
					discoverServices();
				} else {
					requestDataRead();
				}
				// State 3 makes a disconnect during the scan reset with the interruption message.
				connectionState = 3;
				loadingView.setVisibility(View.VISIBLE);
				scanButton.setEnabled(false);
				saveMenuItem.setEnabled(false);
				paintMenuItem.setEnabled(false);
				((MainActivity)getActivity()).setDrawerLocked(true);
			} else {
				startScan();
			}
			break;
		case R.id.email_share:
			ShareHelper.shareByEmail(getActivity(), shareContent);
			break;
		case R.id.other_share:
			ShareHelper.shareToAnyApp(getActivity(), shareContent);
			break;
		}
	}

	void connectDevice(BluetoothDevice device) {
		connectionState = 1;
		// Gives the connection 30 s. Ticks every 5 s do nothing, and on finish it gives up only if
		// the state is still 1.
		connectTimer = new CountDownTimer(30000, 5000) {
			@Override
			public void onFinish() {
				if (connectionState == 1) {
					disconnectGatt();
					DialogHelper.hideProgressDialog();
					resetScreen(getString(R.string.not_able_to_connect));
					reconnectAttempts = 0;
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
		DialogHelper.showProgressDialog(getActivity(), getString(R.string.connecting_to_device), false);
		// save device and store
		deviceAddress = device.getAddress();
		BluetoothServiceManager.getInstance(getActivity()).bindAndConnect();
	}

	/**
	 * Returns to the disconnected state. Coefficients are cleared so the next scan reads them
	 * again, and every handshake flag is reset; a null message skips the dialog.
	 */
	void resetScreen(final String message) {
		connectionState = 0;
		coefficientsX.clear();
		coefficientsY.clear();

		coefficientsZ.clear();

		dataRequested = false;
		buttonPressed = false;
		scanIndex = 0;
		startScanPending = false;
		// Clearing this lets the next discoverServices run a full read pass.
		characteristicsQueued = false;
		if(message != null){
			DialogHelper.showMessage(getActivity(), message);}

		scanButton.setText(R.string.connect_to_nix);
		scanButton.setEnabled(true);
		valuesLayout.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		saveMenuItem.setVisible(false);
		paintMenuItem.setVisible(false);
		((MainActivity)getActivity()).setDrawerLocked(false);

		folderId = -1;
		// A colorCode equal to Color.WHITE is treated as "no result": the menu items stay hidden
		// and onResume() skips the values.
		colorCode = Color.WHITE;
		colorImage.setImageDrawable(getResources().getDrawable(
				R.drawable.ab_background_textured_example));
	}

	/**
	 * Covers every action the receiver handles.
	 */
	private static IntentFilter createGattFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Adds the various filters
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_DESCRIPTER_WRITE);
		return intentFilter;
	}

	SaveColorListener folderDialogListener = new SaveColorListener() {
		@Override
		public void onSelectFolder() {
			// Hides the dialog but keeps the reference, so onResume shows it again with the folder
			// the list stored in preferences.
			if (folderDialog != null) {
				folderDialog.getDialog().dismiss();

				Fragment frag = new SelectionListFragment();
				Bundle b = new Bundle();
				b.putString("data_type", "folders");
				b.putString("type", "selection");
				frag.setArguments(b);
				((BaseActivity) getActivity()).switchFragment(frag, 2);
			}
		}

		@Override
		public void onSave(String name, String directions, String folder, int folderId) {
			if (folderDialog != null) {
				folderDialog.getDialog().dismiss();
				folderDialog = null;

				// An empty folder name becomes the blank_folder string.
				if (folder.equals("")) {
					folder = getString(R.string.blank_folder);
				}

				ContentValues values;

				// The automatic recent-scan row for this result is replaced by the one saved here.
				if (ScanFragment.this.folderId != -1) {
					// switching folders, remove old folder color
					getActivity().getContentResolver().delete(ColorProviderUris.colorListUri,
							"_id" + " = " + ScanFragment.this.folderId, null);
					ScanFragment.this.folderId = -1;
				}

				// The parameter shadows the field; -1 means a new folder, which is inserted and
				// whose row id is used.
				if (folderId == -1) {
					values = new ContentValues();
					values.put("folder_name", folder);
					Uri uri = getActivity().getContentResolver().insert(ColorProviderUris.folderListUri, values);
					folderId = (int) ContentUris.parseId(uri);
				}

				values = new ContentValues();
				values.put("color_name", name);
				values.put("color_code", colorCode);
				values.put("folder_id", folderId);
				values.put("color_scan", 1);
				values.put("color_code_x", colorX);
				values.put("color_code_y", colorY);
				values.put("color_code_z", colorZ);
				values.put("color_description", directions);
				values.put("color_illuminent", PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString("illuminant",
								getActivity().getString(R.string.def_illuminant)));
				values.put("color_observer", PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString("observer",
								getActivity().getString(R.string.def_observer)));
				values.put("color_scan_time_stamp", System.currentTimeMillis());

				// Save color
				getActivity().getContentResolver().insert(ColorProviderUris.colorListUri, values);

				// Remembered as defaults for the next save.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				editor.putString("default_folder", folder);
				editor.putInt("default_folder_id", folderId);
				editor.apply();
				Toast.makeText(getActivity(), getString(R.string.saved_color), Toast.LENGTH_SHORT).show();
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
	 * Auto-saves each result into the recent-scans folder under a name built from its RGB, e.g.
	 * 0xFF1A2B3C gives R:26 G:43 B:60. It returns the new row id, which processScanResult keeps in
	 * folderId.
	 */
	int saveScanToDb() {
		ContentValues values = new ContentValues();
		values.put("color_name", "R:" + Color.red(colorCode) + " G:" + Color.green(colorCode)
				+ " B:" + Color.blue(colorCode));
		values.put("color_code", colorCode);
		values.put("color_code_x", colorX);
		values.put("color_code_y", colorY);
		values.put("color_code_z", colorZ);
		values.put("color_scan", 2);
		values.put("color_illuminent", PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("illuminant", getActivity().getString(R.string.def_illuminant)));
		values.put("color_observer", PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getString("observer",
				getActivity().getString(R.string.def_observer)));
		values.put("folder_id", getRecentFolderId());
		values.put("color_scan_time_stamp", System.currentTimeMillis());

		// Save color
		Uri colorUri = getActivity().getContentResolver().insert(ColorProviderUris.colorListUri, values);
		return (int) ContentUris.parseId(colorUri);
	}
	/**
	 * Looks up the folder by the literal name Recent Scans and creates it when absent; the cursor
	 * is closed on both paths.
	 */
	int getRecentFolderId() {
		// find or create recent scans
		Cursor c = getActivity().getContentResolver().query(ColorProviderUris.folderListUri, null,
				"folder_name" + " = 'Recent Scans'", null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			int id = c.getInt(c.getColumnIndex("_id"));

			c.close();
			return id;
		} else {
			ContentValues values = new ContentValues();
			values.put("folder_name", "Recent Scans");
			Uri uri = getActivity().getContentResolver().insert(ColorProviderUris.folderListUri, values);
			if (c != null) {
				c.close();
			}
			return (int) ContentUris.parseId(uri);
		}
	}

	/**
	 * The multi-sample dialog asks for each further sample this way.
	 */
	@Override
	public void onScanRequested() {
		requestDataRead();
	}

	/**
	 * Averages what is in the arrays, sends the release feedback and closes the dialog; scanIndex
	 * goes back to 0 for the next series.
	 */
	@Override
	public void onScanFinished() {
		processScanResult();
		setTriggerFeedback(false);
		scanIndex = 0;
		buttonPressed = false;
		scanStepsDialog.dismiss();
		scanStepsDialog = null;
	}

	/**
	 * Turns the samples into a result: averaged raw channels, the polynomials, clamping, then RGB.
	 * It then restores the ready state and either returns the color to a selecting caller or
	 * auto-saves and shows it.
	 */
	void processScanResult() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("have_device",
				true).commit();

		int rawX = combineSamples(rawValuesX);
		int rawY = combineSamples(rawValuesY);
		int rawZ = combineSamples(rawValuesZ);

		colorX = evaluatePolynomial(coefficientsX, rawX, rawY, rawZ);
		colorY = evaluatePolynomial(coefficientsY, rawX, rawY, rawZ);
		colorZ = evaluatePolynomial(coefficientsZ, rawX, rawY, rawZ);
		clampColorValues();

		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"illuminant", getActivity().getString(R.string.def_illuminant));
		boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"observer", getActivity().getString(R.string.def_observer)).equals(getString(R.string.def_observer));

		// Rgb
		ColorValues rgb = xyzD50ToRgb(isObserver2, illuminant, colorX, colorY, colorZ);
		rgbText = "RGB - R:" + rgb.first + " G:" + rgb.second + " B:" + rgb.third;
		colorCode = Color.argb(255, Integer.parseInt(rgb.first), Integer.parseInt(rgb.second),
				Integer.parseInt(rgb.third));

		// toHexString of an opaque color always starts with ff. After uppercasing, replaceFirst
		// drops that alpha: 0xFF1A2B3C gives ff1a2b3c, then FF1A2B3C, then 1A2B3C.
		hexText = "HEX - #" + Integer.toHexString(colorCode).toUpperCase(Locale.getDefault())
				.replaceFirst("FF", "");
		hexLabel = "HEX: #" + Integer.toHexString(colorCode).toUpperCase(Locale.getDefault())
				.replaceFirst("FF", "");

		loadingView.setVisibility(View.GONE);
		if (connectTimer != null) {
			connectTimer.cancel();
		}
		// Back to connected, so the next click scans directly.
		connectionState = 2;

		colorImage.setImageDrawable(new ColorDrawable(colorCode));
		valuesLayout.setVisibility(View.VISIBLE);
		saveMenuItem.setVisible(true);
		paintMenuItem.setVisible(true);
		saveMenuItem.setEnabled(true);
		paintMenuItem.setEnabled(true);
		scanButton.setEnabled(true);
		reconnectAttempts = 0;
		((MainActivity)getActivity()).setDrawerLocked(false);

		AnalyticsTracker.getInstance(getActivity()).sendEvent(AppSection.SCAN.toString(),
				"SCANNED_COLOR", String.format(Locale.US, "%.6f,%.6f,%.6f", colorX, colorY, colorZ),
				System.currentTimeMillis());

		// The sample returns as encoded XYZ with the current observer and illuminant, and the back
		// press goes back to the caller.
		if (selectionType != null && selectionType.equals("selection")) {
			ColorValues values = new ColorValues("" + colorX, "" + colorY, "" + colorZ);
			ColorSample sensed = new ColorSample(ColorSample.ColorModel.XYZ, PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString("observer",
							getActivity().getString(R.string.def_observer)), illuminant, values);
			String encodedSample = ColorSample.encode(sensed);
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("selected_color",
					encodedSample).commit();

			getActivity().onBackPressed();
		} else {
			folderId = saveScanToDb();

			showSaveShowcase();

			loadColorSystems();
			showColorValues();

			showFeedbackSurvey();
		}
	}

	/**
	 * Targets the action bar's child at index 2; single-shot id 3.
	 */
	private void showSaveShowcase() {
		// Showcase save button
		// Targets the third child of the action bar view.
		ShowcaseView saveShowcase = new ShowcaseView.Builder(getActivity(), true).useDecorViewAsParent()
				.setTarget(new ViewTarget(((ViewGroup) getActivity()
				.findViewById(R.id.action_bar)).getChildAt(2))).setContentTitle(R.string.showcase_save)
				.setContentText(R.string.showcase_save_detail).setStyle(R.style.CustomShowcaseTheme2).singleShot(3L).build();

		saveShowcase.setBlocksTouches(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int margin = (int) (getResources().getDisplayMetrics().density * 15);
		if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
			lp.setMargins(margin, margin * 2, margin, margin);
		} else {
			lp.setMargins(margin, margin * 2, margin, margin * 4);
		}
		saveShowcase.setButtonPosition(lp);
	}

	/**
	 * Runs only for the en display language and until the survey is completed. The threshold is 30
	 * scans before the first offer, 10 after it, and 0 (every scan) when ask_feedback is 10 or
	 * more. For a first-time user the count reaches 31 on the 31st scan, which exceeds 30 and
	 * shows the dialog.
	 */
	void showFeedbackSurvey() {
		try {
			String language = getString(R.string.display_language);
			if (!language.equals("en")) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor editor = prefs.edit();

		int askFeedback = prefs.getInt("ask_feedback", 0);
		int feedbackCount = prefs.getInt("feedback_scan_count", 0);
		boolean surveyOffered = prefs.getBoolean("survey_offered", false);
		boolean surveyCompleted = prefs.getBoolean("survey_completed", false);

		if (surveyCompleted) {
			return;
		}

		int feedbackMod = 10;
		boolean alreadyAsked = askFeedback >= 10;
		if (!alreadyAsked) {
			if (!surveyOffered) {
				feedbackMod = 30;
			}
		} else {
			feedbackMod = 0;
		}

		// The incremented count is compared, so a threshold of 0 shows the dialog on every call.
		if (++feedbackCount > feedbackMod) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.alert_pro_app_survey_title))
					.setMessage(R.string.alert_pro_app_survey_message);

			dialog.setPositiveButton(R.string.action_take_survey, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					editor.putBoolean("survey_completed", true).apply();
					try {
						Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse("https://survey.example/to/form"));
						startActivity(t);
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.error_web_browser, Toast.LENGTH_LONG).show();
					}
				}
			});

			// Later resets the count to 0. It is clicked after the apply at the end of this
			// method, so the reset wins.
			dialog.setNegativeButton(R.string.action_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					editor.putInt("feedback_scan_count", 0).apply();
				}
			});

			// No thanks appears only from the second prompt on, since surveyOffered was read
			// before this dialog set it.
			if (surveyOffered) {
				dialog.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						editor.putBoolean("survey_completed", true).apply();
					}
				});
			}

			// ask_feedback is reset, so the every-scan threshold ends once the dialog shows.
			editor.putBoolean("survey_offered", true);
			editor.putInt("ask_feedback", 0);
			editor.apply();

			dialog.setCancelable(false);
			dialog.show();
		}

		// Written on every call, including when the dialog shows.
		editor.putInt("feedback_scan_count", feedbackCount).apply();
	}
}
