package com.sellevia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** Lógica de avisos compartida por el plugin y el servicio FCM. */
final class AvisosCore {

    static final String PREFS = "cx_avisos";
    static final String EXTRA_ABRIR = "abrir";

    static final String CANAL_MENSAJES = "sellevia_mensajes";
    static final String CANAL_SOLICITUDES = "sellevia_solicitudes";
    static final String CANAL_ESCUCHA = "sellevia_escucha";

    /**
     * Every notice is posted under this one id and told apart by its tag (clave), so a new notice
     * with the same clave replaces the earlier one.
     */
    private static final int NOTIF_ID = 16728;

    /** true mientras la app está en primer plano. */
    static volatile boolean primerPlano = false;

    private AvisosCore() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Preferencia activa para este tipo de aviso (por defecto, activo). */
    static boolean tipoActivo(Context ctx, String tipo) {
        // A null or unknown tipo counts as disabled. The three known types count as enabled until
        // a stored preference says otherwise.
        if (tipo == null) return false;
        switch (tipo) {
            case "mensajes":
            case "solicitudes":
            case "escucha":
                return prefs(ctx).getBoolean("pref_" + tipo, true);
            default:
                return false;
        }
    }

    /** true si el usuario permite mostrar notificaciones (permiso del sistema + canal global). */
    static boolean permitido(Context ctx) {
        // From API 33 a runtime permission is needed as well as the app-level switch. Below 33
        // only the switch matters.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    static void crearCanales(Context ctx) {
        // Channels exist only from API 26. Creating a channel whose id already exists keeps the
        // importance the user set.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;

        NotificationChannel mensajes =
                new NotificationChannel(CANAL_MENSAJES, "Mensajes", NotificationManager.IMPORTANCE_HIGH);
        mensajes.setDescription("Mensajes de chat de tus amigos");

        NotificationChannel solicitudes =
                new NotificationChannel(
                        CANAL_SOLICITUDES, "Solicitudes de amistad", NotificationManager.IMPORTANCE_DEFAULT);
        solicitudes.setDescription("Quién quiere ser tu amigo");

        NotificationChannel escucha =
                new NotificationChannel(
                        CANAL_ESCUCHA, "Escuchar juntos", NotificationManager.IMPORTANCE_DEFAULT);
        escucha.setDescription("Invitaciones y peticiones para escuchar juntos");

        mgr.createNotificationChannel(mensajes);
        mgr.createNotificationChannel(solicitudes);
        mgr.createNotificationChannel(escucha);
    }

    /**
     * A null or unknown tipo falls back to the messages channel.
     */
    static String canalDe(String tipo) {
        if ("solicitudes".equals(tipo)) return CANAL_SOLICITUDES;
        if ("escucha".equals(tipo)) return CANAL_ESCUCHA;
        return CANAL_MENSAJES;
    }

    /**
     * Muestra una notificación del sistema. Al tocarla se abre MainActivity con el
     * extra {@link #EXTRA_ABRIR} para que la web navegue donde corresponde.
     */
    static void mostrar(
            Context ctx, String tipo, String clave, String titulo, String texto, String abrir) {
        if (!permitido(ctx)) return;
        // Notices without a clave share the "general" tag and replace each other.
        if (clave == null || clave.isEmpty()) clave = "general";

        // Runs before posting because, on API 26+, a notification on a channel that does not exist
        // is not shown.
        crearCanales(ctx);

        // With both flags, a MainActivity already on top gets the tap through onNewIntent instead
        // of a new instance being stacked.
        Intent intent =
                new Intent(ctx, MainActivity.class)
                        .setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null abrir is sent as "", which the plugin consumes without emitting an event.
        intent.putExtra(EXTRA_ABRIR, abrir == null ? "" : abrir);
        // Android tells PendingIntents apart by request code and intent without extras: the action
        // names the clave, so claves with the same hashCode() still get one each.
        intent.setAction(EXTRA_ABRIR + ":" + clave);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT puts the clave's latest abrir into its PendingIntent. FLAG_IMMUTABLE
        // is required from API 31.
        PendingIntent pi =
                PendingIntent.getActivity(ctx, clave.hashCode(), intent, pendingFlags);

        // Only "mensajes" gets the message category and high priority. Any other tipo, including
        // null, is social at default priority.
        boolean mensaje = "mensajes".equals(tipo);
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(ctx, canalDe(tipo))
                        .setSmallIcon(R.drawable.ic_stat_sellevia)
                        .setColor(0xFFFF2A2A)
                        .setContentTitle(titulo == null || titulo.isEmpty() ? "ARTISTUX" : titulo)
                        .setContentText(texto == null ? "" : texto)
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(texto == null ? "" : texto))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setCategory(mensaje ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
                        .setPriority(
                                mensaje
                                        ? NotificationCompat.PRIORITY_HIGH
                                        : NotificationCompat.PRIORITY_DEFAULT);

        try {
            // The permission can be revoked between permitido() and this call, which makes notify
            // throw.
            NotificationManagerCompat.from(ctx).notify(clave, NOTIF_ID, b.build());
        } catch (SecurityException ignored) {
            // Sin permiso: no se publica, pero la app no se cae.
        }
    }

    /** Retira las notificaciones de una conversación/aviso concreto. */
    static void quitar(Context ctx, String clave) {
        // Cancels by the same tag and fixed id that mostrar posts with.
        if (clave == null) return;
        NotificationManagerCompat.from(ctx).cancel(clave, NOTIF_ID);
    }
}
