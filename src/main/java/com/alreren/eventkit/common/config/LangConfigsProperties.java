/*
 * Keeps one parsed INI file per language and formats error messages from its errors section.
 */
package com.alreren.eventkit.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ini4j.Ini;

public class LangConfigsProperties {

  private final Map<String, Ini> data = new ConcurrentHashMap<>();

  public void addIni(String lang, Ini ini) {
    // Language keys are lowercased both here and on lookup, so EN and en name the same entry; a
    // null lang throws NullPointerException.
    data.put(lang.toLowerCase(), ini);
  }

  public String getErrorMessage(String lang, String key, Object... args) {
    Ini langIni = data.get(lang.toLowerCase());
    if (null != langIni) {
      String msg = langIni.get("errors", key);
      if (null != msg) {
        return String.format(msg, args);
      }
    }
    return null;
  }
}
