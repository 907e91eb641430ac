/*
 * Put on a configuration type to import KitAutoConfiguration, and through it every configuration
 * class that it imports.
 */
package com.alreren.eventkit.kit.annotation;

import com.alreren.eventkit.kit.KitAutoConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({KitAutoConfiguration.class})
public @interface EnableKitSupports {}
