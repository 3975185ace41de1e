package com.sellevia.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

/**
 * Vive mientras suena el reproductor de fondo de SelleviaNativePlugin: guarda lo que suena para
 * el widget y le pasa al plugin los botones del widget (PREV, PLAY, PAUSE, NEXT).
 */
public class MediaPlaybackService extends Service {

  /** Lo que suena ahora. Se lee y se escribe con su candado. */
  static final class State {
    String title;
    String artist;
    String album;
    Bitmap artwork;
    boolean playing;
  }

  /** Recibe en el plugin las acciones que llegan al servicio. */
  interface ActionListener {
    void accion(String action);
  }

  static final State state = new State();
  /** El servicio vivo, o null. */
  static volatile MediaPlaybackService instance;
  /** Written by the plugin in load and cleared in handleOnDestroy, hence volatile. */
  static volatile ActionListener listener;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    NowPlayingWidget.refresh(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    ActionListener l = listener;
    if (action != null && l != null) l.accion(action);
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    instance = null;
    NowPlayingWidget.refresh(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
