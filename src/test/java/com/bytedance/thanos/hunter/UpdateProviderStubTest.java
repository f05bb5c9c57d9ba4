/*
 * Checks how a content uri for the update's own file provider authority, NEW_FILES, leaves the app
 * in an ACTION_VIEW intent. The uri must leave with a stub provider's authority in its place. A
 * query on the rewritten uri must still reach the real file. The test writes a three-byte APK into
 * the running app's files directory and sends the install intent. It then takes the sent intent
 * from the instrumentation's shadow and queries its uri.
 */
package com.bytedance.thanos.hunter;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bytedance.thanos.hotupdate.comp.provider.BaseStubProvider;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A file provider only the update declares is reached through the stub provider when the
 * app hands one of its APKs to the installer: the installer app reads the stub's uri.
 */
public class UpdateProviderStubTest extends InstalledUpdateTest {
    @Test
    public void installerReadsTheUpdatesFileProviderThroughTheStub() throws Exception {
        Application running = start();
        File apk = new File(running.getFilesDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        running.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(running, NEW_FILES, apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        // getNextStartedActivity is reached by reflection on the instrumentation's shadow, where
        // this start is recorded.
        Intent sent = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivity");
        Uri uri = sent.getData();
        assertTrue(uri.toString(), uri.getAuthority().matches(BaseStubProvider.stubAuthorityRegex));
        // The replaced authority is kept in the thanos_target_authority query parameter, so the
        // stub uri still names the provider the file belongs to.
        assertEquals(NEW_FILES, uri.getQueryParameter("thanos_target_authority"));

        try (Cursor cursor = running.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("game.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Name and size come back as written, "game.apk" and 3 bytes, so the query through the
            // stub reached the real file.
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
