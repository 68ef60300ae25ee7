/*
 * Robolectric tests of the media_store channel's saveImage. On recent SDKs it copies a source file
 * into a MediaStore collection; at SDK 28 it copies into a folder. setUp writes four known bytes
 * to a cache file, so each test can compare the copy byte for byte. ShadowContentResolver records
 * inserts, updates and deletes, and supplies output streams for the URIs registered with it.
 */
package com.pelvano.gamhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreSaverTest {
    private static final String CHANNEL = "com.pelvano.gamhub/media_store";
    private static final byte[] BYTES = {1, 2, 3, 4};

    private MainActivity activity;
    private File src;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        src = new File(activity.getCacheDir(), "src.bin");
        Files.write(src.toPath(), BYTES);
    }

    /**
     * Always sends all three arguments. Map.of rejects nulls, so a missing argument cannot be
     * tested through this helper.
     */
    private Dart save(String path, String fileName, String collection) {
        return Dart.call(activity, CHANNEL, "saveImage", Map.of("path", path, "fileName", fileName, "collection", collection));
    }

    @Test
    public void saveImageWritesTheFileIntoTheChosenCollection() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test expects the shadow resolver to number inserted rows 1, 2 and so on within a
        // test. The first insert lands at .../1, and registering a stream there captures the bytes
        // written.
        Uri gallery = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(gallery, out);

        assertEquals(gallery.toString(), save(src.getPath(), "A.PNG", "gallery").value);
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/ImageDownloader", inserted.getAsString("relative_path"));
        // The mime type comes from the extension regardless of case: A.PNG gives image/png.
        assertEquals("image/png", inserted.getAsString("mime_type"));
        assertArrayEquals(BYTES, out.toByteArray());
        // A later update sets is_pending to 0, which publishes the item once its bytes are
        // written.
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

        Uri download = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2");
        resolver.registerOutputStream(download, new ByteArrayOutputStream());
        assertEquals(download.toString(), save(src.getPath(), "b.jpg", "wallpapers").value);
        // The wallpapers collection uses the Downloads table with relative path Download. Its
        // insert is the second one, hence /2.
        assertEquals("Download", resolver.getInsertStatements().get(1).getContentValues().getAsString("relative_path"));
    }

    @Test
    public void badArgumentsAndFailedCopiesAreReported() {
        // An empty file name is rejected as BAD_ARG.
        assertEquals("BAD_ARG", save(src.getPath(), "", "gallery").code);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri gallery = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        resolver.registerOutputStream(gallery, new ByteArrayOutputStream());
        assertEquals("SAVE_FAILED", save("/no/such/file", "a.png", "gallery").code);
        // A missing source file, found after the row was inserted, gives SAVE_FAILED, and the
        // inserted row is deleted again.
        assertEquals(gallery, resolver.getDeletedUris().get(0));
    }

    @Test
    public void beforeAndroid10TheFileIsCopiedIntoTheAppsOwnFolder() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection and restored in
        // finally even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String uri = (String) save(src.getPath(), "a.png", "gallery").value;
            File copy = new File(Uri.parse(uri).getPath());
            // Below Android 10 the reply is a URI whose path is the copied file, in a folder named
            // Pictures.
            assertTrue(copy.getParent().endsWith("Pictures"));
            assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
