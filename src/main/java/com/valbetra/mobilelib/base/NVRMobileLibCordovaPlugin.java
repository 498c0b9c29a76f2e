/*
 * Serves as a Cordova plugin that moves a legacy client's settings into the JSON form a web client
 * reads, saves exported PNG images, and handles a few app-level requests. execute dispatches on
 * the action name. Migration opens a private XML file, pull-parses it in getEm3JsonFromEm2Xml,
 * resolves camera web server ids with validateClientView, and returns the JSON string. The shared
 * field em2XmlParsed tells execute whether the parse reached the end, which decides whether the
 * file is deleted. Image actions get PNG bytes from a URL or from Base64 text, write them under
 * getImagesDirectory after an isInsideDirectory check, and pass the path to the media scanner.
 */
package com.valbetra.mobilelib.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NVRMobileLibCordovaPlugin extends CordovaPlugin  {

	public static final String TAG = "NVRMobileLibCordovaPlugin";
	
	/**
	 * Zoom coordinate range of the legacy client: camera_zoom_x and camera_zoom_y default to 500,
	 * its middle, and a zoom of 1 spans the full 1000.
	 */
	public static final int EM2_DIGITAL_PTZ_XY_RANGE = 1000;
	/**
	 * Full width and height of a region of interest in the new format; the ratio 10000 / 1000 = 10
	 * scales legacy coordinates.
	 */
	public static final int EM3_EMWC_ROI_MAX = 10000;
	
	/**
	 * Element and attribute names read from the legacy XML, matched exactly and case-sensitively
	 * against parser names.
	 */
	private static final String TRUE_STRING = "true";
	private static final String XML_SERVER = "NvrClientServerData";
	private static final String XML_SERVER_ID = "server_id";
	private static final String XML_SERVER_USERNAME = "server_username";
	private static final String XML_SERVER_PASSWORD = "server_password";
	private static final String XML_WEB_SERVER = "NvrClientWebServerData";
	private static final String XML_WEB_SERVER_ID = "web_server_id";
	private static final String XML_WEB_SERVER_URL = "url";
	private static final String XML_WEB_SERVER_PORT = "port";
	private static final String XML_WEB_SERVER_USE_SSL = "use_ssl";
	private static final String XML_FRIENDLY_NAME = "friendly_name";
	private static final String XML_CLIENT_LAYOUT = "client_layout";
	private static final String XML_LAYOUT_CAMERA = "layout_camera";
	private static final String XML_WIFI_QUALITY_ID = "image_quality_wifi_id";
	private static final String XML_LAYOUT_ID = "layout_id";
	private static final String XML_LAYOUT_POSITION = "layout_position";
	private static final String XML_CAMERA_ID = "camera_id";
	private static final String XML_CAMERA_ZOOM = "camera_zoom";
	private static final String XML_CAMERA_ZOOM_X = "camera_zoom_x";
	private static final String XML_CAMERA_ZOOM_Y = "camera_zoom_y";
	private static final String XML_NVR_VIEW = "nvr_view";
	private static final String XML_NVR_VIEW_ORDER = "nvr_view_order";
	private static final String XML_NVR_VIEW_NAME = "nvr_view_name";
	private static final String XML_NVR_VIEW_CAMERA = "nvr_view_camera";
	private static final String XML_PTZ_CONTROL_OPACITY = "ptz_control_opacity";
	private static final String XML_ENCODING = "UTF-8";
	
	// Whether the last conversion read the old client XML to its end.
	private boolean em2XmlParsed = false;
	
    public NVRMobileLibCordovaPlugin() {
        super();
    }

    /**
     * Returns true only for the five known actions; returning false tells Cordova the action is
     * not handled. Each handled action except exitem3 answers through callbackContext.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
    	
    	boolean actionHit = false;
    	
    	if ("getexacqmobile2data".equals(action)) 
    	{
    		actionHit = true;
    		
    		// Stays empty when the file is missing or cannot be opened, so the caller then gets an
    		// empty success string instead of an error.
    		String retStr = "";
    		FileInputStream fis = null;
    	    try {
    	    	// The old client data file is read from app-private storage. It is deleted only
    	    	// after a successful conversion, so a failed read or a partial parse leaves it in
    	    	// place for a later attempt.
    	    	fis = cordova.getActivity().openFileInput("nvrclientdata.xml");
    	    	JSONObject retJson = getEm3JsonFromEm2Xml(fis);
    	    	retStr = retJson.toString();
    	    	fis.close();
    	    	if (em2XmlParsed)
    	    		cordova.getActivity().deleteFile("nvrclientdata.xml");
    	    } catch (Exception e) {
    	    }
    	    // Success is sent even after a failure; an empty string means nothing could be
    	    // migrated.
    	    callbackContext.success(retStr);
    	}
    	else if ("saveem3image".equals(action)) 
    	{
    		actionHit = true;
    		
    		// Argument 0 is the file name inside the images directory; arguments 1 and 2 are not
    		// read here.
    		String fileName = args.getString(0);
    		
    		File fileObject = null;
    		
    		try
    		{	
	    		String emwcExportUrlOrData = args.getString(3);
	    		
	    		// Any value starting with "http", including "https", is downloaded; everything
	    		// else is treated as Base64 PNG data.
	    		if (emwcExportUrlOrData.startsWith("http")){
	    			fileObject = saveEmwcPngImageFileFromUrl(fileName, emwcExportUrlOrData);
	    		}
	    		else {
	    			// Invalid Base64 throws IllegalArgumentException, which reaches the catch
	    			// below with fileObject still null and is reported as an error.
	    			fileObject = saveEmwcPngImageFile(fileName, Base64.decode(emwcExportUrlOrData, Base64.DEFAULT));
	    		}
    		
	    		// exists() is checked as well as null, because a save helper can return a File it
	    		// has already deleted after a failed write.
	    		if (fileObject != null && fileObject.exists()){
	    			addImageToGallery(fileObject.getPath(), getActivityContext());
	    		} else{
	    			callbackContext.error("");
	    			return true;
	    		}
    		}
    		catch (Exception e){
    			Log.e(TAG, "Exception: " + e.toString());
    			// An exception raised after a file was produced, for example by the gallery scan,
    			// is only logged, and success is still reported.
    			if (fileObject == null){
    				callbackContext.error("");
    				return true;
    			}
    		}

    		callbackContext.success("");
    	}
    	else if ("emailem3image".equals(action)) 
    	{
    		actionHit = true;
    		
    		String fileName = args.getString(0);
    		String fileDescription = args.getString(1);
    		String fileEmailMessage = args.getString(2);
    		
    		File fileObject = null;
    		
    		try
    		{	
	    		String emwcExportUrlOrData = args.getString(3);
	    		
	    		if (emwcExportUrlOrData.startsWith("http")){
	    			fileObject = saveEmwcPngImageFileFromUrl(fileName, emwcExportUrlOrData);
	    		}
	    		else {
	    			fileObject = saveEmwcPngImageFile(fileName, Base64.decode(emwcExportUrlOrData, Base64.DEFAULT));
	    		}
    		
	    		if (fileObject != null && fileObject.exists()){
	    			
	    			addImageToGallery(fileObject.getPath(), getActivityContext());
	    			
	    			// ACTION_SEND with a file Uri and the image/png type; the chooser lets the
	    			// user pick the app that sends it.
	    			Intent emailIntent = new Intent(Intent.ACTION_SEND);
	            	
	            	 
	            	emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileDescription);
	            	emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileObject));
	            	emailIntent.putExtra(Intent.EXTRA_TEXT, fileEmailMessage);
	            	emailIntent.setType("image/png");
	            	 
	            	getActivityContext().startActivity(Intent.createChooser(emailIntent, "Send email..."));
	    			
	    		} else{
	    			callbackContext.error("");
	    			return true;
	    		}
    		}
    		catch (Exception e){
    			Log.e(TAG, "Exception: " + e.toString());
    		}
    		
    		callbackContext.success("");
    	}
    	else if ("showem3alert".equals(action)) 
    	{
    		actionHit = true;
    		
    		// first arg is currently unused
    		// second arg is the alert text
    		String alertText = args.getString(1);
    		
    		// Uses the application context, so the toast does not depend on the activity staying
    		// in front.
    		Toast.makeText(this.cordova.getActivity().getApplicationContext(), alertText, Toast.LENGTH_SHORT).show();
    		callbackContext.success("");
    	}
    	else if ("exitem3".equals(action)) 
    	{
    		actionHit = true;
    		
    		// No callback result is sent, because exitApp ends the process.
    		this.exitApp();
    	}
    	if (!actionHit)
    	{
    		Log.e(TAG, "PLUGIN: " + action);
    	}
        return actionHit;
    }
    
    private void exitApp() {
    	      
    	      Log.e(TAG, "exitApp");
    	      // finish closes the activity before System.exit(0) stops the whole process.
    	      this.cordova.getActivity().finish();
    		  System.exit(0);
    }
    
    private Context getActivityContext(){
    	return this.cordova.getActivity();
    }
    
    /**
     * Hands the file path to the media scanner, which adds it to the MediaStore so it appears in
     * the gallery.
     */
    public void addImageToGallery(final String filePath, final Context context) {

        // No scan callback is passed, so the scan may still be running when this returns.
        MediaScannerConnection.scanFile(context, new String[] { filePath }, new String[] { "image/png" }, null);
    }
    
 // directory where we will store snapshots at
    private File getImagesDirectory(){

		Context appContext = getActivityContext();
    	
		File retDirectory = null;
		
		File picturesDirObject = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    	if (picturesDirObject == null){
    		Log.e(TAG, "[getImagesDirectory] external directory is null");
    	}
    	else {
    		String pictureDir = picturesDirObject.getAbsolutePath();
    		
    		// The folder name is the label shown to users, so it follows the app's localized name.
    		String appName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
    		String imagesDir = pictureDir + File.separator + appName;
    		
    		retDirectory = new File(imagesDir);
    		try{
    			// The directory is returned whether or not mkdirs created it; an existing
    			// directory is left as it is.
    			retDirectory.mkdirs();
    		}
    		catch (Exception e){
    			Log.e(TAG, "[Exception] mkdirs failed: " + e.toString());	
    		}
    	}
    	
    	return retDirectory;
    }
    
    /**
     * True only when the canonical target lies strictly below the directory. Example: "../a.png"
     * resolves to the parent and fails. An empty name resolves to the directory itself, which
     * lacks the trailing separator, so it fails too.
     */
    private static boolean isInsideDirectory(File dirObject, File fileObject) throws IOException {
    	String basePath = dirObject.getCanonicalPath();
    	String targetPath = fileObject.getCanonicalPath();
    	return targetPath.startsWith(basePath + File.separator);
    }
    
    /**
     * Returns null if there is no images directory or the name escapes it. After a failed write it
     * returns the deleted File, so callers must also check exists().
     */
    private File saveEmwcPngImageFileFromUrl(String fileName, String emwcExportPngUrl){
		
    	File fileObject = null;
		
		// download the image from the given url, then save it as a png
    	try {
    		URL url = new URL(emwcExportPngUrl);
    		// The download is decoded straight into a Bitmap. The result is null if the data is
    		// not an image, and compress then throws, the file is deleted and the error logged.
    		Bitmap thisBitmap;
    		// The stream is closed by try-with-resources before the file is written, so an
    		// unreachable URL throws here before any file is created.
    		try (InputStream is = url.openConnection().getInputStream()) {
    			thisBitmap = BitmapFactory.decodeStream(is);
    		}
		    	
	    	File dirObject = getImagesDirectory();
	    		  
	    	if (dirObject == null){
	    		fileObject = null;
	    	}
	    	else {
                fileObject = new File(dirObject, fileName);

                // Checked before the FileOutputStream is opened, so a rejected name never creates
                // or truncates a file.
                if (!isInsideDirectory(dirObject, fileObject)){
                    Log.e(TAG, "File name outside images directory: " + fileName);
                    return null;
                }

                try (FileOutputStream fos = new FileOutputStream(fileObject)) {
                    // PNG is lossless, so Android ignores the quality value 80.
                    thisBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                    fos.flush();
                } catch (Exception e) {
                    // A file left empty or partial by a failed write is not reported as saved.
                    fileObject.delete();
                    throw e;
                }
	    	}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception: " + e.toString());
		}
		
		return fileObject;
	}
	
	/**
	 * Writes the decoded bytes unchanged, without checking that they form a PNG. It returns null
	 * or a deleted File on failure, as the URL variant does.
	 */
	private File saveEmwcPngImageFile(String fileName, byte[] pngBinaryData){
		
		File fileObject = null;
    	try {
        	
        	File dirObject = getImagesDirectory();
        		  
        	if (dirObject == null){
        		fileObject = null;
        	}
        	else {
                fileObject = new File(dirObject, fileName);
                
                if (!isInsideDirectory(dirObject, fileObject)){
                    Log.e(TAG, "File name outside images directory: " + fileName);
                    return null;
                }

                try (FileOutputStream fos = new FileOutputStream(fileObject)) {
                    fos.write(pngBinaryData);
                    fos.flush();
                } catch (IOException e) {
                    fileObject.delete();
                    throw e;
                }
        	}
    	} catch (Exception e) {
    		Log.e(TAG, "Exception: " + e.toString());
    	}
    	
		return fileObject;
	}
    
    /**
     * Converts the old client XML into the JSON structure the web client expects. Any exception
     * stops parsing but keeps whatever was collected so far, and leaves em2XmlParsed false. The
     * result always has all five top-level keys unless putting them fails.
     */
    private JSONObject getEm3JsonFromEm2Xml(FileInputStream clientXmlStream){
		
		JSONObject retJson = new JSONObject();
		// Reset first, so a success flag left by an earlier call cannot cause the file to be
		// deleted after this parse fails.
		em2XmlParsed = false;
		
		// Setup all our data objects
		JSONArray emwcWebServerArray = new JSONArray();
		JSONArray emwcSystemInfoArray = new JSONArray();
    	JSONObject emwcCurrentClientViewObject = new JSONObject();
    	JSONArray emwcClientViewsArray = new JSONArray();
    	JSONObject emwcClientSettingsObject = new JSONObject();
		
		// State shared across parser events. Whichever view is open, a client_layout or an
		// nvr_view, owns the camera array; its end tag moves the array into the view and clears
		// these references.
		JSONObject emwcLatestNvrClientView = null;
		JSONArray emwcLatestNvrClientViewCameraArray = null;
		
    	try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    	factory.setNamespaceAware(true);
	    		
	    	XmlPullParser xpp = factory.newPullParser();
	    		
	    	// Holds the URL of the web server element being read, so server elements nested inside
	    	// it inherit that URL.
	    	String emwcWebServerUrl = "";
	        xpp.setInput( clientXmlStream, XML_ENCODING );
	        int eventType = xpp.getEventType();
	        // Only START_TAG and END_TAG events are acted on; text and other events just advance
	        // the parser.
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	 if(eventType == XmlPullParser.START_TAG) {
	        		 
	        		 String nodeType = xpp.getName();
	        		 
	        		 if (nodeType.compareTo(XML_WEB_SERVER) == 0){	 
	        			 // url, friendly_name, port and use_ssl are all required: a missing
	        			 // attribute yields null, which throws and ends the parse.
	        			 String rootWebServerUrl =   xpp.getAttributeValue(null, XML_WEB_SERVER_URL);
	        			 String webServerFriendlyName = xpp.getAttributeValue(null, XML_FRIENDLY_NAME);
	        			 int webServerRestPort = Integer.parseInt(xpp.getAttributeValue(null, XML_WEB_SERVER_PORT));
	        			 boolean webServerUseSSL = xpp.getAttributeValue(null, XML_WEB_SERVER_USE_SSL).equalsIgnoreCase(TRUE_STRING);
	        			 
	        			 if (webServerFriendlyName.length() <= 0) webServerFriendlyName = "Unnamed Web Server";
	        			 
	        			// build the full EMWC web server url
	        			 emwcWebServerUrl = "http";
	    			    if (webServerUseSSL)
	    			    	emwcWebServerUrl += "s";
	    			    
	    			    emwcWebServerUrl += "://";
	    			    
	    			   // clear out the *http... root path so it doesn't mess with the web server url
		               if (rootWebServerUrl.indexOf("http://") == 0) {
		            	   rootWebServerUrl = rootWebServerUrl.substring(7, rootWebServerUrl.length());
		               } else if (rootWebServerUrl.indexOf("https://") == 0) {
		            	   rootWebServerUrl = rootWebServerUrl.substring(8, rootWebServerUrl.length()); 
		               }
		            	            	
		               emwcWebServerUrl += rootWebServerUrl;
		            	            	
		               emwcWebServerUrl += ":";
		               emwcWebServerUrl += webServerRestPort;
		                
		               emwcWebServerUrl += "/";
	       		   
	        			 JSONObject newWebServerJsonObject = new JSONObject();
	     	        	
	     	        	newWebServerJsonObject.put("m_webServerUrl", emwcWebServerUrl);
	     	        	newWebServerJsonObject.put("m_webServerName", webServerFriendlyName);
	     	        	newWebServerJsonObject.put("m_webServerIsOnline", true);
	     	        	
	     	        	// add this web server entry to our collection
	     	        	emwcWebServerArray.put(newWebServerJsonObject);
	        		 }
	        		 else if (nodeType.compareTo(XML_SERVER) == 0){
	        			 // username and password are required (null throws); an empty one skips
	        			 // the server. The server takes the URL of the enclosing web server
	        			 // element, or "" if none is open.
	        			 String serverId = xpp.getAttributeValue(null, XML_SERVER_ID);
	        			 String serverUsername =   xpp.getAttributeValue(null, XML_SERVER_USERNAME);
	        			 String serverPassword = xpp.getAttributeValue(null, XML_SERVER_PASSWORD);
	        			 
	        			 // only add a system if it is configured
	        			 if (serverUsername.length() > 0 && serverPassword.length() > 0){
	        				 JSONObject newSystemInfoObject = new JSONObject();
	        				 
	        				 newSystemInfoObject.put("m_webServerUrl", emwcWebServerUrl);
	        				 newSystemInfoObject.put("m_serverId", serverId);
	        				 newSystemInfoObject.put("m_loginUsername", serverUsername);
	        				 newSystemInfoObject.put("m_loginPassword", serverPassword);
	        				 
	        				 // add this systems info to our collection
	        				 emwcSystemInfoArray.put(newSystemInfoObject);
	        			 }
	        		 
	        		 }
	        		 else if (nodeType.compareTo(XML_CLIENT_LAYOUT) == 0){
	        			 // layout_id and image_quality_wifi_id are required integers; a missing or
	        			 // non-numeric one throws and ends the parse.
	        			 int layoutId =  Integer.parseInt(xpp.getAttributeValue(null, XML_LAYOUT_ID));
	        			 
	        	        	// map legacy layout id 5 to 6
	        	        	if (layoutId == 5)
	        	        		layoutId = 6;
	        	        	
	        	        	int wifiQualityId = Integer.parseInt(xpp.getAttributeValue(null, XML_WIFI_QUALITY_ID));
	        	        	
	        	        	// Defaults to 80 when the attribute is absent or outside 0..100; for
	        	        	// example, 150 becomes 80.
	        	        	int ptzOpacity = 80;
	        	        	
	        	        	for (int i = 0; i < xpp.getAttributeCount(); i++){
	        	        		if (xpp.getAttributeName(i).compareTo(XML_PTZ_CONTROL_OPACITY) == 0){
	        	        			ptzOpacity = Integer.parseInt(xpp.getAttributeValue(null, XML_PTZ_CONTROL_OPACITY));
	        	        		}
	        	        	}
	        	        	
	        	        	if (ptzOpacity > 100 || ptzOpacity < 0)
	        	        		ptzOpacity = 80;
	        	        	
	        	        	// client is all setup
	        	        	emwcClientSettingsObject.put("m_ptzControlsOpacity", ptzOpacity);
	        	        	emwcClientSettingsObject.put("m_imageQuality", wifiQualityId);
	        	        	
		        	        // The -1 under m_vViewCameras is a placeholder, replaced by the camera
		        	        // array when the client_layout end tag is reached.
		        	        emwcCurrentClientViewObject.put("m_vViewCameras", -1);
		        	        emwcCurrentClientViewObject.put("m_vFolderId", -1);
		        	        emwcCurrentClientViewObject.put("m_vLayout", layoutId);
		        	        emwcCurrentClientViewObject.put("m_vName", "");
		        	        emwcCurrentClientViewObject.put("m_vOrder", 0);
		        	        emwcCurrentClientViewObject.put("m_vParentFolder", -1);
		        	        emwcCurrentClientViewObject.put("m_vOriginalIndex", -1);
		        	        
		        	        emwcLatestNvrClientViewCameraArray = new JSONArray();
		        	        
	        	        	// populate the empty cameras (we will fill these in with the actual cameras below)
	        	        	for (int arrayPos = 0; arrayPos < layoutId; arrayPos++){
	        	        		// One -1 slot per layout cell; for example, layout 4 gives
	        	        		// [-1,-1,-1,-1] and legacy layout 5 gives six slots.
	        	        		emwcLatestNvrClientViewCameraArray.put(arrayPos, -1);
	        	        	}
	        			 	
	        		 }
	        		 else if (nodeType.compareTo(XML_LAYOUT_CAMERA) == 0){
	        			 // Writes into whatever camera array is currently open, so a client_layout
	        			 // or nvr_view must have started first. A null array, a missing position
	        			 // or a negative position throws and ends the parse.
	        			 int layoutPosition =   Integer.parseInt(xpp.getAttributeValue(null, XML_LAYOUT_POSITION));
	        			 
	        			 String cameraId = "";
	        			 String cameraServerId =  "";
	        			 String webServerUrl = "";
	        			 String webServerId = "";
	        			 
	        			 float cameraZoom = 1F;
	        			 int cameraZoomX = 500;
	        			 int cameraZoomY = 500;
	        			 
	        			 for (int i = 0; i < xpp.getAttributeCount(); i++){
	        				 if (xpp.getAttributeName(i).compareTo(XML_CAMERA_ID) == 0){
	        					 cameraId = xpp.getAttributeValue(null, XML_CAMERA_ID);
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_WEB_SERVER_URL) == 0){
	        					 webServerUrl = xpp.getAttributeValue(null, XML_WEB_SERVER_URL);
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_WEB_SERVER_ID) == 0){
	        					 webServerId = xpp.getAttributeValue(null, XML_WEB_SERVER_ID);
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_SERVER_ID) == 0){
	        					 cameraServerId = xpp.getAttributeValue(null, XML_SERVER_ID);
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_CAMERA_ZOOM) == 0){
	        					 cameraZoom = Float.parseFloat(xpp.getAttributeValue(null, XML_CAMERA_ZOOM));									
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_CAMERA_ZOOM_X) == 0){
	        					 cameraZoomX =	Integer.parseInt(xpp.getAttributeValue(null, XML_CAMERA_ZOOM_X));										  
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_CAMERA_ZOOM_Y) == 0){
	        					 cameraZoomY =  Integer.parseInt(xpp.getAttributeValue(null, XML_CAMERA_ZOOM_Y));
	        					 
	        				 }
	        				 
	        			 }
	        			 
	        			 // Falls back to the url attribute when web_server_id is absent or empty.
	        			 if (webServerId.length() == 0 && webServerUrl.length() > 0){
	        				 webServerId = webServerUrl;
	        			 }
	        			 
	        			 // can we add this camera
	        			 if (webServerId.length() > 0 && cameraServerId.length() > 0 && cameraId.length() > 0){
	        				 
	        				JSONObject thisEmwcLayoutCameraJson = new JSONObject();
	        				
	        				// The trailing slash matches the "/" that ends each web server URL, so
	        				// the suffix match in validateClientView can line up.
	        				if (webServerId.charAt(webServerId.length() - 1) != '/'){
	        					webServerId += "/";
	        				}
	        				
	        				thisEmwcLayoutCameraJson.put("m_emwcWebServerUri", webServerId);
	        				thisEmwcLayoutCameraJson.put("m_emwcServerId", cameraServerId);
	        				thisEmwcLayoutCameraJson.put("m_emwcCameraId", cameraId);
	        				
	        				// Worked example with zoom 2 and centre 500,500: legacy size 1000/2 =
	        				// 500, new size 10000/2 = 5000, left = (500 - 250) * 10 = 2500 and top
	        				// = 2500. At zoom 1 the region is 0,0,10000,10000.
	        				int em2roiWidHei = (int) (EM2_DIGITAL_PTZ_XY_RANGE / cameraZoom);
	        				int em3roiWidHei = (int) (EM3_EMWC_ROI_MAX / cameraZoom);
	        				int em2em3scale = EM3_EMWC_ROI_MAX / EM2_DIGITAL_PTZ_XY_RANGE;
	        				
	        				JSONObject thisEmwcRoiRect = new JSONObject();
	        				thisEmwcRoiRect.put("m_left", (cameraZoomX - em2roiWidHei/2) * em2em3scale);
	        				thisEmwcRoiRect.put("m_top", (cameraZoomY - em2roiWidHei/2) * em2em3scale);
	        				thisEmwcRoiRect.put("m_width", em3roiWidHei);
	        				thisEmwcRoiRect.put("m_height", em3roiWidHei);
	        				
	        				thisEmwcLayoutCameraJson.put("m_roiRect", thisEmwcRoiRect);
	        				
	        			 	// add this camera to our collection
	        			 	emwcLatestNvrClientViewCameraArray.put(layoutPosition, thisEmwcLayoutCameraJson);
	        			 }
	        			 else {
		  					// An incomplete camera keeps or restores the -1 marker in its slot.
		  					emwcLatestNvrClientViewCameraArray.put(layoutPosition, -1);
		  				}
	        		 }
	        		 else if (nodeType.compareTo(XML_NVR_VIEW) == 0){
	        			 // views defined in the legacy client
	        			 String newViewName = "";
	        			 // -1 and 0 mean "not given"; the view is created only when both an order
	        			 // of at least 0 and a positive layout are present.
	        			 int newViewOrder = -1;
	        			 int newViewLayout = 0;
	        			 
	        			 for (int i = 0; i < xpp.getAttributeCount(); i++){
	        				 if (xpp.getAttributeName(i).compareTo(XML_NVR_VIEW_NAME) == 0){
	        					 newViewName = xpp.getAttributeValue(null, XML_NVR_VIEW_NAME);
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_NVR_VIEW_ORDER) == 0){
	        					 newViewOrder = Integer.parseInt(xpp.getAttributeValue(null, XML_NVR_VIEW_ORDER));
	        				 }
	        				 else if (xpp.getAttributeName(i).compareTo(XML_LAYOUT_ID) == 0){
	        					 newViewLayout =  Integer.parseInt(xpp.getAttributeValue(null, XML_LAYOUT_ID));
	        				 }
	        			 }
	        			 
	        			// map legacy layout id 5 to 6
	     	        	if (newViewLayout == 5)
	     	        		newViewLayout = 6;
	     	        	
	     	        	if (newViewOrder >= 0 && newViewLayout > 0){
	     	        		
	     	        		// If these checks fail, no view is opened, so the view's
	     	        		// nvr_view_camera children and its end tag are ignored.
	     	        		emwcLatestNvrClientView = new JSONObject();
	     	        		
	     	        		emwcLatestNvrClientView.put("m_vViewCameras", -1);
	     	        		emwcLatestNvrClientView.put("m_vFolderId", -1);
	     	        		emwcLatestNvrClientView.put("m_vLayout", newViewLayout);
	     	        		emwcLatestNvrClientView.put("m_vName", newViewName);
	     	        		emwcLatestNvrClientView.put("m_vOrder", newViewOrder);
	     	        		emwcLatestNvrClientView.put("m_vParentFolder", -1);
	     	        		emwcLatestNvrClientView.put("m_vOriginalIndex", -1);
	     	        		
	     	        		emwcLatestNvrClientViewCameraArray = new JSONArray();
	     	        		
	     	        	    // populate the empty cameras (we will fill these in with the actual cameras below)
	     	        		for (int arrayPos = 0; arrayPos < newViewLayout; arrayPos++){
	     	        			emwcLatestNvrClientViewCameraArray.put(arrayPos, -1);
	     	        		}
	     	        	}
	        			
	        		 }
	        		 else if (nodeType.compareTo(XML_NVR_VIEW_CAMERA) == 0 && emwcLatestNvrClientView != null){
	        			 // camera of a view defined in the legacy client
	        			 
	        			 int viewCameraPosition = -1;
	        			 // Unlike layout_camera, these cameras have no url fallback and no zoom;
	        			 // layout_position is required for the camera to be added.
	        			 String webServerId = "";
	        			 String cameraServerId =    "";
	        			 String cameraId = "";
	        			
	        				 for (int i = 0; i < xpp.getAttributeCount(); i++){
	     	        			if (xpp.getAttributeName(i).compareTo(XML_LAYOUT_POSITION) == 0){
	     	        				viewCameraPosition =   Integer.parseInt(xpp.getAttributeValue(null, XML_LAYOUT_POSITION));
	     	        			}
	     	        			else if (xpp.getAttributeName(i).compareTo(XML_WEB_SERVER_ID) == 0){
	     	        				webServerId = xpp.getAttributeValue(null, XML_WEB_SERVER_ID);
	     	        			}
	     	        			else if (xpp.getAttributeName(i).compareTo(XML_SERVER_ID) == 0){
	     	        				cameraServerId =   xpp.getAttributeValue(null, XML_SERVER_ID);
	     	        			}
	     	        			else if (xpp.getAttributeName(i).compareTo(XML_CAMERA_ID) == 0){
	     	        				cameraId = xpp.getAttributeValue(null, XML_CAMERA_ID);
	     	        			}
	     	        		}
	        			 
	     	        		// Adds the slash only to a non-empty id, so the completeness check
	     	        		// below still rejects an empty one.
	     	        		if (webServerId.length() > 0 && webServerId.charAt(webServerId.length() - 1) != '/'){
	     	        			webServerId += "/";
	     	        		}
	     	        		
	     	        		// see if we have enough info to add this camera
	     	        		if (viewCameraPosition != -1 && webServerId.length() > 0 && cameraServerId.length() > 0 && cameraId.length() > 0){

	     	        			JSONObject thisEmwcLayoutCameraJson = new JSONObject();
	     	        			
	     	        			thisEmwcLayoutCameraJson.put("m_emwcWebServerUri", webServerId);
	     	        			thisEmwcLayoutCameraJson.put("m_emwcServerId", cameraServerId);
	     	        			thisEmwcLayoutCameraJson.put("m_emwcCameraId", cameraId);
	     	        			
	     	        			// View cameras always get the full frame, 0,0 with width and
	     	        			// height 10000.
	     	        			JSONObject thisEmwcRoiRect = new JSONObject();
	     	        			thisEmwcRoiRect.put("m_left", 0);
	     	        			thisEmwcRoiRect.put("m_top", 0);
	     	        			thisEmwcRoiRect.put("m_width", EM3_EMWC_ROI_MAX);
	     	        			thisEmwcRoiRect.put("m_height", EM3_EMWC_ROI_MAX);
	     	        			
	     	        			thisEmwcLayoutCameraJson.put("m_roiRect", thisEmwcRoiRect);
	     	        			
	     	        			// add this camera to our collection
	     	        			emwcLatestNvrClientViewCameraArray.put(viewCameraPosition, thisEmwcLayoutCameraJson);
	                		}
	        		 }
	        	 } 
	        	 else if(eventType == XmlPullParser.END_TAG) 
	        	 {
	        		 if (xpp.getName().compareTo(XML_WEB_SERVER) == 0){
	        			 // Servers read after this end tag no longer inherit this web server's
	        			 // URL.
	        			 emwcWebServerUrl = "";
	        		 }
	        		 else if (xpp.getName().compareTo(XML_NVR_VIEW) == 0 && emwcLatestNvrClientView != null){
	        			 // Completes the open view and appends it in document order; the nulls
	        			 // make a later view start with fresh state.
	        			 emwcLatestNvrClientView.put("m_vViewCameras", emwcLatestNvrClientViewCameraArray);
	        			 emwcClientViewsArray.put(emwcLatestNvrClientView);
	        			 
	        			 emwcLatestNvrClientView = null;
	        			 emwcLatestNvrClientViewCameraArray = null;
	        		 }
	        		 else if (xpp.getName().compareTo(XML_CLIENT_LAYOUT) == 0){
	        			 // Replaces the -1 placeholder with the cameras collected for the client
	        			 // layout.
	        			 emwcCurrentClientViewObject.put("m_vViewCameras", emwcLatestNvrClientViewCameraArray);
	        			 emwcLatestNvrClientViewCameraArray = null;
	        		 }
	        	 }
	        	 
	        	 eventType = xpp.next();
	        } 
	        // Reached only when END_DOCUMENT arrives without an exception.
	        em2XmlParsed = true;
    	}
    	catch (Exception e){
    		Log.e(TAG, "Exception: " + e.toString());
		}

    	// go through all the cameras and make sure they have valid web server ids, if not, try to assign one
    	
    	try
    	{
    		// Also runs after a partial parse, so any views collected so far still get their web
    		// server ids resolved.
    		validateClientView(emwcCurrentClientViewObject, emwcWebServerArray);
    		
    		for (int i = 0; i < emwcClientViewsArray.length(); i++){
    			JSONObject thisClientView = emwcClientViewsArray.getJSONObject(i);
    			validateClientView(thisClientView, emwcWebServerArray);
    		}
    	}
    	catch (Exception e){
    		Log.e(TAG, "Exception: " + e.toString());
		}
    	
    	// add all the settings to the return object
    	try
    	{
	        // The web client reads these five keys; the arrays may be empty and the objects may
	        // lack fields when the matching elements were absent.
	        retJson.put("emwcWebServerArray", emwcWebServerArray);
	    	retJson.put("emwcSystemInfoArray", emwcSystemInfoArray);
	    	retJson.put("emwcCurrentClientViewObject", emwcCurrentClientViewObject);
	    	retJson.put("emwcClientViewsArray", emwcClientViewsArray);
	    	retJson.put("emwcClientSettingsObject", emwcClientSettingsObject);
    	}
    	catch (Exception e){
    		Log.e(TAG, "Exception: " + e.toString());
		}
    	
    	return retJson;
	}
    
    
    // go through all the cameras and make sure they have valid web server ids, if not, try to assign one
    private void validateClientView(JSONObject inputView, JSONArray webServerArray){
    	
    	try
    	{
	    	ArrayList<String> webServerIdArrayList = new ArrayList<String>();
	    	for (int i = 0; i < webServerArray.length(); i++){
	    		JSONObject thisWebServer = webServerArray.getJSONObject(i);
	    		
	    		String thisWebServerId = thisWebServer.getString("m_webServerUrl");
	    		
	    		webServerIdArrayList.add(thisWebServerId);
	    	}
	    	
	    	// A view without an m_vViewCameras array, such as a current view whose client_layout
	    	// never appeared, throws here and is skipped.
	    	JSONArray clientCameraArray = inputView.getJSONArray("m_vViewCameras");
	    	for (int i = 0; i < clientCameraArray.length(); i++){
	    		
	    		// An empty position holds -1 and has no web server id to resolve.
	    		if (clientCameraArray.optJSONObject(i) == null){
	    			continue;
	    		}
	    		JSONObject thisClientCamera = clientCameraArray.getJSONObject(i);
	    		
	    		String thisClientCameraWebServerId = thisClientCamera.getString("m_emwcWebServerUri");
	    		
	    		// if this is already an EMWC WebServerId, do nothing
	    		if (thisClientCameraWebServerId.startsWith("http")){
	    			continue;
	    		}
	    		
	    		// if not, match the base url to all of our client web server ids
	    		
	    		for (int j = 0; j < webServerIdArrayList.size(); j++){
	    			String thisWebServerId = webServerIdArrayList.get(j);
	    			
	    			
	    			if (thisWebServerId.endsWith(thisClientCameraWebServerId)){
	    				
	    				thisClientCameraWebServerId = thisWebServerId;
	    				
	    				break;
	    			}
	    		}
	    		
	    		// The rewrite is made in place, so the arrays that getEm3JsonFromEm2Xml returns
	    		// carry the resolved ids.
	    		thisClientCamera.put("m_emwcWebServerUri", thisClientCameraWebServerId);
	    			
	    	}
    	}
    	catch (Exception e){
			Log.e(TAG, "Exception: " + e.toString());		
    	}
    }
    
}
