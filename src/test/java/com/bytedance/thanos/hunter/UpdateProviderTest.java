package com.bytedance.thanos.hunter;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A provider only the update declares, in the main process, is installed from the
 * update's code at start and answers the app's queries.
 */
public class UpdateProviderTest extends InstalledUpdateTest {
    @Test
    public void providerOnlyTheUpdateDeclaresAnswersFromTheUpdatesCode() throws Exception {
        Application running = start();

        try (Cursor cursor = running.getContentResolver().query(Uri.parse("content://" + NEW_AUTHORITY + "/x"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(NEW_PROVIDER, cursor.getString(0));
        }
    }
}
