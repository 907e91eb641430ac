package com.alreren.eventkit.kit.annotation;

import com.alreren.eventkit.kit.enums.CodecType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * String attributes default to "" instead of null, because annotation values cannot be null. An
 * empty string means the attribute is unset. Validation is off unless a route opts in.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Router {

    // format as eventKey
    String eventKey() default "";

    // format as eventID
    String eventID() default "";

    // event id prefix
    String prefixOfEventID() default "";

    // event id suffix
    String suffixOfEventID() default "";

    // Matcher expression of event id
    String matcherExpressionOfEventID() default "";

    // HTTP HEAD handler
    String handleHead() default "";

    // HTTP POST handler
    String handlePost() default "";

    // HTTP OPTIONS handler
    String handleOptions() default "";

    // HTTP PUT handler
    String handlePut() default "";

    // HTTP PATCH handler
    String handlePatch() default "";

    // HTTP DELETE handler
    String handleDelete() default "";

    // HTTP GET handler
    String handleGet() default "";

    // Interceptors names.
    String[] interceptors() default {"LOGGING", "SERVER-RESPONSE", "APM", "TRANSACTION"};

    // Validation methods
    ValidationType validation() default ValidationType.DISABLED;

    // Encoder
    CodecType encoder() default CodecType.JSON;

    // Decoder
    CodecType decoder() default CodecType.JSON;

    // The two enabled modes differ only in whether the first error ends validation or all errors
    // are gathered.
    enum ValidationType {
        /**
         * Enabled validation and return the first error
         */
        ENABLED_AND_RETURN_FIRST,
        /**
         * Disabled the validation
         */
        DISABLED,
        /**
         * Enabled validation and return all errors.
         */
        ENABLED_AND_COMBINE_ERRORS
    }
}
