/*
 * Marks a method as a call to a downstream service named by serviceKey, which has no default and
 * must be set. The other elements pick the interceptors, wrappers, codecs, mesh client type and
 * whether the reply body is parsed.
 */
package com.alreren.eventkit.kit.annotation;

import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.enums.MeshClientType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DownStream {

    String[] interceptors() default {"CLIENT-RECEIVE"};

    String[] wrappers() default {"TRACE"};

    CodecType encoder() default CodecType.JSON;

    CodecType decoder() default CodecType.JSON;

    MeshClientType meshClientType() default MeshClientType.Sync;

    String serviceKey();

    // skip parse response body
    boolean skipResponseAutoParse() default false;

}
