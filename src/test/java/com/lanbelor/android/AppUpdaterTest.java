/*
 * Runs the update flow from start to finish against a local HTTPS server process that serves a
 * temporary folder on port 443. Each test first writes the manifest with offer, then starts the
 * activity with faked package data, waits for dialogs by their text and presses their positive
 * buttons. The server and folder are static and shared by every test, while the manifest file is
 * rewritten by each test before it starts the activity, so the automatic check at resume reads
 * that test's offer.
 */
package com.lanbelor.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update jobs against stubs/UpdateServer.java, which serves a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * A trusted-origin URL whose path ends in .apk, so TrustedUrls.apk accepts it; its path names
     * the file written into the served folder in startServer.
     */
    private static final String APK_URL = "https://updates.example/the-order-0.1.4.apk";
    private static final byte[] APK = "The Order 0.1.4".getBytes(UTF_8);
    private static Process server;
    private static Path folder;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder where the tests look for the update.part and update.apk files.
     */
    private final File updates = new File(app.getCacheDir(), "updates");

    @BeforeClass public static void startServer() throws Exception {
        folder = Files.createTempDirectory("updates");
        // offer writes android/latest.json, and Files.write creates no parent folders, so this
        // folder must exist first.
        Files.createDirectories(folder.resolve("android"));
        Files.write(folder.resolve("the-order-0.1.4.apk"), APK);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", folder.toString()).inheritIO().start();
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) { return; }
            catch (IOException e) { if (tries == 300) throw e; Thread.sleep(100); }
        }
    }
    @AfterClass public static void stopServer() { server.destroy(); }

    /**
     * versionName is fixed at 0.1.4; the tests use versionCode 5 as a newer build and 4 as one
     * that is not newer.
     */
    private static void offer(int versionCode, String url, String sha256) throws IOException {
        Files.write(folder.resolve("android/latest.json"), String.format(
                "{\"versionCode\":%d,\"versionName\":\"0.1.4\",\"url\":\"%s\",\"sha256\":\"%s\"}", versionCode, url, sha256).getBytes(UTF_8));
    }

    /** The device's part: the installed app's signer and the downloaded archive's package. */
    private ActivityController<MainActivity> start() {
        // Gives the installed app and the archive the same signer, so a downloaded file is
        // presented as a matching signed build of this package.
        Signature signer = new Signature("0123456789abcdef");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signer};
        PackageInfo update = new PackageInfo();
        update.packageName = app.getPackageName();
        update.setLongVersionCode(5);
        update.signatures = new Signature[] {signer};
        // Registers the same archive info for both the partial and the final file name, so a
        // lookup on either path finds it.
        for (String name : new String[] {"update.part", "update.apk"})
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, name).getAbsolutePath(), update);
        // setup runs through onResume, which calls updater.check(false), so the automatic check
        // starts here.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Idles the main looper before each poll so that posted callbacks run, then tries up to 400
     * times with 50 ms sleeps, about 20 seconds. It returns the first non-null result.
     */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int tries = 0; tries < 400; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = found.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }
    /** Waits for a showing dialog whose title or message holds the text. */
    private static AlertDialog dialog(String text) throws InterruptedException {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked. Joining the title and the message lets the text
            // match either part.
            return dialog != null && dialog.isShowing() && (shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()).contains(text) ? dialog : null;
        });
    }
    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the button handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startOffersTheUpdateAndDownloadsIt() throws Exception {
        // The hash matches the served bytes, so the download should pass the check and leave
        // update.apk.
        offer(5, APK_URL, UpdatePayloadTest.sha256(APK));
        start();
        click(dialog("Доступно обновление 0.1.4"));
        dialog("Обновление готово");
        assertTrue(new File(updates, "update.apk").isFile());
    }

    @Test public void wrongHashKeepsNoDownload() throws Exception {
        // The hash is of other bytes, so the check fails after the download, and neither the
        // partial nor the final file may remain.
        offer(5, APK_URL, UpdatePayloadTest.sha256("other".getBytes(UTF_8)));
        start();
        click(dialog("Доступно обновление 0.1.4"));
        dialog("Не удалось скачать или проверить обновление.");
        assertFalse(new File(updates, "update.apk").exists());
        assertFalse(new File(updates, "update.part").exists());
    }

    @Test public void installAsksForThePermissionThenStartsTheInstaller() throws Exception {
        offer(5, APK_URL, UpdatePayloadTest.sha256(APK));
        // With installs not allowed, confirming the ready dialog must lead to the permission
        // dialog instead of the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = start();
        click(dialog("Доступно обновление 0.1.4"));
        click(dialog("Обновление готово"));
        click(dialog("Разрешите обновления Ордена"));
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lanbelor.android", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The pause and resume pass through onResume, which calls updater.resume(); the installer
        // start is awaited because it may not be posted at once.
        controller.pause().resume();
        Intent install = await(() -> shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.lanbelor.android.updates/updates/update.apk", install.getDataString());
    }

    @Test public void manualCheckReportsTheLatestVersionOrFailure() throws Exception {
        // The automatic check at start is throttled by the time of the last check.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putLong("updateChecked", System.currentTimeMillis()).commit();
        MainActivity activity = start().get();
        // A versionCode of 4 is not treated as newer, so the manual check reports the current
        // version, 0.1.3.
        offer(4, APK_URL, UpdatePayloadTest.sha256(APK));
        MainActivityTest.bridge(activity).checkUpdates();
        click(dialog("Вы используете последнюю версию: 0.1.3"));
        // The same origin but a path ending in .zip fails TrustedUrls.apk, so the check is
        // reported as failed.
        offer(5, "https://updates.example/the-order-0.1.4.zip", UpdatePayloadTest.sha256(APK));
        MainActivityTest.bridge(activity).checkUpdates();
        click(dialog("Не удалось проверить обновления. Проверьте интернет и повторите."));
        // With the manifest gone, the server answers 404, and the same failure dialog is expected.
        Files.delete(folder.resolve("android/latest.json"));
        MainActivityTest.bridge(activity).checkUpdates();
        dialog("Не удалось проверить обновления. Проверьте интернет и повторите.");
    }
}
