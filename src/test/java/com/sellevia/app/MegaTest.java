/*
 * Runs megaDownload, megaCancel and MegaCrypto.open against a local MegaServer whose address goes
 * in the mega.api system property. Each test puts files on that server under a handle and
 * downloads them through the SelleviaNative plug-in. It then checks either the file written under
 * files/audio or the error the web receives. The server can be told to fail API or file requests,
 * and it counts API calls, which the error tests use to prove retries.
 */
package com.sellevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import mega.MegaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** megaDownload and megaCancel against the stand-in of Mega's servers (stubs/mega). */
@RunWith(RobolectricTestRunner.class)
public class MegaTest {

  /**
   * A fixed seed makes the random file bodies the same on every run.
   */
  private final Random random = new Random(6);
  private MegaServer mega;
  private Web web;

  @Before
  public void start() throws Exception {
    mega = new MegaServer();
    // Set before Web.start so the plug-in sees this server from its first call.
    System.setProperty("mega.api", mega.api());
    web = Web.start();
  }

  @After
  public void stop() {
    System.clearProperty("mega.api");
    mega.close();
  }

  private byte[] bytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }

  private String link(String handle, String name, byte[] data) throws Exception {
    return mega.put(handle, bytes(32), name, data);
  }

  private JSObject download(String link, String key, String ext) {
    JSObject o = new JSObject();
    o.put("id", link);
    o.put("key", key);
    if (ext != null) o.put("ext", ext);
    return web.call("SelleviaNative", "megaDownload", o);
  }

  private File audio(String name) {
    return new File(web.activity.getFilesDir(), "audio/" + name);
  }

  @Test
  public void downloadsAndDecrypts() throws Exception {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // 9 MiB plus 123 bytes, so the body ends in a partial block.
    byte[] song = bytes(9 * 1024 * 1024 + 123);
    JSObject r = download(link("Abc12345", "tema.FLAC", song), "0123456789abcdef0123456789abcdef", "ogg");
    // The file is named after the key, and the extension from the server's name, lowercased, wins
    // over the ext argument.
    assertEquals("0123456789abcdef0123456789abcdef.flac", r.getString("file"));
    assertArrayEquals(song, Files.readAllBytes(audio(r.getString("file")).toPath()));
    // An unknown extension such as xyz gives way to ext.
    assertEquals("igg-a1.ogg", download(link("Abc12346", "tema.xyz", bytes(10)), "igg-a1", "ogg").getString("file"));
    // With no extension in the name and no ext, mp3 is used.
    assertEquals("dl-a2.mp3", download(link("Abc12347", "sin nombre", bytes(10)), "dl-a2", null).getString("file"));
    web.call("SelleviaNative", "storageInfo");
    web.controller.pause().stop().destroy(); // left with back: both pools' threads end
    // Every thread named pool- that was not there before the test must end once the activity is
    // gone.
    web.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-") && !before.contains(t)));
  }

  private String error(String link) {
    return download(link, "dl-err", "mp3").getString("error");
  }

  @Test
  public void errorsReachTheWeb() throws Exception {
    String link = link("Err00001", "a.mp3", bytes(100));
    mega.failApi("Err00001", -9);
    // API errors -9 and -11 each map to their own message.
    assertEquals("El archivo ya no existe en mega", error(link));
    mega.failApi("Err00001", -11);
    assertEquals("mega ha bloqueado este archivo", error(link));
    mega.failFile("Err00001", 509);
    assertEquals("mega ha agotado la descarga gratuita: prueba en unas horas", error(link));
    mega.failApi("Err00001", -3);
    int calls = mega.apiCalls.get();
    assertEquals("dl-err.mp3", download(link, "dl-err", "mp3").getString("file"));
    // Error -3 is retried once, so one download makes two API calls.
    assertEquals(calls + 2, mega.apiCalls.get()); // retried once
    mega.failFile("Err00001", 403);
    assertEquals("dl-err.mp3", download(link, "dl-err", "mp3").getString("file"));
    // A 403 on the file makes the download fetch a fresh address, which costs two more API calls.
    assertEquals(calls + 4, mega.apiCalls.get()); // the expired address was renewed
  }

  @Test
  public void cancelAndRefusals() throws Exception {
    int calls = mega.apiCalls.get();
    assertEquals("Enlace de mega no válido", download("bad!link", "dl-x", "mp3").getString("error"));
    assertEquals("Enlace de mega no válido", download(link("Can00001", "a.mp3", bytes(10)), "NOPE", "mp3").getString("error"));
    // Both refusals happen before any API call.
    assertEquals(calls, mega.apiCalls.get());
    web.call("SelleviaNative", "megaCancel");
    String link = link("Can00002", "a.mp3", bytes(9 * 1024 * 1024));
    // The cancel flag raised without a value stays up, so the next download ends with Cancelada.
    assertEquals("Cancelada", download(link, "dl-cc", "mp3").getString("error"));
    // No partial file is left behind.
    assertFalse(audio("dl-cc.part").exists());
    JSObject resume = new JSObject();
    resume.put("value", false);
    // value false lowers the flag again.
    web.call("SelleviaNative", "megaCancel", resume);
    assertEquals("dl-cc.mp3", download(link, "dl-cc", "mp3").getString("file"));
  }

  @Test
  public void openServesUnalignedRange() throws Exception {
    byte[] data = bytes(5000);
    try (InputStream in = MegaCrypto.open(link("Ran00001", "a.mp3", data), 100, 4000).stream) {
      // open's end is inclusive: 100 to 4000 gives 3901 bytes, which copyOfRange matches with an
      // end of 4001.
      assertArrayEquals(Arrays.copyOfRange(data, 100, 4001), in.readAllBytes());
    }
  }
}
