// Stand-in for Capacitor: carries a page's calls to the plug-ins and their answers back.
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class Bridge {
  private final BridgeActivity activity;
  final WebView webView;

  Bridge(BridgeActivity activity) {
    this.activity = activity;
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
  }

  public WebView getWebView() { return webView; }

  /** A page's call: plug-in name, method name, the id its answer goes back under, options as JSON. */
  @JavascriptInterface
  public void postMessage(String pluginId, String methodName, String callbackId, String options) {
    try {
      Plugin plugin = activity.plugins.get(pluginId);
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, new PluginCall(this, callbackId, new JSONObject(options)));
    } catch (Exception error) { new PluginCall(this, callbackId, null).reject(pluginId + "." + methodName + " failed: " + error); }
  }

  void answer(String callbackId, boolean success, String data) {
    String script = "window.Capacitor.fromNative({\"callbackId\":" + JSONObject.quote(callbackId) + ",\"success\":" + success + (success ? ",\"data\":" : ",\"error\":") + data + "})";
    new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
  }
}
