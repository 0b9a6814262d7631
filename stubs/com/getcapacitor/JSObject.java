// Stand-in for Capacitor: a plug-in's answer.
package com.getcapacitor;

public class JSObject extends org.json.JSONObject {}
