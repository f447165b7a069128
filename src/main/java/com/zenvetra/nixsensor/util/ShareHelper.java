/*
 * Shares an image with a title and link through ACTION_SEND intents. Each share method writes the
 * bitmap to a single PNG in the app's internal files directory and turns it into a content URI
 * with FileProvider. The app-specific methods then pin the intent to the first installed send
 * activity whose package starts with a given prefix, and show a toast if starting it fails. The
 * email and any-app methods build the intent with ShareCompat and do not catch failures.
 * captureView makes the bitmap from an ImageView.
 */
package com.zenvetra.nixsensor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvetra.nixsensor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class ShareHelper {

    /**
     * The view must already be laid out, since Bitmap.createBitmap rejects a zero width or height.
     * ARGB_8888 takes 4 bytes per pixel, so a 100x200 view needs 80,000 bytes.
     */
    public static Bitmap captureView(ImageView imageView) {

        Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(),
                imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //Get the view's background
        Drawable bgDrawable =imageView.getBackground();

        // The background, or white when there is none, is drawn before the view, so transparent
        // parts of the image show it.
        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }else{
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        imageView.draw(canvas);

        //return the bitmap
        return bitmap;
    }

    /**
     * Every call writes the same nix_img/nix.png, so each share overwrites the last image. A
     * failed write is only printed, and the URI is still returned. The authority is the package
     * name plus ".fileprovider" and must match a provider declared in the manifest whose paths
     * cover this directory.
     */
    private static Uri saveBitmapToUri(Context context, Bitmap bitmap){
        File outputDir = new File(context.getFilesDir(), "nix_img/");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File imageFile = new File(outputDir, "nix.png");
        try {

            // Returns false if the file exists, and FileOutputStream truncates it anyway.
            imageFile.createNewFile();
            FileOutputStream ostream = new FileOutputStream(imageFile);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.flush();
            ostream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider",imageFile);
    }

    public static void shareToFacebook(Activity activity,ShareContent content) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", "YOUR_FACEBOOK_APP_ID");
        // The title and link go on separate lines in one text extra.
        intent.putExtra(Intent.EXTRA_TEXT, content.getTitle() + "\n" + content.getLink());
        Uri uri = saveBitmapToUri(activity, content.getBitmap());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // If no package matches, the intent stays unrestricted and any handler for it may receive
        // it.
        restrictIntentToPackage(activity, intent, "com.facebook.katana");

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no activity to handle the intent, ends in this toast.
            Toast.makeText(activity, activity.getString(R.string.share_error_facebook), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the first match and breaks, so with several matching packages the one listed first
     * wins.
     */
    public static void restrictIntentToPackage(Context context, Intent intent, String packagePrefix) {
        final Intent otherShareIntent = new Intent(Intent.ACTION_SEND);
        otherShareIntent.setType("*/*");
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> matches = packageManager.queryIntentActivities(otherShareIntent,
                PackageManager.GET_RESOLVED_FILTER);
        for (final ResolveInfo info : matches) {
            // Package names are lowercased before the prefix test; the prefix itself is compared
            // as given.
            if (info.activityInfo.packageName.toLowerCase().startsWith(packagePrefix)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
    }

    public static void shareToTwitter(Activity activity, ShareContent content) {
        final Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setType("image/*");
        twitterIntent.putExtra(Intent.EXTRA_TEXT, content.getTitle() + "\n" + content.getLink());
        Uri uri = saveBitmapToUri(activity, content.getBitmap());
        twitterIntent.putExtra(Intent.EXTRA_STREAM, uri);
        restrictIntentToPackage(activity, twitterIntent, "com.twitter.android");

        try {
            activity.startActivity(twitterIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.share_error_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareByEmail(Activity activity, ShareContent content) {

        // Unlike the app-specific methods, startActivity here is not wrapped, so a missing handler
        // throws to the caller.
        Uri uri = saveBitmapToUri(activity, content.getBitmap());

        Intent intent = ShareCompat.IntentBuilder.from(activity)
                .setText(content.getLink()).setSubject(content.getTitle())
                .setType("text/html").setStream(uri)
                .getIntent();

        activity.startActivity(intent);
    }

    public static void shareToGooglePlus(Activity activity, ShareContent content){
        Uri imageUri = saveBitmapToUri(activity, content.getBitmap());
        String url;

        try {
            // insertImage expects a file path; if it throws FileNotFoundException, the
            // FileProvider URI string is used instead.
            url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageUri.toString(), null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            url = imageUri.toString();
        }

        final Intent gPlusIntent = new Intent(Intent.ACTION_SEND);
        gPlusIntent.setType("text/plain");
        gPlusIntent.putExtra(android.content.Intent.EXTRA_TEXT, content.getTitle() + "\n" + content.getLink());
        // Whichever string was chosen above is parsed back into the stream URI.
        gPlusIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        restrictIntentToPackage(activity, gPlusIntent, "com.google.android.apps.plus");

        try {
            activity.startActivity(gPlusIntent);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.share_error_google), Toast.LENGTH_SHORT).show();
        }

    }

    public static void shareToPinterest(Activity activity, ShareContent content) {
        final Intent pinterestIntent = new Intent(Intent.ACTION_SEND);
        pinterestIntent.setType("image/*");
        pinterestIntent.putExtra(Intent.EXTRA_TEXT, content.getTitle() + "\n" + content.getLink());
        Uri uri = saveBitmapToUri(activity, content.getBitmap());
        pinterestIntent.putExtra(Intent.EXTRA_STREAM, uri);
        restrictIntentToPackage(activity, pinterestIntent, "com.pinterest");

        try {
            activity.startActivity(pinterestIntent);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.share_error_pinterest), Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareToAnyApp(Activity activity, ShareContent content){
        Uri uri = saveBitmapToUri(activity, content.getBitmap());
        Intent intent = ShareCompat.IntentBuilder.from(activity)
                .setText(content.getLink()).setSubject(content.getTitle())
                .setType("*/*").setStream(uri)
                .getIntent();

        activity.startActivity(intent);
    }
}
