/*
 * Checks the activity's web shell and voice wiring under Robolectric. The test builds the
 * activity, reaches its WebView and the object registered as "Android", and calls the bridge
 * methods directly from the test thread. Permission grants are set on the shadow application.
 * Service starts that the app asked for are then run by hand to inspect the foreground
 * notification.
 */
package com.lanbelor.android;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setContentView(web) makes the WebView the only child of the content view, so child 0 is the
     * WebView.
     */
    static WebView web(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    static MainActivity.Bridge bridge(Activity activity) { return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("Android"); }
    private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Runs the service start that the app asked for, as the system would. */
    private VoiceService startRequestedService() {
        // Builds the service from the Intent the app last started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(VoiceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }
    private static String text(Notification note) { return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test public void startLoadsThePageWithTheBridge() {
        MainActivity activity = start();
        // The URL must match the one hard-coded in onCreate.
        assertEquals("https://updates.example/", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(bridge(activity) != null);
    }

    @Test public void pageGetsMicrophoneAndCameraOnlyOnTheTrustedOrigin() {
        MainActivity activity = start();
        String[] wanted = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        String[][] granted = new String[1][];
        boolean[] denied = new boolean[1];
        // Both origins go through the same chrome client. Only the first passes
        // TrustedUrls.sameOrigin, so it is granted and the other is denied; one-element arrays let
        // the anonymous class record results.
        for (String origin : new String[] {"https://updates.example/", "https://other.example/"}) {
            shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return wanted; }
                @Override public void grant(String[] resources) { granted[0] = resources; }
                @Override public void deny() { denied[0] = true; }
            });
        }
        assertArrayEquals(wanted, granted[0]);
        assertTrue(denied[0]);
    }

    @Test public void joinVoiceStartsTheForegroundCall() {
        // With these granted and the camera off, join's missing list empties, and the service
        // starts at once with no prompt.
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
        bridge(start()).joinVoice("Общий", false);
        VoiceService service = startRequestedService();
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("The Order · Общий", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Подключено к голосовому каналу", text(note));
        assertEquals("Отключиться", note.actions[0].title.toString());
    }

    @Test public void joinVoiceWithCameraAsksForMissingPermissionsFirst() {
        MainActivity activity = start();
        bridge(activity).joinVoice("Общий", true);
        // No permission is held, so join asks for them instead of starting the service. The order
        // follows join's additions, and POST_NOTIFICATIONS is included because the SDK in use is
        // 33 or higher.
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS}, asked);
        shadowOf(app).grantPermissions(asked);
        // onRequestPermissionsResult ignores the results and starts the saved voice Intent, so
        // calling it directly stands for the user's answer.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Микрофон и камера включены в голосовом канале", text(shadowOf(startRequestedService()).getLastForegroundNotification()));
    }

    @Test public void serviceWithoutMicrophoneStopsWithoutGoingForeground() {
        // No RECORD_AUDIO grant here, so the service is expected to stop itself before going
        // foreground.
        VoiceService service = Robolectric.buildService(VoiceService.class, new Intent(app, VoiceService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test public void disconnectTellsThePageAndLeaveStopsTheService() {
        MainActivity activity = start();
        // The STOP action reaches the live activity through the static current field, which
        // onCreate set.
        VoiceService service = Robolectric.buildService(VoiceService.class, new Intent(app, VoiceService.class).setAction(VoiceService.STOP)).create().startCommand(0, 1).get();
        assertEquals("window.disconnectVoice && disconnectVoice()", shadowOf(web(activity)).getLastEvaluatedJavascript());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Called from the main thread, runOnUiThread runs stopService at once, so the stop can be
        // read back right away.
        bridge(activity).leaveVoice();
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
