/*
 * Checks the app's FileProvider under Robolectric. A file written into the app's files folder gets
 * a content URI, and reading that URI through the content resolver returns the same bytes. A temp
 * file outside the provider's roots is refused. It uses one test method because FileProvider
 * caches its roots statically while Robolectric gives each test different folders.
 */
package net.landalor.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One test only: FileProvider keeps its roots in a static cache, and Robolectric gives each test
 * other folders.
 */
@RunWith(RobolectricTestRunner.class)
public class LandalorFileProviderTest {

    private static final String AUTHORITY = "net.landalor.timer.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharesTheAppsFilesAsContentUrisThatReadBackAndNoOtherFile() throws Exception {
        byte[] bytes = "workout log".getBytes(StandardCharsets.UTF_8);
        File file = new File(app.getFilesDir(), "log.txt");
        Files.write(file.toPath(), bytes);

        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, file);

        // The URI is built from the authority, then the root's segment files, then the file name.
        assertEquals("content://" + AUTHORITY + "/files/log.txt", uri.toString());
        // Reading back through the content resolver proves the URI resolves to the same file, not
        // just that it has the right form.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        File outside = File.createTempFile("outside", ".txt");
        outside.deleteOnExit();
        // createTempFile puts the file in the JVM's temp folder, which no root covers, so
        // getUriForFile throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(app, AUTHORITY, outside));
    }
}
