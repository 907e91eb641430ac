/*
 * Holds log file settings and several sets of masking rules. Besides plain accessors, four derived
 * methods merge a general rule set with a direction-specific one. maskRules joins the request or
 * response body rules, and headerMaskRules joins the request or response header rules. Equality,
 * hashing and the string form cover all fourteen fields.
 */
package com.alreren.eventkit.common.config;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class LogConfig {
  private String logFile;
  private String logLevel;
  private String logLevelUnixSocket;
  private String logFileRootPath;
  private int maxSize;
  private int maxDays;
  private int maxBackups;
  /**
   * Boxed Boolean, so it may be null; isConsole and getConsole both return this same value.
   */
  private Boolean console;
  /**
   * General body rules, merged into both requestBodyMaskRules() and responseBodyMaskRules().
   */
  private Set<String> maskRules;
  private Set<String> requestBodyMaskRules;
  private Set<String> responseBodyMaskRules;
  /**
   * General header rules, merged into both requestHeaderMaskRules() and responseHeaderMaskRules().
   */
  private Set<String> headerMaskRules;
  private Set<String> requestHeaderMaskRules;
  private Set<String> responseHeaderMaskRules;

  /**
   * Compares all fourteen fields; the rule sets are compared by content, so the same rules held in
   * different Set objects are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LogConfig logConfig = (LogConfig) o;
    return maxSize == logConfig.maxSize &&
        maxDays == logConfig.maxDays &&
        maxBackups == logConfig.maxBackups &&
        Objects.equals(logFile, logConfig.logFile) &&
        Objects.equals(logLevel, logConfig.logLevel) &&
        Objects.equals(logLevelUnixSocket, logConfig.logLevelUnixSocket) &&
        Objects.equals(logFileRootPath, logConfig.logFileRootPath) &&
        Objects.equals(console, logConfig.console) &&
        Objects.equals(maskRules, logConfig.maskRules) &&
        Objects.equals(requestBodyMaskRules, logConfig.requestBodyMaskRules) &&
        Objects.equals(responseBodyMaskRules, logConfig.responseBodyMaskRules) &&
        Objects.equals(headerMaskRules, logConfig.headerMaskRules) &&
        Objects.equals(requestHeaderMaskRules, logConfig.requestHeaderMaskRules) &&
        Objects.equals(responseHeaderMaskRules, logConfig.responseHeaderMaskRules);
  }

  /**
   * Hashes the same fields equals uses. Mutating a rule set of an instance held in a hash-based
   * collection changes its hash code there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(logFile, logLevel, logLevelUnixSocket, logFileRootPath, maxSize, maxDays, maxBackups, console,
        maskRules, requestBodyMaskRules, responseBodyMaskRules, headerMaskRules, requestHeaderMaskRules,
        responseHeaderMaskRules);
  }

  public String getLogFile() {
    return logFile;
  }

  public void setLogFile(String logFile) {
    this.logFile = logFile;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
  }

  public String getLogLevelUnixSocket() {
    return logLevelUnixSocket;
  }

  public void setLogLevelUnixSocket(String logLevelUnixSocket) {
    this.logLevelUnixSocket = logLevelUnixSocket;
  }

  public String getLogFileRootPath() {
    return logFileRootPath;
  }

  public void setLogFileRootPath(String logFileRootPath) {
    this.logFileRootPath = logFileRootPath;
  }

  public int getMaxSize() {
    return maxSize;
  }

  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
  }

  public int getMaxDays() {
    return maxDays;
  }

  public void setMaxDays(int maxDays) {
    this.maxDays = maxDays;
  }

  public int getMaxBackups() {
    return maxBackups;
  }

  public void setMaxBackups(int maxBackups) {
    this.maxBackups = maxBackups;
  }

  public Boolean isConsole() {
    return console;
  }

  public void setConsole(Boolean console) {
    this.console = console;
  }

  public Boolean getConsole() {
    return console;
  }

  public Set<String> getMaskRules() {
    return maskRules;
  }

  public void setMaskRules(Set<String> maskRules) {
    this.maskRules = maskRules;
  }

  /**
   * Returns only the request-specific set; requestBodyMaskRules() below adds the general maskRules
   * to it.
   */
  public Set<String> getRequestBodyMaskRules() {
    return requestBodyMaskRules;
  }

  public void setRequestBodyMaskRules(Set<String> requestBodyMaskRules) {
    this.requestBodyMaskRules = requestBodyMaskRules;
  }

  public Set<String> getResponseBodyMaskRules() {
    return responseBodyMaskRules;
  }

  public void setResponseBodyMaskRules(Set<String> responseBodyMaskRules) {
    this.responseBodyMaskRules = responseBodyMaskRules;
  }

  public Set<String> getHeaderMaskRules() {
    return headerMaskRules;
  }

  public void setHeaderMaskRules(Set<String> headerMaskRules) {
    this.headerMaskRules = headerMaskRules;
  }

  public Set<String> getRequestHeaderMaskRules() {
    return requestHeaderMaskRules;
  }

  public void setRequestHeaderMaskRules(Set<String> requestHeaderMaskRules) {
    this.requestHeaderMaskRules = requestHeaderMaskRules;
  }

  public Set<String> getResponseHeaderMaskRules() {
    return responseHeaderMaskRules;
  }

  public void setResponseHeaderMaskRules(Set<String> responseHeaderMaskRules) {
    this.responseHeaderMaskRules = responseHeaderMaskRules;
  }

  /**
   * Builds a fresh HashSet union of maskRules and requestBodyMaskRules, so duplicates collapse:
   * {a, b} and {b, c} give {a, b, c}. Changes to the result never touch the fields. Both sets must
   * be non-null, because addAll throws NullPointerException on a null argument.
   */
  public Set<String> requestBodyMaskRules() {
    Set<String> result = new HashSet<>();
    result.addAll(this.maskRules);
    result.addAll(this.requestBodyMaskRules);
    return result;
  }

  /**
   * Same union for the response direction, built from maskRules and responseBodyMaskRules.
   */
  public Set<String> responseBodyMaskRules() {
    Set<String> result = new HashSet<>();
    result.addAll(this.maskRules);
    result.addAll(this.responseBodyMaskRules);
    return result;
  }

  /**
   * Header counterpart: joins headerMaskRules with requestHeaderMaskRules into a new set, and
   * needs both to be set.
   */
  public Set<String> requestHeaderMaskRules() {
    Set<String> result = new HashSet<>();
    result.addAll(this.headerMaskRules);
    result.addAll(this.requestHeaderMaskRules);
    return result;
  }

  /**
   * Joins headerMaskRules with responseHeaderMaskRules; an unset set throws NullPointerException
   * here too.
   */
  public Set<String> responseHeaderMaskRules() {
    Set<String> result = new HashSet<>();
    result.addAll(this.headerMaskRules);
    result.addAll(this.responseHeaderMaskRules);
    return result;
  }

  /**
   * Prints the raw fields, not the merged sets that the derived methods build.
   */
  @Override
  public String toString() {
    return "LogConfig{" +
        "logFile='" + logFile + '\'' +
        ", logLevel='" + logLevel + '\'' +
        ", logLevelUnixSocket='" + logLevelUnixSocket + '\'' +
        ", logFileRootPath='" + logFileRootPath + '\'' +
        ", maxSize=" + maxSize +
        ", maxDays=" + maxDays +
        ", maxBackups=" + maxBackups +
        ", console=" + console +
        ", maskRules=" + maskRules +
        ", requestBodyMaskRules=" + requestBodyMaskRules +
        ", responseBodyMaskRules=" + responseBodyMaskRules +
        ", headerMaskRules=" + headerMaskRules +
        ", requestHeaderMaskRules=" + requestHeaderMaskRules +
        ", responseHeaderMaskRules=" + responseHeaderMaskRules +
        '}';
  }
}
