/*
 * Drives a drill-down list of paint filters that goes from country to state to brand to
 * collection, with each level shown by a new instance of this fragment. Each instance receives a
 * ColorEntry whose type names its level and whose description holds the where clause built up so
 * far. onAttach reads the arguments, and onCreateView builds the list once and starts loader 1001.
 * onCreateLoader picks the URI and the single column for the level, and onLoadFinished turns each
 * value into a row entry. onItemClick appends the tapped value to the clause and opens the next
 * level or the swatch list, or, in selection mode, stores the clause in preferences and returns to
 * the root.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.adapter.PaintFilterAdapter;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.ColorEntry;

import java.util.ArrayList;

public class PaintListFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {


    /**
     * Kept across onCreateView calls, so the list, its adapter and the loaded rows survive when
     * this fragment comes back from the back stack.
     */
    View rootView;
    private String title;

    ListView listView;
    PaintFilterAdapter adapter;
    /**
     * Level this screen lists; null marks the root country list. Its description is the
     * accumulated where clause and its type is stamped on every row loaded here.
     */
    ColorEntry paintData;
    /**
     * When true, finishing a path stores the query in preferences instead of opening the swatch
     * list; each deeper level receives the same value.
     */
    boolean selectionMode = false;

    private void setupView() {

        setupActionBar();
        initLoader();

        adapter = new PaintFilterAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void setupActionBar() {
        ActionBar actionbar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(title);
    }

    private void initLoader() {

        // All levels share id 1001. If one is already registered under that id, restartLoader(...) is used
        // instead of initLoader(...).
        if (getLoaderManager().getLoader(1001) != null) {
            // restartLoader drops the earlier result and calls onCreateLoader again, so a rebuilt
            // view queries afresh instead of showing the old rows.
            getLoaderManager().restartLoader(1001, null, this);
        } else {
            getLoaderManager().initLoader(1001, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    
        // The root level has no paintData, so it asks for distinct countries with no where clause.
        if (paintData == null) {
            // Each of these arrays is passed as the projection, so column 0 of the cursor is the
            // only column onLoadFinished reads.
            String[] selectionArgs = {"country"};
            return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.paintCountryDistinctUri, selectionArgs, null,
                    null, null);
        } else {
            if (paintData.getType() == ColorEntry.FilterLevel.STATE) {
                // States come from the country URI, filtered by the clause carried in paintData,
                // e.g. country = "A".
                String[] selectionArgs = {"state"};
                return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.paintCountryUri, selectionArgs, paintData.getDescription(), null,
                        null);
            } else if (paintData.getType() == ColorEntry.FilterLevel.BRAND) {
                // Brands and collections are read from the paint color table with the accumulated
                // clause and sorted by the same column they list.
                String[] selectionArgs = {"brand_name"};
                return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.paintColorUri, selectionArgs,
                        paintData.getDescription(), null, "brand_name");
            } else if (paintData.getType() == ColorEntry.FilterLevel.COLLECTION) {
                String[] selectionArgs = {"collection"};
                return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.paintColorUri, selectionArgs,
                        paintData.getDescription(), null, "collection");
            }
        }
        // A paintData of any other type, such as COLOR, gets no loader.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        // Inflation and wiring happen once; later calls only refresh the action bar and the
        // loader, so the adapter and click listener are not created twice.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.colors_list_view, null);
            listView = (ListView) rootView.findViewById(R.id.list_view);
            setupView();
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
            title = data.getString("title", null);
            // paintData stays null when the argument is absent, which makes this instance the root
            // level.
            paintData = data.getParcelable("paint_data");
            selectionMode = data.getBoolean("paint_selection", false);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
        // The cursor is no longer usable, so the rows built from it are dropped.
        adapter.setItems(new ArrayList<ColorEntry>());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
        ArrayList<ColorEntry> items = new ArrayList<ColorEntry>();
        // A null or empty cursor leaves the adapter's previous rows unchanged.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // At the root each row becomes a COUNTRY entry whose clause names itself, e.g. a
                // row "A" gives country = "A".
                ColorEntry.FilterLevel nextLevel = ColorEntry.FilterLevel.COUNTRY;
                String description = "country = \"" + cursor.getString(0) + "\"";
                if (paintData != null) {
                    // Deeper levels give every row this level's type and clause; onItemClick later
                    // appends the row's own name to that clause.
                    nextLevel = paintData.getType();
                    description = paintData.getDescription();
                }
                items.add(new ColorEntry(0, cursor.getString(0), description, nextLevel));
            } while (cursor.moveToNext());
            adapter.setItems(items);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped entry is read from the row view's tag, so the adapter must tag each row view
        // with its ColorEntry.
        ColorEntry entry = (ColorEntry) view.getTag();
        ColorEntry level = null;
        // A COUNTRY row opens the state level with the country clause unchanged. A STATE row
        // appends its name, e.g. country = "A" becomes country = "A" AND state = "S".
        if (entry.getType() == ColorEntry.FilterLevel.COUNTRY) {
            // select state for the chosen country
            level = new ColorEntry(entry.getId(), getString(R.string.select_state), entry.getDescription(),
                    ColorEntry.FilterLevel.STATE);
        } else if (entry.getType() == ColorEntry.FilterLevel.STATE) {
            // select brand for the chosen state
            level = new ColorEntry(entry.getId(), getString(R.string.select_brand), entry.getDescription()
                    + " AND state = \"" + entry.getName() + "\"", ColorEntry.FilterLevel.BRAND);

        } else if (entry.getType() == ColorEntry.FilterLevel.BRAND) {
            // select collection for the chosen brand
            if (entry.getDescription() == null) {
                // Without an earlier clause the brand filter starts a new one, e.g. brand_name =
                // "B"; otherwise it is joined to the existing clause with AND.
                level = new ColorEntry(entry.getId(), getString(R.string.select_brand_collection),
                        "brand_name = \"" + entry.getName() + "\"", ColorEntry.FilterLevel.COLLECTION);
            } else {
                level = new ColorEntry(entry.getId(), getString(R.string.select_brand_collection),
                        entry.getDescription() + " AND brand_name = \"" + entry.getName() + "\"",
                        ColorEntry.FilterLevel.COLLECTION);
            }
        } else if (entry.getType() == ColorEntry.FilterLevel.COLLECTION) {
            // select color for the choosen collection
            ColorEntry color = new ColorEntry(entry.getId(), getString(R.string.select_color),
                    entry.getDescription() + " AND collection = \"" + entry.getName() + "\"",
                    ColorEntry.FilterLevel.COLOR);
             // The finished clause, e.g. country = "A" AND state = "S" AND brand_name = "B" AND
             // collection = "C", is saved as paint_query before popping to the root.
             if (selectionMode) {
                  PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                          .putString("paint_query", color.getDescription()).commit();

                  ((BaseActivity) getActivity()).popToRoot();
              } else {
                 // The swatch screen receives the clause as its query, together with the type
                 // "color" and the paint color table URI as a string.
                 android.support.v4.app.Fragment next = new SwatchListFragment();
                 Bundle args = new Bundle();
                 args.putString("title", getString(R.string.select_color));
                 args.putString("query", color.getDescription());
                 args.putString("type", "color");
                 args.putString("table", ColorProviderUris.paintColorUri.toString());
                 next.setArguments(args);
                 ((BaseActivity) getActivity()).switchFragment(next, 2);
             }
        } else if (entry.getType() == ColorEntry.FilterLevel.ALL_BRANDS) {
            // ALL_BRANDS drops every filter: selection mode saves an empty paint_query, while the
            // swatch list receives a null query.
            ColorEntry color = new ColorEntry(entry.getId(), getString(R.string.select_color), null,
                    ColorEntry.FilterLevel.COLOR);
            if (selectionMode) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("paint_query", "").commit();

                ((BaseActivity) getActivity()).popToRoot();
            } else {
                android.support.v4.app.Fragment next = new SwatchListFragment();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.select_color));
                args.putString("query", color.getDescription());
                args.putString("type", "color");
                args.putString("table", ColorProviderUris.paintColorUri.toString());
                next.setArguments(args);
                ((BaseActivity) getActivity()).switchFragment(next, 2);
            }
        }
        else if (entry.getType() == ColorEntry.FilterLevel.ALL_COLLECTIONS) {
            // ALL_COLLECTIONS keeps the row's clause as it is and adds no collection term.
            ColorEntry color = new ColorEntry(entry.getId(), getString(R.string.select_color), entry.getDescription(),
                    ColorEntry.FilterLevel.COLOR);
            if (selectionMode) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("paint_query", color.getDescription()).commit();

                ((BaseActivity) getActivity()).popToRoot();
            } else {
                android.support.v4.app.Fragment next = new SwatchListFragment();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.select_color));
                args.putString("query", color.getDescription());
                args.putString("type", "color");
                args.putString("table", ColorProviderUris.paintColorUri.toString());
                next.setArguments(args);
                ((BaseActivity) getActivity()).switchFragment(next, 2);
            }
        }
        // Only COUNTRY, STATE and BRAND rows set level. They push another PaintListFragment that
        // carries the new level, its title and the same selection mode.
        if(level != null){
            android.support.v4.app.Fragment next = new PaintListFragment();
            Bundle args = new Bundle();
            args.putString("title", level.getName());
            args.putParcelable("paint_data", level);
            args.putBoolean("paint_selection", selectionMode);
            next.setArguments(args);
            ((BaseActivity) getActivity()).switchFragment(next, 2);
        }
    }
}
