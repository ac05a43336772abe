package com.obvizo.v2.data;

public class SettingsConstants {

  // A section's "type" in settings.json.
  public enum ModuleType {
    /**
     * Settings upper-cases the type first, so "podcast" maps here.
     */
    PODCAST,
    LIVE
  }
}
