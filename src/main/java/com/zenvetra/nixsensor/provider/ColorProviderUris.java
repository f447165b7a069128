/*
 * Holds the content URIs of the color provider. ColorsProvider uses each URI's last path segment
 * as the table name, so each constant addresses the table of the same name.
 */
package com.zenvetra.nixsensor.provider;

import android.net.Uri;

public final class ColorProviderUris {
    public final static Uri folderListUri = Uri.parse("content://com.zenvetra.nixsensor/folder_list");
    public final static Uri colorListUri = Uri.parse("content://com.zenvetra.nixsensor/color_list");
    public final static Uri recentScanColorListUri = Uri.parse("content://com.zenvetra.nixsensor/recent_scan_color_list");
    public final static Uri paintColorUri = Uri.parse("content://com.zenvetra.nixsensor/paint_color");
    public final static Uri paintCountryUri = Uri.parse("content://com.zenvetra.nixsensor/paint_country");
    public final static Uri paintBrandUri = Uri.parse("content://com.zenvetra.nixsensor/paint_brand");
    public final static Uri paintAddressUri = Uri.parse("content://com.zenvetra.nixsensor/paint_address");
    /**
     * No table has this name; ColorsProvider.query maps it to paint_country, and since every query
     * there is distinct, a country and state projection returns each pair once.
     */
    public final static Uri paintCountryDistinctUri = Uri.parse("content://com.zenvetra.nixsensor/paint_country_distinct");
}
