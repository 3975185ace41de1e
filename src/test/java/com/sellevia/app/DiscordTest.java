/*
 * Exercises the Discord plug-in through the Web helper against a native library loaded with JNA.
 * It covers client setup, OAuth sign-in, user data, rich presence and UnsignedLongParser. Calls go
 * through d, which packs string pairs into a JSObject. connected brings a client to status 2 and
 * returns the status listener for later events. The library's Stub_Presence lets richPresence
 * compare what the plug-in sent as plain text.
 */
package com.sellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.math.BigInteger;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Discord plug-in over the stand-in of Discord's SDK (stubs/discord). */
@RunWith(RobolectricTestRunner.class)
public class DiscordTest {

  /** The stand-in's window for tests: the presence it last showed. */
  interface Stub extends Library {
    String Stub_Presence();
  }

  private Web web;

  @Before
  public void start() {
    web = Web.start();
  }

  /**
   * Pairs are key then value, and every value passes as a string, even numbers.
   */
  private JSObject d(String method, String... kv) {
    JSObject o = new JSObject();
    for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
    return web.call("Discord", method, o);
  }

  private String connected() throws Exception {
    // The largest unsigned 64-bit value must still be accepted as an id.
    assertTrue(d("init", "appId", "18446744073709551615").getBoolean("ok"));
    String status = web.listen("Discord", "status");
    assertTrue(d("connect").getBoolean("ok"));
    assertEquals(1, web.next(status).getInt("status")); // connecting, within the call
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the plug-in's tick runs callbacks
    assertEquals(2, web.next(status).getInt("status")); // ready, from the SDK's callbacks
    return status;
  }

  @Test
  public void clientLifecycle() throws Exception {
    assertTrue(d("available").getBoolean("available"));
    // connect before init has no client to use.
    assertEquals("Sin cliente de Discord", d("connect").getString("error"));
    assertFalse(d("init", "appId", "").getBoolean("ok"));
    // An id with a non-digit is refused, as is the empty one.
    assertFalse(d("init", "appId", "12a").getBoolean("ok"));
    String status = connected();
    assertTrue(d("disconnect").getBoolean("ok"));
    assertEquals(0, web.next(status).getInt("status"));
    // After drop the client is gone, so calls that need it answer with the no-client error.
    assertTrue(d("drop").getBoolean("ok"));
    assertEquals("Sin cliente de Discord", d("currentUser").getString("error"));
  }

  @Test
  public void signInAndUser() throws Exception {
    assertTrue(d("init", "appId", "1234").getBoolean("ok"));
    // init alone signs no user in.
    assertEquals("Sin usuario", d("currentUser").getString("error"));
    JSObject auth = d("authorize");
    assertTrue(auth.getBoolean("ok"));
    // The redirect URI is built from the appId given to init.
    assertEquals("discord-1234:/authorize/callback", auth.getString("redirectUri"));
    String code = auth.getString("code"), verifier = auth.getString("verifier");
    // The verifier must match the one authorize returned, so any other verifier fails.
    assertFalse(d("getToken", "code", code, "verifier", "otro").getBoolean("ok"));
    JSObject tokens = d("getToken", "code", code, "verifier", verifier, "redirectUri", auth.getString("redirectUri"));
    assertTrue(tokens.getBoolean("ok"));
    // 604800 seconds is seven days: 7 × 24 × 3600.
    assertEquals(604800, tokens.getInt("expiresIn"));
    JSObject renewed = d("refreshToken", "refreshToken", tokens.getString("refreshToken"));
    assertTrue(renewed.getBoolean("ok"));
    assertNotEquals(tokens.getString("accessToken"), renewed.getString("accessToken"));

    // The part of the token before the colon becomes the username and the rest the global name;
    // with no colon, as in the next call, globalName is left out.
    assertTrue(d("updateToken", "token", "ana:Ana María").getBoolean("ok"));
    JSObject user = d("currentUser");
    // The id exceeds Long.MAX_VALUE, so it travels as a decimal string rather than a signed long.
    assertTrue(new BigInteger(user.getString("id")).compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0);
    assertEquals("ana", user.getString("username"));
    assertEquals("Ana María", user.getString("globalName"));
    assertTrue(user.getString("avatarUrl").contains(user.getString("id")));
    d("updateToken", "token", "luis");
    assertFalse(d("currentUser").has("globalName"));

    String expire = web.listen("Discord", "expire");
    // Revoking raises expire and drops the signed-in user.
    assertTrue(d("revokeToken", "refreshToken", renewed.getString("refreshToken")).getBoolean("ok"));
    web.next(expire);
    assertEquals("Sin usuario", d("currentUser").getString("error"));
    // Aborting is accepted even with no authorization pending.
    assertTrue(d("abortAuthorize").getBoolean("ok"));
  }

  @Test
  public void richPresence() throws Exception {
    connected();
    Stub stub = Native.load("discord_partner_sdk", Stub.class);
    JSObject spec = new JSObject("{\"activity\": {\"type\": 2, \"details\": \"Tema\", \"state\": \"\","
        + " \"assets\": {\"large_image\": \"cover\", \"small_text\": \"\"},"
        + " \"timestamps\": {\"start\": 1700000000, \"end\": 0},"
        + " \"buttons\": [{}, {\"label\": \"Escuchar\", \"url\": \"https://a.example/1\"},"
        + " {\"label\": \"C\", \"url\": \"https://a.example/2\"}]}}");
    assertTrue(web.call("Discord", "updatePresence", spec).getBoolean("ok"));
    // Only non-empty fields are kept: the empty state and small_text, the zero end, the empty
    // button and the third button are all absent from the text.
    assertEquals("type=2\ndetails=Tema\nlarge_image=cover\nstart=1700000000\n"
        + "button=Escuchar\nbutton_url=https://a.example/1\n", stub.Stub_Presence());
    assertTrue(d("clearPresence").getBoolean("ok"));
    assertEquals("", stub.Stub_Presence());
  }

  @Test
  public void unsignedLongParser() {
    // 2^64 − 1 wraps to -1L in a signed long.
    assertEquals(-1L, UnsignedLongParser.parse("18446744073709551615"));
    // A leading plus is allowed, and the digits are read in radix 16.
    assertEquals(255L, UnsignedLongParser.parse("+ff", 16));
    // Refused in turn: 2^64, which overflows 64 bits; a lone sign; the empty string; and radix 37,
    // past Character.MAX_RADIX.
    for (String[] bad : new String[][] {{"18446744073709551616", "10"}, {"+", "10"}, {"", "10"}, {"1", "37"}}) {
      try {
        UnsignedLongParser.parse(bad[0], Integer.parseInt(bad[1]));
        fail(bad[0]);
      } catch (NumberFormatException expected) {
        // refused
      }
    }
  }
}
