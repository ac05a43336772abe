/*
 * Looks each section id up under "gbsettings" and then "sections" in the settings asset.
 * getSection parses the asset on first use and keeps the sections object in a static field for
 * later calls.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

// Each section's settings, read once from assets/settings.json. A section the file lacks reads as
// false and as no type.
public class Settings {

  private static JSONObject mSections;

  public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
    return getSection(sectionId).optBoolean("disableNotificationPlayer");
  }

  public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
    return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
  }

  public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
    String type = getSection(sectionId).optString("type", null);
    // The stored name is upper-cased to match the enum, so "live" gives LIVE; a name outside the
    // enum makes valueOf throw.
    return type == null ? null : SettingsConstants.ModuleType.valueOf(type.toUpperCase(Locale.ROOT));
  }

  /**
   * Synchronized so that concurrent first calls parse the file only once. A read or parse failure
   * throws and leaves mSections null, so the next call tries again.
   */
  private static synchronized JSONObject getSection(String sectionId) {
    if (mSections == null) {
      try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
        // The \A delimiter makes next() return the whole stream as one token.
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        mSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
      } catch (IOException | JSONException e) {
        throw new IllegalStateException(e);
      }
    }
    JSONObject section = mSections.optJSONObject(sectionId);
    return section != null ? section : new JSONObject();
  }
}
