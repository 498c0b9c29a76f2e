/*
 * Drives saveem3image and emailem3image on the NVRMobileLibCordovaPlugin. Both write a PNG, given
 * as base64 text or fetched from a URL, into an images folder under the app's external Pictures
 * folder, and hand the file to the media scanner as image/png. A file name that leads out of that
 * folder is answered with ERROR, and nothing is written or scanned. emailem3image also starts a
 * chooser around a send intent that carries the subject, body and saved file.
 */
package com.valbetra.mobilelib.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import com.valbetra.mobile.CordovaHost;
import com.valbetra.mobile.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    /** A 2×2 PNG. */
    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=";
    private static final byte[] PNG = Base64.getDecoder().decode(PNG_BASE64);

    private final MainActivity activity = CordovaHost.start();
    private final CordovaPlugin plugin = CordovaHost.plugin(activity, "NVRMobileLibCordovaPlugin");
    private final File imagesDir =
            new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Valbetra Mobile");

    /**
     * Arguments go in the order file name, subject, body, then image data. The result is read with
     * next, so even a download must finish before execute returns.
     */
    private PluginResult run(String action, String fileName, String pngBase64OrUrl) throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        String args = new JSONArray(Arrays.asList(fileName, "Front door", "Snapshot attached", pngBase64OrUrl)).toString();
        assertTrue(plugin.execute(action, args, reply));
        return reply.next();
    }

    private void assertSavedAndScanned(PluginResult result, File file) {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(file.isFile());
        // Singleton sets show that exactly one path, this file, was scanned, with one MIME type.
        assertEquals(Collections.singleton(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(Collections.singleton("image/png"), ShadowMediaScannerConnection.getSavedMimeTypes());
    }

    @Test
    public void saveWritesBase64Png() throws Exception {
        File file = new File(imagesDir, "door.png");
        assertSavedAndScanned(run("saveem3image", "door.png", PNG_BASE64), file);
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveDownloadsPngFromUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snapshot.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        PluginResult result;
        try {
            result = run("saveem3image", "door.png", "http://127.0.0.1:" + server.getAddress().getPort() + "/snapshot.png");
        } finally {
            // Stopping in finally frees the port even when run fails an assertion.
            server.stop(0);
        }
        File file = new File(imagesDir, "door.png");
        assertSavedAndScanned(result, file);
        // Decoding the file proves that a readable image was written, not just some bytes.
        assertEquals(2, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void fileNameOutsideTheFolderIsRefused() throws Exception {
        PluginResult result = run("saveem3image", "../escape.png", PNG_BASE64);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The parent of the images folder is where ../escape.png would have landed.
        assertFalse(new File(imagesDir.getParentFile(), "escape.png").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void emailOpensChooserWithTheSavedSnapshot() throws Exception {
        File file = new File(imagesDir, "door.png");
        assertSavedAndScanned(run("emailem3image", "door.png", PNG_BASE64), file);

        // The chooser is the intent the plugin started on the activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The send intent rides inside the chooser under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Front door", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Snapshot attached", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a file URI pointing at the snapshot just saved.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
