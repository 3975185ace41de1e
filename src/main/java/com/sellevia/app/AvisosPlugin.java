package com.sellevia.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Puente entre la web (JS) y las notificaciones nativas.
 *
 * <ul>
 *   <li><b>token</b> &larr; devuelve el token FCM de este dispositivo.</li>
 *   <li><b>permiso</b> / <b>pedirPermiso</b> &larr; estado y petición del permiso al sistema.</li>
 *   <li><b>mostrar</b> &larr; pinta una notificación.</li>
 *   <li><b>quitar</b> &larr; retira una notificación concreta.</li>
 *   <li><b>guardarPrefs</b> &larr; qué tipos de aviso están activos (se comprueban en nativo, no en la web).</li>
 * </ul>
 *
 * Eventos (web &larr; nativo): <b>token</b>, <b>abrir</b> ({abrir}).
 */
@CapacitorPlugin(
        name = "Avisos",
        permissions = {
            @Permission(
                    alias = "notifications",
                    strings = {Manifest.permission.POST_NOTIFICATIONS})
        })
public class AvisosPlugin extends Plugin {

    @Override
    public void load() {
        // Channels are created at load so they exist before the first FCM message or settings
        // screen.
        AvisosCore.crearCanales(getContext());

        // Los tokens nuevos llegan desde el servicio FCM.
        AvisosService.listener =
                token -> {
                    // Each load replaces the service listener with one bound to this plugin
                    // instance.
                    JSObject data = new JSObject();
                    data.put("token", token);
                    notifyListeners("token", data);
                };

        // Si la app se abrió tocando una notificación, entrega el destino cuando la web escuche.
        if (getActivity() != null) {
            // Cold start: the launch intent itself may carry the destination of a tapped
            // notification.
            entregar(getActivity().getIntent());
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // La app ya estaba abierta: aquí llega la notificación tocada.
        super.handleOnNewIntent(intent);
        entregar(intent);
    }

    @Override
    protected void handleOnDestroy() {
        // After this the service still stores new tokens in prefs, and token() can read them back
        // on failure.
        AvisosService.listener = null;
    }

    private void entregar(Intent intent) {
        if (intent == null) return;
        String abrir = intent.getStringExtra(AvisosCore.EXTRA_ABRIR);
        if (abrir == null) return;
        // Removed before the empty check, so a redelivered intent (for example after recreation)
        // never fires again, even for "".
        intent.removeExtra(AvisosCore.EXTRA_ABRIR); // solo se entrega una vez
        if (abrir.isEmpty()) return;
        JSObject data = new JSObject();
        data.put("abrir", abrir);
        // retain=true keeps the event until a JS listener is added, covering a cold start where
        // the web is not listening yet.
        notifyListeners("abrir", data, true);
    }

    /** Estado del permiso efectivo: si/no/preguntar. */
    private String estado() {
        // On API 33+ a granted permission can still give "no" if the user turned notifications
        // off. Any state other than granted or denied is "preguntar". Below 33 the answer is never
        // "preguntar".
        if (Build.VERSION.SDK_INT >= 33) {
            PermissionState ps = getPermissionState("notifications");
            if (ps == PermissionState.GRANTED) {
                return AvisosCore.permitido(getContext()) ? "si" : "no";
            }
            if (ps == PermissionState.DENIED) return "no";
            return "preguntar";
        }
        return AvisosCore.permitido(getContext()) ? "si" : "no";
    }

    private void responder(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("estado", estado());
        call.resolve(ret);
    }

    @PluginMethod
    public void permiso(PluginCall call) {
        responder(call);
    }

    @PluginMethod
    public void pedirPermiso(PluginCall call) {
        // Below 33 there is no runtime permission to request, so the current state is returned at
        // once.
        if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // "permisoResult" must match the name of the @PermissionCallback method.
            requestPermissionForAlias("notifications", call, "permisoResult");
        } else {
            responder(call);
        }
    }

    @PermissionCallback
    private void permisoResult(PluginCall call) {
        responder(call);
    }

    @PluginMethod
    public void token(PluginCall call) {
        // Firebase es opcional: si no está inicializado no hay token (no es un error).
        JSObject ret = new JSObject();
        try {
            // Without an initialised FirebaseApp, FirebaseMessaging cannot be used, so the call
            // resolves with a null token.
            if (FirebaseApp.getApps(getContext()).isEmpty()) {
                ret.put("token", JSObject.NULL);
                call.resolve(ret);
                return;
            }
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(
                            task -> {
                                String t = null;
                                if (task.isSuccessful()) {
                                    t = task.getResult();
                                } else {
                                    // Falls back to the last token saved by onNewToken. It may be
                                    // stale, or null if none was ever saved.
                                    t = AvisosCore.prefs(getContext()).getString("fcm_token", null);
                                }
                                ret.put("token", t == null ? JSObject.NULL : t);
                                call.resolve(ret);
                            });
        } catch (Throwable e) {
            ret.put("token", JSObject.NULL);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void mostrar(PluginCall call) {
        // This path skips the tipoActivo and primerPlano checks. Only FCM messages are filtered by
        // them.
        AvisosCore.mostrar(
                getContext(),
                call.getString("tipo", "mensajes"),
                call.getString("clave", ""),
                call.getString("titulo", ""),
                call.getString("texto", ""),
                call.getString("abrir", ""));
        call.resolve();
    }

    @PluginMethod
    public void quitar(PluginCall call) {
        AvisosCore.quitar(getContext(), call.getString("clave", ""));
        call.resolve();
    }

    @PluginMethod
    public void guardarPrefs(PluginCall call) {
        // Only an explicit false disables a type. A missing or null value stores true. The keys
        // match the "pref_" + tipo read by tipoActivo.
        AvisosCore.prefs(getContext())
                .edit()
                .putBoolean("pref_mensajes", !Boolean.FALSE.equals(call.getBoolean("mensajes", true)))
                .putBoolean("pref_solicitudes", !Boolean.FALSE.equals(call.getBoolean("solicitudes", true)))
                .putBoolean("pref_escucha", !Boolean.FALSE.equals(call.getBoolean("escucha", true)))
                .apply();
        call.resolve();
    }
}
