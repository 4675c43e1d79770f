// Stand-in for Firebase Crashlytics (outside crash reports): lines go to logcat.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
  public static FirebaseCrashlytics getInstance() { return new FirebaseCrashlytics(); }
  public void log(String m) { android.util.Log.d("FirebaseCrashlytics", m); }
}
