/*
 * Checks the SelleviaNative background player on Robolectric's shadow MediaPlayer, and the
 * now-playing widget that reads MediaPlaybackService.state. start registers a 200-second clip for
 * the test URL and keeps the shadow of each newly created player in player, so a test sees the
 * last one. Tests wait with web.until for state.playing before touching the player, because
 * playback starts after bgPlay answers. The widget test creates the service by hand from the
 * intent bgPlay started. It then feeds button intents into onStartCommand, which hands the action
 * to the plug-in's listener.
 */
package com.sellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The background player, and the now-playing widget over MediaPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

  private static final String URL = "https://musica.example/tema.mp3";
  private Web web;
  private Application app;
  private ShadowMediaPlayer player;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    // Each new MediaPlayer replaces the stored shadow, so after a second bgPlay it points at the
    // new player.
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    // Duration is in milliseconds: 200000 ms reads back as 200.0 seconds in bgStatus.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(200_000, 0));
    web = Web.start();
  }

  /**
   * Values keep the types given, so numbers reach the plug-in as numbers.
   */
  private JSObject bg(String method, Object... kv) {
    JSObject o = new JSObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return web.call("SelleviaNative", method, o);
  }

  private String service(Intent i) {
    return i.getComponent().getClassName();
  }

  @Test
  public void backgroundPlayer() throws Exception {
    assertTrue(bg("bgPlay", "url", URL, "position", 10).getBoolean("ok"));
    web.until(() -> MediaPlaybackService.state.playing);
    assertEquals(MediaPlaybackService.class.getName(), service(shadowOf(app).getNextStartedService()));
    JSObject s = bg("bgStatus");
    assertTrue(s.getBoolean("active") && s.getBoolean("playing"));
    assertEquals(200.0, s.getDouble("duration"), 0);
    // position is in seconds, and the start position given to bgPlay is honoured.
    assertEquals(10.0, s.getDouble("position"), 0);
    assertFalse(bg("bgPause").getBoolean("playing"));
    assertFalse(MediaPlaybackService.state.playing);
    assertTrue(bg("bgResume").getBoolean("playing"));
    bg("bgSeek", "position", 30);
    assertEquals(30.0, bg("bgStatus").getDouble("position"), 0);
    bg("bgVolume", "volume", 0.5);
    // bgVolume 0.5 reaches the player and is read back from its left channel.
    assertEquals(0.5f, player.getLeftVolume(), 0);
    // bgStop answers active true, and afterwards bgStatus reports the player inactive.
    assertTrue(bg("bgStop").getBoolean("active"));
    assertFalse(bg("bgStatus").getBoolean("active"));
    // Stopping also stops MediaPlaybackService.
    assertEquals(MediaPlaybackService.class.getName(), service(shadowOf(app).getNextStoppedService()));
  }

  @Test
  public void endErrorAndRefusals() throws Exception {
    // An ftp address and a file outside the app's storage are both refused.
    assertEquals("Enlace no válido", bg("bgPlay", "url", "ftp://musica.example/a.mp3").getString("error"));
    assertEquals("Enlace no válido", bg("bgPlay", "url", "file:///etc/hosts").getString("error"));
    File song = new File(app.getFilesDir(), "audio/k.mp3");
    song.getParentFile().mkdirs();
    song.createNewFile();
    // The clip is registered under the canonical path, the form in which the player is expected to
    // receive it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getCanonicalPath()), new MediaInfo(1000, 0));
    String ended = web.listen("SelleviaNative", "bgEnded");
    assertTrue(bg("bgPlay", "url", "file://" + song.getAbsolutePath()).getBoolean("ok"));
    web.until(() -> MediaPlaybackService.state.playing);
    // Completion raises bgEnded and leaves the player inactive.
    player.invokeCompletionListener();
    web.next(ended);
    assertFalse(bg("bgStatus").getBoolean("active"));
    String errors = web.listen("SelleviaNative", "bgError");
    bg("bgPlay", "url", URL);
    web.until(() -> MediaPlaybackService.state.playing);
    player.invokeErrorListener(1, -1004);
    // The message carries the what and extra codes given to the error listener.
    assertEquals("MediaPlayer 1/-1004", web.next(errors).getString("message"));
    assertFalse(bg("bgStatus").getBoolean("active"));
    assertFalse(MediaPlaybackService.state.playing);
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static int icon(View v, int id) {
    return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private Intent click(ShadowAppWidgetManager widgets, int widget, int button) {
    widgets.getViewFor(widget).findViewById(button).performClick();
    return shadowOf(app).getNextStartedService();
  }

  @Test
  public void nowPlayingWidget() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = widgets.createWidget(NowPlayingWidget.class, R.layout.widget_now_playing);
    View v = widgets.getViewFor(id);
    assertEquals("ARTISTUX", text(v, R.id.w_title));
    // With no service running, the widget shows the app's name and a hint.
    assertEquals("Toca para abrir", text(v, R.id.w_sub));
    v.findViewById(R.id.w_next).performClick();
    // Before playback, the next button only opens MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    File cover = new File(app.getFilesDir(), "cover.png");
    try (FileOutputStream out = new FileOutputStream(cover)) {
      Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    bg("bgPlay", "url", URL, "title", "Tema", "artist", "Autora", "artwork", "file://" + cover.getAbsolutePath());
    // Android creates the service that bgPlay starts.
    Robolectric.buildService(MediaPlaybackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // The artwork loads after playback starts, so the test waits for both.
    web.until(() -> MediaPlaybackService.state.playing && MediaPlaybackService.state.artwork != null);
    v = widgets.getViewFor(id);
    assertEquals("Tema", text(v, R.id.w_title));
    assertEquals("Autora", text(v, R.id.w_sub));
    // While playing, the play button shows the pause icon.
    assertEquals(R.drawable.ic_w_pause, icon(v, R.id.w_play));
    assertTrue(((ImageView) v.findViewById(R.id.w_art)).getDrawable() instanceof BitmapDrawable);

    // Drops the intent that bgPlay started, so the next read returns the click's intent.
    shadowOf(app).clearStartedServices();
    assertEquals("com.sellevia.app.PREV", click(widgets, id, R.id.w_prev).getAction());
    Intent pause = click(widgets, id, R.id.w_play);
    assertEquals("com.sellevia.app.PAUSE", pause.getAction());
    // The PAUSE intent goes to onStartCommand, which passes its action to the plug-in through the
    // listener.
    MediaPlaybackService.instance.onStartCommand(pause, 0, 1);
    web.until(() -> !MediaPlaybackService.state.playing);
    // Once paused, the widget refreshes to the play icon.
    assertEquals(R.drawable.ic_w_play, icon(widgets.getViewFor(id), R.id.w_play));
    assertFalse(bg("bgStatus").getBoolean("playing"));

    String next = web.listen("SelleviaNative", "bgNext");
    // NEXT reaches the web as a bgNext event.
    MediaPlaybackService.instance.onStartCommand(click(widgets, id, R.id.w_next), 0, 2);
    web.next(next);
  }
}
