/*
 * Downloads and installs app updates from a JSON manifest. check() fetches the manifest on a
 * single background thread. If the version is newer it offers download(), which streams the APK to
 * a cache file, checks its package name, version and signers, and renames it. offerInstall() and
 * installOrPermission() then hand that file to the system installer, after asking for the
 * install-from-this-source permission if needed. The busy flag and dialog are only touched on the
 * UI thread, while worker jobs report back through ui().
 */
package com.lanbelor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
    private final Activity activity;
    /**
     * A single thread, so manifest checks, downloads and pre-install re-verification run one at a
     * time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by the Cancel button or close() on the UI thread and read by the worker, hence atomic.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private AlertDialog dialog;
    /**
     * busy blocks a second check, download or install while one is in flight; it is cleared inside
     * ui() callbacks.
     */
    private boolean busy = false, waitingPermission = false, closed = false;
    /**
     * The verified APK and the version and hash it was checked against, kept so
     * installOrPermission can re-check the same file later.
     */
    private File pending;
    private int pendingVersion;
    private String pendingHash;

    AppUpdater(Activity activity) { this.activity = activity; }
    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Posts to the UI thread and silently drops the work if the updater was closed or the activity
     * is finishing, so late worker results never touch dead dialogs.
     */
    private void ui(Runnable runnable) { activity.runOnUiThread(() -> { if (alive()) runnable.run(); }); }

    /**
     * Rejects URLs for which TrustedUrls.sameOrigin is false. With redirects disabled, any 3xx
     * reply is not 200 and ends in "Server unavailable".
     */
    private HttpURLConnection open(String url) throws IOException {
        if (!TrustedUrls.sameOrigin(url)) throw new IOException("Invalid origin");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server unavailable");
        }
        return connection;
    }

    void check(boolean manual) {
        if (!alive() || busy) {
            if (manual && alive()) Toast.makeText(activity, "Обновление уже проверяется или загружается", Toast.LENGTH_SHORT).show();
            return;
        }
        // A visible dialog makes even a manual check return without feedback.
        if (dialog != null && dialog.isShowing()) return;
        // A manual check with an already downloaded APK skips the network and goes straight to the
        // install offer.
        if (manual && pending != null && pending.isFile()) { offerInstall(); return; }
        long checked = activity.getPreferences(Activity.MODE_PRIVATE).getLong("updateChecked", 0);
        // Automatic checks run at most every 6 hours (21,600,000 ms); the timestamp is only
        // written after a successful fetch, so a failed check is retried on the next call.
        if (!manual && System.currentTimeMillis() - checked < 6 * 60 * 60 * 1000L) return;
        busy = true;
        if (manual) Toast.makeText(activity, "Проверяем обновления…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                HttpURLConnection connection = open("https://updates.example/android/latest.json");
                // Declared final outside the try so the UI lambda below can capture them once
                // assigned.
                final int versionCode; final String versionName, url, sha256;
                try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096]; int read;
                    while ((read = in.read(chunk)) != -1) {
                        // Caps the manifest at 64 KiB: with 63,000 bytes buffered, a 4,096-byte
                        // read gives 67,096 > 65,536 and the manifest is rejected.
                        if (out.size() + read > 64 * 1024) throw new IOException("Invalid manifest");
                        out.write(chunk, 0, read);
                    }
                    JSONObject manifest = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                    versionCode = manifest.getInt("versionCode");
                    versionName = manifest.getString("versionName");
                    url = manifest.getString("url");
                    sha256 = manifest.getString("sha256");
                    // Any bad field, as well as any JSON or network error, lands in the catch
                    // below, which only shows a message for manual checks.
                    if (!TrustedUrls.apk(url) || !sha256.matches("[a-fA-F0-9]{64}") || versionName.length() > 40) throw new IOException("Invalid manifest");
                } finally { connection.disconnect(); }
                ui(() -> {
                    busy = false;
                    activity.getPreferences(Activity.MODE_PRIVATE).edit().putLong("updateChecked", System.currentTimeMillis()).apply();
                    // Manifests with versionCode 4 or lower are not offered; 4 gives the
                    // up-to-date message on a manual check, while 5 opens the download offer.
                    if (versionCode <= 4) { if (manual) message("Вы используете последнюю версию: 0.1.3"); return; }
                    dialog = new AlertDialog.Builder(activity).setTitle("Доступно обновление " + versionName)
                            .setMessage("Скачаем новую версию прямо здесь. Вход и данные сохранятся. Android попросит подтвердить установку.")
                            .setNegativeButton("Позже", null).setPositiveButton("Скачать обновление", (d, w) -> download(url, sha256, versionCode)).show();
                });
            } catch (Exception e) { ui(() -> { busy = false; if (manual) message("Не удалось проверить обновления. Проверьте интернет и повторите."); }); }
        });
    }

    private void message(String text) {
        dialog = new AlertDialog.Builder(activity).setTitle("The Order · Обновление").setMessage(text).setPositiveButton("Понятно", null).show();
    }

    /**
     * Shows a non-cancelable progress dialog whose Cancel button only raises the flag; the worker
     * notices it and aborts, and the failure path then stays silent because cancelled is set.
     */
    private void download(String url, String sha256, int versionCode) {
        if (busy) return;
        busy = true; cancelled.set(false);
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(24 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad,pad,pad,pad);
        TextView label = new TextView(activity); label.setText("Скачиваем обновление…"); layout.addView(label);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setIndeterminate(true); layout.addView(progress);
        dialog = new AlertDialog.Builder(activity).setTitle("Обновление The Order").setView(layout).setCancelable(false)
                .setNegativeButton("Отменить", (d,w) -> cancelled.set(true)).show();
        worker.execute(() -> {
            // Fixed file names: every download overwrites update.part, and update.apk only appears
            // after verification passes.
            File updates = new File(activity.getCacheDir(), "updates"), part = new File(updates, "update.part"), apk = new File(updates, "update.apk");
            try {
                if (!updates.isDirectory() && !updates.mkdirs()) throw new IOException("No update directory");
                HttpURLConnection connection = open(url);
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    // Progress arrives on the worker and is posted to the UI. A negative percent
                    // switches the bar to indeterminate, for example when the content length is -1
                    // because the server sent none.
                    UpdatePayload.copy(in, out, connection.getContentLengthLong(), sha256, cancelled, percent -> ui(() -> {
                        progress.setIndeterminate(percent < 0); if (percent >= 0) progress.setProgress(percent);
                        label.setText(percent == 100 ? "Проверяем установщик…" : percent < 0 ? "Скачиваем обновление…" : "Скачиваем обновление: " + percent + "%");
                    }));
                    // Flushes the bytes to disk before the package is parsed and renamed.
                    out.getFD().sync();
                } finally { connection.disconnect(); }
                verifyPackage(part, versionCode);
                // Cancel pressed during verification still aborts, and the partial file is deleted
                // below.
                if (cancelled.get()) throw new InterruptedIOException();
                Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Dismisses the progress dialog and records the file with the version and hash it
                // was verified against.
                ui(() -> { busy = false; dialog.dismiss(); pending = apk; pendingVersion = versionCode; pendingHash = sha256; offerInstall(); });
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                ui(() -> { busy = false; if (dialog != null) dialog.dismiss(); if (!cancelled.get()) message("Не удалось скачать или проверить обновление. Текущая версия продолжит работать. Повторите загрузку позже."); });
            }
        });
    }

    /**
     * Uses the long version code from API 28 (P) on and the int field before it.
     */
    private long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    private Set<String> signatures(PackageInfo info) {
        // From API 28 on the current signers come from signingInfo; otherwise, or if it is absent,
        // the legacy signatures array is used.
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> result = new HashSet<>();
        if (signers != null) for (Signature signer : signers) result.add(signer.toCharsString());
        return result;
    }
    /**
     * Accepts the archive only if it parses, has this app's package name, exactly the expected
     * version code, a version above the installed one, and the same signer set as the installed
     * app.
     */
    private void verifyPackage(File file, int expectedCode) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        //noinspection deprecation
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                || version(candidate) != expectedCode || version(candidate) <= version(current)) throw new IOException("Wrong update package");
        Set<String> oldSigners = signatures(current);
        // An empty installed signer set is rejected, so two empty sets can never count as a match.
        if (oldSigners.isEmpty() || !oldSigners.equals(signatures(candidate))) throw new IOException("Wrong update signature");
    }

    private void offerInstall() {
        if (pending == null || !pending.isFile()) return;
        dialog = new AlertDialog.Builder(activity).setTitle("Обновление готово")
                .setMessage("Установщик проверен. При обновлении приложение закроется. Ваши данные и вход сохранятся.")
                .setNegativeButton("Позже", null).setPositiveButton("Обновить", (d,w) -> installOrPermission()).show();
    }
    /**
     * Without permission to request installs, opens the per-app settings screen and sets
     * waitingPermission so resume() can retry. Otherwise it re-verifies the stored file on the
     * worker and launches the installer.
     */
    private void installOrPermission() {
        if (pending == null || !pending.isFile()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity).setTitle("Разрешите обновления Ордена")
                    .setMessage("В настройках Android разрешите установку из этого источника, затем вернитесь в приложение.")
                    .setNegativeButton("Отмена", null).setPositiveButton("Открыть настройки", (d,w) -> {
                        try { waitingPermission = true; activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
                        catch (RuntimeException e) { waitingPermission = false; message("Не удалось открыть настройки установки приложений."); }
                    }).show();
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                try (InputStream input = new FileInputStream(pending)) {
                    // Re-check the stored file against the expected hash; the copied bytes are discarded.
                    UpdatePayload.copy(input, new OutputStream() { public void write(int b) {} public void write(byte[] b,int o,int l) {} }, pending.length(), pendingHash, new AtomicBoolean(), percent -> {});
                }
                // The file waits in the cache between download and install, so its package and
                // signers are checked again.
                verifyPackage(pending, pendingVersion);
                ui(() -> {
                    busy = false;
                    try {
                        // The authority must match a FileProvider configured for this app, or
                        // getUriForFile throws and the catch shows an error.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pending);
                        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The read grant is attached to the URI in the ClipData as well as to the
                        // intent data.
                        install.setClipData(ClipData.newRawUri("The Order update", uri));
                        activity.startActivity(install);
                    } catch (RuntimeException e) { message("Не удалось открыть установщик. Попробуйте ещё раз."); }
                });
            } catch (Exception e) { ui(() -> { busy = false; pending = null; message("Установщик недоступен или повреждён. Повторите скачивание обновления."); }); }
        });
    }
    /**
     * Acts only after the settings screen was opened; the flag is cleared first, so a return from
     * settings retries or explains at most once.
     */
    void resume() { if (waitingPermission) { waitingPermission = false; if (activity.getPackageManager().canRequestPackageInstalls()) installOrPermission(); else message("Разрешение не выдано. Его можно включить при следующей попытке обновления."); } }
    /**
     * Marks the updater closed so queued ui() callbacks are dropped, stops any download via the
     * cancel flag, and interrupts the worker.
     */
    void close() { closed = true; cancelled.set(true); worker.shutdownNow(); if (dialog != null) dialog.dismiss(); }
}
