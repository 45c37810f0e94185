// Stand-in for the Dialogeon backend (HTTP API + WebSocket relay), all state in memory,
// for tests and the start command. Not the real server.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubBackend {
  private static final String HOST = "127.0.0.1";
  private static final String ATTACH = "/api/chat/attachment/", PUBLIC_ATTACH = "/public/chat-uploads/";
  private static final String MANIFEST = "/app/update.json";

  private final int httpPortWanted, wsPortWanted;
  private HttpServer http;
  private ExecutorService pool;
  private WebSocketServer ws;
  private final CountDownLatch wsStarted = new CountDownLatch(1);

  // In-memory state, guarded by this.
  private final Map<String, JSONObject> users = new LinkedHashMap<>();       // userId -> user
  private final Map<String, String> clients = new HashMap<>();              // clientId -> userId
  private final Map<String, JSONObject> devices = new LinkedHashMap<>();     // installationKey -> device
  private final Map<String, Long> endpoints = new HashMap<>();              // userId|installation -> id
  private final Map<String, JSONObject> calls = new LinkedHashMap<>();       // callId -> call
  private final Map<String, Map<String, JSONObject>> contacts = new HashMap<>(); // userId -> contacts
  private final Map<String, JSONObject> msgs = new LinkedHashMap<>();        // fromUserId|id -> message
  private final Map<String, Object[]> files = new HashMap<>();              // id -> {bytes, mime, name}
  private final Map<String, Integer> hits = new HashMap<>();                // POST path -> requests
  private long userSeq = 1000, deviceSeq, endpointSeq, lastTs;

  private long latestCode = 1, minCode; // the app's own versionCode (manifest): no update
  private String latestName = "1.0", notes = "";

  private static class Fail extends RuntimeException {
    final int code;
    Fail(int code, String message) { super(message); this.code = code; }
  }

  public StubBackend(int httpPort, int wsPort) {
    httpPortWanted = httpPort;
    wsPortWanted = wsPort;
  }

  /** Update manifest values; the default (latest = the app's versionCode 1) means "no update". */
  public synchronized void setUpdate(long latestVersionCode, String latestVersionName, long minSupportedVersionCode, String releaseNotes) {
    latestCode = latestVersionCode;
    latestName = latestVersionName == null ? "" : latestVersionName;
    minCode = minSupportedVersionCode;
    notes = releaseNotes == null ? "" : releaseNotes;
  }

  public void start() throws Exception {
    http = HttpServer.create(new InetSocketAddress(HOST, httpPortWanted), 0);
    pool = Executors.newCachedThreadPool();
    http.setExecutor(pool);
    http.createContext("/", this::handleHttp);
    http.start();
    ws = new WebSocketServer(new InetSocketAddress(HOST, wsPortWanted)) {
      @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
      @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
      @Override public void onError(WebSocket conn, Exception ex) {}
      @Override public void onStart() { wsStarted.countDown(); }
      @Override public void onMessage(WebSocket conn, String text) {
        try {
          JSONObject root = new JSONObject(text);
          JSONObject p = root.optJSONObject("payload");
          synchronized (StubBackend.this) { handleWs(conn, s(root, "type"), p == null ? root : p); }
        } catch (Exception e) {
          try { conn.send(frame("error", new JSONObject().put("message", String.valueOf(e)))); } catch (Exception ignored) {}
        }
      }
    };
    ws.setReuseAddr(true);
    ws.start();
    if (!wsStarted.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
  }

  public void stop() {
    try { if (ws != null) ws.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    if (http != null) http.stop(0);
    if (pool != null) pool.shutdownNow();
  }

  public String httpBaseUrl() { return "http://" + HOST + ":" + http.getAddress().getPort(); }

  /** The app appends nothing: BackendConfig's WebSocket URL is used as is. */
  public String wsUrl() { return "ws://" + HOST + ":" + ws.getPort() + "/ws"; }

  public String updateManifestUrl() { return httpBaseUrl() + MANIFEST; }

  /** How many POST requests reached path. */
  public synchronized int hits(String path) { return hits.getOrDefault(path, 0); }

  /** The device stored for an installation key (JSON text), or null when unknown. */
  public synchronized String deviceJson(String installationKey) {
    JSONObject d = devices.get(installationKey);
    return d == null ? null : d.toString();
  }

  /** True while a WebSocket is registered (endpoint.register) as userId. */
  public boolean isOnline(String userId) {
    for (WebSocket c : ws.getConnections()) if (c.isOpen() && userId.equals(c.getAttachment())) return true;
    return false;
  }

  /** Current state of a call, or null when the call is unknown. */
  public synchronized String callState(String callId) {
    JSONObject c = calls.get(callId);
    return c == null ? null : s(c, "state");
  }

  // ---------------------------------------------------------------- HTTP

  private void handleHttp(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      if ("GET".equals(ex.getRequestMethod())) {
        handleGet(ex, path, q);
        return;
      }
      byte[] raw = readAll(ex.getRequestBody());
      JSONObject r;
      synchronized (this) {
        hits.merge(path, 1, Integer::sum);
        if (path.equals("/api/chat/upload")) r = upload(q, raw);
        else r = post(path, raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)));
      }
      json(ex, 200, r);
    } catch (Fail f) {
      json(ex, f.code, err(f.getMessage()));
    } catch (Exception e) {
      json(ex, 500, err(String.valueOf(e)));
    }
  }

  private void handleGet(HttpExchange ex, String path, Map<String, String> q) throws Exception {
    if (path.equals("/") || path.equals("/index.html")) {
      send(ex, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] apk;
    synchronized (this) {
      if (path.equals(MANIFEST)) { json(ex, 200, manifest()); return; }
      apk = path.equals(apkPath()) ? apkBytes() : null;
    }
    if (apk != null) { send(ex, 200, "application/vnd.android.package-archive", apk); return; }
    if (path.startsWith(ATTACH) || path.startsWith(PUBLIC_ATTACH)) {
      Object[] f;
      synchronized (this) {
        // The secure path wants the headers ChatAttachmentAccess.applyAuthHeaders sends.
        if (path.startsWith(ATTACH)) {
          String uid = ex.getRequestHeaders().getFirst("X-Dialogeon-User-Id");
          if (uid == null || !users.containsKey(uid.trim())) throw new Fail(401, "unauthorized");
        }
        String rest = path.substring(path.startsWith(ATTACH) ? ATTACH.length() : PUBLIC_ATTACH.length());
        f = files.get(rest.split("/")[0]);
      }
      if (f == null) throw new Fail(404, "attachment not found");
      send(ex, 200, (String) f[1], (byte[]) f[0]);
      return;
    }
    JSONObject r;
    synchronized (this) {
      if (path.equals("/api/calls/get")) r = call(q.get("callId"));
      else if (path.startsWith("/api/calls/")) r = call(path.substring("/api/calls/".length()));
      else if (path.startsWith("/public/link/")) {
        String n = digits(path.substring("/public/link/".length()));
        r = new JSONObject().put("ok", true).put("callee", publicUser(byNumber(n)));
      } else if (path.startsWith("/public/user/")) {
        r = new JSONObject().put("ok", true).put("user", publicUser(users.get(path.substring("/public/user/".length()))));
      } else throw new Fail(404, "no route " + path);
    }
    json(ex, 200, r);
  }

  private JSONObject post(String path, JSONObject b) throws Exception {
    switch (path) {
      case "/api/client/bootstrap": {
        String clientId = s(b, "clientId");
        if (clientId.isEmpty()) throw new Fail(400, "clientId required");
        String uid = clients.get(clientId);
        if (uid == null) {
          uid = String.valueOf(++userSeq);
          String name = first(b, "displayName", "name", "userName");
          users.put(uid, new JSONObject().put("userId", uid).put("clientId", clientId)
              .put("displayName", name.isEmpty() ? "User " + uid : name)
              .put("dialogeonNumber", "555" + uid));
          clients.put(clientId, uid);
        }
        return identity(users.get(uid));
      }
      case "/api/client/auth/status":
        return identity(byClient(s(b, "clientId")));
      case "/api/client/auth/bind": {
        JSONObject u = byClient(s(b, "clientId"));
        String password = s(b, "password");
        if (password.isEmpty()) throw new Fail(400, "password required");
        u.put("password", password).put("recoveryEmail", s(b, "recoveryEmail"));
        return identity(u);
      }
      case "/api/client/auth/login": {
        JSONObject u = null;
        try { u = byNumber(digits(s(b, "dialogeonNumber"))); } catch (Fail ignored) {}
        if (u == null) throw new Fail(404, "unknown number");
        if (s(u, "password").isEmpty() || !s(u, "password").equals(s(b, "password"))) throw new Fail(401, "wrong password");
        return identity(u);
      }
      case "/api/devices/sync": {
        JSONObject u = user(s(b, "userId"));
        JSONObject d = device(s(b, "installationKey"), true);
        for (String k : new String[]{"platform", "label", "appVersion", "osVersion", "pushToken"}) if (!s(b, k).isEmpty()) d.put(k, s(b, k));
        d.put("userId", s(u, "userId")).put("status", "synced");
        return new JSONObject().put("ok", true).put("message", "synced").put("device", d);
      }
      case "/api/devices/release": {
        JSONObject d = device(s(b, "installationKey"), false);
        d.put("userId", JSONObject.NULL).put("status", "released");
        return new JSONObject().put("ok", true).put("message", "released").put("device", d);
      }
      case "/api/push/register":
      case "/api/android-shell/push/register": {
        JSONObject u = user(s(b, "userId"));
        JSONObject d = device(s(b, "installationKey"), true);
        if (d.isNull("userId") || s(d, "userId").isEmpty()) d.put("userId", s(u, "userId"));
        d.put("pushToken", first(b, "pushToken", "token"));
        JSONObject binding = new JSONObject().put("userId", s(u, "userId"))
            .put("displayName", s(u, "displayName")).put("dialogeonNumber", s(u, "dialogeonNumber"))
            .put("endpointId", endpoint(s(u, "userId"), s(d, "installationKey")))
            .put("userDeviceId", d.getLong("id")).put("deviceCode", s(d, "deviceCode"))
            .put("installationKey", s(d, "installationKey"));
        return new JSONObject(binding.toString()).put("ok", true).put("binding", binding);
      }
      case "/api/calls/create": {
        JSONObject caller = user(s(b, "callerUserId"));
        JSONObject callee = users.get(s(b, "calleeUserId"));
        if (callee == null) throw new Fail(404, "callee not found");
        String callId = "call-" + UUID.randomUUID().toString().substring(0, 8);
        String name = s(b, "callerName");
        long now = System.currentTimeMillis();
        JSONObject c = new JSONObject().put("callId", callId)
            .put("callerUserId", s(caller, "userId")).put("calleeUserId", s(callee, "userId"))
            .put("callerName", name.isEmpty() ? s(caller, "displayName") : name)
            .put("callerDialogeonNumber", s(caller, "dialogeonNumber")).put("calleeName", s(callee, "displayName"))
            .put("state", "ringing").put("status", "ringing").put("loudRingRequested", false)
            .put("createdAt", now).put("updatedAt", now);
        calls.put(callId, c);
        // No push service here: the callee's open sockets get the ring instead.
        JSONObject ring = new JSONObject(c.toString()).put("type", "incoming_call");
        sendTo(s(callee, "userId"), null, "call.incoming", ring);
        return new JSONObject(c.toString()).put("ok", true);
      }
      case "/api/calls/state": {
        JSONObject c = call(s(b, "callId"));
        String state = s(b, "state");
        if (state.isEmpty()) throw new Fail(400, "state required");
        if (setCallState(c, state, s(b, "byUserId"))) {
          String type = isTerminal(state) ? "call." + state : "call.state";
          JSONObject f = new JSONObject().put("callId", s(c, "callId")).put("state", state).put("byUserId", s(b, "byUserId"));
          sendTo(s(c, "callerUserId"), null, type, f);
          sendTo(s(c, "calleeUserId"), null, type, f);
          // The chat socket's end frame, as the push service would tell a ringing callee.
          if (isTerminal(state)) sendTo(s(c, "calleeUserId"), null, "call.end", f);
        }
        return new JSONObject(c.toString()).put("ok", true);
      }
      case "/api/calls/loud-ring": {
        JSONObject c = call(s(b, "callId"));
        c.put("loudRingRequested", true).put("updatedAt", System.currentTimeMillis());
        return new JSONObject(c.toString()).put("ok", true);
      }
      case "/api/contacts/list": {
        JSONArray items = new JSONArray();
        for (JSONObject c : contactsOf(s(b, "userId")).values()) items.put(c);
        return new JSONObject().put("ok", true).put("items", items);
      }
      case "/api/contacts/upsert": {
        String cid = s(b, "contactUserId");
        if (cid.isEmpty()) throw new Fail(400, "contactUserId required");
        JSONObject c = new JSONObject().put("contactUserId", cid);
        for (String k : new String[]{"displayName", "customDisplayName", "originalDisplayName", "publicNumber"}) {
          c.put(k, s(b, k).isEmpty() ? JSONObject.NULL : s(b, k));
        }
        c.put("lastInteractedAt", b.optLong("lastInteractedAt", 0L)).put("isExisting", b.optBoolean("isExisting", true));
        contactsOf(s(b, "userId")).put(cid, c);
        return new JSONObject().put("ok", true).put("item", c);
      }
      case "/api/contacts/delete": {
        boolean removed = contactsOf(s(b, "userId")).remove(s(b, "contactUserId")) != null;
        return new JSONObject().put("ok", true).put("removed", removed);
      }
      default:
        throw new Fail(404, "no route " + path);
    }
  }

  private JSONObject upload(Map<String, String> q, byte[] data) throws Exception {
    user(q.get("userId"));
    String id = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    String name = q.get("fileName") == null || q.get("fileName").trim().isEmpty() ? "file" : q.get("fileName").trim();
    String mime = q.get("mimeType") == null || q.get("mimeType").trim().isEmpty() ? "application/octet-stream" : q.get("mimeType").trim();
    files.put(id, new Object[]{data, mime, name});
    JSONObject a = new JSONObject().put("id", id).put("kind", mime.startsWith("image/") ? "image" : "file")
        .put("url", ATTACH + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
        .put("fileName", name).put("mimeType", mime).put("sizeBytes", data.length)
        .put("width", num(q.get("width"))).put("height", num(q.get("height")));
    return new JSONObject().put("ok", true).put("attachment", a);
  }

  private JSONObject manifest() throws Exception {
    byte[] apk = apkBytes();
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    StringBuilder hex = new StringBuilder();
    for (byte x : md.digest(apk)) hex.append(String.format("%02x", x));
    JSONObject a = new JSONObject().put("url", httpBaseUrl() + apkPath()).put("sha256", hex.toString()).put("sizeBytes", apk.length);
    return new JSONObject().put("appId", "com.jallador.dialogeon").put("latestVersionCode", latestCode)
        .put("latestVersionName", latestName).put("minSupportedVersionCode", minCode)
        .put("releaseNotes", notes).put("apk", a);
  }

  private String apkPath() { return "/app/Dialogeon-" + latestCode + ".apk"; }

  private byte[] apkBytes() { return ("PK\u0003\u0004 stub apk " + latestName + " (" + latestCode + ")\n").getBytes(StandardCharsets.UTF_8); }

  // ---------------------------------------------------------------- WebSocket

  private void handleWs(WebSocket conn, String type, JSONObject p) throws Exception {
    if (type.equals("ping")) { conn.send(frame("pong", new JSONObject().put("ts", System.currentTimeMillis()))); return; }
    if (type.equals("endpoint.register")) {
      String uid = s(p, "userId");
      if (!users.containsKey(uid)) { conn.send(frame("error", new JSONObject().put("message", "unknown user").put("for", type))); return; }
      conn.setAttachment(uid);
      String key = s(p, "installationKey").isEmpty() ? first(p, "deviceId", "deviceCode") : s(p, "installationKey");
      conn.send(frame("endpoint.registered", new JSONObject().put("userId", uid).put("endpointId", endpoint(uid, key))));
      return;
    }
    String me = conn.getAttachment();
    if (me == null) { conn.send(frame("error", new JSONObject().put("message", "not registered").put("for", type))); return; }
    switch (type) {
      case "chat.send": {
        String to = s(p, "toUserId"), id = s(p, "id");
        if (to.isEmpty() || id.isEmpty()) break;
        JSONObject m = msgs.get(me + "|" + id);
        if (m == null) { // a retry of a stored message is only acked again
          m = new JSONObject(p.toString()).put("fromUserId", me).put("fromName", name(me)).put("toName", name(to))
              .put("deleted", false).put("edited", false).put("changedAt", p.optLong("ts", 0L))
              .put("deliveredAt", 0L).put("readAt", 0L).put("serverTs", tick());
          msgs.put(me + "|" + id, m);
          sendTo(to, null, "chat.incoming", m);
        }
        conn.send(frame("chat.ack", new JSONObject().put("id", id).put("serverTs", m.getLong("serverTs"))
            .put("toUserId", to).put("peerUserId", to)));
        break;
      }
      case "chat.delivered": {
        String from = s(p, "toUserId"), id = s(p, "messageId");
        long at = p.optLong("deliveredAt", System.currentTimeMillis());
        JSONObject m = msgs.get(from + "|" + id);
        if (m != null) m.put("deliveredAt", at).put("serverTs", tick());
        sendTo(from, null, "chat.relay.delivered", new JSONObject().put("toUserId", me).put("fromUserId", me)
            .put("messageId", id).put("deliveredAt", at));
        break;
      }
      case "chat.read": {
        String from = s(p, "toUserId");
        long at = p.optLong("readAt", System.currentTimeMillis());
        JSONArray ids = p.optJSONArray("messageIds");
        if (ids == null) ids = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
          JSONObject m = msgs.get(from + "|" + ids.optString(i));
          if (m != null) m.put("readAt", at).put("serverTs", tick());
        }
        sendTo(from, null, "chat.relay.read", new JSONObject().put("toUserId", me).put("fromUserId", me)
            .put("messageIds", ids).put("readAt", at));
        break;
      }
      case "chat.edit":
      case "chat.delete": {
        boolean edit = type.equals("chat.edit");
        String to = s(p, "toUserId"), id = s(p, "messageId");
        long at = p.optLong(edit ? "editedAt" : "changedAt", System.currentTimeMillis());
        JSONObject out = new JSONObject().put("id", id).put("fromUserId", me).put("toUserId", to).put("changedAt", at);
        if (edit) out.put("text", s(p, "text"));
        JSONObject m = msgs.get(me + "|" + id);
        if (m != null) {
          if (edit) m.put("text", s(p, "text")).put("edited", true);
          else { m.put("text", "").put("deleted", true); m.remove("attachment"); }
          m.put("changedAt", at).put("serverTs", tick());
        }
        String ownType = edit ? "chat.own.edit" : "chat.own.delete";
        sendTo(to, null, ownType, out);
        sendTo(me, conn, ownType, out);
        break;
      }
      case "chat.history.request":
      case "chat.history.snapshot":
      case "chat.history.digest.request":
      case "chat.history.digest.response": {
        // Requests name the peer in peerUserId, answers in toUserId; the receiver reads the
        // asker from fromUserId (and from peerUserId for chat.history.request).
        String target = s(p, "toUserId").isEmpty() ? s(p, "peerUserId") : s(p, "toUserId");
        JSONObject out = new JSONObject(p.toString()).put("fromUserId", me).put("fromName", name(me)).put("toUserId", target);
        if (out.has("peerUserId")) out.put("peerUserId", me);
        sendTo(target, null, type, out);
        break;
      }
      case "chat.sync": {
        long after = p.optLong("afterServerTs", 0L);
        int limit = Math.max(1, p.optInt("limit", 200));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject m : msgs.values()) {
          if ((me.equals(s(m, "fromUserId")) || me.equals(s(m, "toUserId"))) && m.optLong("serverTs", 0L) > after) mine.add(m);
        }
        mine.sort((a, b) -> Long.compare(a.optLong("serverTs", 0L), b.optLong("serverTs", 0L)));
        JSONArray out = new JSONArray();
        long last = after;
        for (int i = 0; i < mine.size() && i < limit; i++) {
          out.put(mine.get(i));
          last = mine.get(i).optLong("serverTs", 0L);
        }
        conn.send(frame("chat.sync.result", new JSONObject().put("messages", out).put("serverTs", last)
            .put("hasMore", mine.size() > limit)));
        break;
      }
      case "webrtc.offer":
      case "webrtc.answer":
      case "webrtc.ice":
      case "call.state":
      case "call.end": {
        JSONObject c = calls.get(s(p, "callId"));
        if (c == null || !(me.equals(s(c, "callerUserId")) || me.equals(s(c, "calleeUserId")))) {
          conn.send(frame("error", new JSONObject().put("message", "unknown call").put("for", type)));
          break;
        }
        String other = me.equals(s(c, "callerUserId")) ? s(c, "calleeUserId") : s(c, "callerUserId");
        if (type.equals("call.state")) setCallState(c, s(p, "state"), me);
        if (type.equals("call.end")) setCallState(c, "ended", me);
        sendTo(other, conn, type, new JSONObject(p.toString()).put("fromUserId", me));
        // WsWebRtcSignaling does not read call.end, only call.ended.
        if (type.equals("call.end")) {
          sendTo(other, conn, "call.ended", new JSONObject().put("callId", s(c, "callId")).put("state", "ended").put("byUserId", me));
        }
        break;
      }
      default:
        conn.send(frame("error", new JSONObject().put("message", "unknown type").put("for", type)));
    }
  }

  private void sendTo(String userId, WebSocket except, String type, JSONObject payload) throws Exception {
    String text = frame(type, payload);
    for (WebSocket c : ws.getConnections()) {
      if (c != except && c.isOpen() && userId.equals(c.getAttachment())) c.send(text);
    }
  }

  private static String frame(String type, JSONObject payload) throws Exception {
    return new JSONObject().put("type", type).put("payload", payload).toString();
  }

  // ---------------------------------------------------------------- state helpers

  private JSONObject identity(JSONObject u) throws Exception {
    return new JSONObject().put("ok", true).put("clientId", s(u, "clientId")).put("userId", s(u, "userId"))
        .put("displayName", s(u, "displayName")).put("dialogeonNumber", s(u, "dialogeonNumber"))
        .put("passwordSet", !s(u, "password").isEmpty())
        .put("recoveryEmail", s(u, "recoveryEmail").isEmpty() ? JSONObject.NULL : s(u, "recoveryEmail"));
  }

  private JSONObject publicUser(JSONObject u) throws Exception {
    if (u == null) throw new Fail(404, "not found");
    return new JSONObject().put("userId", s(u, "userId")).put("displayName", s(u, "displayName"))
        .put("dialogeonNumber", s(u, "dialogeonNumber"));
  }

  private JSONObject user(String userId) {
    JSONObject u = userId == null ? null : users.get(userId.trim());
    if (u == null) throw new Fail(404, "unknown user");
    return u;
  }

  private JSONObject byClient(String clientId) {
    String uid = clients.get(clientId);
    if (uid == null) throw new Fail(404, "unknown client");
    return users.get(uid);
  }

  private JSONObject byNumber(String number) {
    for (JSONObject u : users.values()) if (!number.isEmpty() && number.equals(s(u, "dialogeonNumber"))) return u;
    throw new Fail(404, "not found");
  }

  private String name(String userId) {
    JSONObject u = users.get(userId);
    return u == null ? "" : s(u, "displayName");
  }

  private JSONObject device(String installationKey, boolean create) throws Exception {
    if (installationKey.isEmpty()) throw new Fail(400, "installationKey required");
    JSONObject d = devices.get(installationKey);
    if (d == null && !create) throw new Fail(404, "device not found");
    if (d == null) {
      d = new JSONObject().put("id", ++deviceSeq).put("installationKey", installationKey).put("platform", "android")
          .put("deviceCode", "dev-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12))
          .put("userId", JSONObject.NULL);
      devices.put(installationKey, d);
    }
    return d;
  }

  private long endpoint(String userId, String key) {
    Long id = endpoints.get(userId + "|" + key);
    if (id == null) endpoints.put(userId + "|" + key, id = ++endpointSeq);
    return id;
  }

  private JSONObject call(String callId) {
    JSONObject c = callId == null ? null : calls.get(callId.trim());
    if (c == null) throw new Fail(404, "call not found");
    return c;
  }

  private static boolean isTerminal(String state) {
    return state.equals("ended") || state.equals("declined") || state.equals("cancelled") || state.equals("rejected");
  }

  /** A finished call keeps its state; returns whether the state changed. */
  private boolean setCallState(JSONObject c, String state, String byUserId) throws Exception {
    if (state.isEmpty() || isTerminal(s(c, "state"))) return false;
    c.put("state", state).put("status", state).put("updatedAt", System.currentTimeMillis()).put("lastByUserId", byUserId);
    return true;
  }

  private Map<String, JSONObject> contactsOf(String userId) {
    user(userId);
    Map<String, JSONObject> m = contacts.get(userId);
    if (m == null) contacts.put(userId, m = new LinkedHashMap<>());
    return m;
  }

  /** Server time for chat sync: strictly increasing, so afterServerTs never skips or repeats. */
  private long tick() { return lastTs = Math.max(System.currentTimeMillis(), lastTs + 1); }

  // ---------------------------------------------------------------- plumbing

  /** The string at key, trimmed; "" when missing or JSON null (org.json builds differ here). */
  private static String s(JSONObject o, String key) {
    Object v = o.opt(key);
    return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
  }

  private static String first(JSONObject o, String... keys) {
    for (String k : keys) if (!s(o, k).isEmpty()) return s(o, k);
    return "";
  }

  private static String digits(String raw) {
    StringBuilder b = new StringBuilder();
    for (char ch : raw.toCharArray()) if (Character.isDigit(ch)) b.append(ch);
    return b.toString();
  }

  private static int num(String v) {
    try { return Integer.parseInt(v.trim()); } catch (Exception e) { return 0; }
  }

  private static Map<String, String> query(String raw) throws Exception {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
    }
    return q;
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static JSONObject err(String message) {
    try { return new JSONObject().put("ok", false).put("message", message).put("error", message); } catch (Exception e) { return new JSONObject(); }
  }

  private static void json(HttpExchange ex, int code, JSONObject body) {
    send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, String mime, byte[] data) {
    try {
      ex.getResponseHeaders().set("Content-Type", mime);
      ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    } catch (Exception ignored) {
    } finally {
      ex.close();
    }
  }

  // A stand-in web messenger page: inside the app's WebView it talks to the shell's
  // DialogeonNative interface the way the web app would.
  private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
      + "<meta name=\"viewport\" content=\"width=device-width\"><title>Dialogeon web</title></head><body>\n"
      + "<p id=\"who\">signed out</p>\n"
      + "<input id=\"name\" value=\"Web user\"> <button id=\"signin\" onclick=\"signIn()\">Sign in</button>"
      + " <button id=\"logout\" onclick=\"logout()\">Log out</button>\n"
      + "<p><input id=\"peer\" placeholder=\"peer user id\"> <button id=\"open\" onclick=\"openChat()\">Open chat</button>"
      + " <button id=\"call\" onclick=\"call()\">Call</button></p><p id=\"chat\"></p>\n"
      + "<script>\n"
      + "var N = window.DialogeonNative, q = new URLSearchParams(location.search);\n"
      + "function $(id) { return document.getElementById(id); }\n"
      + "function signIn() {\n"
      + "  var c = localStorage.dlgClientId || (localStorage.dlgClientId = 'web-' + Math.random().toString(16).slice(2));\n"
      + "  fetch('/api/client/bootstrap', {method: 'POST', headers: {'Content-Type': 'application/json'},\n"
      + "    body: JSON.stringify({clientId: c, displayName: $('name').value})}).then(function (r) { return r.json(); })\n"
      + "  .then(function (u) {\n"
      + "    $('who').textContent = u.displayName + ' #' + u.dialogeonNumber + ' (id ' + u.userId + ')';\n"
      + "    if (N) N.syncIdentityFromWeb(u.userId, u.displayName, u.dialogeonNumber);\n"
      + "  });\n"
      + "}\n"
      + "function logout() { $('who').textContent = 'signed out'; if (N) N.performNativeLogout(); }\n"
      + "function openChat() { $('chat').textContent = 'Chat with ' + (q.get('peerName') || $('peer').value); }\n"
      + "function call() { if (N && $('peer').value) N.startOutgoingCall($('peer').value); }\n"
      + "if (q.get('peerUserId')) { $('peer').value = q.get('peerUserId'); openChat(); }\n"
      + "</script></body></html>\n";

  /** Args: httpPort wsPort [latestVersionCode latestVersionName [minSupportedVersionCode [releaseNotes]]]. */
  public static void main(String[] args) throws Exception {
    StubBackend b = new StubBackend(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
    if (args.length > 3) {
      b.setUpdate(Long.parseLong(args[2]), args[3], args.length > 4 ? Long.parseLong(args[4]) : 0L, args.length > 5 ? args[5] : "");
    }
    b.start();
    Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
    System.out.println("http " + b.httpBaseUrl());
    System.out.println("ws " + b.wsUrl());
    System.out.println("update manifest " + b.updateManifestUrl());
  }
}
