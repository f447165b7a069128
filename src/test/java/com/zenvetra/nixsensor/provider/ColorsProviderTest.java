package com.zenvetra.nixsensor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ColorsProviderTest {

    @Test
    public void firstUseCreatesTheDatabaseAndImportsTheBundledLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();

        // the first query creates the provider, the database (or fails on a missing table) and the
        // import task
        resolver.query(ColorProviderUris.folderListUri, null, null, null, null).close();

        // the import runs on AsyncTask's serial executor: a task queued now runs after it
        CountDownLatch imported = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(imported::countDown);
        assertTrue(imported.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        String[] files = context.getAssets().list("paintLibrary");
        assertTrue(files.length > 0);
        for (String file : files) {
            int rows = -1;
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("paintLibrary/" + file), "UTF-8"));
            while (reader.readLine() != null) rows++;
            reader.close();

            Cursor paints = resolver.query(ColorProviderUris.paintColorUri, new String[]{"_id"},
                    "file_name LIKE ?", new String[]{file + "_%"}, null);
            assertEquals(file, rows, paints.getCount());
            paints.close();
        }
    }
}
