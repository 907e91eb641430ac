/*
 * Marks event handler types, and its @Component meta-annotation lets component scanning register
 * them as Spring beans.
 */
package com.alreren.eventkit.kit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Component
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
}
