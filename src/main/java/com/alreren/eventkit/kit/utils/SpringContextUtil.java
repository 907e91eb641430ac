/*
 * Spring calls setApplicationContext, which stores the context in a static field. Static getBean
 * then looks up beans for code that Spring does not create.
 */
package com.alreren.eventkit.kit.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 Spring 上下文，供非 Spring 管理的类获取 bean。
 */
public class SpringContextUtil implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Before Spring injects the context, the field is null and this throws
        // NullPointerException.
        return applicationContext.getBean(clazz);
    }
}
