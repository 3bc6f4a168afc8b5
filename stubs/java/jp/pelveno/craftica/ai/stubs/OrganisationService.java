/*
 * Stand-in for the organisation service on release.json's origin: sign-in by mailed one-time
 * codes, tenant sessions, the platform admin, rosters and invitations, team accounts, and the
 * signed update catalog. It keeps everything in memory. "Mailing" a code prints it on the console
 * and keeps the last code per address. The platform admin is the email given to the constructor.
 */
package jp.pelveno.craftica.ai.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrganisationService {
  public static final String PLATFORM_ADMIN = "admin@craftica.test";
  static final long LEASE_MS = 300_000;
  static final int PAGE = 20;
  static final String TENANT = "[a-z0-9][a-z0-9-]{1,39}";
  static final String ADDRESS = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
  static final Pattern TENANT_ROUTE = Pattern.compile(
      "/v1/tenants/(" + TENANT + ")/(session|sign-out|roster|invitations|invitations/([a-f0-9]{64})/revoke"
          + "|members/([A-Za-z0-9_-]{1,128})/disable)");

  private final String platformAdmin;
  private final SecureRandom random = new SecureRandom();
  private final TreeMap<String, String> tenants = new TreeMap<>();
  /** Members of each tenant, by uid. */
  private final Map<String, TreeMap<String, Member>> members = new HashMap<>();
  /** Open invitations of each tenant, by id. */
  private final Map<String, TreeMap<String, Invite>> invites = new HashMap<>();
  private final Map<String, Grant> tokens = new HashMap<>();
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, String> mailed = new ConcurrentHashMap<>();
  private volatile byte[] catalog;
  private volatile File apk;

  private static final class Member {
    final String uid;
    final String email;
    final String role;
    boolean disabled;

    Member(String uid, String email, String role) {
      this.uid = uid;
      this.email = email;
      this.role = role;
    }
  }

  private record Invite(String id, String role, String email) {}

  /** What a token stands for: kind is tenant, platform or team. */
  private record Grant(String kind, String tenant, String uid, String email) {}

  static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String code) {
      super(code);
      this.status = status;
    }
  }

  public OrganisationService(int port, String platformAdmin) throws Exception {
    this.platformAdmin = platformAdmin;
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", this::exchange);
    server.start();
  }

  /** The last code mailed to this address, or null. */
  public String lastCode(String email) {
    return mailed.get(email.toLowerCase());
  }

  private void exchange(HttpExchange exchange) {
    var status = 200;
    byte[] body;
    var type = "application/json";
    try {
      var path = exchange.getRequestURI().getPath();
      if (path.startsWith("/updates/")) {
        body = update(path);
        type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : type;
      } else {
        var text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var authorization = exchange.getRequestHeaders().getFirst("Authorization");
        var token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        synchronized (this) {
          body = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
              text.isEmpty() ? new JSONObject() : new JSONObject(text), token).toString()
              .getBytes(StandardCharsets.UTF_8);
        }
      }
    } catch (Refusal refusal) {
      status = refusal.status;
      body = ("{\"code\":" + JSONObject.quote(refusal.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
    } catch (Exception error) {
      status = 400;
      body = "{\"code\":\"invalid_input\"}".getBytes(StandardCharsets.UTF_8);
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    } catch (Exception ignored) {
    } finally {
      exchange.close();
    }
  }

  private static Map<String, String> query(String raw) {
    var values = new HashMap<String, String>();
    if (raw != null) {
      for (var pair : raw.split("&")) {
        var split = pair.split("=", 2);
        values.put(split[0], split.length > 1 ? URLDecoder.decode(split[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, String token)
      throws Exception {
    var post = "POST".equals(method);
    switch (path) {
      case "/v1/auth/start", "/v1/platform/auth/start", "/v2/teams/auth/start" -> {
        need(post);
        var scope = scope(path, body);
        var email = email(body);
        if (!scope.matches(TENANT) && !scope.equals("team")) throw new Refusal(400, "invalid_input");
        var allowed = switch (scope) {
          case "team" -> true;
          case "platform" -> email.equalsIgnoreCase(platformAdmin);
          default -> active(scope, email) != null;
        };
        if (allowed) mail(scope, email);
        return new JSONObject().put("sent", true);
      }
      case "/v1/auth/finish", "/v1/platform/auth/finish", "/v2/teams/auth/finish" -> {
        need(post);
        var scope = scope(path, body);
        var email = email(body);
        var code = codes.get(scope + "|" + email);
        if (code == null || !MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8),
            body.optString("code").trim().getBytes(StandardCharsets.UTF_8))) {
          throw new Refusal(401, "sign_in_invalid");
        }
        codes.remove(scope + "|" + email);
        if (scope.equals("team")) {
          return new JSONObject().put("account", account(email)).put("token", grant(new Grant("team", null, null, email)));
        }
        if (scope.equals("platform")) {
          return new JSONObject().put("session", platformSession()).put("token",
              grant(new Grant("platform", "platform", "platform-admin", email)));
        }
        return enter(scope, email);
      }
      case "/v1/platform/session" -> {
        platform(token);
        return platformSession();
      }
      case "/v1/platform/sign-out", "/v2/teams/sign-out" -> {
        need(post);
        tokens.remove(token);
        return new JSONObject().put("signedOut", true);
      }
      case "/v1/platform/tenants" -> {
        platform(token);
        if (post) {
          var id = body.optString("tenant");
          var name = body.optString("name").trim();
          create(id, name, email(body));
          return new JSONObject().put("tenant", new JSONObject().put("id", id).put("name", name));
        }
        var page = slice(tenants, query.getOrDefault("after", ""));
        var list = new JSONArray();
        for (var entry : page.items()) {
          list.put(new JSONObject().put("id", entry.getKey()).put("name", entry.getValue()));
        }
        return new JSONObject().put("tenants", list).put("next", page.next());
      }
      case "/v2/teams/account" -> {
        return account(team(token).email());
      }
      case "/v2/teams/enter" -> {
        need(post);
        return enter(body.optString("team"), team(token).email());
      }
      case "/v2/teams/join" -> {
        need(post);
        var email = team(token).email();
        var code = body.optString("code");
        var tenant = code.contains(".") ? code.substring(0, code.indexOf('.')) : "";
        var open = invites.get(tenant);
        var invite = open == null ? null : open.get(sha256(code));
        if (invite == null || invite.email() != null && !invite.email().equals(email)) {
          throw new Refusal(404, "record_not_found");
        }
        open.remove(invite.id());
        if (member(tenant, email) == null) {
          add(tenant, email, invite.role());
        }
        return account(email);
      }
      case "/v2/teams/create" -> {
        need(post);
        var email = team(token).email();
        create(body.optString("team"), body.optString("name").trim(), email);
        return account(email);
      }
      default -> {
        var matcher = TENANT_ROUTE.matcher(path);
        if (!matcher.matches()) throw new Refusal(404, "record_not_found");
        return tenantRoute(post, matcher, query, body, token);
      }
    }
  }

  private JSONObject tenantRoute(boolean post, Matcher matcher, Map<String, String> query, JSONObject body,
      String token) throws Exception {
    var tenant = matcher.group(1);
    var grant = tokens.get(token);
    if (grant == null || !grant.kind().equals("tenant") || !grant.tenant().equals(tenant)) {
      throw new Refusal(401, "sign_in_invalid");
    }
    var self = member(tenant, grant.email());
    if (self == null || self.disabled || !self.uid.equals(grant.uid())) throw new Refusal(403, "membership_required");
    var action = matcher.group(2);
    if (action.equals("session")) return session(tenant, self);
    if (action.equals("sign-out")) {
      need(post);
      tokens.remove(token);
      return new JSONObject().put("signedOut", true);
    }
    if (!self.role.equals("tenant_admin")) throw new Refusal(403, "membership_required");
    if (action.equals("roster")) {
      var memberPage = slice(members.get(tenant), query.getOrDefault("membersAfter", ""));
      var people = new JSONArray();
      for (var entry : memberPage.items()) {
        var member = entry.getValue();
        people.put(new JSONObject().put("uid", member.uid).put("email", member.email).put("role", member.role)
            .put("disabled", member.disabled));
      }
      var invitePage = slice(invites.get(tenant), query.getOrDefault("invitesAfter", ""));
      var list = new JSONArray();
      for (var entry : invitePage.items()) {
        var invite = entry.getValue();
        var item = new JSONObject().put("id", invite.id()).put("role", invite.role());
        if (invite.email() != null) item.put("email", invite.email());
        list.put(item);
      }
      return new JSONObject()
          .put("members", people)
          .put("membersNext", memberPage.next())
          .put("invites", list)
          .put("invitesNext", invitePage.next());
    }
    need(post);
    if (action.equals("invitations")) {
      var role = body.optString("role");
      var email = body.optString("email").trim().toLowerCase();
      if (!role.equals("member") && !role.equals("tenant_admin")
          || !email.isEmpty() && !email.matches(ADDRESS)) {
        throw new Refusal(400, "invalid_input");
      }
      var code = tenant + "." + token();
      var invite = new Invite(sha256(code), role, email.isEmpty() ? null : email);
      invites.get(tenant).put(invite.id(), invite);
      return new JSONObject().put("id", invite.id()).put("code", code);
    }
    if (matcher.group(3) != null) {
      if (invites.get(tenant).remove(matcher.group(3)) == null) throw new Refusal(404, "record_not_found");
      return new JSONObject().put("revoked", true);
    }
    var member = members.get(tenant).get(matcher.group(4));
    if (member == null) throw new Refusal(404, "record_not_found");
    member.disabled = true;
    return new JSONObject().put("disabled", true);
  }

  /** One page of a list: up to PAGE entries, and the cursor of the next page or JSON null. */
  private record Slice<V>(List<Map.Entry<String, V>> items, Object next) {}

  /** The page of entries after the cursor (from the start when it is empty). */
  private static <V> Slice<V> slice(TreeMap<String, V> all, String after) {
    var items = new ArrayList<Map.Entry<String, V>>();
    for (var entry : (after.isEmpty() ? all : all.tailMap(after, false)).entrySet()) {
      if (items.size() == PAGE) break;
      items.add(entry);
    }
    var last = items.isEmpty() ? null : items.get(items.size() - 1).getKey();
    return new Slice<>(items, last != null && all.higherKey(last) != null ? last : JSONObject.NULL);
  }

  /** Whose sign-in an auth route is for: a team account, the platform, or the body's tenant. */
  private static String scope(String path, JSONObject body) {
    return path.startsWith("/v2") ? "team" : path.startsWith("/v1/platform") ? "platform" : body.optString("tenant");
  }

  private static void need(boolean post) throws Refusal {
    if (!post) throw new Refusal(405, "invalid_input");
  }

  private static String email(JSONObject body) throws Refusal {
    var email = body.optString("email").trim().toLowerCase();
    if (!email.matches(ADDRESS)) throw new Refusal(400, "invalid_input");
    return email;
  }

  private void mail(String scope, String email) {
    var code = String.format("%06d", random.nextInt(1_000_000));
    codes.put(scope + "|" + email, code);
    mailed.put(email, code);
    System.out.println("[mail] To: " + email + " / Craftica AI のサインインコード (" + scope + "): " + code);
  }

  private String token() {
    var bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private String grant(Grant grant) {
    var token = token();
    tokens.put(token, grant);
    return token;
  }

  private void platform(String token) throws Refusal {
    var grant = tokens.get(token);
    if (grant == null || !grant.kind().equals("platform")) throw new Refusal(401, "sign_in_invalid");
  }

  private Grant team(String token) throws Refusal {
    var grant = tokens.get(token);
    if (grant == null || !grant.kind().equals("team")) throw new Refusal(401, "sign_in_invalid");
    return grant;
  }

  private JSONObject platformSession() throws Exception {
    return new JSONObject().put("tenant", "platform").put("uid", "platform-admin").put("email", platformAdmin)
        .put("tenantName", "Craftica Platform").put("role", "super_admin").put("leaseMs", LEASE_MS);
  }

  private JSONObject session(String tenant, Member member) throws Exception {
    return new JSONObject().put("tenant", tenant).put("uid", member.uid).put("email", member.email)
        .put("tenantName", tenants.get(tenant)).put("role", member.role).put("leaseMs", LEASE_MS);
  }

  private JSONObject enter(String tenant, String email) throws Exception {
    var member = active(tenant, email);
    if (member == null) throw new Refusal(403, "membership_required");
    return new JSONObject().put("session", session(tenant, member))
        .put("token", grant(new Grant("tenant", tenant, member.uid, email)));
  }

  private Member member(String tenant, String email) {
    var all = members.get(tenant);
    if (all == null) return null;
    for (var member : all.values()) {
      if (member.email.equals(email)) return member;
    }
    return null;
  }

  private Member active(String tenant, String email) {
    var member = member(tenant, email);
    return member == null || member.disabled ? null : member;
  }

  /** A new tenant, refused when its id is taken or malformed or its name is blank. */
  private void create(String id, String name, String admin) throws Refusal {
    if (!id.matches(TENANT) || id.equals("platform") || tenants.containsKey(id) || name.isEmpty()) {
      throw new Refusal(400, "invalid_input");
    }
    tenants.put(id, name);
    members.put(id, new TreeMap<>());
    invites.put(id, new TreeMap<>());
    add(id, admin, "tenant_admin");
  }

  private void add(String tenant, String email, String role) {
    var uid = "u" + token().substring(0, 15);
    members.get(tenant).put(uid, new Member(uid, email, role));
  }

  private JSONObject account(String email) throws Exception {
    var teams = new JSONArray();
    for (var tenant : tenants.keySet()) {
      var member = active(tenant, email);
      if (member != null) {
        teams.put(new JSONObject().put("team", tenant).put("name", tenants.get(tenant)).put("role", member.role));
      }
    }
    return new JSONObject().put("email", email).put("teams", teams);
  }

  static String sha256(String value) throws Exception {
    return sha256(value.getBytes(StandardCharsets.UTF_8));
  }

  static String sha256(byte[] value) throws Exception {
    var out = new StringBuilder();
    for (var b : MessageDigest.getInstance("SHA-256").digest(value)) {
      out.append(String.format("%02x", b));
    }
    return out.toString();
  }

  // Updates: the test channel for android-arm64.

  private byte[] update(String path) throws Exception {
    var prefix = "/updates/test/android-arm64/";
    var file = apk;
    if (path.equals(prefix + "catalog.json") && catalog != null) return catalog;
    if (file != null && path.equals(prefix + file.getName())) return Files.readAllBytes(file.toPath());
    throw new Refusal(404, "record_not_found");
  }

  /** The catalog that describes an APK, as the release process writes it. */
  public JSONObject catalog(File file, String version, long build) throws Exception {
    var bytes = Files.readAllBytes(file.toPath());
    return new JSONObject().put("schema", 1).put("product", "craftica-ai").put("platform", "android-arm64")
        .put("channel", "test").put("file", "Craftica-AI-" + version + ".apk").put("version", version)
        .put("build", build).put("bytes", bytes.length).put("sha256", sha256(bytes));
  }

  /** Publishes an APK with a catalog built from it and signed with the update key. */
  public void publish(File file, String version, long build) throws Exception {
    release(catalog(file, version, build), file, null);
  }

  /**
   * Serves this catalog and APK (under the catalog's file name); a null signature means the
   * update key signs the catalog.
   */
  public void release(JSONObject data, File file, byte[] signature) throws Exception {
    var bytes = data.toString().getBytes(StandardCharsets.UTF_8);
    if (signature == null) {
      var key = Files.readString(new File("stubs/update-signing-key.pk8.b64").toPath()).trim();
      PrivateKey privateKey = KeyFactory.getInstance("Ed25519")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
      var signer = Signature.getInstance("Ed25519");
      signer.initSign(privateKey);
      signer.update(bytes);
      signature = signer.sign();
    }
    var served = new File(Files.createTempDirectory("craftica-release").toFile(), data.getString("file"));
    Files.copy(file.toPath(), served.toPath());
    apk = served;
    catalog = new JSONObject().put("data", Base64.getEncoder().encodeToString(bytes))
        .put("signature", Base64.getEncoder().encodeToString(signature)).toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Takes the release down again: the catalog answers 404. */
  public void withdraw() {
    catalog = null;
    apk = null;
  }
}
