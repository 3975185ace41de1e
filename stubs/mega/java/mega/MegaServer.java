package mega;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Mega's API and file servers, on 127.0.0.1, for tests: written from MegaCrypto's
 * calls, not from Mega's code. The API (/cs) answers [{"a":"g","g":1,"ssl":2,"p":handle}] with
 * the size, the attributes ("at": "MEGA" + {"n": name}, AES-CBC under the link's key) and a file
 * address on this server (/dl/handle), or with an error code. The file address serves Range
 * requests of the file encrypted with AES-CTR under the link's key and nonce.
 */
public final class MegaServer implements AutoCloseable {

  private static final Pattern HANDLE = Pattern.compile("\"p\"\\s*:\\s*\"([^\"]*)\"");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  public final AtomicInteger apiCalls = new AtomicInteger();
  private final Map<String, byte[]> encrypted = new ConcurrentHashMap<>();
  private final Map<String, String> attributes = new ConcurrentHashMap<>();
  private final Map<String, Deque<Integer>> apiErrors = new ConcurrentHashMap<>();
  private final Map<String, Deque<Integer>> fileErrors = new ConcurrentHashMap<>();
  private final HttpServer server;

  public MegaServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cs", this::api);
    server.createContext("/dl/", this::file);
    server.start();
  }

  /** The API's address, for the mega.api property. */
  public String api() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/cs";
  }

  /** Publishes data under an 8-character handle and a 32-byte link key; returns the link. */
  public String put(String handle, byte[] linkKey, String name, byte[] data) throws Exception {
    byte[] key = new byte[16];
    for (int i = 0; i < 16; i++) key[i] = (byte) (linkKey[i] ^ linkKey[16 + i]);
    byte[] iv = new byte[16];
    System.arraycopy(linkKey, 16, iv, 0, 8); // nonce, then a block counter from 0
    Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
    ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    encrypted.put(handle, ctr.doFinal(data));

    String json = "MEGA{\"n\":\"" + name + "\"}";
    byte[] plain = json.getBytes(StandardCharsets.UTF_8);
    byte[] padded = new byte[(plain.length + 15) / 16 * 16];
    System.arraycopy(plain, 0, padded, 0, plain.length);
    Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
    cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
    attributes.put(handle, b64(cbc.doFinal(padded)));
    return handle + "!" + b64(linkKey);
  }

  /** The next API calls for this handle answer these error codes, one each. */
  public void failApi(String handle, Integer... codes) {
    apiErrors.computeIfAbsent(handle, h -> new ArrayDeque<>()).addAll(java.util.List.of(codes));
  }

  /** The next requests of this handle's file answer these HTTP statuses, one each. */
  public void failFile(String handle, Integer... statuses) {
    fileErrors.computeIfAbsent(handle, h -> new ArrayDeque<>()).addAll(java.util.List.of(statuses));
  }

  private static String b64(byte[] b) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  private static Integer next(Map<String, Deque<Integer>> errors, String handle) {
    Deque<Integer> q = errors.get(handle);
    return q == null ? null : q.poll();
  }

  private void api(HttpExchange ex) throws IOException {
    apiCalls.incrementAndGet();
    Matcher m = HANDLE.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String handle = m.find() ? m.group(1) : "";
    Integer error = next(apiErrors, handle);
    String body;
    if (error == null && !encrypted.containsKey(handle)) error = -9;
    if (error != null) {
      body = "[" + error + "]";
    } else {
      body = "[{\"s\":" + encrypted.get(handle).length + ",\"at\":\"" + attributes.get(handle)
          + "\",\"g\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/dl/" + handle + "\"}]";
    }
    send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
  }

  private void file(HttpExchange ex) throws IOException {
    String handle = ex.getRequestURI().getPath().substring("/dl/".length());
    byte[] data = encrypted.get(handle);
    Integer status = next(fileErrors, handle);
    if (data == null || status != null) {
      send(ex, data == null ? 404 : status, new byte[0]);
      return;
    }
    String range = ex.getRequestHeaders().getFirst("Range");
    Matcher m = range == null ? null : RANGE.matcher(range);
    if (m == null || !m.matches()) {
      send(ex, 200, data);
      return;
    }
    int from = Integer.parseInt(m.group(1));
    int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
    byte[] part = java.util.Arrays.copyOfRange(data, from, to + 1);
    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    send(ex, 206, part);
  }

  private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    ex.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
