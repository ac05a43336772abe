/*
 * Holds the application context in a static field from startup, for code such as Settings that has
 * none of its own.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

public class GBApplication extends Application {

  private static Context mAppContext;

  @Override
  public void onCreate() {
    super.onCreate();
    mAppContext = getApplicationContext();
  }

  public static Context getAppContext() {
    return mAppContext;
  }
}
