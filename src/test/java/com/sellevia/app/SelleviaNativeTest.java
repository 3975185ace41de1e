/*
 * Tests the SelleviaNative plug-in's interface bundles, start-up rollback, APK updates, storage
 * figures and audio output, each from a fresh Web start. A Served instance hands out files and
 * counts hits. call retries while an earlier download still reports busy. Interface bundles are
 * zips checked against a SHA-256 and unpacked under files/web, one folder per version. webApply
 * points the bridge at that folder; unless webReady confirms it within the watchdog window, the
 * app returns to the bundled interface at public. rollbackAtStart sets up an applied bundle by
 * writing Capacitor's CapWebViewSettings preference and counts starts in the sellevia_web
 * preferences.
 */
package com.sellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowStatFs;

/** SelleviaNative: interface update and rollback, APK update, storage, output. */
@RunWith(RobolectricTestRunner.class)
public class SelleviaNativeTest {

  private Served served;
  private Web web;
  private Application app;

  @Before
  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // as a debug build is
    served = new Served();
    web = Web.start();
  }

  @After
  public void stop() {
    served.close();
  }

  /**
   * Builds an in-memory zip from alternating entry names and UTF-8 text.
   */
  private static byte[] zip(String... nameAndText) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bytes)) {
      for (int i = 0; i < nameAndText.length; i += 2) {
        z.putNextEntry(new ZipEntry(nameAndText[i]));
        z.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Lowercase hex of the SHA-256, two digits per byte, the form webDownload accepts.
   */
  private static String sha(byte[] b) throws Exception {
    StringBuilder s = new StringBuilder();
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
    return s.toString();
  }

  private JSObject call(String method, Object... kv) throws Exception {
    JSObject o = new JSObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    JSObject r = web.call("SelleviaNative", method, o);
    // A download answers before it lowers its busy flag: a call right after it may find it still up.
    for (int i = 0; i < 50 && "Ya se está bajando".equals(r.optString("error")); i++) {
      Thread.sleep(10);
      r = web.call("SelleviaNative", method, o);
    }
    return r;
  }

  /**
   * Serves the zip under the version's name and reduces the answer to ok or the error text.
   */
  private String webDownload(String version, byte[] zip, String sha) throws Exception {
    String url = served.put("/" + version + ".zip", zip);
    JSObject r = call("webDownload", "url", url, "version", version, "sha256", sha);
    return r.getBoolean("ok") ? "ok" : r.getString("error");
  }

  private File webDir(String version) {
    return new File(app.getFilesDir(), "web/" + version);
  }

  @Test
  public void interfaceDownloadRules() throws Exception {
    byte[] good = zip("index.html", "<p>nueva</p>", "js/app.js", "1");
    // A version with only two parts is refused.
    assertEquals("Paquete no válido", webDownload("1.2", good, sha(good)));
    // A malformed hash such as abc is refused, and the zero hit count shows that neither refusal
    // fetched anything.
    assertEquals("Paquete no válido", webDownload("1.2.3", good, "abc"));
    assertEquals(0, served.hits.get());
    // A well-formed hash of a different zip is caught only after the download.
    assertEquals("El paquete no es el publicado", webDownload("1.2.3", good, sha(zip("x", "y"))));
    // An entry named ../x would land outside the version folder, so the whole package is refused.
    byte[] climbs = zip("index.html", "", "../x", "fuera");
    assertEquals("Paquete no válido", webDownload("1.2.3", climbs, sha(climbs)));
    byte[] bare = zip("app.js", "1");
    assertEquals("Al paquete le falta index.html", webDownload("1.2.3", bare, sha(bare)));
    // Refused packages leave no version folder behind.
    assertFalse(webDir("1.2.3").exists());
    assertEquals("ok", webDownload("1.2.3", good, sha(good)));
    assertEquals("1", new String(Files.readAllBytes(new File(webDir("1.2.3"), "js/app.js").toPath())));
    // The temporary descarga.part file goes away after the answer, so the test waits for it.
    web.until(() -> !new File(app.getFilesDir(), "web/descarga.part").exists());
  }

  @Test
  public void interfaceApplyReadyInfo() throws Exception {
    byte[] v1 = zip("index.html", "<p>nueva</p>");
    byte[] v2 = zip("index.html", "<p>otra</p>");
    webDownload("1.2.3", v1, sha(v1));
    webDownload("1.2.4", v2, sha(v2));
    // Only versions already downloaded can be applied.
    assertEquals("Ese paquete no está bajado", call("webApply", "version", "9.9.9").getString("error"));
    // now true switches the bridge's base path without waiting for a restart; the next line waits
    // for the switch.
    assertTrue(call("webApply", "version", "1.2.3", "now", true).getBoolean("ok"));
    web.until(() -> webDir("1.2.3").getAbsolutePath().equals(web.bridge.getServerBasePath()));
    assertTrue(web.get("/index.html").contains("<p>nueva</p>"));
    JSObject info = call("webInfo");
    // native reports 8 here.
    assertEquals(8, info.getInt("native"));
    assertEquals("1.2.3", info.getString("active"));
    assertTrue(call("webReady").getBoolean("ok"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the watchdog finds it confirmed
    assertEquals("1.2.3", call("webInfo").getString("active"));
    // 1.2.4, downloaded but not active, is removed once webReady has been answered.
    web.until(() -> !webDir("1.2.4").exists()); // deleted after the answer
    assertTrue(webDir("1.2.3").exists());
  }

  private SharedPreferences prefs(String name) {
    return app.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Makes a version folder, optionally with index.html, and stores its path as Capacitor's server
   * base path, as the next start would find an applied bundle.
   */
  private String saveInterface(String version, boolean withIndex) throws Exception {
    File dir = webDir(version);
    dir.mkdirs();
    if (withIndex) Files.write(new File(dir, "index.html").toPath(), "<p>bajada</p>".getBytes());
    prefs("CapWebViewSettings").edit().putString("serverBasePath", dir.getAbsolutePath()).commit();
    return dir.getAbsolutePath();
  }

  @Test
  public void rollbackAtStart() throws Exception {
    String base = saveInterface("2.0.0", true);
    // The first two starts keep the bundle, and boots counts them.
    for (int start = 1; start <= 2; start++) {
      assertEquals(base, Web.start().bridge.getServerBasePath());
      assertEquals(start, prefs("sellevia_web").getInt("boots", 0));
    }
    // The third start without confirmation falls back to public, records the version as bad and
    // blanks the saved base path.
    assertEquals("public", Web.start().bridge.getServerBasePath());
    assertEquals("2.0.0", prefs("sellevia_web").getString("bad", null));
    assertEquals("", prefs("CapWebViewSettings").getString("serverBasePath", null));

    // A bundle folder without index.html is dropped at the first start.
    saveInterface("2.0.1", false);
    assertEquals("public", Web.start().bridge.getServerBasePath());
    assertEquals("", prefs("CapWebViewSettings").getString("serverBasePath", null));

    base = saveInterface("2.0.2", true);
    // A path stored as confirmed is kept however many starts follow; three are tried.
    prefs("sellevia_web").edit().putString("confirmed", base).commit();
    for (int start = 1; start <= 3; start++) assertEquals(base, Web.start().bridge.getServerBasePath());
  }

  @Test
  public void watchdogGoesBackToBase() throws Exception {
    String base = saveInterface("3.0.0", true);
    Web started = Web.start();
    assertEquals(base, started.bridge.getServerBasePath());
    // Without webReady, the watchdog has returned the bridge to public by the end of these 31
    // seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertEquals("public", started.bridge.getServerBasePath());
    assertEquals("3.0.0", started.call("SelleviaNative", "webInfo").getString("bad"));
    // The bundled interface is served again.
    assertTrue(started.get("/index.html").contains("Interfaz de base"));
  }

  /**
   * Always sends url and version 1.0.10, then appends any extra key and value pairs.
   */
  private JSObject apk(String url, Object... more) throws Exception {
    Object[] kv = Arrays.copyOf(new Object[] {"url", url, "version", "1.0.10"}, 4 + more.length);
    System.arraycopy(more, 0, kv, 4, more.length);
    return call("apkUpdate", kv);
  }

  @Test
  public void apkUpdate() throws Exception {
    byte[] body = new byte[100_000];
    String url = served.put("/app.apk", body);
    // A version with two parts is refused.
    assertEquals("Versión no válida", call("apkUpdate", "url", url, "version", "1.0").getString("error"));
    // An outside address is refused with the same message.
    assertEquals("Versión no válida", apk("http://example.com/app.apk").getString("error"));
    // The server's status code is put in the error.
    assertEquals("La nube respondió 404", apk(url + "x").getString("error"));
    // A size that does not match the bytes received fails.
    assertEquals("La descarga no ha llegado entera", apk(url, "size", 5).getString("error"));
    String progress = web.listen("SelleviaNative", "apkProgress");
    // install false stores the file without asking to install, and progress reports the full size.
    assertTrue(apk(url, "install", false).getBoolean("ok"));
    assertEquals(100_000, web.next(progress).getInt("total"));
    File stored = new File(app.getCacheDir(), "updates/ARTISTUX-1.0.10.apk");
    assertEquals(100_000, stored.length());

    // The stored file matches the size; without the install-sources permission the app opens that
    // settings screen for its own package and answers needsPermission.
    JSObject r = apk(url, "size", 100_000);
    assertTrue(r.getBoolean("needsPermission"));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.artistux.app", settings.getDataString());

    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once installs are allowed, an ACTION_VIEW on the FileProvider URI of the stored file is
    // opened.
    assertTrue(apk(url, "size", 100_000).getBoolean("ok"));
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://com.artistux.app.fileprovider/updates/ARTISTUX-1.0.10.apk", view.getDataString());
    assertEquals(3, served.hits.get()); // the stored one was not fetched again
  }

  @Test
  public void storageAndCache() throws Exception {
    File cache = app.getCacheDir();
    // Loose files from earlier runs are removed, so only the files written here count.
    for (File f : cache.listFiles()) assertTrue(f.isDirectory() || f.delete());
    new File(cache, "updates").mkdirs();
    Files.write(new File(cache, "updates/ARTISTUX-1.0.10.apk").toPath(), new byte[500]);
    new File(cache, "img").mkdirs();
    Files.write(new File(cache, "img/a.bin").toPath(), new byte[1000]);
    ShadowStatFs.registerStats(app.getFilesDir(), 100, 20, 10); // blocks: total, free, available
    JSObject info = call("storageInfo");
    // Only img counts: the 500-byte APK under updates is left out of the cache size.
    assertEquals(1000, info.getLong("cache"));
    // free uses the available blocks, 10, not the free ones, 20.
    assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info.getLong("free"));
    assertEquals(100L * ShadowStatFs.BLOCK_SIZE, info.getLong("total"));
    // clearCache removes img but keeps updates.
    assertTrue(call("clearCache").getBoolean("ok"));
    assertFalse(new File(cache, "img").exists());
    assertTrue(new File(cache, "updates/ARTISTUX-1.0.10.apk").exists());
  }

  @Test
  public void audioOutput() throws Exception {
    assertEquals("systemui", call("showOutputSwitcher").getString("shown")); // no system switcher here
    // The fallback is a broadcast to the system UI's media output dialog that names the app's
    // package.
    Intent dialog = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("com.android.systemui.action.LAUNCH_MEDIA_OUTPUT_DIALOG", dialog.getAction());
    assertEquals("com.artistux.app", dialog.getStringExtra("package_name"));
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // With no other device, the output is the speaker.
    assertEquals("speaker", call("getOutput").getString("type"));
    shadowOf(am).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
    // A wired headset is reported as wired.
    assertEquals("wired", call("getOutput").getString("type"));
    shadowOf(am).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLE_HEADSET).build(), false);
    shadowOf(am).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build(), false);
    // With a BLE headset added alongside the wired and USB ones, bluetooth is reported.
    assertEquals("bluetooth", call("getOutput").getString("type"));
  }
}
