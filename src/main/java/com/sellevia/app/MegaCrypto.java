/*
 * Resolves a mega file link (an 8-character handle, '!', then a 43-character key) into a decrypted
 * stream limited to a byte range. info() posts the handle to the mega API, decrypts the returned
 * file name with the AES key derived from the link, and caches name, size and download URL per
 * link for two hours. open() builds the CTR counter and fetches a block-aligned HTTP range from
 * the cached URL. If the server reports that URL gone, it renews it once. It then wraps the
 * decrypted body in Recortado, which trims it to the exact requested bytes. Failures surface as
 * MegaException with a kind string callers can branch on.
 */
package com.sellevia.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Descarga y descifra archivos de enlaces de mega.nz. Protocolo: la API
 * anónima api.mega.co.nz/cs y descifrado AES-CTR con la clave del propio link.
 */
final class MegaCrypto {

  /**
   * IOException that carries a machine-readable kind ("missing", "blocked", "quota", "net",
   * "temp", "expired" or "range") next to the user-facing message; open() checks the kind to
   * decide whether to refresh the download URL.
   */
  static final class MegaException extends IOException {
    final String kind;
    MegaException(String kind, String msg) { super(msg); this.kind = kind; }
  }

  /**
   * One cached API answer for a link; at is the wall-clock time it was fetched, compared against
   * TTL in info().
   */
  static final class Info {
    String name;
    long size;
    String url;        // URL de descarga directa emitida por la API
    long at;
  }

  /** Stream descifrado recortado a [start..end] + tamaño, rango y nombre. */
  static final class Opened {
    InputStream stream;
    long size;
    long start;
    long end;
    String name;
  }

  /**
   * Group 1 is the handle sent to the API and group 2 the base64url key; 43 unpadded characters
   * decode to the 32 bytes that aesKey() requires.
   */
  private static final Pattern ID = Pattern.compile("^([A-Za-z0-9_-]{8})!([A-Za-z0-9_-]{43})$");
  /** The system property mega.api points it elsewhere, such as a stand-in on this machine. */
  private static final String API = "https://g.api.mega.co.nz/cs";
  private static final long TTL = 2L * 60 * 60 * 1000; // validez de la caché: 2 h
  /**
   * Keyed by the full link string and guarded by synchronizing on the map itself; entries are only
   * replaced on a refetch, never removed.
   */
  private static final Map<String, Info> CACHE = new HashMap<>();

  private MegaCrypto() {}

  /**
   * Checks only the shape of the link, not that the file exists or that the key is right.
   */
  static boolean valid(String link) {
    return link != null && ID.matcher(link).matches();
  }

  // ── utilidades ────────────────────────────────────────────────────────────

  private static byte[] b64(String s) {
    // URL_SAFE matches the '-' and '_' alphabet used in links and API attributes, and NO_PADDING
    // accepts their unpadded lengths.
    return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Folds the 32-byte link key into the 16-byte AES key by XORing its two halves, so key[0] is
   * k[0] ^ k[16]; returns null for a malformed link, which callers report as "missing".
   */
  private static byte[] aesKey(String link) {
    Matcher m = ID.matcher(link);
    if (!m.matches()) return null;
    byte[] k = b64(m.group(2));
    if (k.length != 32) return null;                    // solo claves de archivo de 32 B
    byte[] key = new byte[16];                          // k[0..16] xor k[16..32]
    for (int i = 0; i < 16; i++) key[i] = (byte) (k[i] ^ k[16 + i]);
    return key;
  }

  /**
   * Takes the 8 CTR nonce bytes from offset 16 of the raw 32-byte link key, i.e. the start of its
   * second half; callers run aesKey() on the link first, which has already checked its shape.
   */
  private static byte[] nonce(String link) {
    byte[] k = b64(ID.matcher(link).replaceFirst("$2"));
    byte[] n = new byte[8];                             // bytes 16..24 de la clave
    System.arraycopy(k, 16, n, 0, 8);
    return n;
  }

  /**
   * Decrypts the attribute blob with AES-CBC under a zero IV; a readable blob is "MEGA" followed
   * by JSON whose n field holds the file name. Any decode, length, prefix or JSON failure yields
   * an empty name instead of failing the lookup.
   */
  private static String decryptName(String at, byte[] key) {
    try {
      Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
      byte[] raw = b64(at);
      if (raw.length == 0 || raw.length % 16 != 0) return "";
      // Trailing zero bytes pad the JSON to a whole block and must be removed before parsing.
      String s = new String(c.doFinal(raw), StandardCharsets.UTF_8).replaceAll("\\x00+$", "");
      if (!s.startsWith("MEGA")) return "";             // descifra, pero no se reconoce
      return new JSONObject(s.substring(4)).optString("n", "");
    } catch (Exception e) {
      return "";
    }
  }

  // ── API mega ──────────────────────────────────────────────────────────────

  private static MegaException apiError(int code) {
    // Codes not listed here, including unknown ones, fall back to the retryable "temp" kind.
    if (code == -9) return new MegaException("missing",
        message("missing"));
    if (code == -11 || code == -16 || code == -8) return new MegaException("blocked",
        message("blocked"));
    if (code == -17) return new MegaException("quota",
        message("quota"));
    return new MegaException("temp",
        message("temp"));
  }

  /**
   * Any kind without its own case, such as "temp", gets the generic try-again-later text.
   */
  static String message(String kind) {
    switch (kind) {
      case "missing": return "El archivo ya no existe en mega";
      case "blocked": return "mega ha bloqueado este archivo";
      case "quota": return "mega ha agotado la descarga gratuita: prueba en unas horas";
      case "net": return "No se pudo hablar con mega";
      default: return "mega no puede dar el archivo ahora mismo: prueba en un rato";
    }
  }

  /**
   * Browser User-Agent sent on both the API call and the range downloads.
   */
  static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

  /**
   * Posts a one-command batch for the handle in body and returns the first element of the JSON
   * array reply: a JSONObject on success, or a Number carrying the API error code.
   */
  private static Object apiPost(String body) throws IOException {
    HttpURLConnection con = null;
    try {
      // The mega.api system property, when set, replaces the endpoint; the id query parameter is a
      // fresh random number on each request.
      con = (HttpURLConnection) new URL(System.getProperty("mega.api", API) + "?id=" + new Random().nextInt(1_000_000_000)).openConnection();
      con.setRequestMethod("POST");
      con.setConnectTimeout(15000);
      con.setReadTimeout(15000);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("User-Agent", UA);
      con.setDoOutput(true);
      // body is inserted without escaping, so callers pass only the bare handle from the ID
      // pattern, whose alphabet has no JSON-special characters.
      byte[] data = ("[{\"a\":\"g\",\"g\":1,\"ssl\":2,\"p\":\"" + body + "\"}]")
          .getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = con.getOutputStream()) { os.write(data); }
      // API-level errors come back inside a 200 body as numbers; only a non-200 status counts as a
      // network failure here.
      if (con.getResponseCode() != 200)
        throw new MegaException("net",
            message("net"));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (InputStream is = con.getInputStream()) {
        byte[] buf = new byte[4096]; int n;
        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
      }
      return new JSONArray(bos.toString("UTF-8")).get(0);
    } catch (MegaException e) {
      throw e;
    } catch (Exception e) {
      throw new MegaException("net",
          message("net"));
    } finally {
      if (con != null) con.disconnect();
    }
  }

  /**
   * Serves from CACHE when the entry is younger than TTL, unless force is set.
   */
  static Info info(String link, boolean force) throws IOException {
    byte[] key = aesKey(link);
    if (key == null) throw new MegaException("missing",
        message("missing"));
    synchronized (CACHE) {
      Info hit = CACHE.get(link);
      if (!force && hit != null && System.currentTimeMillis() - hit.at < TTL) return hit;
    }
    // -3/-18: reintentar hasta 3 veces con espera creciente.
    Object res = null;
    // After a -3 or -18 reply it waits 800, 1600 and then 2400 ms before the next try; if the
    // third reply is still one of these codes, apiError() below turns it into "temp".
    for (int intento = 0; intento < 3; intento++) {
      // replaceFirst("$1") reduces the link to its 8-character handle.
      res = apiPost(ID.matcher(link).replaceFirst("$1"));
      if (res instanceof Number
          && (((Number) res).intValue() == -3 || ((Number) res).intValue() == -18)) {
        try { Thread.sleep(800L * (intento + 1)); }
        catch (InterruptedException e) {
          throw new MegaException("temp",
              message("temp"));
        }
      } else break;
    }
    if (res instanceof Number) throw apiError(((Number) res).intValue());
    // A success reply without a g URL cannot be downloaded, so it is treated as temporary.
    if (!(res instanceof JSONObject) || ((JSONObject) res).optString("g", "").isEmpty())
      throw new MegaException("temp",
          message("temp"));
    JSONObject r = (JSONObject) res;
    Info inf = new Info();
    inf.size = r.optLong("s", 0);
    inf.name = decryptName(r.optString("at", ""), key);
    inf.url = r.optString("g");
    inf.at = System.currentTimeMillis();
    synchronized (CACHE) { CACHE.put(link, inf); }
    return inf;
  }

  // ── descarga + descifrado ─────────────────────────────────────────────────

  private static HttpURLConnection rawGet(String url, long from, long to) throws IOException {
    // Requests bytes from..to inclusive, or from up to the end when to is negative; it returns the
    // open connection, which the caller must read and disconnect.
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setInstanceFollowRedirects(true);
    con.setConnectTimeout(15000); con.setReadTimeout(30000);
    con.setRequestProperty("User-Agent", UA);
    con.setRequestProperty("Range", "bytes=" + from + "-" + (to < 0 ? "" : to));
    int code;
    try { code = con.getResponseCode(); }
    catch (IOException e) { con.disconnect(); throw new MegaException("net",
        message("net")); }
    // 206 is the normal answer. A full 200 body is accepted only when the range starts at 0,
    // because its bytes then line up; Recortado still cuts it to the requested length.
    if (code != 206 && !(code == 200 && from == 0)) {
      con.disconnect();
      if (code == 509) throw new MegaException("quota",
          message("quota"));
      // These statuses mark the download URL as no longer valid; the "expired" kind lets open()
      // fetch a fresh one.
      if (code == 403 || code == 404 || code == 410) throw new MegaException("expired",
          message("temp"));
      throw new MegaException("temp",
          message("temp") + " (HTTP " + code + ")");
    }
    return con;
  }

  /** @param end si end>=size o end<0 se sirve hasta el final del archivo. */
  static Opened open(String link, long start, long end) throws IOException {
    byte[] key = aesKey(link);
    if (key == null) throw new MegaException("missing",
        message("missing"));
    Info inf = info(link, false);
    long size = inf.size;
    // Clamps a negative or oversized end to the last byte; for example, size 1000 with end 5000
    // becomes 999.
    if (end < 0 || end >= size) end = size - 1;
    // Also rejects empty files: size 0 gives end -1, so every start fails.
    if (start > end || start >= size)
      throw new MegaException("range",
          "Rango fuera del archivo");
    // CTR decryption must begin on a 16-byte block boundary; start 37 fetches from 32, and
    // Recortado discards the first 5 decrypted bytes.
    long alignedStart = (start / 16) * 16;              // CTR: alinear al bloque de 16 B
    HttpURLConnection con;
    try { con = rawGet(inf.url, alignedStart, end); }
    catch (MegaException e) {
      if (!"expired".equals(e.kind)) throw e;
      // force bypasses the stale cache entry; only one renewal is tried, and a second failure
      // propagates.
      inf = info(link, true);                           // la URL expiró: renovar una vez
      con = rawGet(inf.url, alignedStart, end);
    }
    try {
      // The counter block is the 8 nonce bytes followed by the block index in big-endian order;
      // for alignedStart 32 the index is 2, so iv[15] is 2 and the other counter bytes are 0.
      byte[] iv = new byte[16];                         // IV = nonce(8) + contador del bloque(8)
      System.arraycopy(nonce(link), 0, iv, 0, 8);
      long block = alignedStart / 16;
      for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (block >>> (8 * i));
      Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      Opened o = new Opened();
      // skipFirst is start - alignedStart (0 to 15) and the length is end - start + 1, so the
      // stream yields exactly bytes start..end; the connection is passed along so closing the
      // stream disconnects it.
      o.stream = new Recortado(new CipherInputStream(con.getInputStream(), c),
          start - alignedStart, end - start + 1, con);
      o.size = size;
      o.start = start;
      o.end = end;
      o.name = inf.name;
      return o;
    } catch (Exception e) {
      con.disconnect();
      throw new MegaException("temp",
          message("temp"));
    }
  }

  /** Descarta los bytes del descifrado hasta alinear con `start` y corta al llegar a `end`. */
  private static final class Recortado extends FilterInputStream {
    /**
     * skipFirst counts decrypted bytes still to drop before the requested start, and left counts
     * bytes still to hand out.
     */
    private long skipFirst, left;
    private final HttpURLConnection con;
    Recortado(InputStream in, long skipFirst, long len, HttpURLConnection con) {
      super(in); this.skipFirst = skipFirst; this.left = len; this.con = con;
    }
    /**
     * Runs before each read; if the body ends before the skip completes, both counters drop to
     * zero so reads report end of stream.
     */
    private void descartar() throws IOException {
      byte[] b = new byte[16];
      while (skipFirst > 0) {
        int n = in.read(b, 0, (int) Math.min(b.length, skipFirst));
        if (n < 0) { skipFirst = 0; left = 0; return; }
        skipFirst -= n;
      }
    }
    @Override public int read() throws IOException {
      // Goes through the array read so the initial discard and the length limit apply to
      // single-byte reads too.
      byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xFF);
    }
    @Override public int read(byte[] b, int off, int len) throws IOException {
      descartar();
      if (left <= 0) return -1;
      // Capping at left stops at end even when the server sends more, as with a full 200 response.
      int n = in.read(b, off, (int) Math.min(len, left));
      if (n > 0) left -= n;
      return n;
    }
    /**
     * Reads through this class rather than delegating to the underlying stream, so skipped bytes
     * count against left and the initial discard happens first; it returns fewer than n only at
     * end of stream.
     */
    @Override public long skip(long n) throws IOException {
      byte[] tmp = new byte[4096]; long done = 0;
      while (done < n) {
        int r = read(tmp, 0, (int) Math.min(tmp.length, n - done));
        if (r < 0) break;
        done += r;
      }
      return done;
    }
    @Override public void close() throws IOException {
      // Disconnects even when closing the cipher stream throws.
      try { super.close(); } finally { con.disconnect(); }
    }
  }
}
