/*
 * Fills a list preference from the file names in the paint-colour provider, ordered by brand name,
 * and expects each name to end in an underscore plus epoch milliseconds. Each choice shows the
 * name without that suffix plus the formatted time, while its stored value is the full name.
 * Entries load at construction and again on every setValue.
 */
package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zenvetra.nixsensor.provider.ColorProviderUris;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ImportEntriesList extends ListPreference {
    public ImportEntriesList(Context context){
        this(context, null);
    }
    public ImportEntriesList(Context context, AttributeSet attrs){
        super(context, attrs);
        loadEntries();
    }
    private void loadEntries(){
        Cursor c = getContext().getContentResolver().query(ColorProviderUris.paintColorUri, new String[] {"file_name"}, null, null, "brand_name");
        if (c != null && c.getCount() > 0) {
            String[] entries = new String[c.getCount()];
            String[] entryValues = new String[c.getCount()];

            c.moveToFirst();
            int ind = 0;
            do {
                String[] parts = c.getString(0).split("_");
                SimpleDateFormat df = new SimpleDateFormat("dd/MMM HH:mm:ss", Locale.US);
                // For "Gloss_Set_1234" the last part is "1234", so the label becomes "Gloss_Set -
                // " plus that time as dd/MMM HH:mm:ss. A last part that is not a number throws
                // here.
                String saveDate = df.format(Long.parseLong(parts[parts.length - 1]));

                entries[ind]=c.getString(0).replace("_"+parts[parts.length-1],"")+" - "+saveDate;
                entryValues[ind]=c.getString(0);
                ind++;
            } while (c.moveToNext());
            setEntries(entries);
            setEntryValues(entryValues);
        } else {
            setEntries(new String[]{});
            setEntryValues(new String[]{});
        }
        if (c != null)
            c.close();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        loadEntries();
    }
}
