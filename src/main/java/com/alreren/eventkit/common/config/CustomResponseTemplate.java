package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * Holds the custom response template text read from service.customResponseTemplate.value. The
 * value may be null or blank, in which case Executor falls back to the default template.
 */
public class CustomResponseTemplate {
    private String value;

    public CustomResponseTemplate() {
    }

    public CustomResponseTemplate(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomResponseTemplate that = (CustomResponseTemplate) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "CustomResponseTemplate{" +
                "value='" + value + '\'' +
                '}';
    }
}
