/*
 * Runs getexacqmobile2data on the NVRMobileLibCordovaPlugin, which reads nvrclientdata.xml from
 * the app's files folder and answers with its content as JSON text. A file that parses fully is
 * deleted after conversion, a file whose parse stops partway is kept, and a missing file gives an
 * empty string. The partial case copies a fixture from the test resources and checks which records
 * survive.
 */
package com.valbetra.mobilelib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valbetra.mobile.CordovaHost;
import com.valbetra.mobile.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LegacyClientDataTest {
    private final MainActivity activity = CordovaHost.start();
    private final CordovaPlugin plugin = CordovaHost.plugin(activity, "NVRMobileLibCordovaPlugin");

    /**
     * Reads the result with next rather than await, so the answer must already be queued when
     * execute returns; with none, result is null and getStatus throws.
     */
    private String convert() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        assertTrue(plugin.execute("getexacqmobile2data", "[]", reply));
        PluginResult result = reply.next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void partlyMalformedFileIsConvertedAndKept() throws Exception {
        File file = new File(activity.getFilesDir(), "nvrclientdata.xml");
        // getResourceAsStream resolves the name beside this class, in the same package folder of
        // the test resources.
        try (InputStream in = getClass().getResourceAsStream("nvrclientdata.xml")) {
            Files.copy(in, file.toPath());
        }

        JSONObject data = new JSONObject(convert());
        // The file stays because its parse ended early.
        assertTrue(file.exists());

        // The third web server has no port: the parse ends there and keeps what came before.
        JSONArray webServers = data.getJSONArray("emwcWebServerArray");
        assertEquals(2, webServers.length());
        assertEquals("http://vault.example.test:80/", webServers.getJSONObject(0).getString("m_webServerUrl"));
        assertEquals("Unnamed Web Server", webServers.getJSONObject(0).getString("m_webServerName"));
        assertEquals("https://secure.example.test:443/", webServers.getJSONObject(1).getString("m_webServerUrl"));
        assertEquals("Secure", webServers.getJSONObject(1).getString("m_webServerName"));

        // Server 12 has no username; server 13 is nested in no web server.
        JSONArray systems = data.getJSONArray("emwcSystemInfoArray");
        assertEquals(2, systems.length());
        // Index 1 holds server 13, so the dropped server leaves no gap in the array.
        assertEquals("11", systems.getJSONObject(0).getString("m_serverId"));
        assertEquals("http://vault.example.test:80/", systems.getJSONObject(0).getString("m_webServerUrl"));
        assertEquals("13", systems.getJSONObject(1).getString("m_serverId"));
        // A server outside any web server gets an empty string as its url, not a missing key,
        // since getString would throw on a missing one.
        assertEquals("", systems.getJSONObject(1).getString("m_webServerUrl"));

        JSONObject settings = data.getJSONObject("emwcClientSettingsObject");
        assertEquals(80, settings.getInt("m_ptzControlsOpacity"));
        assertEquals(2, settings.getInt("m_imageQuality"));

        JSONObject current = data.getJSONObject("emwcCurrentClientViewObject");
        assertEquals(6, current.getInt("m_vLayout"));
        JSONArray cameras = current.getJSONArray("m_vViewCameras");
        // The current view holds six camera slots, the same count as its layout value.
        assertEquals(6, cameras.length());
        JSONObject zoomed = cameras.getJSONObject(0);
        assertEquals("http://vault.example.test:80/", zoomed.getString("m_emwcWebServerUri"));
        assertEquals("11", zoomed.getString("m_emwcServerId"));
        assertEquals("7", zoomed.getString("m_emwcCameraId"));
        JSONObject roi = zoomed.getJSONObject("m_roiRect");
        assertEquals(2500, roi.getInt("m_left"));
        assertEquals(1500, roi.getInt("m_top"));
        assertEquals(5000, roi.getInt("m_width"));
        assertEquals(5000, roi.getInt("m_height"));
        // Camera 8 has only a url; the camera at position 3 has no id.
        assertEquals("https://secure.example.test:443/", cameras.getJSONObject(1).getString("m_emwcWebServerUri"));
        // An empty slot is the number -1 in place of an object, so getInt reads it where
        // getJSONObject would throw.
        assertEquals(-1, cameras.getInt(2));
        assertEquals(-1, cameras.getInt(3));
        assertEquals("http://vault.example.test:80/", cameras.getJSONObject(4).getString("m_emwcWebServerUri"));

        // The view without an order is skipped, and parsing goes on to the next one.
        JSONArray views = data.getJSONArray("emwcClientViewsArray");
        // Yard lands at index 1, right after Lobby, so the skipped view leaves no gap.
        assertEquals(2, views.length());
        assertEquals("Yard", views.getJSONObject(1).getString("m_vName"));
        JSONObject view = views.getJSONObject(0);
        assertEquals("Lobby", view.getString("m_vName"));
        assertEquals(4, view.getInt("m_vLayout"));
        JSONArray viewCameras = view.getJSONArray("m_vViewCameras");
        assertEquals(-1, viewCameras.getInt(0));
        assertEquals("https://secure.example.test:443/", viewCameras.getJSONObject(2).getString("m_emwcWebServerUri"));
        assertEquals("5", viewCameras.getJSONObject(2).getString("m_emwcCameraId"));
    }

    @Test
    public void wellFormedFileIsDeleted() throws Exception {
        File file = new File(activity.getFilesDir(), "nvrclientdata.xml");
        Files.write(file.toPath(), "<nvr_client_data />".getBytes("UTF-8"));

        // A root element with no children still yields an object holding emwcWebServerArray, and
        // the file is then deleted.
        assertTrue(new JSONObject(convert()).has("emwcWebServerArray"));
        assertFalse(file.exists());
    }

    @Test
    public void missingFileAnswersEmpty() throws Exception {
        // The empty string is not JSON, so a caller must check for it before parsing.
        assertEquals("", convert());
    }
}
