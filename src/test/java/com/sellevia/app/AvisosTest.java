/*
 * Drives the Avisos plug-in from a started MainActivity through the Web helper. It checks
 * permission answers, the push token, local notices, pushes from AvisosService and taps that
 * reopen the app. Each test gets a fresh activity and reads posted notices from the Robolectric
 * shadow of NotificationManager. POST_NOTIFICATIONS starts ungranted, so tests that expect a
 * notice call grant first. Foreground state comes from MainActivity's onResume and onPause, which
 * set AvisosCore.primerPlano.
 */
package com.sellevia.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** The Avisos plug-in, AvisosService and AvisosCore, from a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

  private Web web;
  private ShadowNotificationManager notices;

  @Before
  public void start() {
    web = Web.start();
    notices = shadowOf((NotificationManager) web.activity.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /**
   * Grants on the application, so the permission holds for every later call in the same test.
   */
  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
  }

  /**
   * Builds a JSObject from alternating key and value strings; an odd count throws
   * ArrayIndexOutOfBoundsException on the last key.
   */
  private static JSObject obj(String... kv) {
    JSObject o = new JSObject();
    for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
    return o;
  }

  /**
   * Both permiso and pedirPermiso answer with an estado string, which this reads.
   */
  private String estado(String method) {
    return web.call("Avisos", method).getString("estado");
  }

  @Test
  public void permission() {
    assertEquals("preguntar", estado("permiso"));
    String asked = web.send("Avisos", "pedirPermiso", new JSObject());
    // pedirPermiso stays unanswered until the activity gets the permission result.
    assertNull(web.poll(asked, 300));
    ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
    assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
    web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("no", web.next(asked).getString("estado"));
    assertEquals("no", estado("permiso"));
    // Once the permission is granted, pedirPermiso answers si at once, without a new system
    // request.
    grant();
    assertEquals("si", estado("pedirPermiso"));
  }

  @Test
  public void token() {
    // With no saved token and no FirebaseApp, token answers with a JSON null rather than leaving
    // the key out.
    assertEquals(JSObject.NULL, web.call("Avisos", "token").opt("token"));
    String events = web.listen("Avisos", "token");
    Robolectric.setupService(AvisosService.class).onNewToken("tok-1");
    assertEquals("tok-1", web.next(events).getString("token"));
    assertEquals("tok-1", AvisosCore.prefs(web.activity).getString("fcm_token", null));
    FirebaseApp app = FirebaseApp.initializeApp(web.activity, new FirebaseOptions.Builder()
        .setApplicationId("1:1234567890:android:0123456789abcdef").setProjectId("prueba")
        .setApiKey("AIzaSy0123456789abcdefghijklmnopqrstu").setGcmSenderId("1234567890").build());
    try { // FCM gives no token for made-up options, so the saved one answers
      assertEquals("tok-1", web.call("Avisos", "token").getString("token"));
    } finally {
      // Deleting the app keeps it from leaking into later tests in the same process.
      app.delete();
    }
  }

  @Test
  public void localNotices() {
    // Without the permission nothing is posted, and the call still returns.
    web.call("Avisos", "mostrar", obj("tipo", "mensajes", "titulo", "Ana"));
    assertEquals(0, notices.size());
    grant();
    web.call("Avisos", "mostrar", obj("tipo", "mensajes", "clave", "chat-1", "texto", "hola", "abrir", "/chat/1"));
    web.call("Avisos", "mostrar", obj("tipo", "solicitudes", "titulo", "Ana"));
    // The notice is tagged with its clave and found under the fixed id that every lookup here
    // uses.
    Notification chat = notices.getNotification("chat-1", 16728);
    assertEquals(AvisosCore.CANAL_MENSAJES, chat.getChannelId());
    assertEquals(Notification.CATEGORY_MESSAGE, chat.category);
    assertEquals(Notification.PRIORITY_HIGH, chat.priority);
    // A mensajes notice with no titulo falls back to the app's fixed name.
    assertEquals("ARTISTUX", chat.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(chat.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/chat/1", open.getStringExtra("abrir"));
    // A notice with no clave is posted under the tag general.
    Notification general = notices.getNotification("general", 16728);
    assertEquals(AvisosCore.CANAL_SOLICITUDES, general.getChannelId());
    assertEquals(Notification.CATEGORY_SOCIAL, general.category);
    assertEquals("Ana", general.extras.getString(Notification.EXTRA_TITLE));
    web.call("Avisos", "quitar", obj("clave", "chat-1"));
    assertNull(notices.getNotification("chat-1", 16728));
  }

  private static RemoteMessage push(String... kv) {
    RemoteMessage.Builder b = new RemoteMessage.Builder("1@fcm.googleapis.com");
    for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
    return b.build();
  }

  @Test
  public void pushesObeyPreferencesAndForeground() {
    grant();
    JSObject prefs = new JSObject();
    prefs.put("escucha", false);
    web.call("Avisos", "guardarPrefs", prefs);
    AvisosService service = Robolectric.setupService(AvisosService.class);
    RemoteMessage mensaje = push("tipo", "mensajes", "clave", "c2", "titulo", "Luis", "texto", "¿vienes?");
    service.onMessageReceived(mensaje);
    // primerPlano is true here because MainActivity.onResume set it, so the message is held back;
    // the pause below clears it.
    assertEquals(0, notices.size()); // MainActivity is resumed
    web.controller.pause();
    // escucha is turned off by the saved prefs, otro is no known type and the last push has no
    // tipo, so none of the three posts.
    service.onMessageReceived(push("tipo", "escucha", "clave", "e1"));
    service.onMessageReceived(push("tipo", "otro", "clave", "o1"));
    service.onMessageReceived(push("clave", "n1"));
    assertEquals(0, notices.size());
    service.onMessageReceived(mensaje);
    assertEquals(1, notices.size());
    Notification n = notices.getNotification("c2", 16728);
    assertEquals("Luis", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("¿vienes?", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void openFromNotice() {
    grant();
    web.call("Avisos", "mostrar", obj("clave", "Aa", "abrir", "/chat/Aa"));
    // Aa and BB have equal String.hashCode values, yet the tap on the first must still carry its
    // own path.
    web.call("Avisos", "mostrar", obj("clave", "BB", "abrir", "/chat/BB")); // "BB".hashCode() too
    String events = web.listen("Avisos", "abrir");
    Intent tap = shadowOf(notices.getNotification("Aa", 16728).contentIntent).getSavedIntent();
    web.controller.newIntent(new Intent(tap));
    assertEquals("/chat/Aa", web.next(events).getString("abrir"));
    // An empty abrir extra raises no event.
    web.controller.newIntent(new Intent(tap).putExtra("abrir", ""));
    assertNull(web.poll(events, 300));
    // The same intent delivered twice raises only one event.
    web.controller.newIntent(tap);
    web.controller.newIntent(tap);
    assertNotNull(web.next(events));
    assertNull(web.poll(events, 300));
  }

  @Test
  public void coldStartFromNotice() {
    grant();
    web.call("Avisos", "mostrar", obj("clave", "c9", "abrir", "/chat/9"));
    web.controller.pause().stop().destroy();
    // The cold start uses the tap's saved intent as its first intent.
    Web cold = Web.start(shadowOf(notices.getNotification("c9", 16728).contentIntent).getSavedIntent());
    String events = cold.listen("Avisos", "abrir");
    // The event from the launch still reaches a listener added afterwards, and only once.
    assertEquals("/chat/9", cold.next(events).getString("abrir"));
    assertNull(cold.poll(events, 300));
    // The extra is removed from the intent once handled, so a later read of the intent cannot
    // repeat it.
    assertFalse(cold.activity.getIntent().hasExtra("abrir"));
    assertTrue(AvisosCore.primerPlano);
  }
}
