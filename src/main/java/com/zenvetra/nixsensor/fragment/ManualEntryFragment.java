/*
 * Lets the user type a colour as L*a*b*, RGB, CMYK or a six-digit hex code, shows it live and
 * stores it when Done is tapped. The spinner picks which group of fields is visible. Text watchers
 * turn each edit into an opaque preview colour held in selectedColor and painted on colorLayout.
 * Input filters limit what each field accepts. onClick encodes the visible model as a ColorSample,
 * writes it to the default shared preferences under "selected_color" and then leaves the screen;
 * onCreateView must run first, since every handler uses the views it binds.
 */
package com.zenvetra.nixsensor.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.CmykConverter;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;

import java.util.Locale;

public class ManualEntryFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

	/**
	 * These view fields are null until onCreateView binds them, and every watcher, filter and
	 * handler below reads them.
	 */
	Spinner labSpinner;
	EditText rValue, gValue, bValue, cValue, mValue, yValue, kValue, hexValue, lValue, aValue, bLabValue;
	View rgbLayout, cmykLayout, htmlLayout, labLayout, colorLayout, doneButton;
	int selectedColor = Color.TRANSPARENT;
	/**
	 * Kept across resumes so showShowcase can tell whether the tutorial overlay is still on
	 * screen.
	 */
	ShowcaseView showcaseView;

	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The positions follow the order of R.array.labs_array, which LabsAdapter lists: 0
			// Lab, 1 RGB, 2 CMYK, 3 HTML; buildSelectedColorData relies on the same numbers.
			switch (position) {
				case 0: // lab
					rgbLayout.setVisibility(View.GONE);
					cmykLayout.setVisibility(View.GONE);
					htmlLayout.setVisibility(View.GONE);
					labLayout.setVisibility(View.VISIBLE);
					break;
				case 1: // rgb
					rgbLayout.setVisibility(View.VISIBLE);
					cmykLayout.setVisibility(View.GONE);
					htmlLayout.setVisibility(View.GONE);
					labLayout.setVisibility(View.GONE);
					break;
				case 2: // cmyk
					rgbLayout.setVisibility(View.GONE);
					cmykLayout.setVisibility(View.VISIBLE);
					htmlLayout.setVisibility(View.GONE);
					labLayout.setVisibility(View.GONE);
					break;
				case 3: // html
					rgbLayout.setVisibility(View.GONE);
					cmykLayout.setVisibility(View.GONE);
					htmlLayout.setVisibility(View.VISIBLE);
					labLayout.setVisibility(View.GONE);
					break;
				// An unknown position changes no layout and also leaves the preview and
				// selectedColor as they are.
				default:
					return;
			}
			// The preview goes back to the textured drawable until an edit in the newly shown
			// fields computes a colour again.
			colorLayout.setBackgroundResource(R.drawable.ab_background_textured_example);
			// Color.TRANSPARENT, the initial value, is never an entered colour (those are all
			// opaque), so a fresh screen and a just-switched mode both count as "no colour yet"
			// for onClick.
			selectedColor = Color.TRANSPARENT;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	TextWatcher hexWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only a complete six-character code is parsed; "#" plus six hex digits gives a colour
			// with alpha 255, so shorter or longer text leaves the preview unchanged.
			if (s.length() == 6) {
				updateFromHex(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * One instance serves all four CMYK fields; s is only the field just edited, while
	 * updateFromCmyk rereads all four and treats empty ones as 0.
	 */
	TextWatcher cmykWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().isEmpty())
				return;
			updateFromCmyk();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	TextWatcher rgbWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().isEmpty())
				return;
			updateFromRgb();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	TextWatcher labWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A lone "-" is skipped here; other partial numbers such as "." or "-." reach
			// updateFromLab and stop in its catch.
			if (s.toString().isEmpty() || s.toString().equals("-"))
				return;
			updateFromLab();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	// accepts one leading digit and up to two decimals
	InputFilter decimalFilter = new InputFilter() {
		final int digitsBeforeDecimal = 1;
		final int digitsAfterDecimal = 2;

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Builds the text as it would look after the edit and tests that, not just the typed
			// characters.
			StringBuilder builder = new StringBuilder(dest);
			builder.replace(dstart, dend, source.subSequence(start, end).toString());
			// A match needs an optional single digit 1-9, then optionally "." and at most two
			// digits, so "5.25" and ".5" pass while "0.5" and "12" do not.
			if (!builder.toString().matches("(([1-9]{1})([0-9]{0,0})?)?(\\.[0-9]{0,2})?")) {
				// For a rejected deletion (empty source) the removed text is returned, which keeps
				// it; a rejected insertion is dropped; null accepts the edit.
				if (source.length() == 0)
					return dest.subSequence(dstart, dend);
				return "";
			}
			return null;
		}
	};

	private void updateFromCmyk() {
		// Percentages become fractions before conversion, e.g. C 50, M 0, Y 100, K empty give 0.5,
		// 0, 1, 0.
		ColorValues lab = CmykConverter.cmykToLab(
				cValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(cValue.getText().toString()) / 100,
				mValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(mValue.getText().toString()) / 100,
				yValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(yValue.getText().toString()) / 100,
				kValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(kValue.getText().toString()) / 100);
		// The Lab result's first, second, third fields carry L, a, b in that order.
		ColorValues rgb = ColorConverter.labToRgb(true, "D50", Double.parseDouble(lab.first), Double.parseDouble(lab.second),
				Double.parseDouble(lab.third));
		selectedColor = Color.argb(255, Integer.parseInt(rgb.first), Integer.parseInt(rgb.second), Integer.parseInt(rgb.third));
		colorLayout.setBackgroundColor(selectedColor);
	}

	private void updateFromRgb() {
		// Empty channels count as 0, so typing only R = 255 previews pure red (255, 0, 0).
		selectedColor = Color.argb(255, rValue.getText().toString().isEmpty() ? 0 : Integer.parseInt(rValue.getText().toString()), gValue
				.getText().toString().isEmpty() ? 0 : Integer.parseInt(gValue.getText().toString()), bValue.getText().toString().isEmpty() ? 0 : Integer.parseInt(bValue.getText().toString()));

		colorLayout.setBackgroundColor(selectedColor);
		
	}

	private String buildSelectedColorData() {
		// Illuminant and observer come from preferences with resource-string defaults and are
		// stored in the sample whatever the model.
		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("illuminant", getActivity().getString(R.string.def_illuminant));
		String observer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("observer", getActivity().getString(R.string.def_observer));
		//L*a*b
		if (labSpinner.getSelectedItemPosition() == 0) {
			ColorValues values = new ColorValues();
			// Empty text, or a "-" or "." not yet followed by a digit, is stored as 0.
			values.first = (lValue.getText().toString().matches("-?\\.?")) ? "0" : lValue.getText().toString();
			values.second = (aValue.getText().toString().matches("-?\\.?")) ? "0" : aValue.getText().toString();
			values.third = (bLabValue.getText().toString().matches("-?\\.?")) ? "0" : bLabValue.getText().toString();

			ColorSample sample = new ColorSample(ColorSample.ColorModel.LAB, observer, illuminant, values);
			return ColorSample.encode(sample);
		}

		//CMYK
		if (labSpinner.getSelectedItemPosition() == 2) {
			ColorValues values = new ColorValues();
			// Each value is stored as a fraction with two decimals in Locale.US, so the point is
			// always "." — e.g. 50 gives "0.50" and 7 gives "0.07".
			values.first = (cValue.getText().toString().isEmpty()) ? "0" :String.format(Locale.US, "%.2f",  Double.parseDouble(cValue.getText().toString())/100);
			values.second = (mValue.getText().toString().isEmpty()) ? "0" :String.format(Locale.US, "%.2f",  Double.parseDouble(mValue.getText().toString())/100);
			values.third = (yValue.getText().toString().isEmpty()) ? "0" :String.format(Locale.US, "%.2f",  Double.parseDouble(yValue.getText().toString())/100);
			values.fourth = (kValue.getText().toString().isEmpty()) ? "0" :String.format(Locale.US, "%.2f",  Double.parseDouble(kValue.getText().toString())/100);

			ColorSample sample = new ColorSample(ColorSample.ColorModel.CMYK, observer, illuminant, values);
			return ColorSample.encode(sample);
		}

		//HEX
		ColorValues values = new ColorValues();
		// RGB (position 1) and HTML both end here and store the colour as a signed decimal int,
		// e.g. opaque red 0xFFFF0000 becomes "-65536"; second and third are empty and fourth is
		// left unset.
		values.first = selectedColor+"";
		values.second = "";
		values.third = "";

		ColorSample sample = new ColorSample(ColorSample.ColorModel.HEX, observer, illuminant, values);
		return ColorSample.encode(sample);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; showShowcase only builds a new overlay when none is showing.
		showShowcase();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.manul_entry, null);

		labSpinner = (Spinner) view.findViewById(R.id.labs);
		rValue = (EditText) view.findViewById(R.id.r_value);
		gValue = (EditText) view.findViewById(R.id.g_value);
		bValue = (EditText) view.findViewById(R.id.b_value);
		cValue = (EditText) view.findViewById(R.id.c_value);
		mValue = (EditText) view.findViewById(R.id.m_value);
		yValue = (EditText) view.findViewById(R.id.y_value);
		kValue = (EditText) view.findViewById(R.id.k_value);
		hexValue = (EditText) view.findViewById(R.id.hex_value);

		lValue = (EditText) view.findViewById(R.id.l_value);
		aValue = (EditText) view.findViewById(R.id.a_value);
		bLabValue = (EditText) view.findViewById(R.id.b1_value);

		rgbLayout = view.findViewById(R.id.rgb_layout);
		cmykLayout = view.findViewById(R.id.cmyk_layout);
		htmlLayout = view.findViewById(R.id.html_layout);
		labLayout = view.findViewById(R.id.lab_layout);
		colorLayout = view.findViewById(R.id.color_layout);

		doneButton = view.findViewById(R.id.done);
		doneButton.setOnClickListener(this);

		// The watchers are added before any text is set, so they also react to changes made in
		// code, not only to typing.
		hexValue.addTextChangedListener(hexWatcher);
		cValue.addTextChangedListener(cmykWatcher);
		mValue.addTextChangedListener(cmykWatcher);
		yValue.addTextChangedListener(cmykWatcher);
		kValue.addTextChangedListener(cmykWatcher);
		rValue.addTextChangedListener(rgbWatcher);
		gValue.addTextChangedListener(rgbWatcher);
		bValue.addTextChangedListener(rgbWatcher);
		lValue.addTextChangedListener(labWatcher);
		aValue.addTextChangedListener(labWatcher);
		bLabValue.addTextChangedListener(labWatcher);
		// Limits typed values: CMYK whole numbers 0..100, RGB 0..255, L decimals 0..100, a and b
		// -128..128.
		cValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 100)});
		mValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 100)});
		yValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 100)});
		kValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 100)});
		rValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 255)});
		gValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 255)});
		bValue.setFilters(new InputFilter[]{new IntRangeFilter(0, 255)});
		lValue.setFilters(new InputFilter[]{new DoubleRangeFilter(0, 100)});
		aValue.setFilters(new InputFilter[]{new DoubleRangeFilter(-128, 128)});
		bLabValue.setFilters(new InputFilter[]{new DoubleRangeFilter(-128, 128)});


		// Must follow the view lookups, because the adapter and spinner listener use the bound
		// fields.
		setupViews();

		return view;
	}

	protected void updateFromLab() {
		double l, a, b;
		try {
			l = lValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(lValue.getText().toString());
			a = aValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(aValue.getText().toString());
			b = bLabValue.getText().toString().isEmpty() ? 0 : Double.parseDouble(bLabValue.getText().toString());
		} catch (Exception e) {
			// incomplete number, keep the current color
			return;
		}

		String illuminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("illuminant", getActivity().getString(R.string.def_illuminant));
		String observer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("observer", getActivity().getString(R.string.def_observer));

		// Lab goes to XYZ and then to clamped RGB using the stored illuminant; true is passed only
		// when the stored observer equals the default observer string.
		ColorValues xyz = ColorConverter.labToXyz(observer.equals(getString(R.string.def_observer)), illuminant, l, a, b);

		ColorValues rgb = ColorConverter.xyzToRgbClamped(observer.equals(getString(R.string.def_observer)), illuminant, Double.parseDouble(xyz.first), Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));

		selectedColor = Color.argb(255, Integer.parseInt(rgb.first), Integer.parseInt(rgb.second), Integer.parseInt(rgb.third));
		colorLayout.setBackgroundColor(selectedColor);

	}

	private void updateFromHex(String colorcode) {
		// The six characters are prefixed with "#" so Color.parseColor reads them as RRGGBB.
		selectedColor = Color.parseColor("#" + colorcode);
		colorLayout.setBackgroundColor(selectedColor);
	}

	private void setupViews() {
		setupActionBar();
		// Setting the adapter gives the spinner a selection, which runs itemSelectedListener and
		// shows the matching field group.
		labSpinner.setAdapter(new LabsAdapter());
		labSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	private void setupActionBar() {
		// The host activity must be a BaseActivity with a support action bar, or this cast and the
		// calls after it fail.
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.enter_manual));

	}

	private void showShowcase() {
		if (showcaseView == null || !showcaseView.isShowing()) {
			// singleShot(5L) has the ShowcaseView library record under id 5 that this tutorial was
			// shown, so it appears only once.
			showcaseView = new ShowcaseView.Builder(getActivity(), true)
					.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(labSpinner)).setContentTitle(R.string.showcase_manul)
					.setContentText(R.string.showcase_manul_detail).setStyle(R.style.CustomShowcaseTheme2).singleShot(5L).build();
			showcaseView.setBlocksTouches(true);

			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Margins are 15 dp in pixels, e.g. 30 px at density 2.
			int margin = (int) (getResources().getDisplayMetrics().density * 15);

			if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
				lps.setMargins(margin, margin * 2, margin, margin);
			} else {
				// Without a hardware menu key the button sits four margins (120 px at density 2)
				// above the bottom instead of one.
				lps.setMargins(margin, margin * 2, margin, margin * 4);
			}
			showcaseView.setButtonPosition(lps);
		}
	}

	/**
	 * Lists the model names in resource order; that order must match the switch in
	 * itemSelectedListener and the position checks in buildSelectedColorData.
	 */
	class LabsAdapter extends BaseAdapter {

		String[] labNames;

		public LabsAdapter() {
			labNames = getResources().getStringArray(R.array.labs_array);
		}

		@Override
		public int getCount() {
			return labNames.length;
		}

		@Override
		public Object getItem(int position) {
			return labNames[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; callers here use only positions.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their text is replaced.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, null);
			}
			TextView name = (TextView) convertView.findViewById(android.R.id.text1);
			name.setText(labNames[position]);

			return convertView;
		}

	}

	@Override
	public void onClick(View view) {
		// The transparent sentinel means no colour has been computed since the screen opened or
		// the model changed, so nothing is saved.
		if (selectedColor == Color.TRANSPARENT) {
			Toast.makeText(getActivity(), getString(R.string.manual_entry_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// commit() writes synchronously, so the value is stored before onBackPressed leaves the
		// screen.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("selected_color", buildSelectedColorData()).commit();

		getActivity().onBackPressed();

	}

	/**
	 * Accepts a keystroke only if the resulting decimal stays within the range and has at most two
	 * digits after the separator.
	 */
	public class DoubleRangeFilter implements InputFilter {
		private double min;
		private double max;

		/**
		 * Integer bounds are widened to doubles; they may be passed in either order because
		 * isInRange checks both.
		 */
		public DoubleRangeFilter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
			try {

				// A "-" at the start, or a first ".", passes without a range check so a negative or
				// fractional number can be started; parseDouble would reject it.
				if (source.toString().equals("-") && dstart == 0)
					return null;

				if (source.toString().equals(".") && !dest.toString().contains("."))
					return null;

				// This branch handles edits that end before the end of dest. The selection, or the
				// cursor when nothing is selected, takes source in its place.
				if(dest.toString().length() > dend){
					// str is the selected text being replaced, empty when the cursor has no
					// selection.
					String str = dest.toString().substring(dstart, dend);
					String result;
					if(!str.isEmpty()) {
						result = new StringBuilder(dest).replace(dstart, dend, source.toString()).toString();
					}else {
						result = new StringBuilder(dest).insert(dstart, source).toString();
					}

					// Edits inside the text return after this range check, without the
					// decimal-count check further down.
					double value = Double.parseDouble(result);

					if (isInRange(min, max, value))
						return null;

					// out of range: keep the replaced text
					return str;
				}

				// Edits reaching the end: dest before dstart plus source, e.g. dest "12" plus "9"
				// gives 129, outside -128..128, so the "" return refuses the keystroke.
				double value = Double.parseDouble(dest.toString().substring(0, dstart) + source.toString());

				// Returning "" refuses an insertion, but for a deletion the source is already
				// empty, so the deletion still goes through.
				if (!isInRange(min, max, value))
					return "";

				// allow at most two digits after the decimal separator
				int separatorIndex = -1;
				// Looks for the first "." or "," in the text before the edit.
				int length = dest.length();
				for (int i = 0; i < length; i++) {
					char ch = dest.charAt(i);
					if (ch == '.' || ch == ',') {
						separatorIndex = i;
						break;
					}
				}

				if (separatorIndex < 0)
					return null;

				// A second separator is refused once one exists.
				if (source.equals(".") || source.equals(","))
					return "";

				// An edit starting at or before the separator leaves the decimals as they are or
				// replaces them along with the separator, so it is accepted.
				if (dstart <= separatorIndex)
					return null;

				// Two digits still follow the separator once the selection is removed, e.g. "1.25"
				// gives 4 - 0 - 1 = 3, so a further digit after it is refused; "1.2" gives 2 and is
				// accepted.
				if (length - (dend - dstart) - separatorIndex > 2)
					return "";

				return null;
			} catch (NumberFormatException nfe) {
			}
			// Any text that does not parse, such as "-." at the end, lands here; deleting the last
			// character also parses "" and arrives here, and the deletion still happens.
			return "";
		}

		private boolean isInRange(double a, double b, double c) {
			// Inclusive check that works with the bounds in either order, e.g. isInRange(-128,
			// 128, 128) is true.
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}


	/**
	 * Integer counterpart of DoubleRangeFilter: the text after the edit must parse as an int
	 * within the bounds.
	 */
	public class IntRangeFilter implements InputFilter {
		private int min;
		private int max;

		public IntRangeFilter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		private boolean isInRange(int a, int b, int c) {
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {

				// A "-" keystroke is accepted at any position without a range check.
				if (source.toString().equals("-"))
					return null;

				String result = "";

				// An edit inside the text replaces the selection or inserts at the cursor; an edit
				// at the end joins the text before dstart with the new characters.
				if(dest.toString().length() > dend){
					if(! dest.toString().substring(dstart, dend).isEmpty()) {
						result = new StringBuilder(dest).replace(dstart, dend, source.toString()).toString();
					}else {
						result = new StringBuilder(dest).insert(dstart, source).toString();
					}
				}else {
					result = dest.toString().substring(0, dstart) + source.toString();
				}

				// E.g. with 0..255 and text "25", typing "5" gives 255 and is accepted, while "6"
				// gives 256 and is refused.
				int value = Integer.parseInt(result);

				if (isInRange(min, max, value))
					return null;

			} catch (NumberFormatException nfe) {
			}
			// For a replaced selection, "" drops the new characters while the selection is still
			// removed.
			return "";
		}

	}

}
