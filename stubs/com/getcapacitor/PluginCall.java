// Stand-in for Capacitor: a page's call to a plug-in method.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final Bridge bridge;
  private final String callbackId;
  private final JSONObject options;

  PluginCall(Bridge bridge, String callbackId, JSONObject options) { this.bridge = bridge; this.callbackId = callbackId; this.options = options; }

  public String getString(String name, String defaultValue) { return options.opt(name) instanceof String ? options.optString(name) : defaultValue; }

  public Integer getInt(String name, Integer defaultValue) { return options.opt(name) instanceof Integer ? options.optInt(name) : defaultValue; }

  public void resolve(JSObject data) { bridge.answer(callbackId, true, data.toString()); }

  public void resolve() { resolve(new JSObject()); }

  public void reject(String message) { bridge.answer(callbackId, false, "{\"message\":" + JSONObject.quote(message) + "}"); }
}
