/*
 * Translates response codes through a configured map and passes any unmapped code through
 * unchanged.
 */
package com.alreren.eventkit.common.config;

import java.util.Map;
import java.util.Objects;

public class ResponseCodeMapping {
   private Map<String, String> responseCodeMapping;

  /**
   * getOrDefault falls back to the input: with {E1=E9}, E1 gives E9 and E2 gives E2. Calling this
   * before a map is set throws NullPointerException.
   */
  public String getFinalErrorCode(String code) {
    return responseCodeMapping.getOrDefault(code, code);
  }

  public void setResponseCodeMapping(Map<String, String> responseCodeMapping) {
    this.responseCodeMapping = responseCodeMapping;
  }

  public Map<String, String> getResponseCodeMapping() {
    return responseCodeMapping;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResponseCodeMapping that = (ResponseCodeMapping) o;
    return Objects.equals(responseCodeMapping, that.responseCodeMapping);
  }

  @Override
  public int hashCode() {
    return Objects.hash(responseCodeMapping);
  }
}
