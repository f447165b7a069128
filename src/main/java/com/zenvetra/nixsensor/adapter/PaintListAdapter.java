/*
 * List adapter for paint matches against one reference color. setItems keeps at most the first 100
 * entries and drops any entry whose sort value, or whose non-empty collection, matches one already
 * kept. getView shows each entry's name, its DE2000 and DE76 differences from the reference, and a
 * swatch converted to RGB with the illuminant and observer preferences.
 */
package com.zenvetra.nixsensor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorEntry;
import com.zenvetra.nixsensor.util.ColorValues;
import com.zenvetra.nixsensor.util.LabColor;

import java.util.ArrayList;
import java.util.Locale;

public class PaintListAdapter extends BaseAdapter {

    private Context context;

    ArrayList<ColorEntry> items = new ArrayList<>();
    /**
     * Fixed at construction; every row's delta E values are measured against it.
     */
    private LabColor referenceColor;
    
    /**
     * Class constructor.
     * @param context The context to use.
     * @param refColor The reference color to calculate delta E values
     */
    public PaintListAdapter(Context context, LabColor refColor) {
        this.context = context;
        this.referenceColor = refColor;
    }
    
    /**
     * Set the items to be displayed in this adapter.
     * @param items The items to display.
     */
    public void setItems(ArrayList<ColorEntry> items) {
        // Limit to the first 100 results.
        if (items.size() > 100) {
            // The cap comes before de-duplication, so fewer than 100 rows can remain even when
            // more unique entries existed further down.
            items = new ArrayList<>(items.subList(0, 100));
        }

        // Filter out duplicates
        ArrayList<ColorEntry> filtered = new ArrayList<>();
        for (ColorEntry entry : items) {
            boolean filter = false;
            for (ColorEntry filterEntry : filtered) {
                // An entry is dropped if an earlier kept entry has the same sort value or the same
                // non-empty collection; for A(collection X), B(collection X), C(collection "") in
                // that order, A and C are kept.
                if (filterEntry.getSortValue() == entry.getSortValue()) {
                    filter = true;
                }
                if (!filterEntry.getCollection().equals("") && filterEntry.getCollection().equals(entry.getCollection())) {
                    filter = true;
                }
            }
            if (!filter) {
                filtered.add(entry);
            }
        }
        // Replaces the whole list; the caller's list is only read and is not modified.
        this.items = filtered;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.paint_compare_list_item, null);
        }
        ColorEntry entry = items.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(
                entry.getName());

        // Locale.US keeps a dot as the decimal mark, giving for example "DE2000: 1.2  DE76: 3.4".
        String sub = "DE2000: " +
                String.format(Locale.US, "%.1f",
                        ColorConverter.deltaE2000(referenceColor, entry.getColor())) +
                "  DE76: " +
                String.format(Locale.US, "%.1f",
                        ColorConverter.deltaE76(referenceColor, entry.getColor()))
                ;
        ((TextView) convertView.findViewById(R.id.sub_title)).setText(sub);
        // Preferences are read again for each row, so a changed setting shows on the next bind.
        String illuminant = PreferenceManager.getDefaultSharedPreferences(context).getString("illuminant", context.getString(R.string.def_illuminant));
        boolean isObserver2 = PreferenceManager.getDefaultSharedPreferences(context).getString("observer", context.getString(R.string.def_observer))
                .equals(context.getString(R.string.def_observer));
        // The three components of the entry's LabColor are converted to RGB strings, which are
        // parsed into ints for the swatch.
        ColorValues rgb = ColorConverter.labToRgb(isObserver2, illuminant, entry.getColor().a, entry.getColor().b, entry.getColor().c);
        convertView.findViewById(R.id.color_view).setBackgroundColor(Color.argb(255, Integer.parseInt(rgb.first), Integer.parseInt(rgb.second), Integer.parseInt(rgb.third)));
        // Click handlers read the ColorEntry back from this tag.
        convertView.setTag(entry);
        return convertView;
    }
}
