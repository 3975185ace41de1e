/*
 * Draws every placed now-playing widget from MediaPlaybackService's static state and wires its
 * buttons. render() copies title, subtitle, artwork and the play flag under the state's lock, then
 * builds one RemoteViews that it applies to all widget ids. While the service instance exists,
 * prev, play/pause and next start the service with an action; otherwise every tap opens
 * MainActivity. refresh() repaints outside the system's onUpdate cycle.
 */
package com.sellevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.RemoteViews;

/**
 * Widget "ahora suena": portada, dos líneas y prev/play/next. Lee el estado
 * estático de MediaPlaybackService (.state y .instance); toda acción se entrega
 * al servicio.
 */
public class NowPlayingWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    render(context, appWidgetManager, appWidgetIds);
  }

  /** Repinta todos los widgets colocados. */
  static void refresh(Context context) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    int[] ids = mgr.getAppWidgetIds(new ComponentName(context, NowPlayingWidget.class));
    // Does nothing when no widget is placed.
    if (ids != null && ids.length > 0) render(context, mgr, ids);
  }

  private static void render(Context context, AppWidgetManager mgr, int[] ids) {
    MediaPlaybackService.State s = MediaPlaybackService.state;
    // alive chooses between the playback view and the idle view whose taps open the app.
    boolean alive = MediaPlaybackService.instance != null;

    RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_now_playing);

    String title;
    String sub;
    Bitmap art;
    boolean playing;
    // Reads the shared state under its lock so the four values come from one consistent snapshot.
    synchronized (s) {
      title = alive ? s.title : "ARTISTUX";
      // Uses the album as the subtitle, falling back to the artist when the album is null or
      // empty.
      sub = alive ? (s.album != null && !s.album.isEmpty() ? s.album : s.artist) : "Toca para abrir";
      art = alive ? s.artwork : null;
      playing = alive && s.playing;
    }
    v.setTextViewText(R.id.w_title, title);
    v.setTextViewText(R.id.w_sub, sub);
    // carátula con esquinas redondeadas; sin ella, el icono de la app
    if (art != null) v.setImageViewBitmap(R.id.w_art, rounded(art, 18));
    else v.setImageViewResource(R.id.w_art, R.mipmap.ic_launcher);
    // The button shows the action it will perform, and its tap sends PAUSE while playing and PLAY
    // otherwise.
    v.setImageViewResource(R.id.w_play, playing ? R.drawable.ic_w_pause : R.drawable.ic_w_play);
    v.setContentDescription(R.id.w_play, playing ? "Pausa" : "Reproducir");

    // Each PendingIntent gets its own request code (20 for the app, 21 to 23 for the service
    // actions), and FLAG_UPDATE_CURRENT refreshes an existing one with the same code.
    PendingIntent openApp = PendingIntent.getActivity(context, 20,
        new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Sin servicio activo, todos los botones abren la app
    v.setOnClickPendingIntent(R.id.w_root, openApp);
    v.setOnClickPendingIntent(R.id.w_prev, alive
        ? action(context, "com.sellevia.app.PREV", 21) : openApp);
    v.setOnClickPendingIntent(R.id.w_play, alive
        ? action(context, playing ? "com.sellevia.app.PAUSE" : "com.sellevia.app.PLAY", 22) : openApp);
    v.setOnClickPendingIntent(R.id.w_next, alive
        ? action(context, "com.sellevia.app.NEXT", 23) : openApp);

    mgr.updateAppWidget(ids, v);
  }

  private static PendingIntent action(Context context, String action, int code) {
    return PendingIntent.getService(context, code,
        new Intent(context, MediaPlaybackService.class).setAction(action),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** Copia del bitmap con esquinas redondeadas. */
  private static Bitmap rounded(Bitmap src, float radiusDp) {
    // Paints the source through a clamped shader into a same-sized ARGB bitmap, so only the
    // rounded rectangle receives pixels and the corners stay transparent.
    int w = src.getWidth(), h = src.getHeight();
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    // The radius scales with the bitmap width rather than screen density: a 320-px cover with
    // radiusDp 18 gets 18 * 320 / 160 = 36-px corners.
    float r = radiusDp * w / 160f; // radio proporcional al ancho de la portada
    canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
    return out;
  }
}
