package com.zenvetra.nixsensor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.ColorEntry;

import java.util.ArrayList;

public class PaintFilterAdapter extends BaseAdapter {

    private Context context;
    ArrayList<ColorEntry> items = new ArrayList<>();
    boolean brandMode = true;
    String collectionName = null;

    /**
     * Class constructor.
     *
     * @param context The context to use.
     */
    public PaintFilterAdapter(Context context) {
        this.context = context;
    }

    /**
     * Set the items to be displayed in this adapter.
     *
     * @param items The items to display.
     */
    public void setItems(ArrayList<ColorEntry> items) {
        this.items = items;
        notifyDataSetChanged();
        // An empty list keeps the previous brandMode and collectionName. The mode follows the
        // first entry only.
        if (items.size() > 0) {
            ColorEntry entry = items.get(0);
            brandMode = entry.getType() == ColorEntry.FilterLevel.BRAND;

            // Tracks the current collection to display in the "All Collections" item
            if (entry.getDescription() != null)
                collectionName = entry.getDescription();
        }
    }

    @Override
    public int getCount() {
        // Row 0 is the "select all" row, so list items start at position 1.
        return items.size() + 1; // Always one more for sub-header
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.paint_list_item, null);
        }
        ColorEntry entry = null;
        // The first item is a subheader to select all brands or collections
        if (position == 0) {
            ((TextView) convertView.findViewById(R.id.title)).setText(context.getString(R.string.select_all));

            // Add a color entry with the filter level set to either all brands or all collections
            entry = new ColorEntry(0, null, null, null);
            // A fresh entry is built on each call. Its level is ALL_BRANDS while the list shows
            // brands, otherwise ALL_COLLECTIONS.
            entry.setType(brandMode ? ColorEntry.FilterLevel.ALL_BRANDS : ColorEntry.FilterLevel.ALL_COLLECTIONS);
            // Set the description to the current collection
            entry.setDescription(collectionName);
        } else {
            // Shifted by one because row 0 is the "select all" row.
            entry = items.get(position - 1);
            ((TextView) convertView.findViewById(R.id.title)).setText(
                    entry.getName());
        }
        convertView.setTag(entry);
        return convertView;
    }
}
