// Stand-in for Firebase Analytics (outside service): events go to a list and logcat.
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.*;
import java.util.*;

public class FirebaseAnalytics {
  private static final FirebaseAnalytics ONE = new FirebaseAnalytics();
  public final List<Pair<String, Bundle>> events = new ArrayList<>();
  public static FirebaseAnalytics getInstance(android.content.Context c) { return ONE; }
  public void logEvent(String name, Bundle b) { events.add(Pair.create(name, b)); Log.d("FirebaseAnalytics", name + " " + b); }
}
