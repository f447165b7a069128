package com.zenvetra.nixsensor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.provider.ColorProviderUris;

import java.util.ArrayList;

public class FolderCursorAdapter extends CursorAdapter {

    private Context context;
    private boolean gridMode = false;

    /**
     * Filter used for querying folders. This fills the grid with filtered results if
     * the user enters anything in the filter box.
     */
    FilterQueryProvider filterProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence search) {
            // Escape single quotes so the search text stays inside the literal
            String escaped = String.valueOf(search).replace("'", "''");
            // Every folder is searched by name alone. Example: a search of Home gives "folder_name
            // LIKE '%Home%'".
            String selection = "folder_name" + " LIKE '%" + escaped + "%'";
            return context.getContentResolver().query(
                    ColorProviderUris.folderListUri,
                    null,
                    selection, null,
                    null);
        }
    };

    public FolderCursorAdapter(Context context, Cursor c, boolean cursorAutoRequery) {
        super(context, c, cursorAutoRequery);
        this.context = context;

        // Sets the filter provider to this adapter
        setFilterQueryProvider(filterProvider);
    }

    /**
     * Loads the color codes of the given folder id.
     *
     * @param folderId The id of the folder
     * @return A list containing the color codes from this folder
     */
    private ArrayList<Integer> loadColorCodes(int folderId) {
        ArrayList<Integer> codeList = new ArrayList<>();
        // folderId is an int, so the selection holds only digits, e.g. "folder_id = 12".
        String selection = "folder_id" + " = " + folderId;
        Cursor cursor = context.getContentResolver().query(
                ColorProviderUris.colorListUri,
                new String[]{"color_code"},
                selection,
                null,
                null);

        // An empty or null cursor yields an empty list. The codes keep the provider's row order.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                codeList.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return codeList;
    }

    @Override
    public View newView(Context viewContext, Cursor cursor, ViewGroup parent) {
        View convertView;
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
        // The stored name "Recent Scans" is replaced by the localized label. Other names are shown
        // as stored, and a null folder_name would throw here.
        String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));

        // Use special name for recent scans folder
        if (folderName.equals("Recent Scans")) {
            folderName = this.context.getString(R.string.recent);
        }

        // Fills the swatch view with up to 4 colors of this folder
        int folderId = cursor.getInt(cursor.getColumnIndex("_id"));
        // One query runs for each bound row, on the calling thread, and loads every code although
        // at most four are drawn.
        ArrayList<Integer> codes = loadColorCodes(folderId);
        LinearLayout swatchView = (LinearLayout) view.findViewById(R.id.color_view);
        fillSwatches(swatchView, codes);

        ((TextView) view.findViewById(R.id.title)).setText(folderName);
        // The tag is the folder _id as an Integer.
        view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
    }

    /**
     * Fill the folder swatches with the colors loaded from the database.
     *
     * @param swatchView  The view to fill
     * @param colorValues The list of colors in the folder
     */
    void fillSwatches(LinearLayout swatchView, ArrayList<Integer> colorValues) {
        // Clearing the children and the background first keeps a recycled view from showing the
        // previous folder's swatches.
        swatchView.removeAllViews();
        swatchView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        // cellParams splits a row into equal widths and bandParams splits the swatch into equal
        // heights.
        // Layout by count: four or more gives a 2x2 grid of the first four; three gives two on top
        // and one full-width band; two gives two bands; one fills the background; none stays
        // transparent.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams bandParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        if (colorValues.size() >= 4) {
            LinearLayout row1 = new LinearLayout(context);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 2 with two weight-1 children gives each half of the row.
            row1.setWeightSum(2);
            View colorBox1 = new View(context);
            colorBox1.setBackgroundColor(colorValues.get(0));
            row1.addView(colorBox1, cellParams);
            View colorBox2 = new View(context);
            colorBox2.setBackgroundColor(colorValues.get(1));
            row1.addView(colorBox2, cellParams);

            swatchView.addView(row1, bandParams);

            LinearLayout row2 = new LinearLayout(context);
            row2.setOrientation(LinearLayout.HORIZONTAL);
            row2.setWeightSum(2);
            View colorBox3 = new View(context);
            colorBox3.setBackgroundColor(colorValues.get(2));
            row2.addView(colorBox3, cellParams);
            View colorBox4 = new View(context);
            colorBox4.setBackgroundColor(colorValues.get(3));
            row2.addView(colorBox4, cellParams);

            swatchView.addView(row2, bandParams);
        } else if (colorValues.size() == 3) {
            LinearLayout row1 = new LinearLayout(context);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.setWeightSum(2);
            View colorBox1 = new View(context);
            colorBox1.setBackgroundColor(colorValues.get(0));
            row1.addView(colorBox1, cellParams);
            View colorBox2 = new View(context);
            colorBox2.setBackgroundColor(colorValues.get(1));
            row1.addView(colorBox2, cellParams);
            swatchView.addView(row1, bandParams);

            View colorBox3 = new View(context);
            colorBox3.setBackgroundColor(colorValues.get(2));
            swatchView.addView(colorBox3, bandParams);
        } else if (colorValues.size() == 2) {
            View colorBox1 = new View(context);
            colorBox1.setBackgroundColor(colorValues.get(0));
            swatchView.addView(colorBox1, bandParams);

            View colorBox2 = new View(context);
            colorBox2.setBackgroundColor(colorValues.get(1));
            swatchView.addView(colorBox2, bandParams);
        } else if (colorValues.size() == 1) {
            swatchView.setBackgroundColor(colorValues.get(0));
        }
    }

    /**
     * Enable/disable grid mode.
     *
     * @param isGridMode If true, then grid mode is enabled.
     */
    public void setGridMode(boolean isGridMode) {
        this.gridMode = isGridMode;
    }
}
