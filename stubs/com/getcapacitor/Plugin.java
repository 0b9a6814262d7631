// Stand-in for Capacitor: the base of a plug-in.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  BridgeActivity activity;

  public Bridge getBridge() { return activity.bridge; }

  public Activity getActivity() { return activity; }

  public Context getContext() { return activity; }

  protected void handleOnDestroy() {}
}
