// Stand-in for Capacitor: shows the bridge's WebView on capacitor.config.json's server URL.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
  final Map<String, Plugin> plugins = new HashMap<>();
  Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> type) {
    try {
      Plugin plugin = type.getDeclaredConstructor().newInstance();
      plugin.activity = this;
      plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    } catch (ReflectiveOperationException error) { throw new IllegalArgumentException(error); }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this);
    // A missing file or server URL throws here, unlike Capacitor, which falls back to serving the
    // app's bundled web assets.
    try (InputStream config = getAssets().open("capacitor.config.json")) {
      bridge.webView.loadUrl(new JSONObject(new String(config.readAllBytes())).getJSONObject("server").getString("url"));
    } catch (Exception error) { throw new IllegalStateException(error); }
    setContentView(bridge.webView);
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }
}
