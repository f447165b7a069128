/*
 * Holds the bitmap, title and link that ShareHelper's methods send; only the link can be changed
 * after construction.
 */
package com.zenvetra.nixsensor.util;

import android.graphics.Bitmap;

public class ShareContent {

    Bitmap bitmap;
    String title;
    String link;

    public ShareContent(Bitmap bitmap, String title, String link) {
        this.bitmap = bitmap;
        this.title= title;
        this.link = link;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

}
