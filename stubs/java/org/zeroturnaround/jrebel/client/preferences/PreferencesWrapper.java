// Stand-in for the host that loads this library: keeps long preferences in memory, one per key.
package org.zeroturnaround.jrebel.client.preferences;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.zeroturnaround.javarebel.preferences.util.LongPreference;

public class PreferencesWrapper {
  private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

  private final ConcurrentMap<String, LongPreference> longPrefs = new ConcurrentHashMap<String, LongPreference>();

  public static PreferencesWrapper getInstance() {
    return INSTANCE;
  }

  public LongPreference getLongPref(String key, long defaultValue) {
    LongPreference pref = longPrefs.get(key);
    if (pref == null) {
      LongPreference created = new LongPreference(defaultValue);
      pref = longPrefs.putIfAbsent(key, created);
      if (pref == null) {
        pref = created;
      }
    }
    return pref;
  }
}
