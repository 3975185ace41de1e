package com.sellevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to its plug-ins as the web does. */
final class Web extends MessageHandler {

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Bridge bridge;
  private final Map<String, BlockingQueue<JSObject>> answers = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();

  private Web(ActivityController<MainActivity> controller) {
    super(controller.get().getBridge(), controller.get().getBridge().getWebView(), null);
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = activity.getBridge();
  }

  static Web start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  static Web start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new Web(Robolectric.buildActivity(MainActivity.class, intent).setup());
  }

  @Override
  public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
    JSObject answer = new JSObject();
    try {
      if (err != null) answer.put("rejected", new JSObject(err.toString()).getString("message"));
      else if (ok != null) answer = new JSObject(ok.toString());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    queue(call.getCallbackId()).add(answer);
  }

  private BlockingQueue<JSObject> queue(String id) {
    return answers.computeIfAbsent(id, k -> new LinkedBlockingQueue<>());
  }

  /** Sends a call; its answer is read with {@link #next}. */
  String send(String plugin, String method, JSObject data) {
    String id = method + "-" + ids.incrementAndGet();
    bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, data));
    return id;
  }

  /** Calls a plug-in method and waits for what it resolves ({rejected: message} if it rejects). */
  JSObject call(String plugin, String method, JSObject data) {
    return next(send(plugin, method, data));
  }

  JSObject call(String plugin, String method) {
    return call(plugin, method, new JSObject());
  }

  /** Adds a listener for a plug-in event; each event is then read with {@link #next}. */
  String listen(String plugin, String event) {
    JSObject data = new JSObject();
    data.put("eventName", event);
    String id = send(plugin, "addListener", data);
    call(plugin, "checkPermissions"); // answered once the listener is in: calls run in order
    return id;
  }

  /** Waits, running the main looper, for the next answer to a call or listener. */
  JSObject next(String id) {
    JSObject answer = poll(id, 20000);
    if (answer == null) throw new AssertionError("no answer for " + id);
    return answer;
  }

  /** The next answer if one comes within the time given, else null. */
  JSObject poll(String id, long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        JSObject answer = queue(id).poll(5, TimeUnit.MILLISECONDS);
        if (answer != null) return answer;
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** Runs the main looper until the condition holds, or fails after ten seconds. */
  void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("condition never held");
  }

  /** What the bridge serves at a path of its local address, or null. */
  String get(String path) throws Exception {
    Uri url = Uri.parse(bridge.getLocalUrl() + path);
    WebResourceResponse r = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
      public Uri getUrl() { return url; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
    if (r == null || r.getData() == null) return null;
    try (InputStream in = r.getData()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString("UTF-8");
    }
  }

  /** Robolectric's WebView has no service workers: the bridge gets a controller that does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
