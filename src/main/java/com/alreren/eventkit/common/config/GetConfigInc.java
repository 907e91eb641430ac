package com.alreren.eventkit.common.config;

/**
 * Typed lookup of configuration items by key. Each getter has a one-argument form and a form with
 * defaultVal. What the one-argument form does for an absent key is up to the implementation, so
 * check contains first or pass a default.
 */
public interface GetConfigInc {
  /**
   * Return a true if configuration item specified by the provided key exists
   */
  boolean contains(String key);

  /**
   * Return a boolean value of the configuration item specified by the provided key
   */
  boolean getBoolean(String key);

  /**
   * Return a boolean value of the configuration item specified by the provided key and default value
   */
  boolean getBoolean(String key, boolean defaultVal);

  /**
   * Return an String value of the configuration item specified by the provided key
   */
  String getString(String key);

  /**
   * Return an String value of the configuration item specified by the provided key and default value
   */
  String getString(String key, String defaultVal);

  /**
   * Return a long value of the configuration item specified by the provided key
   */
  long getLong(String key);

  /**
   * Return a long value of the configuration item specified by the provided key and default value
   */
  long getLong(String key, long defaultVal);

  /**
   * Return an double value of the configuration item specified by the provided key
   */
  double getDouble(String key);

  /**
   * Return an double value of the configuration item specified by the provided key and default value
   */
  double getDouble(String key, double defaultVal);
}
