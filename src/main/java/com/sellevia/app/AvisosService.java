package com.sellevia.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe los avisos que llegan por FCM y los muestra si el usuario tiene activo ese
 * tipo de aviso y la app no está en primer plano.
 */
public class AvisosService extends FirebaseMessagingService {

    /** Notifica el token de este dispositivo al plugin (web) cuando Firebase lo asigna o cambia. */
    interface TokenListener {
        void nuevo(String token);
    }

    /**
     * Written by the plugin and read on the FCM thread, hence volatile.
     */
    static volatile TokenListener listener;

    @Override
    public void onNewToken(String token) {
        // Saved first so token() has a fallback even when no plugin is listening.
        AvisosCore.prefs(this).edit().putString("fcm_token", token).apply();
        // Local copy so the plugin clearing the listener between the check and the call cannot
        // cause a null dereference.
        TokenListener l = listener;
        if (l != null) l.nuevo(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        Context ctx = getApplicationContext();

        String tipo = d.get("tipo");
        if (!AvisosCore.tipoActivo(ctx, tipo)) return; // el usuario no quiere este aviso
        if (AvisosCore.primerPlano) return; // con la app abierta no se avisa

        // Missing data keys arrive as null. mostrar substitutes defaults for them.
        AvisosCore.mostrar(
                ctx, tipo, d.get("clave"), d.get("titulo"), d.get("texto"), d.get("abrir"));
    }
}
