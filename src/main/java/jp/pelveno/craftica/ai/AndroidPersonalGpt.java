/*
 * Starts a bundled native runtime as a child process, talks to it with line-delimited JSON-RPC
 * over stdin and stdout, and uses it for ChatGPT account sign-in, sign-out and answering learner
 * questions. Each public method first goes through connection(), which reuses the live Rpc or
 * spawns a new process, then runs the initialize handshake and checks the version against the
 * policy asset. Rpc owns the process; its reader thread routes responses to waiting calls by id,
 * and routes notifications to a login callback and an optional per-turn callback. The login and
 * loginFailed fields are written from that reader thread and from caller threads. request() only
 * proceeds when the signed-in profile hash matches the payload, and keys vault storage by that
 * hash.
 */
package jp.pelveno.craftica.ai;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps at most one runtime connection in server; once close() runs, connection() throws
 * InterruptedException instead of spawning again.
 */
final class AndroidPersonalGpt implements AutoCloseable {
    private final Activity activity;
    private final AndroidVault vault;
    private final File binary;
    private final File root;
    private final File question;
    private final JSONObject policy;
    private final String clientVersion;
    private volatile Rpc server;
    /**
     * Non-null only while a sign-in is pending; cleared by the matching completion notification,
     * by cancel or logout, by a failed connect, or when a new process is spawned.
     */
    private volatile Login login;
    private volatile boolean closed;
    /**
     * Taken from the success flag of the matching completion notification, and reset by every
     * connect and disconnect.
     */
    private volatile boolean loginFailed;

    AndroidPersonalGpt(Activity activity, AndroidVault vault) throws Exception {
        this.activity = activity;
        this.vault = vault;
        clientVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The runtime is executed directly from the native library directory; when the file is
        // absent, connection() reports that the app must be updated.
        binary = new File(activity.getApplicationInfo().nativeLibraryDir, "libcraftica_codex.so");
        root = new File(activity.getNoBackupFilesDir(), "personal-chatgpt");
        question = new File(root, "question");
        // The policy supplies the overrides array, the expected version prefix, and the
        // instruction and comparison texts; a missing key throws a JSONException where it is read.
        try (var input = activity.getAssets().open("gpt-policy.json")) {
            policy = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static AndroidHost.UserError failure(String message) {
        return new AndroidHost.UserError(message);
    }

    /**
     * Returns the live connection if there is one; otherwise closes the dead one and spawns a
     * fresh process.
     */
    private Rpc connection() throws Exception {
        if (closed) throw new InterruptedException();
        if (server != null && server.alive()) return server;
        if (server != null) server.close();
        if (!binary.isFile()) throw failure("ChatGPTを使えるアプリ版に更新してください。");
        // A pending login belongs to the old process, so it is dropped before a new process is
        // started.
        login = null;
        var account = new File(root, "account");
        var temporary = new File(root, "temp");
        for (var directory : List.of(account, question, temporary)) Files.createDirectories(directory.toPath());
        var command = new ArrayList<>(List.of(binary.getAbsolutePath(), "app-server", "--listen", "stdio://"));
        var overrides = policy.getJSONArray("overrides");
        // Each policy override becomes a --config pair, in array order, and the file credential
        // store option is appended last.
        for (var index = 0; index < overrides.length(); index++) {
            command.add("--config");
            command.add(overrides.getString(index));
        }
        command.add("--config");
        command.add("cli_auth_credentials_store=\"file\"");
        var builder = new ProcessBuilder(command).directory(question);
        var forwardedVariables = Set.of(
                "PATH",
                "ANDROID_ROOT",
                "ANDROID_DATA",
                "ANDROID_ART_ROOT",
                "ANDROID_I18N_ROOT",
                "ANDROID_TZDATA_ROOT");
        var variables = builder.environment();
        // Keeps only allow-listed variables, compared in upper case so a key like "Path" survives;
        // HOME, TMPDIR and CODEX_HOME then point into the private root.
        variables.keySet().removeIf(variable -> !forwardedVariables.contains(variable.toUpperCase(Locale.ROOT)));
        variables.put("CODEX_HOME", account.getAbsolutePath());
        variables.put("HOME", root.getAbsolutePath());
        variables.put("TMPDIR", temporary.getAbsolutePath());
        var transport = new AndroidGptTransport(temporary);
        Process process;
        // If configuring the transport or starting the process throws, no Rpc will own the
        // transport, so it is closed here before rethrowing.
        try {
            transport.configure(variables);
            process = builder.start();
        } catch (Exception error) {
            transport.close();
            throw error;
        }
        // Runs on the reader thread. Only a completion whose loginId equals the current pending id
        // clears it, so completions from cancelled logins are ignored; a missing success flag
        // reads as false and marks the login failed.
        var connection = new Rpc(process, transport, (method, data) -> {
            var currentLogin = login;
            if (method.equals("account/login/completed")
                    && currentLogin != null
                    && currentLogin.id().equals(data.optString("loginId"))) {
                login = null;
                loginFailed = !data.optBoolean("success");
            }
        });
        // Published before the handshake so that close() can kill the process while initialize is
        // still waiting.
        server = connection;
        try {
            var response = connection.call("initialize", new JSONObject()
                    .put("clientInfo", new JSONObject()
                            .put("name", "craftica_education")
                            .put("title", "Craftica AI")
                            .put("version", clientVersion))
                    .put("capabilities", new JSONObject().put("experimentalApi", true)));
            // closed is checked again because close() may have run during the call. The userAgent
            // must start with the prefix plus the policy version; with version "1.2",
            // "craftica_education/1.2.3" passes.
            if (closed || !response.optString("userAgent").startsWith(
                    "craftica_education/" + policy.getString("version"))) {
                throw failure("ChatGPTランタイムのバージョンを確認できませんでした。");
            }
            // Sent as a notification with no id, so no response is awaited.
            connection.send(new JSONObject().put("method", "initialized"));
            return connection;
        } catch (Exception error) {
            connection.close();
            throw error;
        }
    }

    /**
     * Returns null when there is no account, when the type is not chatgpt, or when both email and
     * userId are blank. The scope is AndroidHost.hex of the SHA-256 of a JSON array of a fixed
     * tag, userId, lowercased email and workspace name. The same account therefore always gets the
     * same scope whatever the email case, and a different workspace gives a different scope.
     */
    private Profile profile(Rpc connection) throws Exception {
        var response = connection.call("account/read", new JSONObject().put("refreshToken", false));
        var account = response.optJSONObject("account");
        if (account == null || !account.optString("type").equals("chatgpt")) return null;
        var email = account.optString("email", "");
        if (email.isBlank() && response.optString("userId", "").isBlank()) return null;
        var identity = new JSONArray()
                .put("personal-chatgpt")
                .put(response.optString("userId", ""))
                .put(email.toLowerCase(Locale.ROOT))
                .put(account.optString("workspaceName", ""))
                .toString();
        return new Profile(
                email,
                AndroidHost.hex(MessageDigest.getInstance("SHA-256")
                        .digest(identity.getBytes(StandardCharsets.UTF_8))));
    }

    JSONObject state() throws Exception {
        var profile = profile(connection());
        // Login is read once so that pending and deviceCode agree even if the reader thread clears
        // it meanwhile.
        var current = login;
        var response = new JSONObject().put("ready", profile != null).put("pending", current != null)
                .put("failed", loginFailed);
        if (profile != null) response.put("email", profile.email()).put("profile", profile.scope());
        if (current != null && current.deviceCode() != null) response.put("deviceCode", current.deviceCode());
        return response;
    }

    /**
     * While a sign-in is pending this only reports state and does not start a second one; device
     * selects the code-entry flow instead of the browser redirect.
     */
    JSONObject connect(boolean device) throws Exception {
        var connection = connection();
        if (login != null) return state();
        loginFailed = false;
        var started = connection.call(
                "account/login/start",
                new JSONObject().put("type", device ? "chatgptDeviceCode" : "chatgpt"));
        var loginId = started.getString("loginId");
        try {
            var uri = Uri.parse(started.getString(device ? "verificationUrl" : "authUrl"));
            // Requires https, the fixed host, no explicit port and no user info; && binds tighter
            // than ||, so the path is checked only for the device flow.
            if (!"https".equals(uri.getScheme())
                    || !"auth.openai.com".equals(uri.getHost())
                    || uri.getPort() != -1
                    || uri.getUserInfo() != null
                    || device && !"/codex/device".equals(uri.getPath())) {
                throw failure("ChatGPTの接続先を確認できませんでした。");
            }
            var deviceCode = device ? started.getString("userCode") : null;
            // Allows 4 to 20 letters, digits or hyphens, so "ABCD-1234" passes; the code is
            // checked before state() exposes it.
            if (device && !deviceCode.matches("[A-Za-z0-9-]{4,20}")) {
                throw failure("接続コードを確認できませんでした。");
            }
            // Set before the browser opens so that a completion notification arriving early can
            // still be matched.
            login = new Login(loginId, deviceCode);
            var opened = new CompletableFuture<Boolean>();
            // startActivity runs on the UI thread, and the future carries the outcome back. A
            // RuntimeException, such as having no activity to handle the URI, counts as not
            // opened.
            activity.runOnUiThread(() -> {
                try {
                    if (closed) {
                        opened.complete(false);
                        return;
                    }
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                    opened.complete(true);
                } catch (RuntimeException error) {
                    opened.complete(false);
                }
            });
            // A TimeoutException after 5 seconds also falls into the catch below and cancels the
            // login.
            if (!opened.get(5, TimeUnit.SECONDS)) {
                throw failure("ChatGPTのサインイン画面をブラウザーで開けませんでした。");
            }
            return state();
        } catch (Exception error) {
            try {
                connection.call("account/login/cancel", new JSONObject().put("loginId", loginId));
            } catch (Exception cancellationError) {
                // Cancellation is best effort; the original error is rethrown.
            }
            login = null;
            throw error;
        }
    }

    JSONObject disconnect() throws Exception {
        var connection = connection();
        var current = login;
        if (current != null) {
            connection.call("account/login/cancel", new JSONObject().put("loginId", current.id()));
        } else {
            // Putting a null value removes the key in org.json, so the logout request goes out
            // with no params field.
            connection.call("account/logout", null);
        }
        login = null;
        loginFailed = false;
        return state();
    }

    /**
     * Each question gets a new ephemeral thread with a read-only sandbox and no approvals, using
     * the policy instructions plus the comparison text when comparison is set.
     */
    private String answer(Rpc connection, String prompt, boolean comparison) throws Exception {
        var instructions = policy.getString("instructions")
                + (comparison ? "\n" + policy.getString("comparison") : "");
        var thread = connection.call("thread/start", new JSONObject()
                .put("cwd", question.getAbsolutePath())
                .put("approvalPolicy", "never")
                .put("sandbox", "read-only")
                .put("ephemeral", true)
                .put("developerInstructions", instructions))
                .getJSONObject("thread").getString("id");
        var completed = new CompletableFuture<JSONObject>();
        // text[0] holds the latest agent message and text[1] the latest one whose phase is
        // final_answer; the final answer is preferred.
        var text = new String[2];
        // Runs on the reader thread and ignores events from other threads; turn/completed resolves
        // the future with the turn object.
        connection.turn = (method, data) -> {
            if (!thread.equals(data.optString("threadId"))) return;
            if (method.equals("item/completed")) {
                var item = data.optJSONObject("item");
                if (item != null && item.optString("type").equals("agentMessage")) {
                    text[0] = item.optString("text");
                    if (item.optString("phase").equals("final_answer")) text[1] = text[0];
                }
            } else if (method.equals("turn/completed")) {
                completed.complete(data.optJSONObject("turn"));
            }
        };
        // Registered so that Rpc.close() fails the wait at once instead of letting it run out the
        // 240 seconds.
        connection.activeTurn = completed;
        try {
            var input = new JSONArray().put(new JSONObject()
                    .put("type", "text")
                    .put("text", prompt)
                    .put("text_elements", new JSONArray()));
            var started = connection.call(
                    "turn/start",
                    new JSONObject().put("threadId", thread).put("input", input),
                    60);
            var turn = completed.get(240, TimeUnit.SECONDS);
            var answer = text[1] != null ? text[1] : text[0];
            // Rejects a turn whose id differs from the started one, a status other than completed,
            // or a blank answer.
            if (turn == null
                    || !started.getJSONObject("turn").getString("id").equals(turn.optString("id"))
                    || !turn.optString("status").equals("completed")
                    || answer == null
                    || answer.isBlank()) {
                throw failure("ChatGPTから回答を受け取れませんでした。接続と利用上限を確認してください。");
            }
            return answer.trim();
        } catch (TimeoutException error) {
            connection.close();
            throw failure("回答を待つ時間を超えました。");
        } finally {
            connection.turn = null;
            connection.activeTurn = null;
            try {
                connection.call("thread/unsubscribe", new JSONObject().put("threadId", thread), 3);
            } catch (Exception cleanupError) {
                // Unsubscribing fails once the runtime connection has been closed.
            }
        }
    }

    Object request(String command, JSONObject payload) throws Exception {
        var connection = connection();
        var profile = profile(connection);
        // The payload must name the scope of the account currently signed in; the vault key is
        // derived from that scope.
        if (profile == null || !profile.scope().equals(payload.optString("profile"))) {
            throw failure("本人のChatGPTアカウントへの接続を確認してください。");
        }
        var key = "learning-" + profile.scope();
        return switch (command) {
            case "generate" -> {
                var prompt = payload.optString("prompt").trim();
                // The length is measured after trimming, in UTF-16 units, with a maximum of 1600.
                if (prompt.isBlank() || prompt.length() > 1600) {
                    throw failure("質問は1,600文字以内で入力してください。");
                }
                var versions = new JSONArray().put(answer(connection, prompt, false));
                // With compare set, the result holds two answers: plain first, then the one using
                // comparison instructions.
                if (payload.optBoolean("compare")) versions.put(answer(connection, prompt, true));
                // Answers can take minutes, so the profile is read again and the answers are
                // discarded if the account changed meanwhile.
                var current = profile(connection);
                if (current == null || !current.scope().equals(profile.scope())) {
                    throw failure("ChatGPTの接続が切り替わりました。");
                }
                yield versions;
            }
            case "loadLearning" -> {
                var state = vault.read(key);
                yield state == null ? JSONObject.NULL : state;
            }
            case "saveLearning" -> {
                var state = payload.getJSONObject("state");
                // A missing version reads as 0 and is rejected; the serialized state may be at
                // most 3,500,000 characters.
                if (state.optInt("version") != 1 || state.toString().length() > 3_500_000) {
                    throw failure("学習データを確認できませんでした。");
                }
                vault.write(key, state);
                yield true;
            }
            case "resetLearning" -> {
                vault.remove(key);
                yield true;
            }
            default -> throw failure("この操作には対応していません。");
        };
    }

    @Override
    public void close() {
        // Setting the flag first makes connection() refuse to respawn and makes a queued browser
        // launch complete as not opened.
        closed = true;
        var connection = server;
        if (connection != null) connection.close();
    }

    /**
     * Exchanges one JSON object per line in each direction; request ids come from sequence and
     * start at 1.
     */
    private static final class Rpc implements AutoCloseable {
        private final Process process;
        private final AndroidGptTransport transport;
        private final BiConsumer<String, JSONObject> events;
        private final BufferedWriter writer;
        /**
         * Maps request ids to waiting futures; an entry is removed by receive() when the response
         * arrives, or by call() when it finishes.
         */
        private final ConcurrentHashMap<Integer, CompletableFuture<JSONObject>> pending =
                new ConcurrentHashMap<>();
        private final AtomicInteger sequence = new AtomicInteger();
        private volatile BiConsumer<String, JSONObject> turn;
        private volatile CompletableFuture<JSONObject> activeTurn;
        private volatile boolean closed;

        Rpc(
                Process process,
                AndroidGptTransport transport,
                BiConsumer<String, JSONObject> events) {
            this.process = process;
            this.transport = transport;
            this.events = events;
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            // Reads and discards stderr so that a full pipe cannot stall the child.
            var drainer = new Thread(() -> {
                try (var stream = process.getErrorStream()) {
                    stream.transferTo(OutputStream.nullOutputStream());
                } catch (Exception error) {
                    // The read loop closes the connection when the process ends.
                }
            }, "craftica-gpt-errors");
            drainer.setDaemon(true);
            drainer.start();
            var reader = new Thread(this::readPackets, "craftica-gpt-events");
            reader.setDaemon(true);
            reader.start();
        }

        boolean alive() {
            return !closed && process.isAlive();
        }

        /**
         * Synchronized so that caller threads and the reader thread, which replies to tool
         * requests, never interleave lines.
         */
        synchronized void send(JSONObject packet) throws Exception {
            if (!alive()) throw failure("ChatGPTランタイムとの接続が切れました。");
            writer.write(packet.toString());
            writer.newLine();
            writer.flush();
        }

        JSONObject call(String method, JSONObject parameters) throws Exception {
            return call(method, parameters, 25);
        }

        /**
         * The future is registered before sending so that an immediate response is not lost. An
         * error response becomes a generic user error. A timeout closes the connection, failing
         * every other waiting call, so the next connection() spawns a new process.
         */
        JSONObject call(String method, JSONObject parameters, int seconds) throws Exception {
            var identifier = sequence.incrementAndGet();
            var response = new CompletableFuture<JSONObject>();
            pending.put(identifier, response);
            try {
                send(new JSONObject().put("id", identifier).put("method", method).put("params", parameters));
                return response.get(seconds, TimeUnit.SECONDS);
            } catch (ExecutionException error) {
                throw failure("ChatGPTで操作を完了できませんでした。接続と利用上限を確認してください。");
            } catch (TimeoutException error) {
                close();
                throw failure("ChatGPTの応答を待つ時間を超えました。");
            } finally {
                pending.remove(identifier);
            }
        }

        /**
         * Splits the character stream on '\n' and parses each line as one object; a line over
         * 2,000,000 characters, malformed JSON or end of stream stops the loop, and close() then
         * fails all waiters.
         */
        private void readPackets() {
            try (var reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                var buffer = new char[4096];
                var line = new StringBuilder();
                int length;
                while ((length = reader.read(buffer)) != -1) {
                    for (var index = 0; index < length; index++) {
                        if (buffer[index] == '\n') {
                            receive(new JSONObject(line.toString()));
                            line.setLength(0);
                        } else {
                            line.append(buffer[index]);
                            if (line.length() > 2_000_000) throw new IllegalStateException();
                        }
                    }
                }
            } catch (Exception error) {
                // close() below fails the waiting requests.
            } finally {
                close();
            }
        }

        /**
         * A packet with a method and an id is a request from the runtime and gets the JSON-RPC
         * method-not-found error. A method without an id is a notification, delivered to the login
         * callback and then to the turn callback when params is an object. Anything else is a
         * response; a missing id reads as 0, which no request uses.
         */
        private void receive(JSONObject packet) throws Exception {
            var method = packet.optString("method");
            if (!method.isEmpty()) {
                if (packet.has("id")) {
                    send(new JSONObject()
                            .put("id", packet.get("id"))
                            .put("error", new JSONObject()
                                    .put("code", -32601)
                                    .put("message", "Tool requests are unavailable.")));
                    return;
                }
                var data = packet.optJSONObject("params");
                if (data != null) {
                    events.accept(method, data);
                    var currentTurn = turn;
                    if (currentTurn != null) currentTurn.accept(method, data);
                }
                return;
            }
            var response = pending.remove(packet.optInt("id"));
            if (response == null) return;
            if (packet.has("error")) response.completeExceptionally(new IllegalStateException());
            else response.complete(packet.getJSONObject("result"));
        }

        @Override
        public void close() {
            // Marked closed first so that send() rejects new writes; failing futures that have
            // already completed has no effect, so calling close() again is harmless.
            closed = true;
            transport.close();
            process.destroyForcibly();
            var failure = new IllegalStateException();
            pending.values().forEach(response -> response.completeExceptionally(failure));
            var current = activeTurn;
            if (current != null) current.completeExceptionally(failure);
        }
    }

    private record Profile(String email, String scope) {
    }

    /**
     * deviceCode is null for the browser flow.
     */
    private record Login(String id, String deviceCode) {
    }
}
