/*
 * Shows a scanned CIELAB color as text and as a swatch, and lists paint colors from the content
 * provider with their CIE76 distance to it, filtered by a selection string kept in default
 * preferences under "paint_query". onAttach reads the title and the scanned sample from the
 * arguments, and onCreateView inflates and sets up the views only once, keeping rootView for later
 * calls. Each onResume rereads the query and shows either the select prompt or breadcrumbs. When
 * the query differs from the one seen at the last pause, it restarts loader 1001, whose creation
 * launches PaintLoadTask to query, convert, measure, sort and fill the adapter in the background.
 * Clicks on the prompt, a breadcrumb or a paint switch the activity to a selection or detail
 * fragment.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.adapter.PaintListAdapter;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorEntry;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;
import com.zenvetra.nixsensor.util.DialogHelper;
import com.zenvetra.nixsensor.util.LabColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PaintCompareFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set true when onCreateView inflates and false in onPause; onResume reads it to choose prompt
	 * or breadcrumbs.
	 */
	boolean viewCreated = false;
	boolean active = true;

	TextView scannedColorView;
	View colorView;
	ListView compareList;
	TextView selectPaintView;
	View rootView;
	PaintListAdapter adapter;
	LinearLayout breadcrumbLayout;

	String title;
	String paintQuery;
	String lastQuery;

	/**
	 * Built from compareData in setupViews. It is the reference color for every deltaE and for the
	 * adapter.
	 */
	LabColor scannedLab;
	ColorSample compareData;

	// Preference values
	String observer;
	boolean isDefaultObserver;
	String illuminant;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstState) {
		// The view is built only on the first call. Later calls return the kept view, with its
		// adapter and items, and only set the action bar again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.paint_compare_layout, null);
			scannedColorView = (TextView) rootView.findViewById(R.id.scanned_color);
			colorView = rootView.findViewById(R.id.color_view);
			compareList = (ListView) rootView.findViewById(R.id.compare_list);
			selectPaintView = (TextView) rootView.findViewById(R.id.select_paint);
			breadcrumbLayout = (LinearLayout) rootView.findViewById(R.id.paint_path);

			setupViews();
			viewCreated = true;
		} else {
			configureActionBar();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments are required and must hold "title" and "compare_data"; a missing bundle throws
		// here.
		Bundle args = getArguments();
		title = args.getString("title");
		compareData = ColorSample.parse(args.getString("compare_data"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// "first" is the default when no query was stored, and it leaves the screen unchanged.
		paintQuery = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("paint_query", "first");
		if (!paintQuery.equals("first")) {
			// viewCreated is true only between the inflating onCreateView and the next onPause(). So the
			// select prompt shows right after inflation, and the breadcrumbs show on later passes
			// that reuse the kept view.
			if (viewCreated) {
				selectPaintView.setVisibility(View.VISIBLE);
				breadcrumbLayout.setVisibility(View.GONE);
			} else {
				buildBreadcrumbs();
				breadcrumbLayout.setVisibility(View.VISIBLE);
				selectPaintView.setVisibility(View.GONE);
			}
			// lastQuery is "first" after setup and takes paintQuery in onPause(), so coming back with an
			// unchanged query skips the reload.
			if (!paintQuery.equals(lastQuery)) {
				initLoader();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		viewCreated = false;
		lastQuery = paintQuery;
		System.gc();
	}

	// Restarts the paint loader if it already exists, otherwise creates it
	private void initLoader() {
		// initLoader on an existing id would reuse the old loader without calling onCreateLoader.
		// restartLoader forces onCreateLoader, and with it a new PaintLoadTask for the current
		// paintQuery.
		if (getLoaderManager().getLoader(1001) != null) {
			getLoaderManager().restartLoader(1001, null, this);
			return;
		}
		getLoaderManager().initLoader(1001, null, this);
	}

	//region Fragment Implementation

	private void configureActionBar() {
		// The host activity must be a BaseActivity for this cast and for switchFragment.
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	private void setupViews() {
		configureActionBar();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Illuminant and observer fall back to resource defaults. Both are fixed for the life of
		// the kept view, since setupViews runs once.
		illuminant = prefs.getString("illuminant", getString(R.string.def_illuminant));
		observer = prefs.getString("observer", getString(R.string.def_observer));
		isDefaultObserver = observer.equals(getString(R.string.def_observer));

		// The sample's three string values are L, a and b in order, and LabColor keeps them as a,
		// b, c in that order.
		scannedLab = new LabColor(
				Double.parseDouble(compareData.values.first),
				Double.parseDouble(compareData.values.second),
				Double.parseDouble(compareData.values.third));

		// Locale.US keeps '.' as the decimal separator; for example, 52.347 shows as "L:52.3".
		scannedColorView.setText(
				"CIELAB - L:" + String.format(Locale.US, "%.1f", Double.parseDouble(compareData.values.first)) +
				" a:" + String.format(Locale.US, "%.1f", Double.parseDouble(compareData.values.second)) +
				" b:" + String.format(Locale.US, "%.1f", Double.parseDouble(compareData.values.third)));

		ColorValues scannedRgb = ColorConverter.labToRgb(
				observer.equals(getString(R.string.def_observer)),
				illuminant,
				scannedLab.a, scannedLab.b, scannedLab.c
		);
		// labToRgb returns the channels as strings, which are parsed into an opaque color.
		colorView.setBackgroundColor(Color.argb(255,
				Integer.parseInt(scannedRgb.first),
				Integer.parseInt(scannedRgb.second),
				Integer.parseInt(scannedRgb.third)
		));

		adapter = new PaintListAdapter(getActivity(), scannedLab);
		compareList.setAdapter(adapter);
		compareList.setOnItemClickListener(this);
		selectPaintView.setOnClickListener(this);

		lastQuery = "first";
	}

	/**
	 * Converts a stored XYZ triple for the current observer and illuminant: adaptXyz first, then
	 * xyzToLab, parsing the string results back to doubles. It is called on the background thread
	 * for each paint row.
	 */
	LabColor toLab(float x, float y, float z) {
		ColorValues xyzColor = ColorConverter.adaptXyz(isDefaultObserver, illuminant, x, y, z);
		ColorValues labColor = ColorConverter.xyzToLab(
				isDefaultObserver, illuminant,
				Double.parseDouble(xyzColor.first), Double.parseDouble(xyzColor.second),
				Double.parseDouble(xyzColor.third)
		);
		return new LabColor(Double.parseDouble(labColor.first), Double.parseDouble(labColor.second),
				Double.parseDouble(labColor.third));
	}
	//endregion

	//region Loader Implementation

	private class PaintLoadTask extends AsyncTask<Void, Void, ArrayList<ColorEntry>> {
		/**
		 * The progress dialog opens on the UI thread before the query, and only showPaints closes
		 * it.
		 */
		@Override
		protected void onPreExecute() {
			DialogHelper.showProgressDialog(getActivity(), getString(R.string.paint_compare_busy), false);
		}

		@Override
		protected ArrayList<ColorEntry> doInBackground(Void... params) {
			// paintQuery is passed as the raw selection, and a null projection returns all
			// columns.
			Cursor cursor = getActivity().getContentResolver().query(ColorProviderUris.paintColorUri, null, paintQuery, null, null);
			ArrayList<ColorEntry> paints = new ArrayList<ColorEntry>();
			// A null or empty cursor yields an empty list, which is still delivered and clears the
			// adapter.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					LabColor paintLab = toLab(
							cursor.getFloat(cursor.getColumnIndex("color_code_x")),
							cursor.getFloat(cursor.getColumnIndex("color_code_y")),
							cursor.getFloat(cursor.getColumnIndex("color_code_z")));

					// The sort value is the CIE76 distance, so VALUE_COMPARATOR orders the paints
					// by how far each is from the scanned color.
					double deltaE = ColorConverter.deltaE76(scannedLab, paintLab);
					// The label joins name and number; for example, "Sky" and "104" give "Sky -
					// 104".
					ColorEntry paint = new ColorEntry(
							cursor.getInt(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("color_name")) + " - "
									+ cursor.getString(cursor.getColumnIndex("color_number")),
							paintLab);
					paint.setSortValue(deltaE);
					paint.setCollection(cursor.getString(cursor.getColumnIndex("note_10")));
					// Each entry records the query that produced it.
					paint.setDescription(paintQuery);
					paints.add(paint);
				} while (cursor.moveToNext());
			}
			Collections.sort(paints, ColorEntry.VALUE_COMPARATOR);

			if (cursor != null) {
				cursor.close();
			}

			return paints;
		}

		@Override
		protected void onPostExecute(ArrayList<ColorEntry> paints) {
			showPaints(paints);
		}

		protected void showPaints(ArrayList<ColorEntry> paints) {
			// Results are applied only while isAdded() is true. Otherwise the list and the progress
			// dialog are left untouched.
			if (isAdded()) {
				adapter.setItems(paints);
				if (DialogHelper.isProgressDialogShowing()) {
					DialogHelper.hideProgressDialog();
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		// The list comes only from PaintLoadTask. The CursorLoader's cursor is ignored because
		// onLoadFinished is empty.
		new PaintLoadTask().execute();
		return new CursorLoader(getActivity(), ColorProviderUris.paintColorUri, null, paintQuery, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A reset of the loader empties the list.
		adapter.setItems(new ArrayList<ColorEntry>());
	}
	//endregion

	//region Breadcrumbs
	void buildBreadcrumbs() {
		// The local copy fills in missing levels with the "all" labels. For example, brand_name =
		// "X" becomes brand_name = "X" AND collection = "<all collections>". A query with neither
		// level gets both "all" labels.
		String paintQuery = this.paintQuery;
		if (!this.paintQuery.contains("brand_name")) {
			paintQuery = "brand_name" +" = \""+ getString(R.string.all_brands) +"\" AND "+
					"collection" +" = \""+ getString(R.string.all_collections) +"\"";
		} else if (!this.paintQuery.contains("collection")) {
			paintQuery += " AND "+ "collection" +" = \""+ getString(R.string.all_collections) +"\"";
		}
		breadcrumbLayout.removeAllViews();

		// Quoted values sit at odd indices after splitting on double quotes. For example,
		// brand_name = "X" AND collection = "Y" splits to [brand_name = , X, AND collection = ,
		// Y], giving crumbs X and Y. Values containing a double quote would shift this.
		String[] crumbPath = paintQuery.split("\"");
		ArrayList<String> crumbs = new ArrayList<String>();
		for (int i = 1; i < crumbPath.length; i = i + 2)
			crumbs.add(crumbPath[i]);

		for (int i = 0; i < crumbs.size(); i++) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			TextView crumb = (TextView) inflater.inflate(R.layout.bread_gram_textview, null);
			crumb.setSelected(true);
			crumb.setText(crumbs.get(i));

			ColorEntry tag = null;
			// Crumb 0 opens brand selection. Crumb 1 opens brand selection when the query had no
			// brand, otherwise the collection list filtered by crumb 0's brand. Further crumbs
			// keep a null tag.
			switch (i) {
				case 0:
					tag = new ColorEntry(0, getString(R.string.select_brand), null, ColorEntry.FilterLevel.BRAND);
					break;
				case 1:
					if (!this.paintQuery.contains("brand_name")) {
						tag = new ColorEntry(0, getString(R.string.select_brand), null, ColorEntry.FilterLevel.BRAND);
					} else {
						tag = new ColorEntry(0,
								getString(R.string.select_brand_collection),
								"brand_name" +" = \"" + crumbs.get(i - 1) + "\"",
								ColorEntry.FilterLevel.COLLECTION);
					}
					break;
			}

			crumb.setTag(tag);
			crumb.setOnClickListener(tagClickListener);
			breadcrumbLayout.addView(crumb);
			// A one-space TextView follows each crumb as a separator.
			TextView slash = new TextView(getActivity());
			slash.setText(" ");
			crumb.setGravity(Gravity.CENTER_VERTICAL);
			breadcrumbLayout.addView(slash);
		}
	}
	//endregion

	//region OnClick
	@Override
	public void onClick(View view) {
		// Registered only on the select prompt; it opens the brand-level selector in paint
		// selection mode.
		Fragment selector = new PaintListFragment();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.select_brand));
		args.putParcelable("paint_data", new ColorEntry(0, getString(R.string.select_brand), null, ColorEntry.FilterLevel.BRAND));
		args.putBoolean("paint_selection", true);
		selector.setArguments(args);
		((BaseActivity) getActivity()).switchFragment(selector, 2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's tag is cast to ColorEntry, so every row must carry one.
		ColorEntry entry = (ColorEntry) view.getTag();

		// The swatch color is computed with the same observer and illuminant as the scanned color.
		ColorValues displayRgb = ColorConverter.labToRgb(
				isDefaultObserver, illuminant,
				entry.getColor().a, entry.getColor().b, entry.getColor().c
		);
		int displayColor = Color.argb(255,
				Integer.parseInt(displayRgb.first),
				Integer.parseInt(displayRgb.second),
				Integer.parseInt(displayRgb.third)
		);

		Cursor paintRow = getActivity().getContentResolver().query(ColorProviderUris.paintColorUri,
				null, "_id" +" = \"" + entry.getId() + "\"", null, null);
		if (paintRow != null) {
			paintRow.close();
		}

		Fragment details = new LibraryDetailFragment();
		Bundle args = new Bundle();
		// The detail title is taken from the row's title text, not from the entry.
		args.putString("title", ((TextView) view.findViewById(R.id.title)).getText().toString());
		args.putInt("color", displayColor);
		args.putInt("id", entry.getId());
		args.putString("table", ColorProviderUris.paintColorUri.toString());
		details.setArguments(args);
		((BaseActivity) getActivity()).switchFragment(details, 2);
	}

	View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ColorEntry entry = (ColorEntry) v.getTag();
			Fragment selector = new PaintListFragment();
			Bundle args = new Bundle();
			// Crumbs after the second have a null tag and open the selector with a fixed title and
			// no paint_data.
			if (entry == null) {
				args.putString("title", "Select Country");
			} else {
				args.putString("title", entry.getName());
				args.putParcelable("paint_data", entry);
			}
			args.putBoolean("paint_selection", true);
			selector.setArguments(args);

			((BaseActivity) getActivity()).switchFragment(selector, 2);
		}
	};
	//endregion
}
