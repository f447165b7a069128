/*
 * Feeds the navigation drawer's ListView a fixed list of nine string resources, one
 * simple_list_item_1 row per entry. The row position is both the index into LABELS and the item
 * id, so a click handler that gets a position can switch on it directly. Reordering LABELS
 * therefore changes what each position opens.
 */
package com.zenvetra.nixsensor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;

public class NavigationDrawerAdapter extends BaseAdapter {

    /**
     * One label per drawer row, in the positions NavigationDrawerFragment.onItemClick handles:
     * 0 scan, 1 favourites, 2 recent scans, 3 swatches, 4 converter, 5 compare, 6 paint library,
     * 7 guide, 8 settings.
     */
    private static final int[] LABELS = {
            R.string.scan,
            R.string.favr,
            R.string.recent,
            R.string.swatches,
            R.string.converter,
            R.string.compare,
            R.string.paint_library,
            R.string.guide,
            R.string.settings
    };

    private Context context;

    /**
     * Class constructor.
     *
     * @param context The context to use.
     */
    public NavigationDrawerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resolved text, not the resource id; a position outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        return context.getString(LABELS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView passes one. Only a fresh row is inflated, with
        // attachToRoot false so that the ListView adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(LABELS[position]);
        return convertView;
    }
}
