/*
 * Lets the user reorder colour systems by drag and drop and tick which ones to show. The order is
 * saved colon-joined under "color_systems", defaulting to the full color_systems array, and the
 * ticked names are saved as a string set under "show_color", defaulting to def_color_systems. The
 * ticks live in one static set shared by every instance and every row; opening the dialog reloads
 * that set from preferences, and a positive close writes both values.
 */
package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.zenvetra.nixsensor.R;

import java.util.HashSet;
import java.util.Set;

public class ReorderListPrefernce extends DialogPreference{
    /**
     * Built anew each time the dialog opens and read back in onDialogClosed.
     */
    ColorSystemAdapter adapter;
    static class ColorSystemAdapter extends ArrayAdapter<String>{
        private Context context;
        public ColorSystemAdapter(Context context, String saved, String def){
            super();
            this.context=context;
            loadItems(saved, def);
        }
        /**
         * Items B, A, C give "B:A:C"; no items give an empty string.
         */
        public String joinItems(){
            String res = "";
            for (int i = 0; i < getCount(); i++){
                if (res.isEmpty())
                    res = getItem(i);
                else
                    res += ":" + getItem(i);
            }
            return res;
        }
        /**
         * The saved order comes first, and defaults missing from it are appended in their default
         * order. Saved "B:A" with defaults "A:B:C:D" gives B, A, C, D.
         */
        void loadItems(String saved, String def){
            int i = 0;
            for (String s : saved.split(":")){
                add(s);
                ++i;
            }
            String[] defs = def.split(":");
            // i counts the saved entries, so defaults are merged in only when there are more of
            // them than saved ones. An empty saved string still adds one empty item, since it
            // splits into [""].
            if (defs.length>i ){// append entries missing from the saved order
                for (int j = 0; j < defs.length;j++){
                    if (!contains(defs[j]))
                        add(defs[j]);
                }
            }
        }

        /**
         * The string's hash serves as a stable id so the drag-and-drop list can track rows as they
         * move; equal strings share an id.
         */
        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= getCount()) {
                return -1;
            }

            Object item = getItem(position);
            if (item == null) {
                return -1;
            }
            return item.hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null)
                convertView = LayoutInflater.from(context).inflate(R.layout.list_row_draganddrop, null);

            CheckedTextView tv = (CheckedTextView)convertView.findViewById(R.id.list_row_draganddrop_textview);
            tv.setText(getItem(position));
            // Ticks are read from and written to the static set at once. A cancelled dialog loses
            // them only because the next open reloads the set from preferences.
            tv.setChecked(selectedSystems.contains(getItem(position)));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView cb = (CheckedTextView) v;
                    if (cb.isChecked()){
                        cb.setChecked(false);
                        selectedSystems.remove(cb.getText().toString());
                    } else {
                        cb.setChecked(true);
                        selectedSystems.add(cb.getText().toString());
                    }
                }
            });
            return convertView;
        }
    }
    SharedPreferences preferences;
    static HashSet<String> selectedSystems = new HashSet<>();
    String allSystems="";
    public ReorderListPrefernce(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Colour systems "A", "B", "C" give "A:B:C".
        for (String system : context.getResources().getStringArray(R.array.color_systems)){
            if (!allSystems.isEmpty()) allSystems +=":" + system;
            else allSystems = system;
        }
        for (String system : context.getResources().getStringArray(R.array.def_color_systems)){
            selectedSystems.add(system);
        }
    }

    @Override
    protected View onCreateDialogView() {
        DynamicListView lv = new DynamicListView(getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When "show_color" is missing, getStringSet returns the default object, which is
        // selectedSystems itself. Without the copy, clear() would empty the only source before
        // addAll runs.
        Set<String> savedSystems = preferences.getStringSet("show_color",selectedSystems);
          HashSet<String> savedSystemsCopy = new HashSet<String>(savedSystems);
      selectedSystems.clear();
        selectedSystems.addAll(savedSystemsCopy);
        adapter = new ReorderListPrefernce.ColorSystemAdapter(getContext(), preferences.getString("color_systems", allSystems), allSystems);
        lv.setAdapter(adapter);
        // Rows can be dragged only from the view with the touch-view id inside each row.
        lv.enableDragAndDrop();
        lv.setDraggableManager(new TouchViewDraggableManager(R.id.list_row_draganddrop_touchview));
        return lv;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The static set itself is stored, and apply() saves both values in the background.
        if (positiveResult) {
            SharedPreferences.Editor e = preferences.edit();
            e.putString("color_systems", adapter.joinItems());

            e.putStringSet("show_color",  selectedSystems);
            e.apply();
        }
    }
}
