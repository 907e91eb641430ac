package com.alreren.eventkit.kit.transaction.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事务参与者注解（TCC模式时使用）
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Compensable {
   /**
    * try阶段方法名 （必要参数）
    */
    String tryMethod() default "";

    /**
     * confirm阶段方法名（可选）
     */
    String confirmMethod() default "";

    /**
     * cancel阶段方法名（可选）
     */
    String cancelMethod() default "";

    /**
     * 服务注册的唯一的名称
     */
    String serviceName() default "";

    /**
     * 是否进行传播，默认为不进行传播
     */
    boolean isPropagator() default false;
}
