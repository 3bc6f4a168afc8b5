/*
 * Keeps one signed-in session with a remote JSON service: sign-in, restoring a saved session from
 * the vault, team-account flows, and tenant or platform admin requests. Every request goes through
 * call, which sets timeouts, refuses redirects, caps the body size and turns errors into Failure
 * codes. The fields session, credentials, bearer, profile and expiresAt are shared state: accept
 * and current fill them through validate and setSession, and signOut clears them along with the
 * vault entry. The lease is measured with elapsedRealtime, so changes to the wall clock do not
 * move it. manage and scope call current(true) first, so they act on a session the server has just
 * confirmed.
 */
package jp.pelveno.craftica.ai;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class AndroidBusiness {
    private final ClientRelease config; private final AndroidVault vault;
    /**
     * session is the server's validated session object, credentials is the tenant, uid and token
     * copy also stored in the vault, bearer is the token used by manage, profile is a hash of
     * tenant and uid, and expiresAt is the elapsedRealtime deadline.
     */
    private JSONObject session, credentials; private String bearer, profile; private long expiresAt;
    AndroidBusiness(ClientRelease releaseConfig, AndroidVault secretStore) { this.config = releaseConfig; this.vault = secretStore; }
    /**
     * Returns the parsed body for a 2xx status. A non-2xx body becomes a Failure carrying the
     * server's "code", or service_unavailable when there is none. A Failure passes through
     * unchanged; any other exception, such as a timeout, an IO error or bad JSON, becomes
     * service_unavailable.
     */
    private JSONObject call(String method, String route, JSONObject body, String token) throws Exception {
        if (config == null) throw new Failure("configuration_missing");
        final HttpURLConnection connection = (HttpURLConnection) new URL(config.origin + route).openConnection();
        // With redirects off, a 3xx reply is not followed; it goes down the error-stream path like
        // any other non-2xx status.
        connection.setRequestMethod(method); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000); connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
            final int status = connection.getResponseCode(); final boolean ok = status >= 200 && status < 300;
            // Bodies are capped at 256 KiB; reading one extra byte detects oversized responses.
            try (InputStream input = ok ? connection.getInputStream() : connection.getErrorStream()) { if (input == null) throw new Failure("service_unavailable"); final byte[] bytes = input.readNBytes(262_145); if (bytes.length > 262_144) throw new Failure("service_unavailable"); final JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); if (!ok) throw new Failure(value.optString("code", "service_unavailable")); return value; }
        } catch (Failure failure) { throw failure; } catch (Exception failure) { throw new Failure("service_unavailable"); } finally { connection.disconnect(); }
    }
    /**
     * Throws sign_in_invalid unless the tenant equals the expected one and both ids fit their
     * patterns, email and tenantName are present, the role is one of three values, and the lease
     * is 1 to 300000 ms. A uid of null skips the uid match. The tenant "platform" and the role
     * super_admin must go together: "platform" with tenant_admin fails, and so does "acme" with
     * super_admin.
     */
    private void validate(JSONObject value, String tenant, String uid) throws Exception {
        final String sessionTenant = value.optString("tenant"), sessionUid = value.optString("uid"), role = value.optString("role"); final long lease = value.optLong("leaseMs");
        if (!sessionTenant.equals(tenant) || !sessionTenant.matches("[a-z0-9][a-z0-9-]{1,39}") || !sessionUid.matches("[A-Za-z0-9_-]{1,128}") || (uid != null && !sessionUid.equals(uid)) || value.optString("email").isEmpty() || value.optString("tenantName").isEmpty() || (!role.equals("super_admin") && !role.equals("tenant_admin") && !role.equals("member")) || (sessionTenant.equals("platform")) != role.equals("super_admin") || lease <= 0 || lease > 300_000) throw new Failure("sign_in_invalid");
    }
    /**
     * The NUL separator cannot occur in a valid tenant, so tenant "ab" with uid "cd" hashes
     * differently from tenant "abc" with uid "d".
     */
    private void setSession(JSONObject value) throws Exception { session = value; expiresAt = SystemClock.elapsedRealtime() + value.getLong("leaseMs"); profile = AndroidHost.hex(MessageDigest.getInstance("SHA-256").digest((value.getString("tenant") + '\0' + value.getString("uid")).getBytes(StandardCharsets.UTF_8))); }
    private JSONObject accept(JSONObject payload, String tenant, String uid) throws Exception {
        // The token must be exactly 43 characters from the URL-safe base64 alphabet, and it is
        // checked only after the nested session passes validate.
        final JSONObject response = payload.getJSONObject("session"); validate(response, tenant, uid); final String token = payload.getString("token"); if (!token.matches("[A-Za-z0-9_-]{43}")) throw new Failure("sign_in_invalid");
        // The vault is written before memory is updated, so a failed write leaves the in-memory
        // session unchanged.
        final JSONObject saved = new JSONObject().put("tenant", tenant).put("uid", response.getString("uid")).put("token", token); vault.write("session", saved); credentials = saved; bearer = token; setSession(response); return session;
    }
    JSONObject start(JSONObject body) throws Exception { return call("POST", scopeRoute(body.optString("tenant")) + "/auth/start", body, null); }
    /**
     * Refuses while a session is held in memory, so a caller must sign out first. The uid is not
     * checked here because it is first learned from the reply.
     */
    JSONObject finish(JSONObject body) throws Exception { if (session != null) throw new Failure("sign_in_invalid"); return accept(call("POST", scopeRoute(body.optString("tenant")) + "/auth/finish", body, null), body.getString("tenant"), null); }
    private String scopeRoute(String tenant) { return "platform".equals(tenant) ? "/v1/platform" : "/v1"; }
    /**
     * For example, tenant "acme" maps to "/v1/tenants/acme", while "platform" maps to the platform
     * prefix for both route kinds.
     */
    private String sessionRoute(String tenant) { return "platform".equals(tenant) ? "/v1/platform" : "/v1/tenants/" + tenant; }
    boolean signOut() throws Exception { return signOut(true); }
    /**
     * Local state and the vault entry are cleared before the revoke request, so a network error
     * cannot leave the user signed in locally. A failure of the revoke request itself is ignored.
     */
    private boolean signOut(boolean revokeOnline) throws Exception { final JSONObject old = credentials; session = null; credentials = null; bearer = null; profile = null; expiresAt = 0; vault.remove("session"); if (revokeOnline && old != null) try { call("POST", sessionRoute(old.getString("tenant")) + "/sign-out", new JSONObject(), old.getString("token")); } catch (Failure ignored) {} return true; }
    /**
     * Returns the session or JSONObject.NULL. If the server rejects the credentials
     * (sign_in_invalid or membership_required), they are wiped locally; on other failures, a
     * cached session that has not yet expired is still returned.
     */
    Object current(boolean preferOnline) throws Exception {
        // A cached session is reused only when it has more than 30 s of lease left.
        if (config == null) return JSONObject.NULL; if (!preferOnline && session != null && expiresAt > SystemClock.elapsedRealtime() + 30_000) return session;
        // Credentials in memory take precedence, so the vault is read only after a restart or a
        // sign-out.
        final JSONObject saved = credentials != null ? credentials : vault.read("session"); if (saved == null) return JSONObject.NULL; final String tenant = saved.optString("tenant"), uid = saved.optString("uid");
        // Stored values that are malformed are cleared without any network request.
        if (!tenant.matches("[a-z0-9][a-z0-9-]{1,39}") || !uid.matches("[A-Za-z0-9_-]{1,128}")) { signOut(false); return JSONObject.NULL; }
        // Each successful call here asks the server again and resets the lease from its reply.
        try { final String token = saved.optString("token"); if (!token.matches("[A-Za-z0-9_-]{43}")) throw new Failure("sign_in_invalid"); final JSONObject response = call("GET", sessionRoute(tenant) + "/session", null, token); validate(response, tenant, uid); bearer = token; credentials = saved; setSession(response); return session; }
        catch (Failure failure) { if (failure.code.equals("sign_in_invalid") || failure.code.equals("membership_required")) { signOut(false); return JSONObject.NULL; } if (session != null && expiresAt > SystemClock.elapsedRealtime()) return session; return JSONObject.NULL; }
    }
    /**
     * Returns a copy with remainingMs added. For example, a 300000 ms lease set 10 s ago reports
     * about 290000.
     */
    Object view() throws Exception { return session == null || expiresAt <= SystemClock.elapsedRealtime() ? JSONObject.NULL : new JSONObject(session.toString()).put("remainingMs", expiresAt - SystemClock.elapsedRealtime()); }
    /**
     * Forces an online refresh. Super admins are refused because they have no tenant membership to
     * scope to.
     */
    String scope() throws Exception { current(true); if (profile == null || expiresAt <= SystemClock.elapsedRealtime() || "super_admin".equals(session.getString("role"))) throw new Failure("membership_required"); return profile; }
    /**
     * value must not be null. The check returns true only for the current profile hash while its
     * lease is still running.
     */
    boolean active(String value) { return value.equals(profile) && expiresAt > SystemClock.elapsedRealtime(); }
    Object teamAccount(String operation, JSONObject request) throws Exception {
        // teamLoginFinish replaces any tenant session (revoking it online) with a stored team
        // account, with nothing selected yet. Later operations need a saved account with a
        // well-formed token and email; without one, teamState and teamLogOut report no account and
        // the rest throw sign_in_invalid.
        if (operation.equals("teamLoginStart")) return call("POST", "/v2/teams/auth/start", request, null); if (operation.equals("teamLoginFinish")) { final JSONObject response = call("POST", "/v2/teams/auth/finish", request, null), account = response.getJSONObject("account"); final String token = response.getString("token"); if (!token.matches("[A-Za-z0-9_-]{43}") || account.optString("email").isEmpty()) throw new Failure("sign_in_invalid"); signOut(); vault.write("team-account", new JSONObject().put("email", account.getString("email")).put("token", token)); return new JSONObject().put("account", account).put("selected", JSONObject.NULL); } final JSONObject saved = vault.read("team-account"); if (saved == null || !saved.optString("token").matches("[A-Za-z0-9_-]{43}") || saved.optString("email").isEmpty()) { if (operation.equals("teamState") || operation.equals("teamLogOut")) return new JSONObject().put("account", JSONObject.NULL); throw new Failure("sign_in_invalid"); } final String token = saved.getString("token");
        // The server sign-out is best-effort and comes after local removal, so logging out works
        // while offline.
        if (operation.equals("teamLogOut")) { vault.remove("team-account"); signOut(); try { call("POST", "/v2/teams/sign-out", new JSONObject(), token); } catch (Exception ignored) {} return new JSONObject().put("account", JSONObject.NULL); }
        // selected is filled only when the cached session belongs to the same email as the team
        // account. sign_in_invalid drops both the account and the session locally, while other
        // failures are rethrown.
        if (operation.equals("teamState")) { try { final JSONObject account = call("GET", "/v2/teams/account", null, token); current(false); return new JSONObject().put("account", account).put("selected", session != null && session.optString("email").equals(saved.getString("email")) ? view() : JSONObject.NULL); } catch (Failure failure) { if (!failure.code.equals("sign_in_invalid")) throw failure; vault.remove("team-account"); signOut(false); return new JSONObject().put("account", JSONObject.NULL); } }
        // The returned session must belong to the stored team email. The requested team becomes
        // the expected tenant in validate.
        if (operation.equals("teamEnter")) { final JSONObject response = call("POST", "/v2/teams/enter", new JSONObject().put("team", request.getString("team")), token); if (!response.getJSONObject("session").getString("email").equals(saved.getString("email"))) throw new Failure("sign_in_invalid"); signOut(); accept(response, request.getString("team"), null); return view(); }
        if (operation.equals("teamJoin")) return call("POST", "/v2/teams/join", request, token); if (operation.equals("teamCreate")) return call("POST", "/v2/teams/create", request, token); throw new Failure("invalid_input");
    }
    /**
     * Throws membership_required when no live session remains after the online refresh.
     */
    JSONObject manage(String operation, JSONObject request) throws Exception {
        current(true); if (session == null || expiresAt <= SystemClock.elapsedRealtime()) throw new Failure("membership_required");
        // A super admin may only list or create tenants. The cursor is checked against the tenant
        // pattern before it is placed in the query string.
        if ("super_admin".equals(session.getString("role"))) { if (operation.equals("tenants")) { final String cursor = request.optString("after"); if (!cursor.isEmpty() && !cursor.matches("[a-z0-9][a-z0-9-]{1,39}")) throw new Failure("invalid_input"); return call("GET", "/v1/platform/tenants" + (cursor.isEmpty() ? "" : "?after=" + cursor), null, bearer); } if (operation.equals("createTenant")) return call("POST", "/v1/platform/tenants", request, bearer); throw new Failure("membership_required"); }
        // The tenant comes from the validated session, never from the request.
        final String base = "/v1/tenants/" + session.getString("tenant");
        return switch (operation) {
            // An empty cursor is sent as an empty parameter. Non-empty cursors must be a member
            // uid or 64 lowercase hex characters.
            case "roster" -> { final String accountCursor = request.optString("membersAfter"), inviteCursor = request.optString("invitesAfter"); if ((!accountCursor.isEmpty() && !accountCursor.matches("[A-Za-z0-9_-]{1,128}")) || (!inviteCursor.isEmpty() && !inviteCursor.matches("[a-f0-9]{64}"))) throw new Failure("invalid_input"); yield call("GET", base + "/roster?membersAfter=" + accountCursor + "&invitesAfter=" + inviteCursor, null, bearer); }
            case "createInvite" -> call("POST", base + "/invitations", request, bearer);
            // The id is checked as 64 lowercase hex characters before it is placed in the path.
            case "revokeInvite" -> { final String id = request.optString("id"); if (!id.matches("[a-f0-9]{64}")) throw new Failure("invalid_input"); yield call("POST", base + "/invitations/" + id + "/revoke", new JSONObject(), bearer); }
            // Member ids use the uid pattern before being placed in the path.
            case "disableMember" -> { final String id = request.optString("id"); if (!id.matches("[A-Za-z0-9_-]{1,128}")) throw new Failure("invalid_input"); yield call("POST", base + "/members/" + id + "/disable", new JSONObject(), bearer); }
            default -> throw new Failure("invalid_input"); };
    }
    /**
     * code holds the machine-readable value used by the checks above, and the message is display
     * text. Unknown codes get the generic service message but keep their original code.
     */
    static final class Failure extends Exception { final String code; Failure(String value) { super(switch (value) { case "sign_in_invalid" -> "ログイン情報を確認できません。新しいメールリンクをお試しください。"; case "membership_required" -> "この組織の有効な所属を確認できません。"; case "invalid_input" -> "組織ID・メールアドレス・招待コードを確認してください。"; case "record_not_found" -> "対象を確認できませんでした。"; case "rate_limited" -> "連続して送信しています。時間を置いてお試しください。"; case "configuration_missing" -> "接続先が設定されていません。"; default -> "認証サービスに接続できませんでした。"; }); code = value; } }
}
