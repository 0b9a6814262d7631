/*
 * Runs the Capacitor web app with NetworkPrinterPlugin registered before super.onCreate builds the
 * bridge, so page calls can reach it.
 */
package com.mirelin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NetworkPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
