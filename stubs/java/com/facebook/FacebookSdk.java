// Stand-in for the Facebook SDK (outside service): keeps the application context.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
  private static Context context;
  public static void sdkInitialize(Context c) { context = c.getApplicationContext(); }
  public static Context getApplicationContext() { return context; }
}
