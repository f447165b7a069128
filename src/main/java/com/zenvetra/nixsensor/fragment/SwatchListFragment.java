/*
 * Shows either saved colors or folders from the app's content provider, in a list view and a grid
 * view that share one loader cursor. onAttach copies the fragment arguments into fields, so it
 * must run before onCreate and onCreateView, which read them. onCreateView inflates once and calls
 * setupAdapters, which picks the adapter types and starts loader 1001 for colors or 1002 for
 * folders; onLoadFinished hands the same cursor to both adapters. Taps open a nested color list or
 * a detail fragment. Long presses lead through popup menus to rename and delete dialogs, which
 * write through the ContentResolver and then forceLoad the matching loader to refresh the rows.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.adapter.ColorCursorAdapter;
import com.zenvetra.nixsensor.adapter.FolderCursorAdapter;
import com.zenvetra.nixsensor.provider.ColorProviderUris;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.ColorItem;

public class SwatchListFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Both adapters are fed the same cursor; only one of the two views is visible at a time, and
	 * the list type menu item switches between them.
	 */
	BaseAdapter listAdapter, gridAdapter;
	/**
	 * Filled from the arguments in onAttach. A type of "color" selects the color table and any
	 * other value selects folders. The query is used as the SQL selection, and a non-null
	 * tableName is parsed as the loader's URI.
	 */
	String title, query, type, sortOrder, tableName;
	Activity hostActivity;
	TextView emptyView;
	Context context;
	View rootView;
	ListView listView;
	GridView gridView;
	/**
	 * Read only when the options menu is built, so it must be set before the menu is created to
	 * take effect.
	 */
	public boolean clearAllVisible = false;
	private SearchView searchView;
	/**
	 * Kept between menu inflations so that a rebuilt menu can copy the current list or grid icon.
	 */
	MenuItem listTypeItem;

	/**
	 * Looks up the folder row named 'Recent Scans' and returns its _id. If no row matches, it
	 * inserts one and returns the id that ContentUris.parseId reads from the last segment of the
	 * returned URI; for example, an insert URI ending in /7 gives 7, narrowed from long to int.
	 */
	public static int getRecentScansFolderId(Activity activity) {
		// check if recent scans folder exists
		Cursor cursor = activity.getContentResolver().query(
				ColorProviderUris.folderListUri, null,
				"folder_name = 'Recent Scans'", null, null);
		// The cursor is closed on both the found path and the not-found path before the method
		// goes on or returns.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			cursor.close();
			return id;
		}
		if (cursor != null) {
			cursor.close();
		}
		// if not create it and return its id
		ContentValues values = new ContentValues();
		values.put("folder_name", "Recent Scans");
		return (int) ContentUris.parseId(activity.getContentResolver().insert(
				ColorProviderUris.folderListUri, values));

	}

	// do all adapter setup here
	private void setupAdapters() {
		setupActionBar();
		// The empty text is chosen by substring checks on the selection, in order, so a query that
		// contains both "color_fav" and "color_scan" gets the favourites message.
		if (type.equals("color")) {
			if (query != null) {
				if (query.contains("color_fav")) {
					emptyView.setText(R.string.empty_fav_colors);
				} else if (query.contains("color_scan")) {
					emptyView.setText(R.string.empty_recent_colors);
				} else {
					emptyView.setText(R.string.empty_colors);
				}
			} else {
				emptyView.setText(R.string.empty_colors);
			}
			// list view setup
			listAdapter = new ColorCursorAdapter(getActivity(), null, true);
			listView.setAdapter(listAdapter);
			listView.setVisibility(View.VISIBLE);
			((ColorCursorAdapter) listAdapter).setQuery(query,
					tableName == null ? ColorProviderUris.colorListUri
							: ColorProviderUris.paintColorUri);
			// grid view setup
			gridAdapter = new ColorCursorAdapter(getActivity(), null, true);
			((ColorCursorAdapter) gridAdapter).setGridMode(true);
			gridView.setAdapter(gridAdapter);
			// The grid starts hidden with no empty view; onOptionsItemSelected moves the empty
			// view to whichever view is shown.
			gridView.setVisibility(View.GONE);
			((ColorCursorAdapter) gridAdapter).setQuery(query,
					tableName == null ? ColorProviderUris.colorListUri
							: ColorProviderUris.paintColorUri);
		} else {
			emptyView.setText(R.string.empty_folders);
			// list view setup
			listAdapter = new FolderCursorAdapter(getActivity(), null, true);
			listView.setAdapter(listAdapter);
			listView.setVisibility(View.VISIBLE);
			// grid view setup
			gridAdapter = new FolderCursorAdapter(getActivity(), null, true);
			((FolderCursorAdapter) gridAdapter).setGridMode(true);
			gridView.setAdapter(gridAdapter);
			gridView.setVisibility(View.GONE);
		}
		// Starting the loader here, after both adapters exist, means onLoadFinished always has two
		// adapters to fill.
		initOrRestartLoader();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
	}

	// init or restart loader
	void initOrRestartLoader() {
		if (type.equals("color")) {
			if (getLoaderManager().getLoader(1001) != null) {
				getLoaderManager().restartLoader(1001, null, this);
			} else {
				getLoaderManager().initLoader(1001, null, this);
			}
		} else {
			if (getLoaderManager().getLoader(1002) != null) {
				getLoaderManager().restartLoader(1002, null, this);
			} else {
				getLoaderManager().initLoader(1002, null, this);
			}
		}
	}

	private void setupActionBar() {
		// Assumes the host is a BaseActivity with a support action bar.
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only color queries use sortOrder; the folder query passes null for the sort order.
		if (type.equals("color")) {
			if (tableName != null) {
				return new android.support.v4.content.CursorLoader(getActivity(), Uri.parse(tableName),
						null, query, null, sortOrder);
			}
			return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.colorListUri, null, query,
					null, sortOrder);
		}
		return new android.support.v4.content.CursorLoader(getActivity(), ColorProviderUris.folderListUri, null, query,
				null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in rootView, so when the view is created again the adapters
		// and listeners are reused and only the action bar and loader are refreshed.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.colors_list_view, null);
			listView = (ListView) rootView.findViewById(R.id.list_view);
			gridView = (GridView) rootView.findViewById(R.id.grid_view);
			emptyView = (TextView) rootView.findViewById(android.R.id.empty);
			listView.setEmptyView(emptyView);
			setupAdapters();
		} else {
			setupActionBar();
			initOrRestartLoader();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		// Without arguments every field stays null.
		Bundle bundle = getArguments();
		if (bundle != null) {
			// get data from arguments
			title = bundle.getString("title", null);
			query = bundle.getString("query", null);
			type = bundle.getString("type", null);
			sortOrder = bundle.getString("sort", null);
			tableName = bundle.getString("table", null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		// context is null unless onAttach(Activity) has already set hostActivity.
		context = hostActivity;
	}

	/**
	 * Releases the cursor from both adapters when the loader is reset.
	 */
	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		((android.support.v4.widget.CursorAdapter) listAdapter).swapCursor(null);
		((android.support.v4.widget.CursorAdapter) gridAdapter).swapCursor(null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		((android.support.v4.widget.CursorAdapter) listAdapter).swapCursor(cursor);
		((android.support.v4.widget.CursorAdapter) gridAdapter).swapCursor(cursor);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Collapses the search view every time the menu is prepared, so a rebuilt menu does not
		// come back expanded.
		android.support.v4.view.MenuItemCompat.collapseActionView(menu.findItem(R.id.search_button));
	}

	// sets menu and search click listener
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);
		MenuItem searchItem = menu.findItem(R.id.search_button);
		MenuItem newListTypeItem = menu.findItem(R.id.list_type);
		// On the first inflation there is no previous item, so the icon from the menu resource is
		// kept.
		if(listTypeItem != null)
			newListTypeItem.setIcon(listTypeItem.getIcon());
		
		listTypeItem = newListTypeItem;
		// Get the search view and set the searchable configuration
		searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submission to SearchView's default handling; filtering
				// already happens on each text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// Sends an analytics event on every text change, not once per search.
				if (type.equals("color"))
					AnalyticsTracker
					.getInstance(getActivity())
					.sendEvent(
							AnalyticsTracker.AppSection.SEARCH.toString(),
							"COLOR_LIST_SEARCH",
							"", 0L);
				else
					AnalyticsTracker
					.getInstance(getActivity())
					.sendEvent(
							AnalyticsTracker.AppSection.SEARCH.toString(),
							"FOLDER_LIST_SEARCH",
							"", 0L);
				((android.support.v4.widget.CursorAdapter) listAdapter).getFilter().filter(query);
				((android.support.v4.widget.CursorAdapter) gridAdapter).getFilter().filter(query);
				return false;
			}
		});
		MenuItem clearAllItem = menu.findItem(R.id.clear_all);
		clearAllItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showClearAllDialog(hostActivity);
						return true;
					}
				});
		// clearAllVisible is applied only at inflation, so later changes need the menu to be
		// rebuilt.
		clearAllItem.setVisible(clearAllVisible);
	}

	/**
	 * The positive button is created with a null listener and given its own click listener after
	 * show(), because getButton returns the button only once the dialog is shown. This keeps the
	 * dialog open when input is rejected.
	 */
	protected void showRenameFolderDialog(String name, final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText editText = new EditText(getActivity());
		editText.setText(name);
		builder.setTitle(R.string.change_name).setView(editText)
		// Add action buttons
				.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		//we want user to be able to rename only when we have some value 
		//so we override the default behavior
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A name of only whitespace is rejected with an inline error; an accepted name is
				// stored untrimmed.
				if(editText.getText().toString().trim().isEmpty()) {
					editText.setError(getString(R.string.name_empty));
				}else {
					ContentValues values = new ContentValues();
					values.put("folder_name",
							editText.getText().toString());
					// The WHERE clause is built by joining the int id into the string, e.g. id 5
					// gives "_id = 5".
					getActivity().getContentResolver().update(
							ColorProviderUris.folderListUri, values,
							"_id = " + id, null);
					// Forcing the folder loader makes the list show the new name.
					getLoaderManager().getLoader(1002).forceLoad();
					dialog.dismiss();
				}
				
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.list_type:
			// Toggles between views, moving the empty view to the visible one and setting the icon
			// to show the other mode.
			if (listView.getVisibility() == View.VISIBLE) {
				gridView.setEmptyView(emptyView);
				gridView.setVisibility(View.VISIBLE);
				listView.setEmptyView(null);
				listView.setVisibility(View.GONE);
				item.setIcon(R.drawable.ic_view_list);
			} else {
				gridView.setEmptyView(null);
				gridView.setVisibility(View.GONE);
				listView.setEmptyView(emptyView);
				listView.setVisibility(View.VISIBLE);
				item.setIcon(R.drawable.ic_view_as_grid);
			}
			AnalyticsTracker.getInstance(getActivity()).sendEvent("LIST_TYPE", "Changed", "", 0L);
			return true;
		default:
			return false;
		}
	}

	// deletes Recent Scan folder contents
	protected void showClearAllDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.action_clear_all_confirm)
		// Add action buttons
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// This lookup inserts the Recent Scans folder if it does not exist, so confirming
				// always leaves that folder in place.
				int recentScansFolderId = getRecentScansFolderId(activity);
				getActivity()
						.getContentResolver()
						.delete(
								ColorProviderUris.colorListUri,
								"folder_id"
										+ " = " + recentScansFolderId, null);
				// Refreshes the color loader so the removed rows disappear.
				getLoaderManager().getLoader(1001).forceLoad();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Follows the same pattern as showRenameFolderDialog, but updates color_name in the color
	 * table and refreshes loader 1001.
	 */
	protected void showRenameColorDialog(String name, final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText editText = new EditText(getActivity());
		editText.setText(name);
		builder.setTitle(R.string.change_name).setView(editText)
		// Add action buttons
				.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(editText.getText().toString().trim().isEmpty()) {
					editText.setError(getString(R.string.name_empty));
				}else {
					ContentValues values = new ContentValues();
					values.put("color_name",
							editText.getText().toString());
					getActivity().getContentResolver().update(
							ColorProviderUris.colorListUri, values,
							"_id = " + id, null);
					getLoaderManager().getLoader(1001).forceLoad();
					dialog.dismiss();
				}
				
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		android.support.v4.app.Fragment fragment = null;
		Bundle bundle = null;
		// Folder rows carry their folder id as the view tag. Tapping one opens a nested color list
		// filtered by that folder; for example, tag 4 gives the query "folder_id = 4".
		if (!type.equals("color")) {
		 // open this folder in a new list view
		 fragment = new SwatchListFragment();
		 bundle = new Bundle();
		 bundle.putString("title", ((TextView)view.findViewById(R.id.title)).getText().toString());
		 bundle.putString("query", "folder_id"
		 + " = " + ((int)view.getTag()));
		 bundle.putString("type", "color");
		 } else {
		// When tableName is null the color opens in ColorDetailFragment. When tableName contains
		// "paint_color" it opens in LibraryDetailFragment. Any other table leaves fragment null,
		// so the tap does nothing.
		if (tableName == null) {
		// show color detail view
		fragment = new ColorDetailFragment();
		bundle = new Bundle();
		// Color rows are tagged with a ColorItem that holds the color value and the row id.
		ColorItem color = (ColorItem) view.getTag();
		 bundle.putString("title",
		 ((TextView)view.findViewById(R.id.title)).getText().toString());
		bundle.putInt("color", color.getColor());
		bundle.putInt("id", color.getId());
		// tableName is null on this branch, so the detail fragment receives a null table.
		bundle.putString("table", tableName);
		} else {
		if (tableName.contains("paint_color")) {
		// open library detail view here
		fragment = new LibraryDetailFragment();
		bundle = new Bundle();
		ColorItem color = (ColorItem) view.getTag();
		bundle.putString("title", ((TextView)view.findViewById(R.id.title)).getText().toString());
		bundle.putInt("color", color.getColor());
		bundle.putInt("id", color.getId());
		bundle.putString("table", tableName);
		}
		}
		}
		// The value 2 is passed to BaseActivity.switchFragment together with the new fragment.
		if (fragment != null) {
		fragment.setArguments(bundle);
		 ((BaseActivity) getActivity()).switchFragment(fragment, 2);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long press matches the exact type "folder", while other methods treat any non-"color"
		// type as a folder list. Color rows shown from a table have no popup. Every path returns
		// true, so the press is always consumed.
		if (type.equals("folder")) {
			final int folderId = (Integer) view.getTag();
			final String name = ((TextView) view.findViewById(R.id.title))
					.getText().toString();
			PopupMenu popup = new PopupMenu(getActivity(), view);
			popup.inflate(R.menu.folder_edit_menu);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.edit_name:
						showRenameFolderDialog(name, folderId);
						break;
					case R.id.delete_folder:
						confirmDeleteFolder(folderId);
						break;
					}
					// Returning false from the popup listener does not affect the dialogs already
					// opened.
					return false;
				}
			});
			popup.show();
		} else {
			if (tableName == null) {
				final ColorItem color = (ColorItem) view.getTag();
				final String name = ((TextView) view.findViewById(R.id.title))
						.getText().toString();
				PopupMenu popup = new PopupMenu(getActivity(), view);
				popup.inflate(R.menu.color_edit_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.edit_name:
							showRenameColorDialog(name, color.getId());
							break;
						case R.id.delete_color:
							confirmDeleteColor(color.getId());
							break;
						}
						return false;
					}
				});
				popup.show();
			}
		}
		return true;
	}

	/**
	 * Asks for confirmation, then deletes the folder row and every color stored in it.
	 */
	protected void confirmDeleteFolder(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.delete_swatch_msg)
		// Add action buttons
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// remove the folder and the colors stored in it
				getActivity()
						.getContentResolver()
						.delete(
								ColorProviderUris.folderListUri,
								"_id"
										+ " = " + id, null);
				// The colors are deleted after the folder, using the same id as their folder_id.
				getActivity()
						.getContentResolver()
						.delete(
								ColorProviderUris.colorListUri,
								"folder_id"
										+ " = " + id, null);
				// Only the folder loader is refreshed, since this screen lists folders.
				getLoaderManager().getLoader(1002).forceLoad();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Asks for confirmation, then deletes one color row by id and refreshes the color loader.
	 */
	protected void confirmDeleteColor(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.delete_color_msg)
		// Add action buttons
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity()
						.getContentResolver()
						.delete(
								ColorProviderUris.colorListUri,
								"_id"
										+ " = " + id, null);
				getLoaderManager().getLoader(1001).forceLoad();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}
}
