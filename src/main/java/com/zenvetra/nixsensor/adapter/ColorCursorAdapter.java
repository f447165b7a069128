/*
 * CursorAdapter for color rows, each shown as a swatch and a title, inflated as a grid or list
 * item according to gridMode. bindView takes the swatch color from a stored "color_code" column
 * or, when that column is absent, converts the row's XYZ columns to RGB with the illuminant and
 * observer preferences. Each view is tagged with a ColorItem of the row id and that color. Text
 * filtering queries contentUri with a LIKE on color_name added to the base selection, so setQuery
 * must be called before filtering.
 */
package com.zenvetra.nixsensor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorItem;
import com.zenvetra.nixsensor.util.ColorValues;

public class ColorCursorAdapter extends CursorAdapter {

    private Context context;
    /**
     * Read only in newView, so a change affects views created afterwards, not views already being
     * reused.
     */
    private boolean gridMode = false;

    private String baseSelection;
    private Uri contentUri;

    /**
     * Filter used for filtering operations on the provider.
     */
    FilterQueryProvider filterProvider = new FilterQueryProvider() {

        @Override
        public Cursor runQuery(CharSequence search) {
            // Escape single quotes so the search text stays inside the literal
            String escaped = String.valueOf(search).replace("'", "''");
            // Example: baseSelection "folder_id = 3" and search O'Brien give folder_id = 3 AND
            // color_name LIKE '%O''Brien%'.
            String selection = baseSelection != null ? baseSelection + " AND " + "color_name" + " LIKE '%" + escaped + "%'" :
                    "color_name LIKE '%" + escaped + "%'";
            // contentUri stays null until setQuery is called.
            return context.getContentResolver().query(
                    contentUri,
                    null,
                    selection, null,
                    null);
        }
    };


    public ColorCursorAdapter(Context context, Cursor c, boolean cursorAutoRequery) {
        super(context, c, cursorAutoRequery);
        this.context = context;

        // Sets the filter provider to this adapter
        setFilterQueryProvider(filterProvider);
    }

    @Override
    public View newView(Context viewContext, Cursor cursor, ViewGroup parent) {
        View convertView;
        // The layout is inflated with no parent, so the root's own layout attributes are not
        // applied.
        if (gridMode) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.color_grid_item, null);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.color_list_item, null);
        }
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int color = 0;
        // A row carries either a packed color int in "color_code" or three float columns with XYZ
        // values.
        if (cursor.getColumnIndex("color_code") != -1)
            color = cursor.getInt(cursor.getColumnIndex("color_code"));
        else {
            String illuminant = PreferenceManager.getDefaultSharedPreferences(this.context).getString("illuminant", this.context.getString(R.string.def_illuminant));
            // isObserver2 is true only when the stored observer equals the default observer
            // string.
            boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("observer", this.context.getString(R.string.def_observer))
                    .equals(this.context.getString(R.string.def_observer));
            float inX = cursor.getFloat(cursor.getColumnIndex("color_code_x"));
            float inY = cursor.getFloat(cursor.getColumnIndex("color_code_y"));
            float inZ = cursor.getFloat(cursor.getColumnIndex("color_code_z"));
            ColorValues rgb = ColorConverter.xyzD50ToRgb(isObserver2, illuminant, inX, inY, inZ);
            // The converter returns components as strings; each is parsed to an int and combined
            // with full alpha 255.
            color = Color.argb(255, Integer.parseInt(rgb.first), Integer.parseInt(rgb.second), Integer.parseInt(rgb.third));
        }
        view.findViewById(R.id.color_view).setBackgroundColor(color);
        // Without a color_number column, or with an empty or null number, the title is the name
        // alone; otherwise it reads "name - number".
        if (cursor.getColumnIndex("color_number") == -1)
            ((TextView) view.findViewById(R.id.title)).setText("" + cursor.getString(cursor.getColumnIndex("color_name")));
        else {
            String colorNum = cursor.getString(cursor.getColumnIndex("color_number"));
            if (colorNum == null || colorNum.isEmpty()) {
                ((TextView) view.findViewById(R.id.title)).setText(""
                        + cursor.getString(cursor.getColumnIndex("color_name")));
            } else {
                ((TextView) view.findViewById(R.id.title)).setText(""
                        + cursor.getString(cursor.getColumnIndex("color_name")) + " - "
                        + colorNum);
            }
        }
        // The tag lets click handlers get the row id and the displayed color without using the
        // cursor.
        view.setTag(new ColorItem(cursor.getInt(cursor.getColumnIndex("_id")), color));
    }

    /**
     * Set the query parameters for filtering items in this adapter.
     * @param baseSelection The base selection used to filter all items
     * @param contentUri The content uri used to retrieve items
     */
    public void setQuery(String baseSelection, Uri contentUri) {
        this.baseSelection = baseSelection;
        this.contentUri = contentUri;
    }

    /**
     * Enable/disable grid mode.
     * @param isGridMode If true, then grid mode is enabled.
     */
    public void setGridMode(boolean isGridMode) {
        this.gridMode = isGridMode;
    }
}
