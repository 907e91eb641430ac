package com.alreren.eventkit.kit.transaction.annotation;

import com.alreren.eventkit.kit.transaction.DxcTransactionAutoConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * compound transaction entry annotation
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(DxcTransactionAutoConfiguration.class)
public @interface EnableTransactionSupports {
}
