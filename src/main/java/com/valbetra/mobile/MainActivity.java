package com.valbetra.mobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads config.xml, which sets the launchUrl used below.
        super.onCreate(savedInstanceState);
        // Loads the web client at the start page that config.xml's <content> names.
        loadUrl(launchUrl);
    }
}
