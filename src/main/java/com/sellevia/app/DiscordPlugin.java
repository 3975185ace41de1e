/*
 * Exposes a native Discord SDK to the web layer as a Capacitor plugin named Discord, calling it
 * through JNA. Every plugin method posts its work to one HandlerThread. That thread loads the
 * library lazily on first use, owns the single client handle and pumps SDK callbacks on a 250 ms
 * timer. Calls must start with init, which creates the client and registers status and expiration
 * listeners. OAuth, token, connection, user and presence methods then act on that client and
 * resolve with an object whose ok flag reports success. Asynchronous SDK replies arrive through
 * JNA callbacks, which are kept referenced until they fire and then resolve the pending call on
 * the same thread.
 */
package com.sellevia.app;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Rich Presence en Android vía JNA sobre la librería nativa discord_partner_sdk.
@CapacitorPlugin(name = "Discord")
public class DiscordPlugin extends Plugin {

  // DiscordString del SDK: puntero a bytes UTF-8 y su tamaño.
  public static class DStr extends Structure {
    /**
     * Field order must match the native struct: a byte pointer followed by a 64-bit length. dstr
     * counts only the string's bytes in size and writes no terminator.
     */
    public Pointer ptr;
    public long size;

    public DStr() {
      super();
    }

    /**
     * Wraps memory the SDK has already filled and reads it at once, so ptr and size reflect the
     * native values.
     */
    public DStr(Pointer p) {
      super(p);
      read();
    }

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList("ptr", "size");
    }

    // variante para pasar la estructura por valor
    public static class ByValue extends DStr implements Structure.ByValue {}
  }

  /**
   * Receives a token reply: a result handle plus strings passed by value. tokenCb reads and frees
   * each of them.
   */
  interface TokenCb extends Callback {
    void invoke(
      Pointer result,
      DStr.ByValue accessToken,
      DStr.ByValue refreshToken,
      int tokenType,
      int expiresIn,
      DStr.ByValue scopes,
      Pointer userData
    );
  }

  /**
   * Receives the authorization reply; authorize turns the code and redirect URI into the resolved
   * object.
   */
  interface AuthCb extends Callback {
    void invoke(
      Pointer result,
      DStr.ByValue code,
      DStr.ByValue redirectUri,
      Pointer userData
    );
  }

  /**
   * Fires on connection status changes; init forwards the three integers to the web layer as a
   * status event.
   */
  interface StatusCb extends Callback {
    void invoke(int status, int error, int errorDetail, Pointer userData);
  }

  interface ExpireCb extends Callback {
    void invoke(Pointer userData);
  }

  /**
   * Called to release userData. Every registration here passes null userData, and noFree does
   * nothing.
   */
  interface FreeCb extends Callback {
    void invoke(Pointer userData);
  }

  /**
   * Values handed to the SDK as the token type for updateToken and the avatar image format for
   * currentUser.
   */
  private static final int TOKEN_BEARER = 1;
  private static final int AVATAR_PNG = 2;

  /**
   * JNA binds each method to the exported native symbol of the same name, so names and parameter
   * types must match the library. Plain DStr parameters are by reference: either the SDK fills
   * them and they must be read() afterwards, or they are set up through dstrRef.
   */
  interface PartnerSdk extends Library {
    void Discord_Client_Init(Pointer c);
    void Discord_Client_Drop(Pointer c);
    void Discord_Client_SetApplicationId(Pointer c, long id);
    void Discord_Client_Connect(Pointer c);
    void Discord_Client_Disconnect(Pointer c);
    void Discord_Client_ClearRichPresence(Pointer c);
    int Discord_Client_GetStatus(Pointer c);
    byte Discord_Client_GetCurrentUserV2(Pointer c, Pointer u);
    void Discord_Client_GetDefaultPresenceScopes(DStr str);
    void Discord_Client_CreateAuthorizationCodeVerifier(Pointer c, Pointer v);
    void Discord_AuthorizationCodeVerifier_Challenge(Pointer v, Pointer out);
    void Discord_AuthorizationCodeVerifier_Verifier(Pointer v, DStr out);

    void Discord_Client_SetStatusChangedCallback(
      Pointer c,
      StatusCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_SetTokenExpirationCallback(
      Pointer c,
      ExpireCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_Authorize(
      Pointer c,
      Pointer args,
      AuthCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_AbortAuthorize(Pointer c);
    void Discord_Client_RefreshToken(
      Pointer c,
      long app,
      DStr.ByValue token,
      TokenCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_UpdateToken(
      Pointer c,
      int type,
      DStr.ByValue token,
      ResultCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_RevokeToken(
      Pointer c,
      long app,
      DStr.ByValue token,
      ResultCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_GetToken(
      Pointer c,
      long app,
      DStr.ByValue code,
      DStr.ByValue verifier,
      DStr.ByValue redirectUri,
      TokenCb cb,
      FreeCb free,
      Pointer ud
    );
    void Discord_Client_UpdateRichPresence(
      Pointer c,
      Pointer activity,
      ResultCb cb,
      FreeCb free,
      Pointer ud
    );
    /**
     * Delivers queued SDK callbacks on the calling thread; tick calls it, so callbacks run on the
     * plugin's handler thread.
     */
    void Discord_RunCallbacks();

    void Discord_AuthorizationArgs_Init(Pointer a);
    void Discord_AuthorizationArgs_SetClientId(Pointer a, long id);
    void Discord_AuthorizationArgs_SetScopes(Pointer a, DStr.ByValue scopes);
    void Discord_AuthorizationArgs_SetCodeChallenge(Pointer a, Pointer ch);
    void Discord_AuthorizationArgs_Drop(Pointer a);
    void Discord_AuthorizationCodeChallenge_Drop(Pointer c);
    void Discord_AuthorizationCodeVerifier_Drop(Pointer v);

    byte Discord_ClientResult_Successful(Pointer r);
    int Discord_ClientResult_Type(Pointer r);
    int Discord_ClientResult_Status(Pointer r);
    void Discord_ClientResult_Error(Pointer r, DStr str);
    void Discord_ClientResult_Drop(Pointer r);

    void Discord_Activity_Init(Pointer a);
    void Discord_ActivityAssets_Init(Pointer a);

    void Discord_Activity_SetType(Pointer a, int type);
    void Discord_Activity_SetStatusDisplayType(
      Pointer a,
      IntByReference type
    );
    void Discord_Activity_SetDetails(Pointer a, DStr str);
    void Discord_Activity_SetState(Pointer a, DStr str);
    void Discord_Activity_SetAssets(Pointer a, Pointer assets);
    void Discord_Activity_Drop(Pointer a);
    void Discord_ActivityAssets_SetLargeImage(Pointer a, DStr str);
    void Discord_ActivityAssets_SetLargeText(Pointer a, DStr str);
    void Discord_ActivityAssets_SetSmallImage(Pointer a, DStr str);
    void Discord_ActivityAssets_SetSmallText(Pointer a, DStr str);
    void Discord_ActivityAssets_Drop(Pointer a);
    void Discord_Activity_SetTimestamps(Pointer a, Pointer t);
    void Discord_ActivityTimestamps_Init(Pointer t);
    void Discord_ActivityTimestamps_SetStart(Pointer t, long s);
    void Discord_ActivityTimestamps_SetEnd(Pointer t, long e);
    void Discord_ActivityTimestamps_Drop(Pointer t);
    void Discord_Activity_SetDetailsUrl(Pointer a, DStr str);
    void Discord_Activity_SetStateUrl(Pointer a, DStr str);
    void Discord_ActivityAssets_SetLargeUrl(Pointer a, DStr str);
    void Discord_Activity_AddButton(Pointer a, Pointer b);
    void Discord_ActivityButton_Init(Pointer b);
    void Discord_ActivityButton_SetLabel(Pointer b, DStr.ByValue s);
    void Discord_ActivityButton_SetUrl(Pointer b, DStr.ByValue s);
    void Discord_ActivityButton_Drop(Pointer b);

    /**
     * Releases strings the SDK returned; take calls it on every non-null returned pointer.
     */
    void Discord_Free(Pointer str);

    void Discord_UserHandle_DisplayName(Pointer u, DStr str);
    void Discord_UserHandle_Username(Pointer u, DStr str);
    void Discord_UserHandle_AvatarUrl(Pointer u, int type, int size, DStr str);
    void Discord_UserHandle_Drop(Pointer u);
    long Discord_UserHandle_Id(Pointer u);
  }

  /**
   * Null until ensureSdk succeeds; it is only touched from the handler thread.
   */
  private PartnerSdk lib;
  /**
   * Loaded by reflection, so the plugin still runs when this class is absent and reports loadError
   * instead.
   */
  private static final String DISCORD_INIT =
    "com.discord.socialsdk.DiscordSocialSdkInit";
  /**
   * Empty means no failure yet. Once it is set, ensureSdk returns false without retrying.
   */
  private String loadError = "";
  /**
   * Single thread that serializes every SDK call, the callback pump and call resolution.
   */
  private HandlerThread thread;
  private Handler handler;
  /**
   * Handle cell of the current client; null before init and after dropClient.
   */
  private Pointer client;
  /**
   * Application id of the current client; init compares against it to avoid rebuilding an
   * identical client.
   */
  private long appId;

  @Override
  public void load() {
    // Started at plugin load, so the handler exists before any method posts to it.
    thread = new HandlerThread("discord-sdk");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  // Carga perezosa del SDK; el primer fallo queda guardado en loadError.
  private boolean ensureSdk() {
    if (lib != null) return true;
    if (!loadError.isEmpty()) return false;
    try {
      // Hands the current Activity to the kit's static setEngineActivity before the native library
      // is loaded. Any Throwable from either step is caught below.
      Class<?> init = Class.forName(DISCORD_INIT);
      init.getMethod("setEngineActivity", Activity.class)
        .invoke(null, getActivity());
      lib = Native.load("discord_partner_sdk", PartnerSdk.class);
      return true;
    } catch (Throwable t) {
      // Only the exception class name is kept, e.g. ClassNotFoundException when the kit class is
      // not present.
      loadError =
        "Falta el kit de Discord en esta versión (" +
        t.getClass().getSimpleName() +
        ")";
      return false;
    }
  }

  // Handle opaco Discord_<T>*: una celda de 8 bytes a cero.
  private static Memory handle() {
    // Zeroed so the cell starts as a null handle before it is passed to an SDK init or getter.
    Memory m = new Memory(8);
    m.clear();
    return m;
  }

  // DiscordString por valor, copiado a memoria nativa.
  private static DStr.ByValue dstr(String s) {
    DStr.ByValue v = new DStr.ByValue();
    // Null becomes an empty string.
    byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    // At least one byte is allocated because JNA Memory rejects size 0. For an empty string, ptr
    // is therefore valid and size is 0.
    Memory m = new Memory(Math.max(1, b.length));
    if (b.length > 0) m.write(0, b, 0, b.length);
    v.ptr = m;
    v.size = b.length;
    return v;
  }

  // Y por referencia, para los setters que lo reciben así.
  private static DStr dstrRef(String s) {
    // Reuses dstr's native buffer. write() copies ptr and size into the struct's own memory, so
    // the SDK sees them when the struct is passed by reference.
    DStr.ByValue v = dstr(s);
    DStr d = new DStr();
    d.ptr = v.ptr;
    d.size = v.size;
    d.write();
    return d;
  }

  /** El DiscordString que devolvió el SDK hay que liberarlo. */
  private String take(DStr out) {
    // Missing or empty strings give "". A non-null pointer is still freed even when size is 0.
    if (out == null || out.ptr == null || out.size == 0) {
      if (out != null && out.ptr != null) lib.Discord_Free(out.ptr);
      return "";
    }
    // The bytes are copied out before Discord_Free releases the SDK's buffer.
    String s = new String(
      out.ptr.getByteArray(0, (int) out.size),
      StandardCharsets.UTF_8
    );
    lib.Discord_Free(out.ptr);
    return s;
  }

  /** Lee un DiscordClientResult y lo suelta. */
  private JSObject takeResult(Pointer h) {
    JSObject r = new JSObject();
    // A null result handle yields only ok false, with no type, status or error keys.
    if (h == null) {
      r.put("ok", false);
      return r;
    }
    boolean ok = lib.Discord_ClientResult_Successful(h) != 0;
    r.put("ok", ok);
    r.put("type", lib.Discord_ClientResult_Type(h));
    r.put("status", lib.Discord_ClientResult_Status(h));
    DStr err = new DStr();
    // The error text is fetched even on success; take turns an empty one into "".
    lib.Discord_ClientResult_Error(h, err);
    err.read();
    r.put("error", take(err));
    // Dropped here, so callers must not use the handle after takeResult.
    lib.Discord_ClientResult_Drop(h);
    return r;
  }

  /** Todo corre en el hilo del SDK. */
  private void onThread(PluginCall call, Runnable work) {
    // Runs on the SDK thread. If the SDK fails to load or the work throws, the call is resolved
    // with ok false and the message.
    handler.post(() -> {
      try {
        if (!ensureSdk()) {
          call.resolve(fail(loadError));
          return;
        }
        work.run();
      } catch (Throwable e) {
        call.resolve(fail(e.toString()));
      }
    });
  }

  private static JSObject fail(String error) {
    JSObject r = new JSObject();
    r.put("ok", false);
    r.put("error", error);
    return r;
  }

  /**
   * Resolves the call with an error when init has not run or drop was called. Callers must return
   * right after a false result, since the call is already resolved.
   */
  private boolean needClient(PluginCall call) {
    if (client == null) {
      call.resolve(fail("Sin cliente de Discord"));
      return false;
    }
    return true;
  }

  // --- fases ---------------------------------------------------------------

  @PluginMethod
  public void available(PluginCall call) {
    // Posted so that ensureSdk and loadError are only touched on the SDK thread. When loading
    // succeeds, error stays "".
    handler.post(() -> {
      JSObject r = new JSObject();
      r.put("available", ensureSdk());
      r.put("error", loadError);
      call.resolve(r);
    });
  }

  @PluginMethod
  public void init(PluginCall call) {
    // Read on the caller thread. A missing appId becomes "", which makes parse throw, and onThread
    // then resolves ok false.
    String appIdStr = call.getString("appId", "");
    onThread(call, () -> {
      // The id is parsed as unsigned, so a 20-digit id above Long.MAX_VALUE becomes a negative
      // long that still carries the same 64 bits.
      long id = UnsignedLongParser.parse(appIdStr);
      // Same id and a live client: nothing is rebuilt and the existing listeners stay registered.
      if (client != null && appId == id) {
        call.resolve(ok());
        return;
      }
      // Any previous client is disconnected and dropped first, which also stops the old tick and
      // clears pending callbacks.
      dropClient();
      client = handle();
      lib.Discord_Client_Init(client);
      lib.Discord_Client_SetApplicationId(client, id);
      appId = id;

      // Events are posted rather than sent inline, so notifyListeners runs after the SDK callback
      // has returned.
      statusCb = (status, error, errorDetail, ud) -> {
        JSObject o = new JSObject();
        o.put("status", status);
        o.put("error", error);
        o.put("detail", errorDetail);
        handler.post(() -> notifyListeners("status", o));
      };
      expireCb = ud ->
        handler.post(() -> notifyListeners("expire", new JSObject()));
      lib.Discord_Client_SetStatusChangedCallback(client, statusCb, noFree, null);
      lib.Discord_Client_SetTokenExpirationCallback(client, expireCb, noFree, null);

      // Removing first keeps a single pump loop when init rebuilds a client.
      handler.removeCallbacks(tick);
      handler.postDelayed(tick, 250);
      call.resolve(ok());
    });
  }

  // Bombea los callbacks del SDK cada 250 ms mientras haya cliente.
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // Stops rescheduling once the client is gone; dropClient also removes any pending tick.
      if (client == null) return;
      lib.Discord_RunCallbacks();
      handler.postDelayed(this, 250);
    }
  };

  /**
   * Per-call callbacks held until they fire, since JNA can reclaim a native callback whose Java
   * object is no longer referenced. Each callback removes itself when invoked.
   */
  private final List<Object> keep = new ArrayList<>();

  // Referencias fuertes para que JNA no libere los callbacks registrados.
  private StatusCb statusCb;
  private ExpireCb expireCb;
  // Liberador no-op para los userData.
  private final FreeCb noFree = ctx -> {};

  private void dropClient() {
    // The pump is stopped first, so no RunCallbacks runs against a dropped client.
    handler.removeCallbacks(tick);
    if (client != null) {
      try {
        lib.Discord_Client_Disconnect(client);
        lib.Discord_Client_Drop(client);
      } catch (Throwable t) {
        // los errores al soltar se ignoran
      }
    }
    // Cleared even if disconnect or drop threw, so the next init starts from nothing.
    client = null;
    // Drops the references to callbacks that had not fired yet.
    keep.clear();
  }

  @PluginMethod
  public void drop(PluginCall call) {
    onThread(call, () -> {
      dropClient();
      call.resolve(ok());
    });
  }

  // --- OAuth ---------------------------------------------------------------

  @PluginMethod
  public void authorize(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;

      // Three handle cells: the code verifier, its challenge and the authorization arguments.
      Pointer verifier = handle();
      Pointer challenge = handle();
      Pointer args = handle();
      lib.Discord_Client_CreateAuthorizationCodeVerifier(client, verifier);
      lib.Discord_AuthorizationCodeVerifier_Challenge(verifier, challenge);

      // The verifier text is copied now and returned with the code, so the web side can pass it to
      // getToken.
      DStr verifierOut = new DStr();
      lib.Discord_AuthorizationCodeVerifier_Verifier(verifier, verifierOut);
      verifierOut.read();
      String verifierStr = take(verifierOut);

      DStr scopesOut = new DStr();
      // The default presence scopes are read into a Java string and copied back into a new DStr
      // for the arguments.
      lib.Discord_Client_GetDefaultPresenceScopes(scopesOut);
      scopesOut.read();
      String scopes = take(scopesOut);

      lib.Discord_AuthorizationArgs_Init(args);
      lib.Discord_AuthorizationArgs_SetClientId(args, appId);
      lib.Discord_AuthorizationArgs_SetScopes(args, dstr(scopes));
      lib.Discord_AuthorizationArgs_SetCodeChallenge(args, challenge);

      // Resolves with the result fields plus code, redirectUri and verifier.
      AuthCb cb = new AuthCb() {
        public void invoke(
          Pointer result,
          DStr.ByValue code,
          DStr.ByValue redirect,
          Pointer ud
        ) {
          JSObject r = takeResult(result);
          r.put("code", take(code));
          r.put("redirectUri", take(redirect));
          r.put("verifier", verifierStr);
          keep.remove(this);
          handler.post(() -> call.resolve(r));
        }
      };
      // Added to keep before Authorize, so the callback stays reachable until it fires.
      keep.add(cb);
      lib.Discord_Client_Authorize(client, args, cb, noFree, null);

      // The local handles are dropped as soon as Authorize returns; the call itself resolves
      // later, from the callback.
      lib.Discord_AuthorizationArgs_Drop(args);
      lib.Discord_AuthorizationCodeChallenge_Drop(challenge);
      lib.Discord_AuthorizationCodeVerifier_Drop(verifier);
    });
  }

  @PluginMethod
  public void abortAuthorize(PluginCall call) {
    onThread(call, () -> {
      // Does nothing without a client, but still resolves ok.
      if (client != null) lib.Discord_Client_AbortAuthorize(client);
      call.resolve(ok());
    });
  }

  @PluginMethod
  public void getToken(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;
      // Sends the code, verifier and redirect URI from the call. A missing one goes as an empty
      // string, since dstr maps null to "".
      lib.Discord_Client_GetToken(
        client,
        appId,
        dstr(call.getString("code")),
        dstr(call.getString("verifier")),
        dstr(call.getString("redirectUri")),
        tokenCb(call),
        noFree,
        null
      );
    });
  }

  @PluginMethod
  public void refreshToken(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;
      // Resolves through tokenCb with the new accessToken, refreshToken and expiresIn.
      lib.Discord_Client_RefreshToken(
        client,
        appId,
        dstr(call.getString("refreshToken")),
        tokenCb(call),
        noFree,
        null
      );
    });
  }

  @PluginMethod
  public void revokeToken(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;
      // Revokes the token passed under the refreshToken key; resolves with the result fields only.
      lib.Discord_Client_RevokeToken(
        client,
        appId,
        dstr(call.getString("refreshToken")),
        resultCb(call),
        noFree,
        null
      );
    });
  }

  @PluginMethod
  public void updateToken(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;
      // Hands the token to the client as a bearer token; resolves with the result fields only.
      lib.Discord_Client_UpdateToken(
        client,
        TOKEN_BEARER,
        dstr(call.getString("token")),
        resultCb(call),
        noFree,
        null
      );
    });
  }

  @PluginMethod
  public void connect(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;
      // Resolves ok as soon as Connect returns; status changes arrive later as status events.
      lib.Discord_Client_Connect(client);
      call.resolve(ok());
    });
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    onThread(call, () -> {
      if (client != null) {
        // The optional clear flag removes the presence before disconnecting.
        if (call.getBoolean("clear", false)) {
          lib.Discord_Client_ClearRichPresence(client);
        }
        lib.Discord_Client_Disconnect(client);
      }
      call.resolve(ok());
    });
  }

  @PluginMethod
  public void currentUser(PluginCall call) {
    onThread(call, () -> {
      if (!needClient(call)) return;
      Pointer u = handle();
      // A zero byte means there is no current user.
      if (lib.Discord_Client_GetCurrentUserV2(client, u) == 0) {
        call.resolve(fail("Sin usuario"));
        return;
      }
      try {
        DStr name = new DStr();
        DStr global = new DStr();
        DStr avatar = new DStr();
        lib.Discord_UserHandle_Username(u, name);
        lib.Discord_UserHandle_DisplayName(u, global);
        lib.Discord_UserHandle_AvatarUrl(u, AVATAR_PNG, 2, avatar);
        // Each out-string is read after its getter fills it and is later freed by take.
        name.read();
        global.read();
        avatar.read();
        // 64 bits enteros por puente: van como string.
        JSObject r = ok();
        r.put("id", Long.toUnsignedString(lib.Discord_UserHandle_Id(u)));
        String username = take(name);
        String display = take(global);
        r.put("username", username);
        // globalName is sent only when it is set and differs from username; e.g. username "abc"
        // with display name "abc" omits it.
        if (!display.isEmpty() && !display.equals(username)) {
          r.put("globalName", display);
        }
        r.put("avatarUrl", take(avatar));
        call.resolve(r);
      } finally {
        lib.Discord_UserHandle_Drop(u);
      }
    });
  }

  @PluginMethod
  public void clearPresence(PluginCall call) {
    onThread(call, () -> {
      // Clears only when a client exists; always resolves ok.
      if (client != null) lib.Discord_Client_ClearRichPresence(client);
      call.resolve(ok());
    });
  }

  @PluginMethod
  public void updatePresence(PluginCall call) {
    // Read before posting. A missing activity becomes an empty object, which gives a presence with
    // type 0 and nothing else set.
    JSObject spec = call.getObject("activity", new JSObject());
    onThread(call, () -> {
      if (!needClient(call)) return;

      Pointer a = handle();
      lib.Discord_Activity_Init(a);
      lib.Discord_Activity_SetType(a, spec.optInt("type", 0));

      // el tipo de estado es opcional y va por referencia
      if (spec.has("status_display_type")) {
        lib.Discord_Activity_SetStatusDisplayType(
          a,
          new IntByReference(spec.optInt("status_display_type", 0))
        );
      }
      // Each text field is set only when present and non-empty; optString returns "" for absent
      // keys.
      if (!spec.optString("details").isEmpty()) {
        lib.Discord_Activity_SetDetails(a, dstrRef(spec.optString("details")));
      }
      if (!spec.optString("details_url").isEmpty()) {
        lib.Discord_Activity_SetDetailsUrl(
          a,
          dstrRef(spec.optString("details_url"))
        );
      }
      if (!spec.optString("state").isEmpty()) {
        lib.Discord_Activity_SetState(a, dstrRef(spec.optString("state")));
      }
      if (!spec.optString("state_url").isEmpty()) {
        lib.Discord_Activity_SetStateUrl(
          a,
          dstrRef(spec.optString("state_url"))
        );
      }

      org.json.JSONObject assets = spec.optJSONObject("assets");
      // Assets are built in their own handle, attached to the activity and then dropped.
      if (assets != null) {
        Pointer as = handle();
        lib.Discord_ActivityAssets_Init(as);
        if (!assets.optString("large_image").isEmpty()) {
          lib.Discord_ActivityAssets_SetLargeImage(
            as,
            dstrRef(assets.optString("large_image"))
          );
        }
        if (!assets.optString("large_text").isEmpty()) {
          lib.Discord_ActivityAssets_SetLargeText(
            as,
            dstrRef(assets.optString("large_text"))
          );
        }
        if (!assets.optString("large_url").isEmpty()) {
          lib.Discord_ActivityAssets_SetLargeUrl(
            as,
            dstrRef(assets.optString("large_url"))
          );
        }
        if (!assets.optString("small_image").isEmpty()) {
          lib.Discord_ActivityAssets_SetSmallImage(
            as,
            dstrRef(assets.optString("small_image"))
          );
        }
        if (!assets.optString("small_text").isEmpty()) {
          lib.Discord_ActivityAssets_SetSmallText(
            as,
            dstrRef(assets.optString("small_text"))
          );
        }
        lib.Discord_Activity_SetAssets(a, as);
        lib.Discord_ActivityAssets_Drop(as);
      }

      org.json.JSONObject times = spec.optJSONObject("timestamps");
      // Timestamps are attached only if start or end is positive; e.g. {start: 0, end: 0} adds
      // none.
      if (
        times != null &&
        (times.optLong("start", 0) > 0 || times.optLong("end", 0) > 0)
      ) {
        Pointer t = handle();
        lib.Discord_ActivityTimestamps_Init(t);
        if (times.optLong("start", 0) > 0) {
          lib.Discord_ActivityTimestamps_SetStart(
            t,
            times.optLong("start")
          );
        }
        if (times.optLong("end", 0) > 0) {
          lib.Discord_ActivityTimestamps_SetEnd(t, times.optLong("end"));
        }
        lib.Discord_Activity_SetTimestamps(a, t);
        lib.Discord_ActivityTimestamps_Drop(t);
      }

      org.json.JSONArray buttons = spec.optJSONArray("buttons");
      // Only the first two entries are examined. An invalid entry is skipped but still counts, so
      // [bad, good, good2] adds only good.
      for (int i = 0; buttons != null && i < Math.min(2, buttons.length()); i++) {
        org.json.JSONObject bu = buttons.optJSONObject(i);
        if (bu == null || bu.optString("label").isEmpty() || bu.optString("url").isEmpty()) continue;
        Pointer btn = handle();
        lib.Discord_ActivityButton_Init(btn);
        // Button setters take strings by value through dstr, unlike the activity setters above.
        lib.Discord_ActivityButton_SetLabel(btn, dstr(bu.optString("label")));
        lib.Discord_ActivityButton_SetUrl(btn, dstr(bu.optString("url")));
        lib.Discord_Activity_AddButton(a, btn);
        lib.Discord_ActivityButton_Drop(btn);
      }

      // The result arrives later through resultCb; the activity handle is dropped right after the
      // call returns.
      lib.Discord_Client_UpdateRichPresence(client, a, resultCb(call), noFree, null);
      lib.Discord_Activity_Drop(a);
    });
  }

  // Callback de un solo resultado (sin tipo de token).
  private ResultCb resultCb(PluginCall call) {
    // Reads and drops the result, removes itself from keep and resolves on the handler thread.
    ResultCb cb = new ResultCb() {
      public void invoke(Pointer result, Pointer ud) {
        JSObject r = takeResult(result);
        keep.remove(this);
        handler.post(() -> call.resolve(r));
      }
    };
    keep.add(cb);
    return cb;
  }

  interface ResultCb extends Callback {
    void invoke(Pointer result, Pointer userData);
  }

  private TokenCb tokenCb(PluginCall call) {
    // Resolves with the result fields plus accessToken, refreshToken and expiresIn. The scopes
    // string is freed unread, and the token type is ignored.
    TokenCb cb = new TokenCb() {
      public void invoke(
        Pointer result,
        DStr.ByValue access,
        DStr.ByValue refresh,
        int type,
        int expires,
        DStr.ByValue scopes,
        Pointer ud
      ) {
        JSObject r = takeResult(result);
        r.put("accessToken", take(access));
        r.put("refreshToken", take(refresh));
        r.put("expiresIn", expires);
        take(scopes);
        keep.remove(this);
        handler.post(() -> call.resolve(r));
      }
    };
    keep.add(cb);
    return cb;
  }

  @Override
  protected void handleOnDestroy() {
    // dropClient is posted before quitSafely, so it still runs, because quitSafely handles
    // messages that are already due.
    handler.post(this::dropClient);
    thread.quitSafely();
  }

  private static JSObject ok() {
    JSObject r = new JSObject();
    r.put("ok", true);
    return r;
  }
}
