package com.sellevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter2;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Una sola puerta para todo lo propio de la app:
 *
 *  · Interfaz  ({@code web*})  – la propia interfaz, bajada en un trozo.
 *  · Player    ({@code bg*})   – el audio en segundo plano.
 *  · Mega      ({@code mega*}) – los temas bajados de mega.
 *  · APK       ({@code apk*})  – la versión nueva de la app.
 *  · Mantenimiento ({@code storageInfo}, {@code clearCache}) – espacio y caché.
 *  · Salida    ({@code showOutputSwitcher}, {@code getOutput}) – a dónde va el sonido.
 */
@CapacitorPlugin(name = "SelleviaNative")
public class SelleviaNativePlugin extends Plugin {

    private static final Pattern VERSION    = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
    private static final Pattern SHA256     = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern MEGA_KEY   = Pattern.compile("^(?:[a-f0-9]{32}|(?:igg|dl)-[a-z0-9]{2,160})$");
    private static final Pattern AUDIO_EXT  = Pattern.compile("^(mp3|m4a|mp4|aac|wav|flac|ogg|oga|opus|webm|weba|mov|m4v|aif|aiff)$");
    /** El plazo que da la interfaz nueva para avisar de que vive. */
    private static final long WATCHDOG_MS   = 30000;

    // ───────────────────────────────────────────────── Sala de la APK ────────
    //   Bajar y guardar la versión nueva de la app, con su progreso.

    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final AtomicBoolean apkBusy = new AtomicBoolean(false);
    private final AtomicBoolean webBusy = new AtomicBoolean(false);

    /**
     * Borra un árbol entero de ficheros. Solo se usa para lo que la app se ha
     * bajado ella misma o para sus propios ficheros de trabajo.
     */
    private static void rmrf(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) rmrf(k);
        f.delete();
    }

    @PluginMethod
    public void apkUpdate(PluginCall call) {
        String url  = call.getString("url", "");
        String ver  = call.getString("version", "");
        long   size = call.getData().optLong("size", 0L); // the web sends small numbers as int
        boolean install = Boolean.TRUE.equals(call.getBoolean("install", true));
        // Las direcciones locales (no https) solo se admiten en la app
        // depurable, nunca en la que le llega a la gente.
        boolean dev = (getContext().getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && url != null
                && (url.startsWith("http://127.0.0.1:") || url.startsWith("http://10.0.2.2:"));
        if (url == null || !(url.startsWith("https://") || dev) || ver == null
                || !VERSION.matcher(ver).matches()) {
            call.resolve(fail("Versión no válida"));
            return;
        }
        if (!apkBusy.compareAndSet(false, true)) {
            call.resolve(fail("Ya se está bajando"));
            return;
        }
        pool.execute(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "updates");
                File apk = new File(dir, "ARTISTUX-" + ver + ".apk"); // versión en el nombre: nada viejo colisiona
                boolean have = apk.exists() && size > 0 && apk.length() == size;
                if (!have) {
                    // Antes de bajar una APK nueva se tira lo que hubiera de antes.
                    rmrf(dir);
                    dir.mkdirs();
                    File part = new File(dir, "descarga.part");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        conn.disconnect();
                        throw new Exception("La nube respondió " + code);
                    }
                    long total = conn.getContentLengthLong();
                    try (InputStream in = new BufferedInputStream(conn.getInputStream());
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[65536];
                        long done = 0, lastNotify = 0;
                        int read;
                        while ((read = in.read(buf)) != -1) {
                            out.write(buf, 0, read);
                            done += read;
                            long now = System.currentTimeMillis();
                            if (now - lastNotify > 200) {
                                lastNotify = now;
                                JSObject ev = new JSObject();
                                ev.put("loaded", done);
                                ev.put("total", total);
                                notifyListeners("apkProgress", ev);
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // Si dijo un tamaño y no vino, no se instala a medias.
                    if (size > 0 && part.length() != size) {
                        throw new Exception("La descarga no ha llegado entera");
                    }
                    if (!part.renameTo(apk)) throw new Exception("No se pudo guardar la APK");
                }
                if (!install) {
                    JSObject ok = new JSObject(); ok.put("ok", true);
                    call.resolve(ok);
                    return;
                }
                // En Android 8+ hace falta el permiso de "orígenes desconocidos"
                // (para ESTA app). Mientras no lo tenga, se abre su pantalla de ajustes.
                if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager()
                        .canRequestPackageInstalls()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    JSObject ok = new JSObject(); ok.put("ok", false); ok.put("needsPermission", true);
                    call.resolve(ok);
                    return;
                }
                Uri uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", apk);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "application/vnd.android.package-archive");
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(view);
                JSObject ok = new JSObject(); ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e) {
                call.resolve(fail(e.getMessage() != null ? e.getMessage() : "No se pudo bajar la versión nueva"));
            } finally {
                apkBusy.set(false);
            }
        });
    }

    // ───────────────────────────────────────────────── Sala de mantenimiento ──

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) total += sizeOf(k);
        return total;
    }

    @PluginMethod
    public void storageInfo(PluginCall call) {
        pool.execute(() -> {
            JSObject out = new JSObject();
            try {
                StatFs st = new StatFs(getContext().getFilesDir().getAbsolutePath());
                out.put("free", st.getAvailableBytes());
                out.put("total", st.getTotalBytes());
            } catch (Exception e) {
                out.put("free", 0); out.put("total", 0);
            }
            // El caché de la app, sin contar la APK guardada en "updates".
            File cache = getContext().getCacheDir();
            long apks = sizeOf(new File(cache, "updates"));
            out.put("cache", sizeOf(cache) - apks);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        // Se vacía el caché de la webview y el de la app, salvo la APK en "updates".
        // La interfaz bajada vive fuera del caché y no se toca.
        getActivity().runOnUiThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                if (wv != null) wv.clearCache(true);
            } catch (Exception ignored) {}
            pool.execute(() -> {
                File cache = getContext().getCacheDir();
                File[] kids = cache.listFiles();
                if (kids != null) {
                    for (File k : kids) {
                        if (!"updates".equals(k.getName())) rmrf(k);
                    }
                }
                JSObject ok = new JSObject(); ok.put("ok", true);
                call.resolve(ok);
            });
        });
    }

    // ───────────────────────────────────────────────── Sala de la interfaz ───
    //   La interfaz, bajada en un trozo: se baja, se comprueba, se activa y, si
    //   la nueva no levanta, se vuelve sola a la interfaz de base. Sin huella
    //   válida, el paquete no entra.

    private SharedPreferences capPrefs() {
        return getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private SharedPreferences webPrefs() {
        return getContext().getSharedPreferences("sellevia_web", Context.MODE_PRIVATE);
    }

    private File webRoot() {
        return new File(getContext().getFilesDir(), "web");
    }

    /** ¿Es esta una interfaz NUESTRA, guardada en nuestra casa? */
    private boolean isWebDir(String p) {
        return p != null && !p.isEmpty()
            && p.startsWith(webRoot().getAbsolutePath() + File.separator);
    }

    /** La interfaz que Capacitor está sirviendo ahora mismo. */
    private String currentBase() {
        try { return getBridge().getServerBasePath(); } catch (Exception e) { return ""; }
    }

    @Override
    public void load() {
        // Los botones del widget llegan por el servicio del player.
        MediaPlaybackService.listener = this::bgAction;
        // Decide, antes que nada, desde qué carpeta se sirve la interfaz.
        String base = capPrefs().getString("serverBasePath", "");
        if (!isWebDir(base)) return;

        if (!new File(base, "index.html").exists()) {
            // Una interfaz sin primera página no es una interfaz.
            capPrefs().edit().putString("serverBasePath", "").apply();
            return;
        }
        SharedPreferences w = webPrefs();
        if (base.equals(w.getString("confirmed", ""))) return; // la de confianza: tal cual

        // Una interfaz aún sin confirmar: se le aguantan como mucho tres
        // aperturas antes de volver a la de base.
        int n = w.getInt("boots", 0) + 1;
        w.edit().putInt("boots", n).apply();
        if (n >= 3) {
            rollback(base, false);
        } else {
            watch(base);
        }
    }

    /** Si la nueva no da señal de vida a tiempo, se la descarta. */
    private void watch(String base) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!base.equals(currentBase())) return; // ya no es la que se sirve
            if (base.equals(webPrefs().getString("confirmed", ""))) return;
            rollback(base, true);
        }, WATCHDOG_MS);
    }

    private void rollback(String base, boolean reloadNow) {
        // Se marca como mala pero no se borra.
        webPrefs().edit().putString("bad", new File(base).getName()).putInt("boots", 0).apply();
        capPrefs().edit().putString("serverBasePath", "").apply();
        if (reloadNow) {
            // Se vuelve en el acto a la interfaz de base.
            getActivity().runOnUiThread(() -> getBridge().setServerAssetPath("public"));
        }
    }

    @PluginMethod
    public void webInfo(PluginCall call) {
        JSObject out = new JSObject();
        out.put("native", BuildConfig.CX_NATIVE);
        String base = currentBase();
        out.put("active", isWebDir(base) ? new File(base).getName() : null);
        out.put("bad", webPrefs().getString("bad", null));
        call.resolve(out);
    }

    @PluginMethod
    public void webDownload(PluginCall call) {
        String url    = call.getString("url", "");
        String ver    = call.getString("version", "");
        String sha256 = call.getString("sha256", "");
        long   size   = call.getData().optLong("size", 0L); // the web sends small numbers as int
        // Igual que la APK: las direcciones locales solo se admiten en la app depurable.
        boolean dev = (getContext().getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && url != null
                && (url.startsWith("http://127.0.0.1:") || url.startsWith("http://10.0.2.2:"));
        if (url == null || !(url.startsWith("https://") || dev) || ver == null || sha256 == null
                || !VERSION.matcher(ver).matches() || !SHA256.matcher(sha256).matches()) {
            call.resolve(fail("Paquete no válido"));
            return;
        }
        if (!webBusy.compareAndSet(false, true)) {
            call.resolve(fail("Ya se está bajando"));
            return;
        }
        pool.execute(() -> {
            File root = webRoot();
            File part = new File(root, "descarga.part");
            File tmp  = new File(root, ver + ".tmp");
            File dir  = new File(root, ver);
            try {
                if (new File(dir, "index.html").exists()) { // ya está bajada y lista
                    JSObject ok = new JSObject(); ok.put("ok", true);
                    call.resolve(ok); return;
                }
                root.mkdirs();
                MessageDigest sha = MessageDigest.getInstance("SHA-256");

                // Uno: se baja entera y se hashea mientras se escribe.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    conn.disconnect();
                    throw new Exception("La nube respondió " + code);
                }
                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        sha.update(buf, 0, read);
                    }
                } finally {
                    conn.disconnect();
                }
                if (size > 0 && part.length() != size) {
                    throw new Exception("La descarga no ha llegado entera");
                }

                // Dos: la huella. Sin ella, ese paquete no entra en la app.
                StringBuilder got = new StringBuilder();
                for (byte b : sha.digest()) got.append(String.format("%02x", b));
                if (!got.toString().equals(sha256)) {
                    throw new Exception("El paquete no es el publicado");
                }

                // Tres: se descomprime en su carpeta temporal, sin dejar salir ningún nombre.
                rmrf(tmp);
                tmp.mkdirs();
                String within = tmp.getCanonicalPath() + File.separator;
                try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(part)))) {
                    ZipEntry ze;
                    byte[] buf = new byte[65536];
                    while ((ze = zin.getNextEntry()) != null) {
                        File dest = new File(tmp, ze.getName());
                        if (!dest.getCanonicalPath().startsWith(within)) {
                            throw new Exception("Paquete no válido");
                        }
                        if (ze.isDirectory()) { dest.mkdirs(); continue; }
                        dest.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(dest)) {
                            int n; while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                        }
                    }
                }
                if (!new File(tmp, "index.html").exists()) {
                    throw new Exception("Al paquete le falta index.html");
                }

                // Cuatro: a su sitio. Las versiones viejas siguen; cuál se usa lo decide el arranque.
                rmrf(dir);
                if (!tmp.renameTo(dir)) throw new Exception("No se pudo guardar el paquete");

                JSObject ok = new JSObject(); ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e) {
                rmrf(tmp);
                call.resolve(fail(e.getMessage() != null ? e.getMessage() : "No se pudo bajar la interfaz nueva"));
            } finally {
                part.delete();
                webBusy.set(false);
            }
        });
    }

    @PluginMethod
    public void webApply(PluginCall call) {
        String ver = call.getString("version", "");
        boolean now = Boolean.TRUE.equals(call.getBoolean("now", false));
        if (ver == null || !VERSION.matcher(ver).matches()
                || !new File(new File(webRoot(), ver), "index.html").exists()) {
            call.resolve(fail("Ese paquete no está bajado"));
            return;
        }
        String dest = new File(webRoot(), ver).getAbsolutePath();
        capPrefs().edit().putString("serverBasePath", dest).apply();
        webPrefs().edit().putInt("boots", 0).apply();

        JSObject ok = new JSObject(); ok.put("ok", true);
        call.resolve(ok);

        // Si se pide, la interfaz nueva se carga en el acto y se vigila que viva.
        if (now) {
            getActivity().runOnUiThread(() -> {
                getBridge().setServerBasePath(dest);
                watch(dest);
            });
        }
    }

    @PluginMethod
    public void webReady(PluginCall call) {
        // La interfaz en pantalla da señal de vida: si es una bajada, queda
        // confirmada. Luego se borra todo paquete bajado que no sea ni la que
        // está en pantalla ni la guardada para el próximo arranque.
        String base = currentBase();
        if (isWebDir(base)) {
            webPrefs().edit().putString("confirmed", base).putInt("boots", 0).apply();
        }
        String served = capPrefs().getString("serverBasePath", "");
        pool.execute(() -> {
            File root = webRoot();
            File[] kids = root.listFiles();
            if (kids == null) return;
            for (File k : kids) {
                String path = k.getAbsolutePath();
                if (path.equals(base) || path.equals(served)) continue;
                if (k.getName().equals("descarga.part")) continue;
                rmrf(k);
            }
        });
        JSObject ok = new JSObject(); ok.put("ok", true);
        call.resolve(ok);
    }

    // ───────────────────────────────────────────────── Sala del player ──────
    //   Reproductor nativo con wake lock. Lee ficheros locales de la app o
    //   enlaces http(s).

    private MediaPlayer bg;
    /** El reproductor ya está preparado. */
    private boolean bgPrepared = false;
    /** Lo último que se ha pedido: sonar o estar en pausa. */
    private boolean bgWantPlay = false;
    /** Posición pedida en ms; se aplica al preparar. */
    private long bgSeekTo = 0;
    private final Handler main = new Handler(Looper.getMainLooper());

    private void bgRelease() {
        if (bg == null) return;
        try { bg.release(); } catch (Exception ignored) {}
        bg = null;
        bgPrepared = false;
        bgWantPlay = false;
        bgShow();
        getContext().stopService(new Intent(getContext(), MediaPlaybackService.class));
    }

    /** Suena o se pausa lo que haya, y el widget se entera. */
    private void bgSet(boolean play) {
        bgWantPlay = play;
        if (bg != null && bgPrepared && bg.isPlaying() != play) {
            if (play) bg.start(); else bg.pause();
        }
        bgShow();
    }

    /** El widget cuenta como sonando lo que está preparado y sonando. */
    private void bgShow() {
        synchronized (MediaPlaybackService.state) {
            MediaPlaybackService.state.playing = bg != null && bgPrepared && bgWantPlay;
        }
        NowPlayingWidget.refresh(getContext());
    }

    /** Botones del widget: play y pausa se atienden aquí; anterior y siguiente, en la web. */
    private void bgAction(String action) {
        switch (action) {
            case "com.sellevia.app.PLAY": main.post(() -> bgSet(true)); break;
            case "com.sellevia.app.PAUSE": main.post(() -> bgSet(false)); break;
            case "com.sellevia.app.PREV": notifyListeners("bgPrev", new JSObject()); break;
            case "com.sellevia.app.NEXT": notifyListeners("bgNext", new JSObject()); break;
            default: break;
        }
    }

    /** Lo que suena pasa al servicio y al widget; la carátula se lee fuera del hilo principal. */
    private void bgNowPlaying(MediaPlayer mp, String title, String artist, String album, String art) {
        synchronized (MediaPlaybackService.state) {
            MediaPlaybackService.state.title = title;
            MediaPlaybackService.state.artist = artist;
            MediaPlaybackService.state.album = album;
            MediaPlaybackService.state.artwork = null;
        }
        try { // Android 8+ no lo deja arrancar con la app en segundo plano: suena igual, sin widget
            getContext().startService(new Intent(getContext(), MediaPlaybackService.class));
        } catch (IllegalStateException ignored) {}
        bgShow();
        String local = localFile(art);
        if (local == null && !isHttp(art)) return;
        new Thread(() -> {
            Bitmap cover = null;
            try (InputStream in = local != null ? new FileInputStream(local) : new URL(art).openStream()) {
                cover = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {}
            Bitmap got = cover;
            main.post(() -> {
                if (bg != mp || got == null) return; // ya suena otra cosa
                synchronized (MediaPlaybackService.state) { MediaPlaybackService.state.artwork = got; }
                NowPlayingWidget.refresh(getContext());
            });
        }).start();
    }

    /** El estado del reproductor tal como lo cuenta la puerta del player. */
    private JSObject bgState() {
        JSObject out = new JSObject();
        out.put("active", bg != null);
        double pos = bgSeekTo / 1000.0;
        double dur = 0;
        boolean playing = false;
        if (bg != null && bgPrepared) {
            try {
                playing = bg.isPlaying();
                try {
                    pos = bg.getCurrentPosition() / 1000.0;
                    dur = Math.max(0, bg.getDuration()) / 1000.0;
                } catch (Exception ignored) {}
            } catch (Exception e) {}
        } else if (bg != null) {
            playing = bgWantPlay;
        }
        out.put("playing", playing);
        out.put("position", pos);
        out.put("duration", dur);
        return out;
    }

    private static boolean isHttp(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    /** Si la url apunta a un fichero nuestro, su ruta real (con candado). */
    private String localFile(String url) {
        if (url == null) return null;
        String local = getBridge().getLocalUrl() + "/_capacitor_file_";
        String rel = url.startsWith(local) ? url.substring(local.length())
                   : url.startsWith("file://") ? url.substring("file://".length())
                   : null;
        if (rel == null) return null;
        try {
            File f = new File(Uri.decode(rel)).getCanonicalFile();
            String data = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath()
                + File.separator;
            // Ni un centímetro más allá de la casa de la app.
            if (f.getPath().startsWith(data)) return f.getPath();
        } catch (Exception ignored) {}
        return null;
    }

    @PluginMethod
    public void bgPlay(PluginCall call) {
        String url = call.getString("url", "");
        double pos = call.getDouble("position", 0.0);
        double vol = call.getDouble("volume", 1.0);
        String ua  = call.getString("ua", "");
        String title = call.getString("title", ""), artist = call.getString("artist", "");
        String album = call.getString("album", ""), art = call.getString("artwork", "");
        String local = localFile(url);
        if (local == null && !isHttp(url)) {
            call.resolve(fail("Enlace no válido"));
            return;
        }
        main.post(() -> {
            bgRelease();
            try {
                MediaPlayer mp = new MediaPlayer();
                bg = mp;
                bgWantPlay = true; // suena en cuanto esté preparado
                bgSeekTo = Math.max(0, (long) (pos * 1000));
                mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
                mp.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
                float v = (float) Math.min(1.0, Math.max(0.0, vol));
                mp.setVolume(v, v);
                if (local != null) {
                    // Fichero propio: se lee del disco, sin red.
                    mp.setDataSource(local);
                } else {
                    // Se manda el User-Agent pedido, si lo hay.
                    Map<String, String> h = new HashMap<>();
                    if (ua != null && !ua.isEmpty()) h.put("User-Agent", ua);
                    mp.setDataSource(getContext(), Uri.parse(url), h);
                }
                mp.setOnPreparedListener(m -> {
                    if (bg != m) return; // un reproductor ya viejo que avisa tarde
                    bgPrepared = true;
                    if (bgSeekTo > 0) {
                        if (Build.VERSION.SDK_INT >= 26) m.seekTo(bgSeekTo, MediaPlayer.SEEK_CLOSEST);
                        else m.seekTo((int) bgSeekTo);
                    }
                    if (bgWantPlay) m.start();
                    bgShow();
                });
                mp.setOnCompletionListener(m -> {
                    if (bg != m) return;
                    bgRelease();
                    notifyListeners("bgEnded", new JSObject());
                });
                mp.setOnErrorListener((m, what, extra) -> {
                    if (bg != m) return true;
                    bgRelease();
                    JSObject ev = new JSObject();
                    ev.put("message", "MediaPlayer " + what + "/" + extra);
                    notifyListeners("bgError", ev);
                    return true; // error ya atendido
                });
                mp.prepareAsync();
                bgNowPlaying(mp, title, artist, album, art);
                JSObject ok = new JSObject(); ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e) {
                bgRelease();
                call.resolve(fail(e.getMessage() != null ? e.getMessage() : "No se pudo reproducir"));
            }
        });
    }

    @PluginMethod
    public void bgPause(PluginCall call) {
        main.post(() -> {
            bgSet(false);
            call.resolve(bgState());
        });
    }

    @PluginMethod
    public void bgResume(PluginCall call) {
        main.post(() -> {
            bgSet(true);
            call.resolve(bgState());
        });
    }

    @PluginMethod
    public void bgSeek(PluginCall call) {
        double pos = call.getDouble("position", 0.0);
        main.post(() -> {
            bgSeekTo = Math.max(0, (long) (pos * 1000));
            if (bg != null && bgPrepared) {
                if (Build.VERSION.SDK_INT >= 26) bg.seekTo(bgSeekTo, MediaPlayer.SEEK_CLOSEST);
                else bg.seekTo((int) bgSeekTo);
            }
            call.resolve(bgState());
        });
    }

    @PluginMethod
    public void bgVolume(PluginCall call) {
        double vol = call.getDouble("volume", 1.0);
        main.post(() -> {
            float v = (float) Math.min(1.0, Math.max(0.0, vol));
            if (bg != null) bg.setVolume(v, v);
            call.resolve(bgState());
        });
    }

    @PluginMethod
    public void bgStatus(PluginCall call) {
        main.post(() -> call.resolve(bgState()));
    }

    @PluginMethod
    public void bgStop(PluginCall call) {
        main.post(() -> {
            JSObject last = bgState();
            bgRelease();
            call.resolve(last);
        });
    }

    @Override
    protected void handleOnDestroy() {
        MediaPlaybackService.listener = null;
        main.post(this::bgRelease);
        pool.shutdown(); // lo que ya corre termina; los hilos ociosos se van
        megaPool.shutdown();
    }

    // ───────────────────────────────────────────────── Sala de mega ──────────────

    private final ExecutorService megaPool = Executors.newFixedThreadPool(2);
    private final AtomicBoolean megaCancelled = new AtomicBoolean(false);

    @PluginMethod
    public void megaCancel(PluginCall call) {
        megaCancelled.set(Boolean.TRUE.equals(call.getBoolean("value", true)));
        JSObject ok = new JSObject(); ok.put("ok", true);
        call.resolve(ok);
    }

    @PluginMethod
    public void megaDownload(PluginCall call) {
        String id  = call.getString("id", "");
        String key = call.getString("key", "");
        String ext = call.getString("ext", "mp3");
        if (!MegaCrypto.valid(id) || key == null || !MEGA_KEY.matcher(key).matches()) {
            call.resolve(fail("Enlace de mega no válido")); return;
        }
        megaPool.execute(() -> {
            File dir = new File(getContext().getFilesDir(), "audio");
            dir.mkdirs();
            File part = new File(dir, key + ".part"); // se guarda con su clave como nombre
            try {
                MegaCrypto.Info info = MegaCrypto.info(id, true);
                String name = info.name;
                String realExt = name != null && name.lastIndexOf('.') >= 0
                    ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : null;
                String storeExt = realExt != null && AUDIO_EXT.matcher(realExt).matches() ? realExt
                    : (ext != null && AUDIO_EXT.matcher(ext.toLowerCase()).matches()) ? ext.toLowerCase()
                    : "mp3";
                long pos = 0, size = info.size;
                byte[] buf = new byte[65536];
                try (OutputStream out = new FileOutputStream(part)) {
                    // Se baja por trozos de 8 MiB.
                    while (pos < size) {
                        if (megaCancelled.get()) throw new Exception("Cancelada");
                        long end = Math.min(pos + 8388608L, size) - 1;
                        int n;
                        try (InputStream in = MegaCrypto.open(id, pos, end).stream) {
                            while ((n = in.read(buf)) != -1) {
                                if (megaCancelled.get()) throw new Exception("Cancelada");
                                out.write(buf, 0, n);
                            }
                        }
                        pos = end + 1;
                    }
                }
                if (part.length() != size) throw new Exception("La descarga no ha llegado entera");
                File dest = new File(dir, key + "." + storeExt);
                if (!part.renameTo(dest)) throw new Exception("No se pudo guardar el archivo");
                JSObject out = new JSObject(); out.put("ok", true); out.put("file", dest.getName());
                call.resolve(out);
            } catch (Exception e) {
                part.delete();
                call.resolve(fail(e.getMessage() != null ? e.getMessage() : "No se pudo bajar de mega"));
            }
        });
    }

    private static JSObject fail(String msg) {
        JSObject o = new JSObject(); o.put("ok", false); o.put("error", msg);
        return o;
    }

    // ───────────────────────────────────────────────── Sala del output ───────
    //   A dónde va el sonido y el selector de salida del sistema.
    //   No hay una puerta universal: se prueba una tras otra hasta que una funciona.

    @PluginMethod
    public void showOutputSwitcher(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();

        // 1. El selector de salida del sistema vía MediaRouter2 (API 34+).
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                if (MediaRouter2.getInstance(ctx).showSystemOutputSwitcher()) {
                    out.put("shown", "system"); call.resolve(out); return;
                }
            } catch (Exception ignored) {}
        }

        // 2. El diálogo de salida del systemUI vía broadcast (API 31+).
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                Intent i = new Intent("com.android.systemui.action.LAUNCH_MEDIA_OUTPUT_DIALOG");
                i.setPackage("com.android.systemui");
                i.putExtra("package_name", ctx.getPackageName());
                ctx.sendBroadcast(i);
                out.put("shown", "systemui"); call.resolve(out); return;
            } catch (Exception ignored) {}
        }

        // 3. El panel de salida de ajustes (API 29+).
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Intent i = new Intent("com.android.settings.panel.action.MEDIA_OUTPUT");
                i.putExtra("com.android.settings.panel.extra.PACKAGE_NAME", ctx.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                out.put("shown", "panel"); call.resolve(out); return;
            } catch (Exception ignored) {}
        }

        // 4. Último recurso: los ajustes de Bluetooth, donde se eligen auriculares.
        try {
            ctx.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            out.put("shown", "bluetooth"); call.resolve(out);
        } catch (Exception e) {
            call.reject("No hay selector de salida");
        }
    }

    @PluginMethod
    public void getOutput(PluginCall call) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        String type = "speaker", name = "";
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            boolean bt = t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || (Build.VERSION.SDK_INT >= 31 && (t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER));
            boolean wired = t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_USB_HEADSET;
            if (bt) { type = "bluetooth"; name = String.valueOf(d.getProductName()); break; } // bluetooth manda
            if (wired) { type = "wired"; name = String.valueOf(d.getProductName()); }
        }
        JSObject out = new JSObject();
        out.put("type", type); out.put("name", name);
        call.resolve(out);
    }
}
