/*
 * Keeps this Android app updated from a signed release catalog. A single background thread fetches
 * the catalog, checks its Ed25519 signature and fields, and compares its build with the configured
 * one. On an unmetered network it also downloads and verifies the APK before the user asks to
 * install it, then hands the file to the system installer. Each result is published as a small
 * JSON snapshot through state(), and check() and install() only queue work and return the current
 * snapshot. A busy flag limits work to one check or install at a time, and close() cancels the
 * active request and the worker.
 */
package jp.pelveno.craftica.ai;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AndroidUpdates implements AutoCloseable {
    private static final int SIGNER_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES;

    private final Activity activity;
    private final ClientRelease config;
    private final String installedVersion;
    private final File directory;
    /**
     * All network, file and install work runs on this one thread, which is why available and
     * prepared need no volatile or locking: only tasks executed here touch them.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by check() or install() before queuing work and cleared in that task's finally block, so
     * a second request while one is pending just returns the current state.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Once set, catch blocks stop writing error states, so a shutdown does not show up as a
     * failure.
     */
    private volatile boolean closed;
    /**
     * The connection currently open, kept so close() can disconnect it from another thread and
     * unblock a pending read.
     */
    private volatile HttpURLConnection request;
    private JSONObject available;
    private File prepared;
    /**
     * Replaced as a whole object on every change and not modified after publishing, so readers on
     * any thread see a consistent snapshot.
     */
    private volatile JSONObject state;

    AndroidUpdates(Activity activity, ClientRelease config) throws Exception {
        this.activity = activity;
        this.config = config;
        installedVersion = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0)
                .versionName;
        directory = new File(activity.getCacheDir(), "craftica-updates");
        // Without a release config the object stays in the disabled phase: start() schedules
        // nothing and check() returns this state unchanged.
        change(
                config == null ? "disabled" : "idle",
                config == null ? "このビルドには配布設定がありません。" : "更新を確認できます。",
                null,
                -1
        );
    }

    JSONObject state() {
        return state;
    }

    /**
     * Builds a fresh state object; nextVersion is omitted when version is null and percent when it
     * is negative, so callers pass -1 for no progress.
     */
    private void change(String phase, String message, String version, int percent) {
        try {
            JSONObject value = new JSONObject()
                    .put("phase", phase)
                    .put("message", message)
                    .put("installedVersion", installedVersion);
            if (version != null) {
                value.put("nextVersion", version);
            }
            if (percent >= 0) {
                value.put("percent", percent);
            }
            state = value;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    void start() {
        if (config != null) {
            // The first check runs immediately, then four hours after the previous run ends; each
            // scheduled call only queues checkAndDownload as a separate task on the same thread.
            worker.scheduleWithFixedDelay(this::check, 0, 4, TimeUnit.HOURS);
        }
    }

    JSONObject check() {
        // Returns without queuing when disabled, closed or already busy; the compareAndSet is what
        // keeps two runs from overlapping.
        if (config == null || closed || !busy.compareAndSet(false, true)) {
            return state;
        }
        change("checking", "更新を確認しています。", null, -1);
        // Any failure, including the InterruptedException used for cancellation, ends in the error
        // phase unless the object has been closed.
        worker.execute(() -> {
            try {
                checkAndDownload();
            } catch (Exception exception) {
                if (!closed) {
                    change("error", "更新の確認または署名の検証に失敗しました。", null, -1);
                }
            } finally {
                busy.set(false);
            }
        });
        return state;
    }

    private HttpURLConnection connection(String file) throws Exception {
        // Refuses to open a connection after close(), which turns a late step of a running task
        // into a cancellation.
        if (closed) {
            throw new InterruptedException();
        }
        URL url = new URL(config.origin + "/updates/" + config.channel + "/android-arm64/" + file);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx answer reaches callers as a status other than 200
        // and is treated as a failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(25_000);
        connection.setUseCaches(false);
        request = connection;
        return connection;
    }

    private JSONObject verifyCatalog(JSONObject envelope) throws Exception {
        String dataValue = envelope.getString("data");
        String signatureValue = envelope.getString("signature");
        // The signature must be exactly 88 Base64 characters ending in ==, which decodes to the 64
        // bytes of an Ed25519 signature.
        if (!dataValue.matches("[A-Za-z0-9+/]+={0,2}") || !signatureValue.matches("[A-Za-z0-9+/]{86}==")) {
            throw new IllegalArgumentException("Invalid catalog envelope");
        }
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] data = decoder.decode(dataValue);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(decoder.decode(config.publicKey))
        ));
        // The signature covers the decoded data bytes, so the JSON is only parsed after it has
        // been authenticated.
        verifier.update(data);
        if (!verifier.verify(decoder.decode(signatureValue))) {
            throw new IllegalArgumentException("Update signature mismatch");
        }
        JSONObject catalog = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // The file name allows no path separators, keeping it inside the cache directory; version
        // is three dot-separated numbers without leading zeros, such as 2.10.0; build and bytes
        // have fixed upper bounds.
        if (
                catalog.getInt("schema") != 1
                        || !catalog.getString("product").equals("craftica-ai")
                        || !catalog.getString("platform").equals("android-arm64")
                        || !catalog.getString("channel").equals(config.channel)
                        || !catalog.getString("file").matches("Craftica-AI-[A-Za-z0-9][A-Za-z0-9._-]{0,145}\\.apk")
                        || !catalog.getString("version").matches("(0|[1-9]\\d{0,5})\\.(0|[1-9]\\d{0,5})\\.(0|[1-9]\\d{0,5})")
                        || !catalog.getString("sha256").matches("[a-f0-9]{64}")
                        || catalog.getLong("build") < 1
                        || catalog.getLong("build") > 2_000_000_000
                        || catalog.getLong("bytes") < 1
                        || catalog.getLong("bytes") > 1_500_000_000
        ) {
            throw new IllegalArgumentException("Invalid signed catalog");
        }
        return catalog;
    }

    private void checkAndDownload() throws Exception {
        // Cleared first so a failed check leaves no stale catalog or file for install() to use.
        available = null;
        prepared = null;
        HttpURLConnection connection = connection("catalog.json");
        JSONObject catalog;
        try {
            int status = connection.getResponseCode();
            if (status == 404) {
                change("idle", "配布された更新情報はまだありません。", null, -1);
                return;
            }
            if (status != 200) {
                throw new IllegalStateException();
            }
            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the 20,000-byte limit detects oversized metadata without
                // buffering all of it.
                byte[] bytes = input.readNBytes(20_001);
                if (bytes.length > 20_000) {
                    throw new IllegalArgumentException("Update metadata exceeded expected size");
                }
                catalog = verifyCatalog(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
            }
        } finally {
            request = null;
            connection.disconnect();
        }
        // Compares with the configured build; verifyApk later also requires the APK's version code
        // to exceed the installed one.
        if (catalog.getLong("build") <= config.build) {
            change("latest", "最新のバージョンです。", null, -1);
            return;
        }
        available = catalog;
        // Download automatically only on unmetered networks
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        // With no ConnectivityManager or on a metered network the update is only announced;
        // install() downloads it later on request.
        if (network == null || network.isActiveNetworkMetered()) {
            change("available", "更新があります。ダウンロードして適用できます。", catalog.getString("version"), -1);
            return;
        }
        prepare(catalog);
    }

    /**
     * Collects the APK content signers; comparing the two sets in verifyApk requires the update to
     * carry exactly the installed signers.
     */
    private Set<android.content.pm.Signature> signers(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.signingInfo == null) {
            throw new IllegalArgumentException("APK has no signer");
        }
        return new HashSet<>(Set.of(packageInfo.signingInfo.getApkContentsSigners()));
    }

    /**
     * Checks the exact byte count, then the SHA-256 from the catalog, then identity read from the
     * archive. A missing file fails the first check because its length is 0 while bytes is at
     * least 1.
     */
    private void verifyApk(File file, JSONObject catalog) throws Exception {
        if (file.length() != catalog.getLong("bytes")) {
            throw new IllegalArgumentException("Update size mismatch");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        if (!AndroidHost.hex(digest.digest()).equals(catalog.getString("sha256"))) {
            throw new IllegalArgumentException("Update digest mismatch");
        }
        PackageManager manager = activity.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), SIGNER_FLAGS);
        PackageInfo update = manager.getPackageArchiveInfo(file.getAbsolutePath(), SIGNER_FLAGS);
        // The version code must equal the catalog build and exceed the installed one, so an older
        // or equal build is rejected even with a valid signature.
        if (
                update == null
                        || !activity.getPackageName().equals(update.packageName)
                        || !catalog.getString("version").equals(update.versionName)
                        || update.getLongVersionCode() != catalog.getLong("build")
                        || update.getLongVersionCode() <= installed.getLongVersionCode()
                        || !signers(installed).equals(signers(update))
        ) {
            throw new IllegalArgumentException("APK does not match this app");
        }
    }

    private void prepare(JSONObject catalog) throws Exception {
        Files.createDirectories(directory.toPath());
        File file = new File(directory, catalog.getString("file"));
        // A file cached by an earlier run is reused when it still verifies; otherwise it is
        // downloaded again and must verify a second time before being marked prepared.
        try {
            verifyApk(file, catalog);
        } catch (Exception exception) {
            download(file, catalog);
            verifyApk(file, catalog);
        }
        prepared = file;
        change("ready", "更新の準備ができました。Androidで適用できます。", catalog.getString("version"), 100);
    }

    private void download(File file, JSONObject catalog) throws Exception {
        long bytes = catalog.getLong("bytes");
        String version = catalog.getString("version");
        String fileName = catalog.getString("file");
        File partial = new File(directory, fileName + ".partial");
        // Requires room for the APK plus a 16,000,000-byte margin; with bytes of 100,000,000, at
        // least 116,000,000 bytes must be free.
        if (directory.getUsableSpace() < bytes + 16_000_000) {
            throw new IllegalStateException("Not enough space");
        }
        change("downloading", "更新をダウンロードしています。", version, 0);
        HttpURLConnection connection = connection(fileName);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Update download failed");
            }
            // The whole transfer must finish within ten minutes of elapsed real time, on top of
            // the per-read timeout.
            long deadline = SystemClock.elapsedRealtime() + 600_000;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int lastPercent = 0;
            try (
                    InputStream input = connection.getInputStream();
                    OutputStream output = Files.newOutputStream(partial.toPath())
            ) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as the stream exceeds the announced size, the object is closed
                    // or the deadline passes.
                    if (closed || total > bytes || SystemClock.elapsedRealtime() > deadline) {
                        throw new InterruptedException();
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    // total never exceeds bytes, at most 1,500,000,000, so total * 100 fits in a
                    // long. With bytes of 200,000,000, percent becomes 1 after 2,000,000 bytes;
                    // state only changes when percent rises, so there are at most 100 updates.
                    int percent = (int) (total * 100 / bytes);
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        change("downloading", "更新をダウンロードしています。", version, percent);
                    }
                }
            }
            // A stream that ends short of the announced size is rejected here, as is one whose
            // digest differs.
            if (total != bytes || !AndroidHost.hex(digest.digest()).equals(catalog.getString("sha256"))) {
                throw new IllegalArgumentException("Update digest mismatch");
            }
            // The final name only appears once the full, hashed content is written, so a
            // half-written file never sits under the APK name.
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            request = null;
            connection.disconnect();
            // Removes leftovers after a failure; after a successful move there is nothing left to
            // delete.
            Files.deleteIfExists(partial.toPath());
        }
    }

    JSONObject install() {
        if (closed || !busy.compareAndSet(false, true)) {
            return state;
        }
        worker.execute(() -> {
            try {
                // With no known update the task only clears busy. When the update was only
                // announced, prepare downloads it here, even on a metered network.
                if (available != null) {
                    if (prepared == null) {
                        prepare(available);
                    }
                    // Without permission to install packages, this app's settings page is opened
                    // on the UI thread and the user must call install again.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        change("ready", "Androidの設定でこのアプリからの更新を許可してから、もう一度適用してください。", available.getString("version"), 100);
                        activity.runOnUiThread(() -> {
                            if (!closed) {
                                activity.startActivity(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())
                                ));
                            }
                        });
                    } else {
                        // Verified again right before installing, so the bytes handed to the
                        // installer are checked at that moment.
                        verifyApk(prepared, available);
                        installWithPackageManager(prepared);
                        change("ready", "Androidの確認画面で更新を適用してください。", available.getString("version"), 100);
                    }
                }
            } catch (Exception exception) {
                if (!closed) {
                    change("error", "更新を適用できませんでした。もう一度更新を確認してください。", null, -1);
                }
            } finally {
                busy.set(false);
            }
        });
        return state;
    }

    private void installWithPackageManager(File file) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        SessionParams parameters = new SessionParams(SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(file.length());
        // The session targets this package and always asks the user to confirm before the update
        // is applied.
        parameters.setRequireUserAction(SessionParams.USER_ACTION_REQUIRED);
        int sessionId = installer.createSession(parameters);
        try {
            PackageInstaller.Session session = installer.openSession(sessionId);
            try (InputStream input = Files.newInputStream(file.toPath())) {
                try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                    input.transferTo(output);
                    session.fsync(output);
                }
                Intent intent = new Intent(activity, UpdateInstallReceiver.class)
                        .setAction(UpdateInstallReceiver.RESULT);
                // Using the session id as the request code gives each session its own
                // PendingIntent; FLAG_MUTABLE lets the installer add its status extras to the
                // broadcast.
                PendingIntent callback = PendingIntent.getBroadcast(
                        activity,
                        sessionId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                );
                // commit returns before the install finishes; the outcome arrives later as a
                // broadcast with action UpdateInstallReceiver.RESULT.
                session.commit(callback.getIntentSender());
            } finally {
                session.close();
            }
        } catch (Exception exception) {
            // Any failure before or during commit abandons the session so it does not linger.
            installer.abandonSession(sessionId);
            throw exception;
        }
    }

    @Override
    public void close() {
        // Setting closed first makes running tasks stop at their next check; disconnecting the
        // request breaks a blocked read, and shutdownNow interrupts the worker and drops queued
        // tasks.
        closed = true;
        HttpURLConnection active = request;
        if (active != null) {
            active.disconnect();
        }
        worker.shutdownNow();
    }
}
