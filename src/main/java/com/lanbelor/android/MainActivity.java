package com.lanbelor.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** The native shell around the app's web pages: a WebView with the "Android" bridge, the updater
 * and the voice service. */
public class MainActivity extends Activity {
    /** The live activity, for VoiceService's static calls; null when none is alive. */
    private static MainActivity current;
    private WebView web;
    private AppUpdater updater;
    /** The voice service start that waits for the permission answer. */
    private Intent voice;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                if (TrustedUrls.sameOrigin(request.getOrigin().toString())) request.grant(request.getResources()); else request.deny();
            }
        });
        web.addJavascriptInterface(new Bridge(), "Android");
        web.loadUrl("https://updates.example/");
        setContentView(web);
        updater = new AppUpdater(this);
        current = this;
    }
    @Override protected void onResume() { super.onResume(); updater.resume(); updater.check(false); }
    @Override protected void onDestroy() { updater.close(); if (current == this) current = null; super.onDestroy(); }

    /** The page's calls, each run on the UI thread. */
    public class Bridge {
        @JavascriptInterface public void joinVoice(String channel, boolean camera) { runOnUiThread(() -> join(channel, camera)); }
        @JavascriptInterface public void leaveVoice() { runOnUiThread(() -> stopService(new Intent(MainActivity.this, VoiceService.class))); }
        @JavascriptInterface public void checkUpdates() { runOnUiThread(() -> updater.check(true)); }
    }

    private void join(String channel, boolean camera) {
        voice = new Intent(this, VoiceService.class).putExtra("channel", channel).putExtra("camera", camera);
        List<String> missing = new ArrayList<>();
        missing.add(Manifest.permission.RECORD_AUDIO);
        if (camera) missing.add(Manifest.permission.CAMERA);
        // The notification with its disconnect action needs this permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) missing.add(Manifest.permission.POST_NOTIFICATIONS);
        missing.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) startForegroundService(voice);
        else requestPermissions(missing.toArray(new String[0]), 1);
    }
    /** VoiceService itself stops without the microphone and leaves the camera out without its permission. */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (voice != null) startForegroundService(voice);
    }

    /** Tells the page to leave its voice channel. */
    static void disconnectVoice() { if (current != null) current.web.evaluateJavascript("window.disconnectVoice && disconnectVoice()", null); }
    static void nativeError(String message) { if (current != null) Toast.makeText(current, message, Toast.LENGTH_LONG).show(); }
}
