/*
 * Lists saved colors or folders from the content provider through loader 1001, with a search field
 * that filters the cursor adapter. The arguments choose the data type ("colors" or folders), a
 * where clause and a mode. In "selection" or "export" mode, a tap writes the chosen color or
 * folder to default shared preferences and goes back. Otherwise a tap opens ColorDetailFragment or
 * SwatchListFragment. onCreate clears those preferences first, so a caller reading them afterwards
 * finds empty values unless a row was chosen.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.adapter.ColorCursorAdapter;
import com.zenvetra.nixsensor.adapter.FolderCursorAdapter;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.ColorItem;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;

public class SelectionListFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	View rootView;
	/**
	 * query is a where clause for the loader, type switches the tap behaviour, and dataType
	 * "colors" selects colors while any other value selects folders.
	 */
	String query, type, dataType;
	private SearchView searchView;

	ListView listView;
	BaseAdapter adapter;

	/**
	 * Builds the clause from the numeric id, e.g. _id = 12, and moves to the first row when one
	 * exists; the caller owns the cursor and must close it.
	 */
	private Cursor getCursorById(int colorId) {
		String where = "_id = " + colorId;
		Cursor c = getActivity().getContentResolver().query(ColorProviderUris.colorListUri, null, where, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
		}
		return c;
	}

	private void setupList() {

		setupActionBar();
		// Both adapters start with a null cursor; onLoadFinished swaps in the loaded one.
		if (dataType.equals("colors")) {
			adapter = new ColorCursorAdapter(getActivity(), null, true);
			((ColorCursorAdapter) adapter).setQuery(query, ColorProviderUris.colorListUri);
		} else {
			adapter = new FolderCursorAdapter(getActivity(), null, true);
		}
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(this);
        initLoader();
	}

	private void setupActionBar() {
		ActionBar actionbar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		if (dataType.equals("colors"))
			return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.colorListUri, null, query, null, null);
		if ("selection".equals(type))
			return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.folderListUri, null, "folder_name != 'Recent Scans'", null, null);
		return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.folderListUri, null, query, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = layoutInflater.inflate(R.layout.colors_list_view, null);
			listView = (ListView) rootView.findViewById(R.id.list_view);
			setupList();
		} else {
			setupActionBar();
			initLoader();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle data = getArguments();
		if (data != null) {
			query = data.getString("query", null);
			type = data.getString("type", null);
			// dataType defaults to an empty string, so the equals checks fall through to the
			// folder branches.
			dataType = data.getString("data_type", "");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Clears the selected color, the folder id (-1) and the folder name each time the fragment
		// is created, so stale picks from an earlier visit are not reused.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString("selected_color", "").commit();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putInt("folder_id", -1).commit();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString("folder_name", "").commit();
	}

	/**
	 * Both the color and folder adapters are handled as CursorAdapter here, so each must be a
	 * CursorAdapter subclass.
	 */
	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
		((android.support.v4.widget.CursorAdapter) adapter).swapCursor(null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
		((android.support.v4.widget.CursorAdapter) adapter).swapCursor(cursor);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Expands the search field on every menu preparation, so it stays open instead of
		// collapsing to an icon.
		android.support.v4.view.MenuItemCompat.expandActionView(menu.findItem(R.id.search_button));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.search, menu);
		MenuItem searchItem = menu.findItem(R.id.search_button);
		searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchItem);
		if (dataType != null && dataType.equals("folders")) {
			searchView.setQueryHint(getString(R.string.search_folder_hint));

		} else {
			searchView.setQueryHint(getString(R.string.search_hint));
		}
		searchView.setIconifiedByDefault(false);
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Returning false leaves submit handling to the SearchView itself.
				return false;
			}

			// Only onQueryTextChange(...) filters the list; onQueryTextSubmit(...) ignores the text.
			@Override
			public boolean onQueryTextChange(String query) {
				// Filter the list with the changed search text
				((android.support.v4.widget.CursorAdapter) adapter).getFilter().filter(query);
				return false;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Uses the same id 1001 as the other list screens. If one is already registered under that id,
     * restartLoader(...) is used instead of initLoader(...).
     */
    void initLoader() {
        if (getLoaderManager().getLoader(1001) != null) {
            getLoaderManager().restartLoader(1001, null, this);
        } else {
            getLoaderManager().initLoader(1001, null, this);
        }
    }
    // i = adapter position, id = row id
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
		// A null type or any other value falls to the plain browsing branch.
		if ((type != null)
				&& (type.equals("selection") || type.equals("export"))) {
			// selection mode
			SharedPreferences.Editor selection = null;
			if (dataType.equals("colors")) {
				ColorItem item = (ColorItem) view.getTag();
				ColorSample sample = null;
				Cursor c = getCursorById(item.getId());
				// When the row exists, the sample is built from its X, Y and Z columns with the
				// observer and illuminant saved in preferences, or the resource defaults if none
				// are saved.
				if (c != null && c.getCount() > 0) {
					// take default observer and illuminant and get color
					// values from column x,y,z
					ColorValues colorValues = new ColorValues(
							c.getString(c.getColumnIndex("color_code_x")),
							c.getString(c.getColumnIndex("color_code_y")),
							c.getString(c.getColumnIndex("color_code_z")));
					sample = new ColorSample(ColorSample.ColorModel.XYZ, 
							PreferenceManager.getDefaultSharedPreferences(getActivity())
									.getString("observer", getString(R.string.def_observer)),
									PreferenceManager.getDefaultSharedPreferences(getActivity())
									.getString("illuminant", getString(R.string.def_illuminant)),
									colorValues);
				} else {
					// Fallback for a missing row: the item's color int, as a string, becomes a HEX
					// sample with the default observer and illuminant.
					ColorValues colorValues = new ColorValues(item.getColor() + "", "", "");
					sample = new ColorSample(ColorSample.ColorModel.HEX, getString(R.string.def_observer), getString(R.string.def_illuminant), colorValues);
				}
				// Closed on both paths, since getCursorById hands ownership to this method.
				if (c != null) {
					c.close();
				}

				// update the selected color in preferences

				selection = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.edit()
						.putString("selected_color",
								ColorSample.encode(sample));
			} else {

				// update the selected folder id in preferences

				PreferenceManager
						.getDefaultSharedPreferences(getActivity())
						.edit()
						.putInt("folder_id", (Integer) view.getTag())
						.commit();
				// The folder id is committed at once; the folder name, taken from the row's title
				// text, is committed later through this editor.
				selection = PreferenceManager
						.getDefaultSharedPreferences(getActivity())
						.edit()
						.putString(
								"folder_name",
								((TextView) view.findViewById(R.id.title)).getText()
										.toString());

			}
			// Both branches assign the editor, so one commit covers the color or the folder name.
			selection.commit();
			// go back to destination page
			getActivity().onBackPressed();
		} else {
			// just show list
			android.support.v4.app.Fragment next;
			Bundle args = new Bundle();
			if (dataType.equals("colors")) {
				next = new ColorDetailFragment();
				// The detail screen gets the tapped item's id and color int.
				args.putString("title", "Color name");
				args.putInt("id", ((ColorItem) view.getTag()).getId());
				args.putInt("color", ((ColorItem) view.getTag()).getColor());
			} else {
				next = new SwatchListFragment();
				args.putString("title", "Folder name");
				// The folder id from the row tag becomes the swatch query, e.g. tag 7 gives
				// folder_id = 7.
				args.putString("query", "folder_id = "
						+ view.getTag());
				args.putString("type", "color");
			}
			next.setArguments(args);
			((BaseActivity) getActivity()).switchFragment(next, 2);
		}
	}
}
